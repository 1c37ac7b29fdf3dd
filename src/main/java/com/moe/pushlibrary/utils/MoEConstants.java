/*
 * Gathers, as static constants, the fixed names and settings a push and in-app messaging library
 * shares across its classes: service base addresses, timing values, push payload keys, event
 * action names, names for stored app values, SQLite table and column names, and keys for in-app
 * template JSON. Every member is static, so callers read them straight from the class without
 * creating an instance. All are final except the in-app delay, which is the one value other code
 * can change at run time.
 */
package com.moe.pushlibrary.utils;

public class MoEConstants {
	/**
	 * Each base address ends with a slash, so a caller can append an endpoint path directly
	 * without adding a separator.
	 */
	public static final String SERVER_IP = "https://api.moengage.com/v1/";
	public static final String IN_APP_IP = "https://inappapi.moengage.com/v1/";
	public static final String GEO_FENCE_IP = "https://geoapi.moengage.com/v1/";
	public static final int LIB_VERSION = 4;
	/**
	 * A final boolean is a compile-time constant in Java, so any branch guarded by it is fixed
	 * when the code is built rather than switched at run time.
	 */
	public static final boolean DEBUG = false;
	/**
	 * The unit is part of each name: this delay is in seconds, while the next one is in minutes.
	 */
	public static final int REPORT_DELAY_IN_SECS = 15;
	public static final int IN_APP_UPDATE_DELAY_IN_MINS = 15;
	/**
	 * -1 until MoEHelper loads the stored delay (15 minutes by default) or an app sets it.
	 */
	public static int IN_APP_PUSH_TIME_DIFF_IN_MINS = -1;
	/**
	 * Refers to the API_VERSION enum nested in RestClient, which sits in the same package and so
	 * needs no import.
	 */
	public static final RestClient.API_VERSION SERVER_API_VERSION = RestClient.API_VERSION.V1;
	
	/**
	 * The L suffix is required because the literal is too large for an int.
	 */
	public static final long DEFAULT_EXPIRY_DATE_FOR_MESSAGES = 16057696211000L;
	
	public static final String SENDER_ID = "SENDER_ID";
	public static final String APP_MOE_ID = "APP_MOE_ID";
	public static final String HAS_OFFERS_ID = "MOE_HAS_OFFERS_ID";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String RESULT_OK = "OK";
	
	// Keys used in the data JSONObject that will be extracted by MoEngage library during delivery
	public static final  String TITLE								= "gcm_title";
	/**
	 * The alert key uses the same gcm_ prefix as the title key above; a payload key must match
	 * exactly, prefix included.
	 */
	public static final  String ALERT 								= "gcm_alert";
	public static final  String ACTION_TITLE						= "gcm_action_title";
	public static final  String ACTIVITY_NAME						= "gcm_activityName";	
	public static final  String WEB_NOTIFICATION					= "gcm_webNotification";	
	public static final  String SILENT_NOTIFICATION					= "gcm_silentNotification";	
	public static final  String NOTIFICATION_TYPE  					= "gcm_notificationType";
	public static final  String WEB_URL  							= "gcm_webUrl";
	public static final  String CAMPAIGN_ID				  			= "gcm_campaign_id";
	public static final  String GEO_ID										= "gcm_geo_id";
	
	public static final  String SHOW_DIALOG						= "gcm_show_dialog";
	public static final  String COUPON_CODE						= "gcm_coupon_code";
	/**
	 * The same gcm_ prefix applies here even though this key sits outside the aligned block above.
	 */
	public static final String GCM_IMAGE_URL = "gcm_image_url";
	/**
	 * Its value is the bare ACTIVITY_NAME, not the gcm_activityName value of the payload key, so
	 * the two constants are not interchangeable.
	 */
	public static final String ACTIVITY_NAME_SEEN = "ACTIVITY_NAME";
	
	public static final String EVENT_ACTION_ACTIVITY_START = "EVENT_ACTION_ACTIVITY_START";
	public static final String EVENT_ACTION_ACTIVITY_STOP = "EVENT_ACTION_ACTIVITY_STOP";
	public static final String EVENT_ACTION_USER_ATTRIBUTE = "EVENT_ACTION_USER_ATTRIBUTE";
	public static final String EVENT_ACTION_INSTALL_REFERRER = "EVENT_ACTION_INSTALL_REFERRER";
	public static final String EVENT_ACTION_WEB_ACTIVITY_CLICK = "EVENT_ACTION_WEB_ACTIVITY_CLICK";
	public static final String EVENT_ACTION_COUPON_CODE_COPY = "EVENT_ACTION_COUPON_CODE_COPY";
	public static final String EVENT_ACTION_INBOX_LIST_ITEM_CLICK = "EVENT_ACTION_INBOX_LIST_ITEM_CLICK";
	public static final  String USER_ATTRIBUTE_USER_LOCATION	= "USER_ATTRIBUTE_USER_LOCATION";
	

