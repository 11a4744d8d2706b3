/*
 * Holds the app's settings as static fields of one class: URL lists, splash timing, WebView
 * behaviour switches, ad and prompt thresholds, push and notification settings, permission
 * requirements and the downloadable file extensions. Fields declared static final with a constant
 * initializer are compile-time constants that Java copies into every class reading them, so
 * changing one means rebuilding those classes. The non-final fields are shared mutable state that
 * other code can overwrite at runtime. AD_TRIGGER_URLS comes from Arrays.asList, a fixed-size list
 * whose elements can be set but not added or removed.
 */
package com.app.filmyandroydd;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * App-wide configuration options.
 */

public class Config {
    public static String HOST = "";

    /**
     * Not final, so other code may replace it at runtime. It starts as about:blank, the standard
     * empty page.
     */
    public static String HOME_URL = "about:blank";

    // URLs that should always be opened in the browser
    public static String[] BROWSER_WHITELIST = new String[]{};

    // URLs that should always be opened inside the app
    public static String[] BROWSER_BLACKLIST = new String[]{};

    // URLs that should always be opened in an in-app tab
    public static String[] ALWAYS_OPEN_IN_INAPP_TAB = new String[]{"www.alwaysopeninaninapptab.com"};

    // URLs that should never be opened in an in-app tab
    public static String[] NEVER_OPEN_IN_INAPP_TAB = new String[]{"www.neveropeninaninapptab.com"};

    public static final int SPLASH_MIN_TIME = 0;

    public static final int SPLASH_FADE_OUT = 250;

    public static final int SPLASH_TIMEOUT = 1300;

    public static final boolean REMAIN_SPLASH_OPTION = false;

    /**
     * Orientation is kept as strings rather than an enum, so a misspelt value is not caught at
     * compile time. Phone and tablet both use "auto".
     */
    public static final String PHONE_ORIENTATION = "auto";
    public static final String TABLET_ORIENTATION = "auto";

    public static final boolean ENABLE_ZOOM = true;         // zoom on or off
    public static final boolean ALLOW_IMAGE_DOWNLOAD = true;
    public static final boolean AUTO_DOWNLOAD_FILES = true;

    public static final boolean ENABLE_TV_VIRTUAL_CURSOR = true; // enable virtual WebView cursor for Android TV
    public static final boolean CLEAR_CACHE_ON_EXIT = false; // clear WebView cache on exit
    public static final boolean CLEAR_CACHE_ON_STARTUP = false; // clear WebView cache on startup
    public static final boolean MANUAL_COOKIE_SYNC = false; // manually sync cookies for WebView
    public static final boolean AUTO_INJECT_VARIABLES = false;
    public static final boolean HARDWARE_ACCELERATION = true; // enable hardware acceleration for WebView
    public static final String PURCHASECODE = "xxxxxx-xxxxxx-xxxxxx-xxxxxx-xxxxxx";
    public static final String DYNAMIC_CONFIG_URL = "sG1CFB167p0ZhYKXB72Y6w/OCXA0Uc0SqSYl2aECG0xIRtgFV7Y5/ido3ia4jFd2//M/iNONft1OZFHj/9op8w==";
    public static final String ENCRYPTION_KEY = "xxxxxxxxxxxxxxxx";
    public static final String ENCRYPTION_IV = "xxxxxxxxxxxxxxxx";
    public static final boolean ENABLE_PULL_REFRESH = true; // enable pull to refresh gesture
    public static final boolean ENABLE_SWIPE_NAVIGATE = false;
    public static final boolean LANDSCAPE_FULLSCREEN_VIDEO = true;
    public static final boolean VPN_SHOW_FLOATING_BUTTON = true;
    public static final boolean AUTO_REFRESH_ENABLED = true;
    public static final boolean HIDE_VERTICAL_SCROLLBAR = false;
    public static final boolean HIDE_HORIZONTAL_SCROLLBAR = false;
    public static final boolean DISABLE_DARK_MODE = false;
    public static final int COOKIE_SYNC_TIME = 5000;
    public static final String USER_AGENT = "";

