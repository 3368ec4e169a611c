/*
 * Names shared across the app: the private preferences file name and the keys of stored values,
 * such as the access token, user id, last login, long-poll server, key and ts, and the
 * notification, sound and vibrate switches. It also holds API client identifiers, a data-load unit
 * and the serverProperty system property.
 */
package com.Velrato.VkTalk;

public class Constants {
	public final static String preferencesKey = "preferences_key";
	public final static String accessTokenKey = "access_token";
	public final static String expiresInKey = "expires_in";
	public final static String userIdKey = "user_id";
	public final static String secretKey = "secret";	
	public final static String clientID = "YOUR_CLIENT_ID";
	public final static String clientSecret = "YOUR_CLIENT_SECRET";
	public final static String deviceTokenKey = "token";
	public final static String backgroundEnabledKey = "background_enabled_key";
	public final static String lastPassword = "last_password";
	public final static String lastLogin = "last_login";
	/**
	 * The keys from here to friendsUpdated name pending-update markers kept in the preferences.
	 */
	public final static String dialogListUpdatePending = "dialogListUpdatePending";
	public final static String maxMid = "maxMid";
	public final static String friendsUpdated = "friendsUpdated" ;
	public static final int DataLoadUnit = 20;
	public static final String longPollServerKey = "server";
	public static final String longPollKeyKey = "key";
	public static final String longPollTsKey = "ts";
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	
	public static final String appNotificationsKey = "notifications"; 
	public static final String appSoundKey = "sound"; 
	public static final String appVibrateKey = "vibrate"; 
	public static final String appActiveKey = "app_active"; 
	/**
	 * Java system property with the scheme and host of the API and OAuth server, e.g.
	 * "http://127.0.0.1:8080" (API at /method/NAME, OAuth at /token); unset, the real hosts are used.
	 */
	public static final String serverProperty = "vktalk.server";
}