	/**
	 * Final fixes only the array reference, so any code can still overwrite its elements. Index i
	 * holds i + 1: for example, index 0 gives 1 and index 11 gives 12.
	 */
	public static final int MONTH_NUMBERS[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
	
	public static final String EVENT_ACTION = "EVENT_ACTION";
    public static final String EVENT_ATTRS = "EVENT_ATTRS";
    public static final String EVENT_G_TIME = "EVENT_G_TIME";
    public static final String EVENT_L_TIME = "EVENT_L_TIME";
    
    public static final String NOTIFICATION_RECEIVED_MOE = "NOTIFICATION_RECEIVED_MOE";
	public static final String NOTIFICATION_CLICKED_MOE = "NOTIFICATION_CLICKED_MOE";
	public static final String IN_APP_SHOWN = "IN_APP_SHOWN";
	public static final String IN_APP_CLICKED = "IN_APP_CLICKED";
	public static final String IN_APP_CLOSE_CLICKED = "IN_APP_CLOSE_CLICKED";
	/**
	 * The lowercase names cid and params are exactly their own string values.
	 */
	public static final String cid = "cid";
	public static final String params = "params";
	
    public static final String INSTALL_REFERRER_MOE = "INSTALL_REFERRER_MOE";
    public static final String EXPONENTIAL_CONSTANT_MOE = "EXPONENTIAL_CONSTANT_MOE";
    public static final String APP_INITIALIZED_MOE = "APP_INITIALIZED_MOE";
    public static final String APP_UNIQUE_ID_MOE = "APP_UNIQUE_ID_MOE";
    public static final String MOE_LOCATION_KEYS = "MOE_LOCATION_KEYS";
	public static final String MOE_NOTIFICATION_ICON = "MOE_NOTIFICATION_ICON"; 
	public static final String MOE_MSG_RECEIVED_TIME = "MOE_MSG_RECEIVED_TIME"; 
	public static final String MOE_IS_PUSH_RECEIVED = "MOE_IS_PUSH_RECEIVED";
	public static final String MOE_LAST_IN_APP_UPDATE_TIME = "MOE_LAST_IN_APP_UPDATE_TIME";
	public static final String MOE_LAST_IN_APP_SHOWN_TIME = "MOE_LAST_IN_APP_SHOWN_TIME";
	public static final String MOE_LAST_PUSH_CLICK_TIME = "MOE_LAST_PUSH_CLICK_TIME";
	
	public static final String MOE_GAID = "MOE_GAID";
	public static final String MOE_ISLAT = "MOE_ISLAT";
	
	public static final String MOE_SHOULD_PASS_NOTIFICATION = "MOE_SHOULD_PASS_NOTIFICATION";
	public static final String MOE_PASS_SERVICE_NAME = "MOE_PASS_SERVICE_NAME";

	public static final String TABLE_NAME = "moeints";
	public static final String TABLE_NAME_MSGS = "moemsgs";

	public static final String TABLE_NAME_IN_APP_MSGS = "moeinappmsgs";
	/**
	 * The database name, its three table names and this version number together identify the local
	 * store.
	 */
	public static final int DATABASE_VERSION = 2; 
    public static final String DATABASE_NAME = "MOEInteractions";
	
    /**
     * KEY_ID and KEY_MSG_ID share the value id, and KEY_GTIME and KEY_MSG_GTIME share gtime, so
     * each pair names a column in a different table. Changing one constant leaves the other column
     * name as it is.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_ACTION = "action";
    public static final String KEY_ATTRS = "attrs";
    public static final String KEY_LTIME = "ltime";
    public static final String KEY_GTIME = "gtime";
    
    public static final String KEY_MSG_ID = "id";
    public static final String KEY_MSG_DETAILS = "msg";
    public static final String KEY_MSG_GTIME = "gtime";
    public static final String KEY_MSG_CLICKED = "msgclicked";
    public static final String KEY_MSG_TTL = "msgttl";
	public static final String KEY_MSG_MAX_TIMES = "msg_max_times";
	public static final String KEY_MSG_DELAY_IN_SECS = "msg_delay_in_secs";
	public static final String KEY_MSG_SHOWN_COUNT = "msg_shown_count";

	public static final String IN_APP_TEMPLATE_NAME = "template_name";
	/**
	 * The type key holds a widget's kind, and its expected values are the four constants that
	 * follow.
	 */
	public static final String IN_APP_WIDGET_TYPE = "type";
	public static final String IN_APP_WIDGETS = "widgets";
	public static final String IN_APP_WIDGET_TYPE_TEXT = "text";
	public static final String IN_APP_WIDGET_TYPE_BUTTON = "button";
	public static final String IN_APP_WIDGET_TYPE_IMAGE = "image";
	public static final String IN_APP_WIDGET_TYPE_DIALOG = "dialog";
	public static final String IN_APP_WIDGET_NAME = "name";
	public static final String IN_APP_IMAGE_URL = "imageUrl";
	public static final String IN_APP_BG_COLOR = "bgcolor";
	public static final String IN_APP_COLOR = "color";
	/**
	 * The same string text serves both as the text widget type value and as the key for a widget's
	 * text, so what it means depends on where it is read.
	 */
	public static final String IN_APP_TEXT = "text";
	public static final String IN_APP_DEEP_LINKING = "deep_linking";
	public static final String IN_APP_SCREEN_NAME = "screenName";
	public static final String IN_APP_KEY_VALUE_PAIRS = "kvpairs";
	public static final String IN_APP_WEB_URL = "web_url";
}
