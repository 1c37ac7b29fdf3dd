/*
 * Holds string keys, literal values and base addresses shared across the package: notification
 * payload fields, analytics event names, stored-preference keys, request parameter names and
 * server endpoints. The class declares only static fields, all but one of them constant, and has
 * no methods or call order of its own. A static final String or primitive set from a literal is a
 * compile-time constant, so Java copies its value into each class that reads it, and a changed
 * value takes effect there only after that class is recompiled. Several names share one string
 * value, so they refer to the same key wherever they are used.
 */
package com.moe.pushlibrary.internal;

/**
 * Package-private and final, so the public modifier on some fields below does not make them
 * reachable by name from outside this package; the class's own access caps theirs.
 */
final class MoEConstants {
    /**
     * The private constructor stops anyone from creating an instance, since every member is
     * static.
     */
    private MoEConstants() {
    }

    /**
     * Written as a long literal with the L suffix because the value lies beyond the int range.
     */
    static final long DEFAULT_EXPIRY_DATE_FOR_MESSAGES = 16057696211000L;

    /**
     * final fixes only the array reference; its elements can still be written by any code in the
     * package. As filled here, index i holds i + 1, so index 0 gives 1 and index 11 gives 12.
     */
    static final int[] MONTH_NUMBERS = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

    // inapp
    static final int IN_APP_UPDATE_DELAY_IN_MINS = 15;

    // All GCM related notification conf
    static final String GCM_EXTRA_UNIQUE_ID = "gcm_uniqueId";
    static final String GCM_EXTRA_SHOW_DIALOG = "gcm_show_dialog";
    static final String GCM_EXTRA_TITLE = "gcm_title";
    static final String GCM_EXTRA_CONTENT = "gcm_alert";
    static final String GCM_EXTRA_ACTION = "gcm_action_title";
    static final String GCM_EXTRA_ACTIVITY_NAME = "gcm_activityName";
    static final String GCM_EXTRA_WEB_NOTIFICATION = "gcm_webNotification";
    static final String GCM_EXTRA_SILENT_NOTIFICATION = "gcm_silentNotification";
    static final String GCM_EXTRA_NOTIFICATION_TYPE = "gcm_notificationType";
    static final String GCM_EXTRA_WEB_URL = "gcm_webUrl";
    static final String GCM_EXTRA_CAMPAIGN_ID = "gcm_campaign_id";

    /**
     * GCM_EXTRA_IN_APP is the only key in this block without the gcm_ prefix, so a search for that
     * prefix will not find it.
     */
    static final String GCM_EXTRA_IN_APP = "inapp";
    static final String GCM_EXTRA_GEO_ID = "gcm_geo_id";
    static final String GCM_EXTRA_COUPON_CODE = "gcm_coupon_code";
    static final String GCM_EXTRA_IMAGE_URL = "gcm_image_url";

    // All analytics related keys
    static final String EVENT_ACTIVITY_NAME = "ACTIVITY_NAME";
    static final String EVENT_FRAGMENT_NAME = "FRAGMENT_NAME";

    static final String NOTIFICATION_RECEIVED_MOE = "NOTIFICATION_RECEIVED_MOE";
    static final String EVENT_NOTIFICATION_CLICKED = "NOTIFICATION_CLICKED_MOE";
    static final String EVENT_IN_APP_SHOWN = "IN_APP_SHOWN";
    static final String EVENT_IN_APP_CLICKED = "IN_APP_CLICKED";
    static final String EVENT_IN_APP_CLOSE_CLICKED = "IN_APP_CLOSE_CLICKED";

    // Different preferences
    static final String PREF_KEY_SKIP_GCM_UPDATE = "skip_gcm_registration";
    static final String PREF_KEY_INSTALL_REFERRER = "INSTALL_REFERRER_MOE";
    static final String PREF_KEY_APP_INIT = "APP_INITIALIZED_MOE";
    static final String PREF_KEY_MOE_GEN_UID = "APP_UNIQUE_ID_MOE";
    public static final String PREF_KEY_APP_UUID_MOE = "APP_UUID";
    static final String PREF_KEY_NOTIFICATION_ICON = "MOE_NOTIFICATION_ICON";
    static final String PREF_KEY_DEVICE_REGISTERED = "PREF_KEY_DEVICE_REGISTERED";
    static final String PREF_KEY_PUSH_ENABLED = "PREF_PUSH_ENABLED";

