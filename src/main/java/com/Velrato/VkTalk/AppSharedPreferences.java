/*
 * Wraps the app's private SharedPreferences file, named by Constants.preferencesKey, for reading
 * and writing single values. The three constructors differ only in which Context supplies the
 * file. Getters read straight from it, and each setter writes through one shared editor.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

public class AppSharedPreferences {

	public AppSharedPreferences(Activity activity) {
		settings = activity.getSharedPreferences(Constants.preferencesKey,
				Context.MODE_PRIVATE);
		// The editor is created once per instance and reused by both setters, each of which
		// commits at once.
		editor = settings.edit();
	}

	public AppSharedPreferences(Service service) {
		settings = service.getSharedPreferences(Constants.preferencesKey,
				Context.MODE_PRIVATE);
		editor = settings.edit();
	}

	public AppSharedPreferences(Context context) {
		settings = context.getSharedPreferences(Constants.preferencesKey,
				Context.MODE_PRIVATE);
		editor = settings.edit();
	}

	public String GetStringPreferenceValue(String preferenceKey, String defaultValue) {
		return settings.getString(preferenceKey, defaultValue);
	}
	
	public String GetStringPreferenceValue(String preferenceKey) {
		// A missing key yields "" rather than null.
		return settings.getString(preferenceKey, "");
	}

	public void SetStringPreferenceValue(String preferenceKey, String value) {

		editor.putString(preferenceKey, value);
		editor.commit();

	}

	public void SetBooleanPreferenceValue(String preferenceKey, boolean value) {

		editor.putBoolean(preferenceKey, value);
		editor.commit();

	}

	public final SharedPreferences settings;
	private final SharedPreferences.Editor editor;

}
