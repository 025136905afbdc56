/*
 * Gathers the app-wide constants in one place: the log tag and feature flags, the
 * SharedPreferences file name SETTINGS with its setting keys, and key strings for auth data,
 * notifications, ads and game data. Readers open the SETTINGS file in private mode and look up a
 * SETTING_ key with a default, as GCMHandler does for notifications.
 */
package com.EvnoLin.SayTheSameThing;

public class AppSettings {

	// Google Play API key
	public static final String GOOGLE_PLAY_API_KEY = "YOUR_GOOGLE_PLAY_API_KEY";

	/**
	 * Separate from BuildConfig.DEBUG, which is set to true, so the two flags can disagree.
	 */
	public static final boolean DEBUG = false;

	// log tag
	public static final String TAG = "SayTheSameThing";

	public static final boolean SHARING = true;

	// authentication
	public static final String AUTHENTICATION = "auth";

	// user data
	public static final String AUTH_FB_TOKEN = "auth_fb_token";
	public static final String AUTH_FB_EXPIRATION = "auth_fb_expires";
	public static final String AUTH_GAME_TOKEN = "auth_game_token";
	public static final String AUTH_NETWORK = "user_auth_network";
	public static final String AUTH_USER_ID = "user_id";
	public static final String AUTH_USER_FIRST_NAME = "user_first_name";
	public static final String AUTH_USER_LAST_NAME = "user_last_name";
	public static final String AUTH_USER_NAME = "user_name";
	public static final String AUTH_USER_IMAGE_URL = "user_image_url";
	public static final String STST_USER_ID = "stst_user_id";
	public static final String TIMES_LOADED = "times_loaded";

	// Notifications
	public static final String SHOW_ADS = "show_ads";
	/**
	 * These three are not final, so any class may reassign them at run time and every later reader
	 * sees the new value.
	 */
	public static String NOTIFICATIONS = "notifications";
	public static String NOTIFICATIONS_UNREAD = "unread";
	public static String NOTIFICATIONS_MESSAGES = "messages";

	// setting file info
	public static final String SETTINGS = "settings";

	// setting keys
	public static final String SETTING_FULLSCREEN = "fullscreen";
	public static final String SETTING_MUSIC = "music";
	public static final String SETTING_SHOWS_PHOTO = "shows_photo";
	public static final String SETTING_SOUND = "sound";
	/**
	 * Has the same string as NOTIFICATIONS, so both name one key when used in the same preferences
	 * file; GCMHandler reads it with default true and GCMIntentService sets it false on a
	 * registration error.
	 */
	public static final String SETTING_NOTIFICATIONS = "notifications";
	public static final String SETTING_INVITE_CODES = "invite_codes";

	// play/send image
	public static final String IMAGE_CACHE_DIR = "images";

	// google cloud messaging
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	// ads
	public static final String INCENTIVIZED_AD_FREE = "incentivized_ad_free";
	public static final String INCENTIVIZED_AD_FREE_IN_PROGRESS = "incentivized_ad_free_in_progress";

	// Discobees
	public static final String DISCOBEES_PACKAGE_NAME = "com.EvnoLin.DiscoBees";

	// Game data
	public static final String SHOWN_INTRO_HOWTOPLAY = "shown_intro_howtoplay";
	public static final String DATA_BANANA_COUNT = "banana_count";
	public static final String STORE = "store";
	public static final String GOOGLE_PLAY_LINK = "market://details?id=com.EvnoLin.SayTheSameThing";

}