    public static final String PREF_KEY_GEO_FENCE_LIST = "geo_list";
    static final String PREF_KEY_PUSH_RECEIVED = "MOE_IS_PUSH_RECEIVED";
    static final String PREF_KEY_INAPP_LAST_SYNC_TIME = "MOE_LAST_IN_APP_UPDATE_TIME";
    static final String PREF_KEY_INAPP_LAST_SHOWN_TS = "MOE_LAST_IN_APP_SHOWN_TIME";
    static final String PREF_KEY_LAST_NOTIFICATION_CLICKED = "MOE_LAST_PUSH_CLICK_TIME";
    static final String PREF_KEY_LAST_CAMPAIGN_ID = "MOE_LAST_CAMPAIGN_ID";

    static final String PREF_KEY_SMART_ACTIONS = "smart_actions";

    public static final String MOE_SHOULD_PASS_NOTIFICATION = "MOE_SHOULD_PASS_NOTIFICATION";

    static final String RESULT_OK = "OK";
    static final String RESULT_ATTR_STATUS = "status";
    static final String RESULT_ATTR_VALUE_SUCCESS = "success";

    static final String PREF_KEY_SENDER_ID = "SENDER_ID";
    static final String PREF_KEY_APP_MOE_ID = "APP_MOE_ID";
    static final String PREF_KEY_HAS_OFFERS_ID = "MOE_HAS_OFFERS_ID";
    static final String PREF_KEY_PROPERTY_REG_ID = "registration_id";
    static final String PREF_KEY_APP_VERSION = "appVersion";

    static final String EXTRA_MSG_RECEIVED_TIME = "MOE_MSG_RECEIVED_TIME";
    static final String PREF_KEY_MOE_GAID = "PREF_KEY_MOE_GAID";
    static final String ATTR_MOE_GAID = "MOE_GAID";
    static final String ATTR_IS_LAT = "PREF_KEY_MOE_ISLAT";

    /**
     * Begins with an underscore, so appending it to another string, for example "42", gives
     * "42_MOE_IN_APP_TIME".
     */
    static final String PREF_KEY_IN_APP_TIME_SUFFIX = "_MOE_IN_APP_TIME";
    static final String PREF_SHOW_CHAT_NOTIFICATION = "pref_show_chat_notification";
    static final String PREF_KEY_INSTALL_LOGGED = "pref_installed";
    static final String PREF_KEY_FLAG_REGISTER_GCM = "pref_register_gcm";
    static final String PREF_KEY_IN_APP_TIME_DIFF = "inapp_delay_dur";

    /**
     * This field and IN_APP_UPDATE_DELAY_IN_MINS both hold 15 but are separate fields, so changing
     * one leaves the other as it is.
     */
    public static final int IN_APP_PUSH_DEFAULT_TIME_DIFF_IN_MINS = 15;
    /**
     * The only field here that is not final: it is shared, process-wide state that any code with
     * access can reassign, and it starts at -1 rather than the 15 held just above. Being
     * non-final, it is not inlined, so readers see its current value at run time.
     */
    public static int IN_APP_PUSH_TIME_DIFF_IN_MINS = -1;

    // Keys from server
    static final String EVENT_SEPERATOR = ";";
    /**
     * GCM_EXTRA_CONFIRMATION_KEY and GCM_EXTRA_CONFIRMATION_VALUE form one key/value pair: the
     * first names a payload field and the second is the literal paired with it.
     */
    static final String GCM_EXTRA_CONFIRMATION_KEY = "push_from";
    static final String GCM_EXTRA_CONFIRMATION_VALUE = "moengage";

    // event attribute values
    static final String EVENT_ACTION_ACTIVITY_START = "EVENT_ACTION_ACTIVITY_START";
    static final String EVENT_ACTION_ACTIVITY_STOP = "EVENT_ACTION_ACTIVITY_STOP";
    static final String EVENT_ACTION_FRAGMENT_START = "EVENT_ACTION_FRAGMENT_START";
    static final String EVENT_ACTION_FRAGMENT_STOP = "EVENT_ACTION_FRAGMENT_STOP";
    static final String EVENT_ACTION_USER_ATTRIBUTE = "EVENT_ACTION_USER_ATTRIBUTE";
    static final String EVENT_ACTION_COUPON_CODE_COPY = "EVENT_ACTION_COUPON_CODE_COPY";
    static final String EVENT_ACTION_INBOX_LIST_ITEM_CLICK = "EVENT_ACTION_INBOX_LIST_ITEM_CLICK";

    static final String RESPONSE_ATTR_RESULT = "result";
    /**
     * Same value, "uid", as GENERIC_PARAM_V1_KEY_UID below, so both names give the same field
     * name.
     */
    static final String RESPONSE_ATTR_UID = "uid";