    /**
     * These three are integer selectors rather than booleans, and this class gives no names to
     * their numbers. Check every place that reads them before choosing a new value.
     */
    public static final int EXTERNAL_LINK_HANDLING_OPTIONS = 0;

    public static final int SPECIAL_LINK_HANDLING_OPTIONS = 1;

    public static final int QR_CODE_URL_OPTIONS = 0;

    // Drag n Drop options
    public static boolean LINK_DRAG_AND_DROP = true;

    /**
     * USE_LOCAL_HTML_FOLDER is false while FALLBACK_USE_LOCAL_HTML_FOLDER_IF_OFFLINE is true, so
     * these two settings are independent and can differ.
     */
    public static final boolean USE_LOCAL_HTML_FOLDER = false;
    public static final boolean PREVENT_SLEEP = true;
    // Prompts
    public static boolean SHOW_FIRSTRUN_DIALOG = false;
    /**
     * Unlike the ad flags next to them, these prompt switches are not final, so they can be
     * toggled at runtime.
     */
    public static boolean SHOW_FACEBOOK_DIALOG = false;
    public static boolean SHOW_RATE_DIALOG = false;
    public static final boolean SHOW_ADSENSE_AD = false;
    public static final boolean SHOW_FULL_SCREEN_AD = false;
    public static final boolean ASK_FOR_AD_CONSENT = true;
    public static final boolean INCREMENT_WITH_REDIRECTS = false;
    public static final boolean INCREMENT_WITH_TAPS = false;
    public static final boolean SHOW_BANNER_AD = false;
    /**
     * By their names these ints are counts or day totals. Nothing in this class checks that they
     * are positive, so a zero or negative value is kept as given.
     */
    public static final int SHOW_AD_AFTER_X = 5;
    public static final int SHOW_AD_AFTER_X_TAPS = 5;
    public static final int RATE_LAUNCHES_UNTIL_PROMPT = 3;
    public static final int RATE_DAYS_UNTIL_PROMPT = 3;
    public static final int FACEBOOK_LAUNCHES_UNTIL_PROMPT = 4;
    public static final int FACEBOOK_DAYS_UNTIL_PROMPT = 2;
    public static boolean USE_FACEBOOK_ADS = false;

    // Rewarded ad settings
    public static boolean ENABLE_REWARDED_ADS = false;
    public static boolean USE_REWARDED_ADS_WHERE_POSSIBLE = false;

    // List of URLs that trigger ad display
    public static List<String> AD_TRIGGER_URLS = Arrays.asList("thanks.html");
    public static final String APP_ADMIN_EMAIL = "app_admin@example.org";

    public static final boolean SPLASH_SCREEN_ACTIVATED = true;

