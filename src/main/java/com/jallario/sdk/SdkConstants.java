/*
 * Holds fixed values shared by the SDK: platform and version identifiers, the Manifest meta-data
 * keys read at init, limits on event batching and property size, timing intervals, and preference
 * key names.
 */
package com.jallario.sdk;

/**
 * SDK常量
 */
public class SdkConstants {
    public static final String OS_NAME = "Android";
    /**
     * Returned to WebView pages by getVersion.
     */
    public static final int PROTOCOL_VERSION = 3;
    public static final String SDK_VERSION_NAME = "3.1";

    /**
     * Names of the Manifest meta-data entries read at init when no app key or channel is passed;
     * if the app key is still missing, init stops with an exception.
     */
    public static final String APP_KEY_META = "firedata_appkey";
    public static final String CHANNEL_META = "firedata_channel";

    public static final String USER_VARS_KEY = "fd_uvar";
    public static final String CONFIG_SERVER_KEY = "fd_config_srv";

    public static final String SDK_TAG = "com.jallario.sdk";
    public static final String LOG_TAG = SDK_TAG;

    public static final int  MAX_RETRY_COUNT = 3;
    public static final int  MAX_BATCH_EVENTS = 10;
    public static final int  MAX_QUEUE_EVENTS = 10;
    public static final int  MAX_PROPERTY_LENGTH = 200;
    public static final int  MAX_PROPERTY_COUNT  = 20;

    public static final long MIN_FLUSH_INTERVAL_MS = 10 * 1000L; // 10秒
    public static final long SESSION_TIMEOUT_MS = 5 * 60 * 1000L; // 5分钟
    public static final long SESSION_LONG_TIMEOUT_MS = 30 * 60 * 1000L; // 30分钟

    public static final int  MAX_PAYLOAD_BYTES = 1024;

    public static final String PREFS_NAME = SDK_TAG;
    /**
     * Each preference key is the SDK tag plus a suffix, for example com.jallario.sdk.userId.
     */
    public static final String PREF_LAST_EVENT_ID  = PREFS_NAME + ".lastEventId";
    public static final String PREF_LAST_EVENT_TIME = PREFS_NAME + ".lastEventTime";
    public static final String PREF_LAST_IDENTIFY_ID = PREFS_NAME + ".lastIdentifyId";
    public static final String PREF_PREVIOUS_SESSION_ID = PREFS_NAME + ".previousSessionId";
    public static final String PREF_DEVICE_ID = PREFS_NAME + ".deviceId";
    public static final String PREF_USER_ID = PREFS_NAME + ".userId";

    public static final String PREF_OPT_OUT = PREFS_NAME + ".optOut";
    public static final String IDENTIFY_EVENT = "$identify";
}
