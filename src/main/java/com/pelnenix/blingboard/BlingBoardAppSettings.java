/*
 * Holds the app-wide constants shared by its activities, services and receivers: broadcast
 * actions, cache file and folder names, preference and intent-extra keys, rate-prompt thresholds
 * and three enums. The class has no state and no methods. Each int and String here is a static
 * final compile-time constant, so the value is copied into callers when they compile, and changing
 * one needs those callers rebuilt.
 */
package com.pelnenix.blingboard;

public class BlingBoardAppSettings
{
	/**
	 * Custom broadcast actions carry the package prefix, which keeps them apart from platform
	 * actions and from other apps' action names.
	 */
	public static final String BROADCAST_ACTION_CLEAR = "com.pelnenix.blingboard.action.clear";
	public static final String BROADCAST_ACTION_SMS_RECEIVED = "com.pelnenix.blingboard.action.smsreceived";
	public static final String BROADCAST_ACTION_MISSED_CALLS_RECEIVED = "com.pelnenix.blingboard.action.missedcallsreceived";
	public static final String BROADCAST_ACTION_REFRESH = "com.pelnenix.blingboard.action.refresh.completed";
	
	/**
	 * A single forward slash, the path separator on Android.
	 */
	public static final String FOLDER_PATH_SEPERATOR = "/";
	
	/**
	 * File names only, with no directory part. Each data type has its own file name.
	 */
	public static final String CACHE_FILE_NOTIFICATIONS_DATA = "notificationsdata.txt";
	public static final String CACHE_FILE_NOTIFICATIONS_DATA_TWITTER = "notificationsdatatwitter.txt";
	public static final String CACHE_FILE_NOTIFICATIONS_DATA_POSITIONS = "notificationsdatapositions.txt";
	public static final String CACHE_FILE_NOTIFICATIONS_DATA_SMS = "notificationsdatasms.txt";
	public static final String CACHE_FILE_NOTIFICATIONS_DATA_FACEBOOK = "notificationsdatafacebook.txt";
	public static final String CACHE_FILE_NOTIFICATIONS_DATA_GMAIL = "notificationsdatagmail.txt";
	public static final String CACHE_FILE_NOTIFICATIONS_DATA_MISSED_CALLS = "notificationsdatamissedcalls.txt";
	public static final String CACHE_FILE_LOG_FILE_NAME = "log.txt";
	
	/**
	 * Folder names and file-name prefixes for cached images. The extension is given without a
	 * leading dot, so callers must add the dot themselves.
	 */
	public static final String CACHE_IMAGE_FOLDER_NAME_TWITTER = "twitter";
	public static final String CACHE_IMAGE_FOLDER_NAME_FACEBOOK = "facebook";
	public static final String CACHE_IMAGE_FOLDER_NAME_FACEBOOK_POSTS = "FacebookCache";
	public static final String CACHE_IMAGE_FILES_PREFIX_FACEBOOK = "facebook_";
	public static final String CACHE_IMAGE_FILES_PREFIX_TWITTER = "twitter_";
	public static final String CACHE_IMAGE_FILES_EXTENSION = "png";
	/**
	 * 2048000 bytes is 2000 × 1024, a little under 2 MiB (2097152 bytes).
	 */
	public static final int CACHE_IMAGE_FOLDER_MAX_SIZE_FOR_CLEAR = 2048000; // 2MB
	
	/**
	 * The platform's SMS-received broadcast action, written out as a literal string.
	 */
	public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	
	/**
	 * Each key's value equals its constant's name, so a key seen in a preference dump maps
	 * straight back to its constant.
	 */
	public static final String KEY_MAIN_SHARED_PREFERENCES = "KEY_MAIN_SHARED_PREFERENCES";
	public static final String KEY_RATE_APP_SHARED_PREFERENCES = "KEY_RATE_APP_SHARED_PREFERENCES";
	public static final String KEY_RATE_APP_SHARED_PREFERENCES_DONT_SHOW_AGAIN = "KEY_RATE_APP_SHARED_PREFERENCES_DONT_SHOW_AGAIN";
	public static final String KEY_RATE_APP_SHARED_PREFERENCES_FIRST_LAUNCH = "KEY_RATE_APP_SHARED_PREFERENCES_FIRST_LAUNCH";
	public static final String KEY_RATE_APP_SHARED_PREFERENCES_LAUNCH_COUNT = "KEY_RATE_APP_SHARED_PREFERENCES_LAUNCH_COUNT";
	public static final String KEY_RATE_APP_SHARED_PREFERENCES_WIDGET_REFRESH_COUNT = "KEY_RATE_APP_SHARED_PREFERENCES_WIDGET_REFRESH_COUNT";
	
	public static final int RATE_APP_DAYS_UNTIL_PROMPT = 3; 			// Min number of days. 
	public static final int RATE_APP_LAUNCHES_UNTIL_PROMPT = 3; 		// Min number of launches
	public static final int RATE_APP_REFRESH_CLICKS_UNTIL_PROMPT = 1; 	// Min number of refreshes
	