    /**
     * Declared as a double, so fractional scales such as 12.5 are allowed.
     */
    public static final double SCALE_SPLASH_IMAGE = 25.0;
    public static final int MAX_TEXT_ZOOM = 0;
    public static String OFFLINE_SCREEN_BACKGROUND_COLOR = "#ffffff"; // Hex value with # ie #ffffff
    /**
     * filePickerMode, blackStatusBarText, TRANSPARENT_STATUS_BAR, enableBioMetricAuth and the
     * require flags have package access. Only classes in com.app.filmyandroydd can read or change
     * them.
     */
    static final int filePickerMode = 0;
    public static boolean PREVENT_SCREEN_CAPTURE = false; // prevent screen capture
    public static boolean BLOCK_SELF_SIGNED_AND_FAULTY_SSL_CERTS = false;
    public static boolean BLOCK_ROOTED_DEVICES = false;
    static boolean blackStatusBarText = false;
    /**
     * These trigger arrays are public and not final, so other classes can replace both the array
     * reference and its elements. An empty array here has length zero; it is not null.
     */
    public static String[] GOOGLE_LOGIN_HELPER_TRIGGERS = new String[]{};
    public static String[] FACEBOOK_LOGIN_HELPER_TRIGGERS = new String[]{};
    public static String HOME_URL_LOGOUT = "https://www.example.com/logout";
    public static String[] MANUAL_COOKIE_SYNC_TRIGGERS = new String[]{};
    static boolean TRANSPARENT_STATUS_BAR = false;
    public static final boolean EXIT_APP_DIALOG = true;
    static boolean enableBioMetricAuth = false;
    public static final boolean FIREBASE_PUSH_ENABLED = true;
    public static final String firebasechanneltopic = "NONE";
    public static final boolean FIREBASE_PUSH_ENHANCE_WEBVIEW_URL = false;
    public static final boolean PUSH_RELOAD_ON_USERID = false;
    /**
     * PUSH_ENABLED and PUSHWOOSH_ENABLED are false while FIREBASE_PUSH_ENABLED is true, so each
     * push channel has its own switch.
     */
    public static final boolean PUSH_ENABLED = false;
    public static final boolean PUSH_ENHANCE_WEBVIEW_URL = false;
    public static final boolean PUSHWOOSH_ENABLED = false;
    public static final boolean PUSHWOOSH_ENHANCE_WEBVIEW_URL = false;
    public static final boolean UUID_ENHANCE_WEBVIEW_URL = false;
    public static final boolean OPEN_NOTIFICATION_URLS_IN_SYSTEM_BROWSER = false;
    public static final boolean IS_DEEP_LINKING_ENABLED = true;
    public static final boolean IS_CUSTOM_SCHEME_ENABLED = false;
    public static final String CUSTOM_DEEPLINK_SCHEME = "webviewgold";
    public static final String FACEBOOK_URL = "https://www.facebook.com/ExamplePage/";
    public static final boolean APPEND_LANG_CODE = false;
    public static final boolean INPUT_SCROLL_HELPER = false;

    public static String WEB_NODE_NOTIFICATIONS_API_URL =
            "";
    public static String WEB_NODE_NOTIFICATIONS_ROUTE =
            "";
    public static final boolean WEB_NODE_NOTIFICATIONS_ENABLED = true;
    /**
     * By their names these two poll periods use different units: a long in minutes and an int in
     * seconds. Convert one before comparing them.
     */
    public static final long WEB_NODE_NOTIFICATIONS_SYNC_INTERVAL_MINUTES = 15;
    public static final int WEB_NODE_NOTIFICATIONS_FOREGROUND_POLL_INTERVAL_SECONDS = 3;
    // Requirements
    static boolean requireLocation = true;
    /**
     * requireBackgroundLocation is a separate flag from requireLocation. Both are true, as are the
     * storage, camera and audio flags.
     */
    static boolean requireBackgroundLocation = true;
    static boolean requireStorage = true;
    static boolean requireCamera = true;
    static boolean requireRecordAudio = true;
    public static final boolean BUGTRAP_ENABLED = true;
    public static final boolean EXIT_APP_BY_BACK_BUTTON_ALWAYS = false;
    public static final boolean EXIT_APP_BY_BACK_BUTTON_HOMEPAGE = true;
    public static final boolean FALLBACK_USE_LOCAL_HTML_FOLDER_IF_OFFLINE = true;
    public static final boolean HIDE_NAVIGATION_BAR_IN_LANDSCAPE = false; // hide the navigation bar in landscape orientation
    public static final boolean ACTIVATE_PROGRESS_BAR = true;
    public static boolean FLASH_LIGHT_ENABLED = true;

    /**
     * Wrapped in Collections.unmodifiableList, so add, remove or set throw
     * UnsupportedOperationException. The field itself is not final and can be pointed at another
     * list. Every entry is lowercase with a leading dot, such as ".pdf".
     */
    public static List<String> downloadableExtension = Collections.unmodifiableList(Arrays.asList(
            ".epub",
            ".pdf",
            ".pptx",
            ".docx",
            ".doc",
            ".xlsx",
            ".mp3",
            ".mp4",
            ".wav"
    ));
}
