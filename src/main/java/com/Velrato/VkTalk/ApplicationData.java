/*
 * Process-wide singleton holding the signed-in user's profile, a Context, the shared preferences
 * helper, error and auto-login flags and the authorization actor. getInstance creates the one
 * instance on its first call. The Context, the preferences helper and the density are static
 * fields, so they are shared no matter which reference sets them. Callers must set them before
 * reading, or they get null, or 0 for the density.
 */
package com.Velrato.VkTalk;

import android.content.Context;
import android.util.DisplayMetrics;

import com.Velrato.VkTalk.Patterns.ISubject;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;

public class ApplicationData {

	private static ApplicationData instance;
	private static Context context;
	private static AppSharedPreferences appSharedPreferences;

	private UserProfileParcelable myUserInfo;
	public boolean cancelAutoLogin = false;
	public int currentError = 0;

	private ApplicationData() {

	}

	public static ApplicationData getInstance() {
		if (instance == null) {
			instance = new ApplicationData();
		}
		return instance;
	}



	private static float density;
	
	public static float getDensity() {
		return density;
	}
	
	public static void setDensity(float value) {
		density = value;
	}

	public UserProfileParcelable getMyUserInfo() {
		return myUserInfo;
	}

	/**
	 * Reads a freshly built DisplayMetrics that no display has filled in; it does not read the
	 * value stored by setDensity.
	 */
	public static float getDisplayDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		return metrics.density;
	}

	public void setMyUserInfo(UserProfileParcelable profile) {
		myUserInfo = profile;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		ApplicationData.context = context;
	}

	public AppSharedPreferences getAppSharedPreferences() {
		return appSharedPreferences;
	}

	public void setAppSharedPreferences(AppSharedPreferences prefs) {
		appSharedPreferences = prefs;
	}

	public ISubject authorizationActor = null;
}
