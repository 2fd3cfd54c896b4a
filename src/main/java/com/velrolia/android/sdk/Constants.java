/*
 * SDK-wide constants and a few settings that can change at runtime: version numbers used in the
 * error-report URL and User-Agent, log tags, a local server port, preference keys, event names and
 * a list of permissions. The fields that are not final (USE_RESOURCE_ASSETS, SHOW_OFFLINE_ADS,
 * ADSERVER_HOSTNAME, ADSERVER_SCHEME, ERROR_REPORTING_URL) can be reassigned at runtime, so
 * readers see whatever value was last stored.
 */
package com.velrolia.android.sdk;

/**
 * This class holds a set of general constants for the Adition Android SDK
 */
public class Constants {
    /** Adition Android SDK API version */
    public static final int ADSDK_API = 6;
    /**
     * Joined with ADSDK_API as "6.20" in the error-report path and User-Agent.
     */
    public static final int VERSION_NUMBER = 20;
    public static boolean USE_RESOURCE_ASSETS = false;

    /** Name of this library, used for logging */
    public static final String LOG_TAG = "AdSDK";
    /** Log tag for console output */
    public static final String LOG_TAG_CONSOLE = "AdSDKConsoleLog";

    /** Port of the internal server */
    public static final int LOCAL_SERVER_PORT = 54321;

    /**
     * One shared Object instance for use as a monitor; being static final, every user synchronizes
     * on the same object.
     */
    static final Object HTTP_LOCK = new Object();

    static final int LOC_INTERVAL = 1000;

    /** Preference name */
    public static final String PREFS = "adition.sdk.prefs";

    public static boolean SHOW_OFFLINE_ADS = false;


    public static final String  PREF_HTTPD_PORT = "ADSDK_PORT";
    public static final String  PREF_ERROR_REPORT_LEVEL = "ADSDK_REPORT_LEVEL";
    public static String  ADSERVER_HOSTNAME ="ads.example";
    public static String  ADSERVER_SCHEME ="https";
    /**
     * ErrorReportTask appends "/Android-AdSDK/<api>.<version>/error" to this base.
     */
    static String ERROR_REPORTING_URL = "https://reports.example";
    public static final String EVENT_REQUEST_ERROR = "request_error";
    public static final String EVENT_NO_BANNER = "no_banner";
    public static final String EVENT_BANNER_RECEIVED = "banner_received";
    public static final String EVENT_DOM_LOADED = "dom_loaded";
    public static final String EVENT_AD_SHOW = "ad_show";
    public static final String EVENT_AD_RESIZE = "ad_resize";
    public static final String EVENT_AD_EXPAND = "ad_expand";
    public static final String EVENT_AD_CLOSE = "ad_close";

    /**
     * Order matters: index i is bit i of ErrorReportTask's permission mask, so granting only
     * INTERNET and ACCESS_NETWORK_STATE gives 1+2=3. Reordering changes what reported masks mean,
     * while appending leaves existing bits intact.
     */
    static final String[] POSSIBLE_PERMISSIONS = new String[]{
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.CALL_PHONE",
            "android.permission.CAMERA",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.SEND_SMS",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
}