    // api end point related constants
    static final String API_GENERAL_V1 = "https://api.moengage.com/v1/";
    static final String API_GENERAL_V2 = "https://apiv2.moengage.com/v2/";
    static final String API_INAPP = "https://inappapi.moengage.com/v1/";
    static final String API_GEOFENCE = "https://geoapi.moengage.com/v1/";
    static final String API_SMART_TRIGGER = "https://smarttriggerapi.moengage.com/v1/autotriggerinapps";

    /**
     * The V1 and V2 suffixes on endpoint names match the versions in API_GENERAL_V1 and
     * API_GENERAL_V2 only by naming; nothing here binds a name to its base.
     */
    static final String API_ENDPOINT_REGISTER_GCM_V1 = "registerGCM";
    static final String API_ENDPOINT_REGISTER_GCM_V2 = "device/add";
    static final String API_ENDPOINT_ACK = "receiveAck";
    static final String API_CHAT = "https://chatapi.moengage.com/v2/chat/sendMsg";
    static final String API_UPLOAD_IMAGE = "https://chatapi.moengage.com/v2/chat/upload/pic";
    static final String API_CHAT_SYNC = "https://chatapi.moengage.com/v2/chat/sync";
    static final String API_ENDPOINT_STORE_REPORTS_V1 = "storeReports";
    static final String API_ENDPOINT_STORE_REPORTS_V2 = "report/add";
    static final String API_ENDPOINT_INITIALIZE = "initialize";

    static final String PARAM_EVENT = "event";
    /**
     * PARAM_VALUE_INSTALL and PARAM_INSTALL below both hold "INSTALL", so either name yields the
     * same string.
     */
    static final String PARAM_VALUE_INSTALL = "INSTALL";

    static final String RESPONSE_ATTR_EVENTS_INFO = "eventsInfo";
    static final String RESPONSE_ATTR_CAMPAIGN_INFO = "campaignsInfo";
    static final String API_ENDPOINT_INAPPS = "inAppCampaigns";
    static final String PARAM_LAST_UPDATED = "last_updated";

    static final String API_ENDPOINT_GEOFENCES = "geoFences";
    static final String PARAM_LAT = "lat";
    static final String PARAM_LNG = "lng";
    static final String RESPONSE_ATTR_FENCES_INFO = "fencesInfo";
    static final String RESPONSE_ATTR_GEOID = "geoId";
    static final String RESPONSE_ATTR_DISTANCE = "distance";
    static final String RESPONSE_ATTR_TRANSITION_TYPE = "transitionType";
    /**
     * The two lowercase values listed for the field named by RESPONSE_ATTR_TRANSITION_TYPE.
     */
    static final String TRANSITION_TYPE_EXIT = "exit";
    static final String TRANSITION_TYPE_ENTER = "enter";

    static final String API_ENDPOINT_GEOFENCEHIT = "geoFenceHit";
    static final String PARAM_GEOIDS = "geoIds";
    static final String PARAM_INSTALL = "INSTALL";

    // Generic Parameters

    // Generic Params V1
    public static final String GENERIC_PARAM_V1_KEY_GCM_ID = "gcmId";
    public static final String GENERIC_PARAM_V1_KEY_APP_ID = "appId";
    public static final String GENERIC_PARAM_V1_KEY_UID = "uid";
    public static final String GENERIC_PARAM_V1_KEY_OS = "os_value";
    public static final String GENERIC_PARAM_V1_VALUE_ANDROID = "ANDROID";
    public static final String GENERIC_PARAM_V1_KEY_APP_VERSION = "version";
    public static final String GENERIC_PARAM_V1_KEY_LIB_VERSION = "libVersion";

    // Generic Params V2
    public static final String GENERIC_PARAM_V2_KEY_OS = "os";
    public static final String GENERIC_PARAM_V2_VALUE_OS = "ANDROID";
    public static final String GENERIC_PARAM_V2_KEY_GCM_ID = "push_id";
    public static final String GENERIC_PARAM_V2_KEY_APP_ID = "app_id";
    public static final String GENERIC_PARAM_V2_KEY_UID = "account_id";
    public static final String GENERIC_PARAM_V2_KEY_UUID = "unique_id";
    public static final String GENERIC_PARAM_V2_KEY_ANDROID_ID = "android_id";
    public static final String GENERIC_PARAM_V2_KEY_APP_VERSION = "app_ver";
    public static final String GENERIC_PARAM_V2_KEY_OS_VERSION = "os_ver";
    public static final String GENERIC_PARAM_V2_KEY_LIBVERSION = "sdk_ver";
    public static final String GENERIC_PARAM_V2_KEY_TIMESTAMP = "device_ts";
    public static final String GENERIC_PARAM_V2_KEY_TIMEZONE = "device_tz";
    public static final String GENERIC_PARAM_V2_KEY_TIMEZONE_OFFSET = "device_tz_offset";
    public static final String GENERIC_PARAM_V2_KEY_MODEL = "model";

