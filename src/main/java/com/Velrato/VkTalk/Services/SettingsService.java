/*
 * Keeps the app's settings as static accessors over the AppSharedPreferences instance held by
 * ApplicationData. String settings read "" when absent, and boolean settings read true when
 * absent. init must run first, because every other accessor dereferences the preferences object
 * that init creates when none exists. The class also stores the highest message id seen, which
 * only grows, and can delete the cache directory.
 */
package com.Velrato.VkTalk.Services;

import android.content.Context;

import com.Velrato.VkTalk.AppSharedPreferences;
import com.Velrato.VkTalk.ApplicationData;

import java.io.File;

public class SettingsService {
    /**
     * A missing key reads as the default "".
     */
    private static String getValue(String key) {
        return ApplicationData.getInstance().getAppSharedPreferences().GetStringPreferenceValue(key, "");
    }

    private static void setValue(String key, String value) {
        ApplicationData.getInstance().getAppSharedPreferences().SetStringPreferenceValue(key, value);
    }

    public static void setLastLogin(String value) {
        setValue("last_login", value);
    }

    public static String getLastLogin() {
        return getValue("last_login");
    }

    public static void setExpiresIn(String value) {
        setValue("expires_in", value);
    }

    public static void setUserId(String value) {
        setValue("user_id", value);
    }

    public static String getUserId() {
        return getValue("user_id");
    }

    public static void setAccessToken(String value) {
        setValue("access_token", value);
    }

    public static String getAccessToken() {
        return getValue("access_token");
    }

    /**
     * Stored under "token", apart from the access token kept under "access_token".
     */
    public static void setDeviceToken(String value) {
        setValue("token", value);
    }

    public static String getDeviceToken() {
        return getValue("token");
    }

    public static void setSecret(String value) {
        setValue("secret", value);
    }

    public static String getSecret() {
        return getValue("secret");
    }

    public static void setLastPassword(String value) {
        setValue("last_password", value);
    }

    public static String getLastPassword() {
        return getValue("last_password");
    }

    /**
     * The long-poll server, key and ts are stored under "server", "key" and "ts".
     */
    public static String getLongPollServerKey() {
        return getValue("server");
    }

    public static void setLongPollServerKey(String value) {
        setValue("server", value);
    }

    public static String getLongPollKey() {
        return getValue("key");
    }

    public static void setLongPollKey(String value) {
        setValue("key", value);
    }

    public static String getLongPollTsKey() {
        return getValue("ts");
    }

    public static void setLongPollTsKey(String value) {
        setValue("ts", value);
    }

    /**
     * Read straight from the underlying settings object with a default of true, so background mode
     * counts as on until it is set to false. The other boolean getters follow the same pattern.
     */
    public static boolean getBackgroundEnabled() {
        return ApplicationData.getInstance().getAppSharedPreferences().settings.getBoolean("background_enabled_key", true);
    }

    public static void setBackgroundEnabled(boolean boolValue) {
        ApplicationData.getInstance().getAppSharedPreferences().SetBooleanPreferenceValue("background_enabled_key", boolValue);
    }

    /**
     * Creates the preferences object only if none is set yet, so repeated calls keep the first
     * one.
     */
    public static void init(Context context) {
        if (ApplicationData.getInstance().getAppSharedPreferences() == null) {
            ApplicationData.getInstance().setAppSharedPreferences(new AppSharedPreferences(context));
        }
    }

    public static boolean getAppActive() {
        return ApplicationData.getInstance().getAppSharedPreferences().settings.getBoolean("app_active", true);
    }

    public static void setAppActive(boolean appActive) {
        ApplicationData.getInstance().getAppSharedPreferences().SetBooleanPreferenceValue("app_active", appActive);
    }

    public static boolean getAppNotifications() {
        return ApplicationData.getInstance().getAppSharedPreferences().settings.getBoolean("notifications", true);
    }

    public static void setAppNotifications(boolean value) {
        ApplicationData.getInstance().getAppSharedPreferences().SetBooleanPreferenceValue("notifications", value);
    }

    public static boolean getAppVibrate() {
        return ApplicationData.getInstance().getAppSharedPreferences().settings.getBoolean("vibrate", true);
    }

    public static void setAppVibrate(boolean value) {
        ApplicationData.getInstance().getAppSharedPreferences().SetBooleanPreferenceValue("vibrate", value);
    }

    public static boolean getAppSound() {
        return ApplicationData.getInstance().getAppSharedPreferences().settings.getBoolean("sound", true);
    }

    public static void setAppSound(boolean value) {
        ApplicationData.getInstance().getAppSharedPreferences().SetBooleanPreferenceValue("sound", value);
    }

    /**
     * Any exception while deleting is swallowed, so a partly deleted cache is left as it is.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes children first, since File.delete removes a directory only when it is empty. The
     * directory passed in is deleted too, so clearCache removes the cache directory itself.
     */
    public static void deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                deleteDir(new File(dir, aChildren));
            }
        }
        if (dir != null) {
            dir.delete();
        }
    }

    /**
     * Reads true until set to false, so an update counts as pending when the key has never been
     * written.
     */
    public static boolean getDialogsListUpdatePending() {
        return ApplicationData.getInstance().getAppSharedPreferences().settings.getBoolean("dialogListUpdatePending", true);
    }

    public static void setDialogsListUpdatePending(boolean value) {
        ApplicationData.getInstance().getAppSharedPreferences().SetBooleanPreferenceValue("dialogListUpdatePending", value);
    }

    /**
     * Keeps the highest message id: with "100" stored, "99" is ignored and "101" is written. An
     * empty or unparseable stored value counts as 0, but value itself must be a decimal integer,
     * because its parse is not guarded.
     */
    public static void setMaxMid(String value) {
        int currMid = 0;
        try {
            currMid = Integer.parseInt(getMaxMid());
        } catch (Exception e) {
        }
        if (Integer.parseInt(value) > currMid) setValue("maxMid", value);
    }

    public static String getMaxMid() {
        return getValue("maxMid");
    }

    public static void setFriendsUpdated(boolean value) {
        ApplicationData.getInstance().getAppSharedPreferences().SetBooleanPreferenceValue("friendsUpdated", value);
    }

    public static boolean getFriendsUpdated() {
        return ApplicationData.getInstance().getAppSharedPreferences().settings.getBoolean("friendsUpdated", true);
    }
}