	/**
	 * Per-service keys for the last refresh time, the refresh interval and the auto-refresh switch
	 * of each of the three networks. The Twitter set also keeps the last tweet id.
	 */
	public static final String KEY_SHARED_PREFS_TWITTER_LAST_REFRESH_TIME = "KEY_SHARED_PREFS_TWITTER_LAST_REFRESH_TIME";
	public static final String KEY_SHARED_PREFS_TWITTER_LAST_TWITT_ID = "KEY_SHARED_PREFS_TWITTER_LAST_TWITT_ID";
	public static final String KEY_SHARED_PREFS_FACEBOOK_LAST_REFRESH_TIME = "KEY_SHARED_PREFS_FACEBOOK_LAST_REFRESH_TIME";
	public static final String KEY_SHARED_PREFS_GMAIL_LAST_REFRESH_TIME = "KEY_SHARED_PREFS_GMAIL_LAST_REFRESH_TIME";
	public static final String KEY_SHARED_PREFS_REFRESH_INTERVAL_TWITTER = "KEY_SHARED_PREFS_REFRESH_INTERVAL_TWITTER";
	public static final String KEY_SHARED_PREFS_REFRESH_INTERVAL_FACEBOOK = "KEY_SHARED_PREFS_REFRESH_INTERVAL_FACEBOOK";
	public static final String KEY_SHARED_PREFS_REFRESH_INTERVAL_GMAIL = "KEY_SHARED_PREFS_REFRESH_INTERVAL_GMAIL";
	public static final String KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_TWITTER = "KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_TWITTER";
	public static final String KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_FACEBOOK = "KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_FACEBOOK";
	public static final String KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_GMAIL = "KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_GMAIL";
	
	public static final String KEY_SHARED_PREFS_TOTAL_ACTIVE_ACCOUNTS = "KEY_SHARED_PREFS_TOTAL_ACTIVE_ACCOUNTS";
	public static final String KEY_SHARED_PREFS_WIDGET_THEME_SELECTED = "KEY_SHARED_PREFS_WIDGET_THEME_SELECTED";
	
	public static final String KEY_INTENT_WIDGET_SERVICE_STARTING_SOURCE = "KEY_INTENT_WIDGET_SERVICE_STARTING_SOURCE";
	public static final String KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE = "KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE";
	/**
	 * Holds the same string as KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE, so an
	 * extra put under either constant is read under the other.
	 */
	public static final String KEY_INTENT_WIDGET4x1_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE = "KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE";
	
	public static final String KEY_INTENT_IS_NETWORK_ERROR = "KEY_INTENT_IS_NETWORK_ERROR";
	public static final String KEY_INTENT_IS_STARTED_FROM_TIME_CHANGED = "KEY_INTENT_IS_STARTED_FROM_TIME_CHANGED";
	
	public static final String KEY_INTENT_MESSAGE_SOURCE = "KEY_INTENT_MESSAGE_SOURCE";
	
	public static final String KEY_INTENT_FACEBOOK_LOGIN_FROM_EXPIRED_NOTIFICATION = "KEY_INTENT_FACEBOOK_LOGIN_FROM_EXPIRED_NOTIFICATION";
	
	/**
	 * Enum constants are compared by identity. Adding or reordering values changes ordinal() and
	 * the order of values() for any code that relies on them.
	 */
	public enum MessageSource
	{
		MissedCalls,
		SMS,
		Gmail,
		GmailClear,
		Facebook,
		Twitter,
		None,
	}
	
	/**
	 * The widget's clickable targets: tabs, navigation and action buttons, boxes, the clock and
	 * the profile picture.
	 */
	public enum WidgetClickActions
	{
		TabSMS,
		TabMissedCaslls,
		TabTwitter,
		TabFacebook,
		TabGmail,
		NextButton,
		PreviousButton,
		ClearButton,
		ReplyButton,
		RefreshButton,
		BoxTwitter,
		BoxClick,
		ContextBox,
		ClockClick,
		ProfilePictureClick
	}
	
	/**
	 * Two values, UserClicks and Service, for the starting-source extra keyed by
	 * KEY_INTENT_WIDGET_SERVICE_STARTING_SOURCE.
	 */
	public enum WidgetServiceStartingSource
	{
		UserClicks,
		Service
	}
	
	// Notifications constants
	public static final int USER_NOTIFICATION_TOKEN_EPIRED_FACEBOOK = 1;
	/**
	 * Distinct small ints, so the Facebook and Twitter expired-token cases can be told apart.
	 */
	public static final int USER_NOTIFICATION_TOKEN_EPIRED_TWITTER = 2;
	
	/**
	 * Number of items fetched per load, 50 for each of the two feeds.
	 */
	public static final int ITEMS_COUNT_TO_LOAD_FACEBOOK = 50;
	public static final int ITEMS_COUNT_TO_LOAD_TWITTER = 50;
}