    /**
     * This set repeats most V2 key strings but differs in three places: the OS value is lowercase
     * "android" instead of "ANDROID", the Android id key is "device_id" instead of "android_id",
     * and there is no timezone offset key, so choosing the wrong set changes those strings.
     */
    public static final String PARAM_KEY_OS = "os";
    public static final String PARAM_VALUE_OS = "android";
    public static final String PARAM_KEY_GCM_ID = "push_id";
    public static final String PARAM_KEY_APP_ID = "app_id";
    public static final String PARAM_KEY_UID = "account_id";
    public static final String PARAM_KEY_UUID = "unique_id";
    public static final String PARAM_KEY_ANDROID_ID = "device_id";
    public static final String PARAM_KEY_APP_VERSION = "app_ver";
    public static final String PARAM_KEY_OS_VERSION = "os_ver";
    public static final String PARAM_KEY_LIBVERSION = "sdk_ver";
    public static final String PARAM_KEY_TIMESTAMP = "device_ts";
    public static final String PARAM_KEY_TIMEZONE = "device_tz";
    public static final String PARAM_KEY_MODEL = "model";

    // Inapp campaign parameters
    static final String EXTRA_PARCEL_INAPP = "show_inapp";
    static final String USER_ATTRIBUTE_USER_LOCATION = "USER_ATTRIBUTE_USER_LOCATION";

    // inapp network params
    static final String ATTR_CID = "cid";
    static final String ATTR_PARAMS = "params";
    static final String ATTR_MSG_TTL = "msgttl";
    static final String ATTR_MSG_MAX_TIMES = "msg_max_times";
    static final String ATTR_MSG_DELAY_IN_SECS = "msg_delay_in_secs";
    static final String ATTR_INTEACTION_VIEWS_COUNT = "viewsCount";
    static final String ATTR_INTEACTION_VIEWS_INFO = "viewsInfo";
    /**
     * Its value starts with PREF_, like the preference keys, although it sits among the in-app
     * network attributes.
     */
    static final String EXPONENTIAL_CONSTANT_MOE = "PREF_EXPONENTIAL_BACK_OFF";

    // Push notification category
    public static final String IS_CHAT_MESSAGE = "isChat";
    public static final String EXTRA_CHAT_DETAILS = "chat_details";
    // Notification channels
    public static final String NOTIFICATION_TONE_DISABLED = "gcm_sound_disabled";
    public static final String NOTIFICATION_TONE = "gcm_notification_tone";
    public static final String NOTIFICATION_TONE_SYSTEM = "gcm_notification_tone_system";
    public static final String NOTIFICATION_CAT_SINGLE = "gcm_notification_single";
    public static final String NOTIFICATION_CAT_MULTIPLE = "gcm_notification_multiple";
    public static final int NOTIFICATION_ID = 17987;

    static final String PREF_KEY_LAST_NOTIFICATION_ID = "PREF_LAST_NOTIFICATION_ID";
    static final String PREF_KEY_DEVICE_ADD_SCHEDULED = "PREF_DEVICE_ADD_SCHEDULED";

    // GCM Params
    static final String GCM_CHAT_MSGID = "msg_id";
    // chat response
    static final String ATTR_CHAT_MSG_TYPE = "message_type";
    static final String ATTR_CHAT_LINKIFY = "linkify";
    static final String ATTR_CHAT_ARRY_PICS = "pics";
    static final String ATTR_CHAT_BLOBID = "id";
    static final String ATTR_CHAT_BLOBURL = "url";
    static final String ATTR_CHAT_ARRY_VOICE = "voicenotes";
    static final String GCM_CHAT_MSG_TYPE = "msg_type";
    static final String GCM_CHAT_MSG_TS = "timestamp";
    static final String GCM_CHAT_MSG_DETAILS = "text";

    // chat preference keys
    static final String PREF_CHAT_LAST_UPD = "PREF_KEY_LAST_CHAT";
    static final String PREF_KEY_NOTIFICATION_TONE = "PREF_NOTIFICATION_TONE";
    static final String PREF_KEY_NOTIFICATION_TYPE = "PREF_NOTIFICATION_TYPE";
    /**
     * Same value as ATTR_IS_LAT above, so both names address one stored entry wherever the same
     * store is used.
     */
    static final String PREF_KEY_MOE_ISLAT = "PREF_KEY_MOE_ISLAT";

    static final String ATTR_ARRAY_CHAT_MSGS = "ChatMessages";
    public static final String PREF_KEY_MOE_PASS_SERVICE_NAME = "PREF_KEY_MOE_PASS_SERVICE_NAME";
}
