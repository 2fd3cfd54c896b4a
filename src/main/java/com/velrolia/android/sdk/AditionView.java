/*
 * Fetches an ad, builds its HTML page from a template, caches it and shows it in an embedded
 * WebView that this RelativeLayout hosts for the ad's mraid.js layer. execute() binds a local HTTP
 * server to a free port and checks through a hidden WebView that localhost answers. It then runs
 * an AdRequestTask that fetches the ad data and files, fills the template and loads the cached
 * page. Commands from the page arrive as Messages on the handler, which moves the view between
 * loading, default, expanded, resized and hidden by swapping it among its parent, a placeholder
 * and a window-wide overlay. Native state goes back to the page as injected javascript: URLs, and
 * lifecycle events go to Observers. A shared faulty flag is set while an operation runs and
 * cleared only when it succeeds, so public methods refuse to work after a failure.
 */
package com.velrolia.android.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrolia.android.sdk.browser.AditionBrowser;
import com.velrolia.android.sdk.browser.AditionBrowserImpl;
import com.velrolia.android.sdk.cache.CacheManager;
import com.velrolia.android.sdk.creativeProperties.ExpandProperties;
import com.velrolia.android.sdk.creativeProperties.OrientationProperties;
import com.velrolia.android.sdk.creativeProperties.ResizeProperties;
import com.velrolia.android.sdk.dao.AdDAO;
import com.velrolia.android.sdk.dao.FileDAO;
import com.velrolia.android.sdk.server.LocalHTTPD;
import com.velrolia.android.sdk.util.FeatureHelper;
import com.velrolia.android.sdk.util.FileUtil;
import com.velrolia.android.sdk.util.Log;
import com.velrolia.android.sdk.util.PermissionHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Main interface of the SDK. AditionView is both Factory and
 * adView of the SDK. It handles all HTTP requests, cache interaction and ad
 * presentation.
 * <p>
 * AditionView comes in two flavours: inline and interstitial. Inline ads are
 * integrated within an App's view hierarchy and can be used like a normal View-
 * object. As opposed to this, interstitial ads are displayed as opaque overlay
 * and are fullscreen by nature. An interstitial AditionView will be invisible
 * by default and can presented via showInterstitial()
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AditionView extends RelativeLayout {

    /**
     * Message.what codes that the handler switches on; the JavaScriptBridge is built with that
     * handler, and several of these codes are accepted but lead to no action.
     */
    public static final int MESSAGE_SERVICE = 1000;
    public static final int MESSAGE_EXPAND = 1001;
    public static final int MESSAGE_RESIZE = 1002;
    public static final int MESSAGE_CLOSE = 1003;
    public static final int MESSAGE_HIDE = 1004;
    public static final int MESSAGE_SHOW = 1005;
    public static final int MESSAGE_OPEN = 1006;
    public static final int MESSAGE_MAKE_CALL = 1007;
    public static final int MESSAGE_SEND_SMS = 1008;
    public static final int MESSAGE_SEND_MAIL = 1009;
    public static final int MESSAGE_OPEN_MAP = 1010;
    public static final int MESSAGE_PLAY_AUDIO = 1011;
    public static final int MESSAGE_PLAY_VIDEO = 1012;
    public static final int MESSAGE_CREATE_EVENT = 1013;
    public static final int MESSAGE_REQUEST = 1014;
    public static final int MESSAGE_ADD_ASSET = 1015;
    public static final int MESSAGE_REMOVE_ASSET = 1016;
    public static final int MESSAGE_CONSOLE_LOG = 1017;
    public static final int MESSAGE_ERROR = 1018;
    public static final int MESSAGE_JS_EVENT = 1019;
    public static final int MESSAGE_OS_EVENT = 1020;
    public static final int MESSAGE_ORIENTATION = 1021;
    /**
     * Compared against each ad's own placement type and used throughout to choose between the
     * overlay-based interstitial paths and the in-hierarchy inline paths.
     */
    public static final String PLACEMENT_TYPE_INLINE = "inline";
    public static final String PLACEMENT_TYPE_INTERSTITIAL = "interstitial";

    /**
     * Values of the state field; getCurrentState turns them into the strings sent to the page, and
     * close, hide, show, expand and resize all branch on them.
     */
    public static final int STATE_LOADING = 0;
    public static final int STATE_DEFAULT = 1;
    public static final int STATE_EXPANDED = 2;
    public static final int STATE_RESIZED = 3;
    public static final int STATE_HIDDEN = 4;

    /**
     * Event names sent to SDK observers through sdkEventDispatcher: a request error, no banner,
     * banner received, and dom_loaded once the main page is ready.
     */
    public static final String LOADING_STATE_REQUEST_ERROR = "request_error";
    public static final String LOADING_STATE_NO_BANNER = "no_banner";
    public static final String LOADING_STATE_BANNER_RECEIVED = "banner_received";
    public static final String LOADING_STATE_DOM_LOADED = "dom_loaded";

    /**
     * XML attributes are read only under this namespace URI; an attribute declared under any other
     * namespace counts as missing, and required ones then throw.
     */
    private static final String namespace = "http://schemas.android.com/apk/lib/com.velrolia.android.sdk";

    /**
     * Regex to parse dp values from attribute values
     */
    private static Pattern dpRegexPattern;

    /**
     * Logical device pixel to physical pixel
     */
    private float density;

    /**
     * Display resolution in logical device pixel
     */
    private int displayWidth;
    /**
     * Together with displayWidth this holds the full screen size in dp, recomputed by
     * updateScreenSize from the real display size divided by density.
     */
    private int displayHeight;

    /**
     * Current orientation, used for detecting orientation changes
     */
    private int currentOrientation;

    /**
     * ContentUnitID Parameter
     */
    private String contentUnitID;

    /**
     * NetworkID Parameter
     */
    private String networkID;

    /**
     * URL of a custom ad server
     */
    private String customAdserverURL = "";

    /**
     * Keyword Parameter
     */
    private String keyword;

    /**
     * TrackingGroupName Parameter
     */
    private String trackingGroupName;

    /**
     * HumanLanguage Parameter
     */
    private String humanLanguage;

    /**
     * max width/height in dp
     */
    private int maxWidth;
    /**
     * Together with maxWidth this holds the visible window frame in dp, set by
     * sanitizeMaxDimensions; it is the expanded size, the bound for resizing and the maxSize
     * reported to the page.
     */
    private int maxHeight;

    /**
     * indicates whether inline or interstitial ad
     */
    private String placementType = PLACEMENT_TYPE_INLINE;

    /**
     * Name of the hosting app
     */
    private String hostAppName;

    /**
     * The main WebView instance
     */
    private WebView webView;

    /**
     * Localhost HTTPD instance
     */
    private LocalHTTPD server;
    /**
     * Read from shared preferences in init, raised by one on every BindException in execute and
     * written back once a bind succeeds; it also builds the probe URL and the local mraid.js URL.
     */
    private int httpdPort;

    /**
     * User-Agent String saved for ad requests
     */
    private String userAgent;

    /**
     * global shared preferences
     */
    private SharedPreferences prefs;

    /**
     * Set at the start of init, execute, showInterstitial and setViewable, and reset only at the
     * end of their success paths, so an exception leaves it true and guarded public methods throw
     * InternalStateException from then on.
     */
    private boolean faulty = false;

    /**
     * Written on the UI thread by the probe WebView's onPageFinished and polled by AdRequestTask
     * on a background thread; the request waits for it before going on.
     */
    private boolean reachabilityTested = false;

    /**
     * Becomes true only when the probe page loads with the title OK; while false, the request
     * aborts and onPostExecute reports no banner.
     */
    private boolean localhostReachable = false;

    /**
     * Background view for modal views
     */
    private RelativeLayout backgroundOverlay = null;

    /**
     * The normal View-object will occupy this dummy while we're in
     * expanded/resized state.
     */
    private View placeHolder = null;

    /**
     * Area which recevies OnClick events when a Expand/Resize banner uses a
     * custom close
     */
    private ImageView closeRegion = null;

    /**
     * Size used for the expanded state, maxWidth and maxHeight times density; it is rebuilt on
     * orientation change and cleared by closeExpand.
     */
    private RelativeLayout.LayoutParams expandedLayout;
    /**
     * Layout params the view had before it entered a modal state, restored when that state is
     * left; expand keeps an existing backup so a resize followed by an expand still returns to the
     * inline size.
     */
    private ViewGroup.LayoutParams backupLayoutParams;

    /**
     * Second WebView that exists only while expanded to a remote URL; while it is non-null, the
     * one-argument injectJavascript sends everything to it instead of the main page.
     */
    private WebView expandedRemoteUrlWebView;

    /**
     * Short-lived WebView used only by checkLocalhostReachability; it is destroyed once the probe
     * page finishes or fails.
     */
    private WebView hiddenWebView;

    private boolean isDefaultPositionSet = false;

    /**
     * Exposed to every ad WebView as androidBridge and built with the handler, so page calls come
     * back as Messages handled on the handler's thread.
     */
    private JavaScriptBridge javaScriptBridge;

    /**
     * Activity decor view cached by getRootView; it is the container that receives the background
     * overlay in every modal state.
     */
    private ViewGroup rootView = null;

    /**
     * Parent the view had when it first left it for a modal state, captured once by
     * getParentAndSaveIndex together with indexInParent so closing can put the view back in the
     * same slot.
     */
    private ViewGroup parent = null;

    /** 0 is loading, 1 is default view, 2 is expanded, 3 is resized, 4 is hidden */
    private int state;

    /** location in parent */
    protected int indexInParent;

    private AdRequestTask currentRequestTask = null;

    /**
     * Filled from the page's expand request, with its width and height overwritten by maxWidth and
     * maxHeight; its custom-close flag decides whether the expanded close region shows an image.
     */
    private ExpandProperties expandProperties;

    private ResizeProperties resizeProperties;

    private OrientationProperties orientationProperties;

    /**
     * Stays null when no GPS or network provider exists or location access is refused;
     * switchService then skips location requests.
     */
    private LocListener locListener = null;

    private AccelListener accelListener = null;

    private NetworkListener networkListener = null;

    private ConnectivityManager connectivityManager = null;

    /**
     * Set before the view is taken out of its parent for a transition, so onDetachedFromWindow
     * does not stop the WebView and listeners; onAttachedToWindow clears it again.
     */
    private boolean isTransitioning = false;

    /**
     * Guards a one-time capture in onAttachedToWindow of the first layout width and height, which
     * resetLayout restores after an expand.
     */
    private boolean gotLayoutParams;

    /**
     * Initial height and width from the first attached layout params, in pixels or as MATCH_PARENT
     * or WRAP_CONTENT constants.
     */
    private int initLayoutHeight;
    private int initLayoutWidth;

    /**
     * Cleared by onPageStarted and set by onPageFinished; onSizeChanged injects positions only
     * while it is true, so a page that is still loading gets none.
     */
    boolean pageFinishedLoading = false;

    /**
     * Makes passFeatureInfoToWebLayer inject the default and current position only on its first
     * call; onSizeChanged also sets it once it has injected a position.
     */
    boolean hasInjectedPositions = false;

    /**
     * Last visibility percentage sent to the page; setViewable injects a visibility event only
     * when a new value differs from this one.
     */
    int visibilityPercentage = 0;

    private AditionBrowser browser;

    /**
     * ID of the background overlay, which expand looks up in the decor view so that the overlay is
     * added to it only once.
     */
    protected static final int BACKGROUND_ID = 101;
    protected static final int PLACEHOLDER_ID = 100;

    /**
     * Default size and position in dp, captured by setAndInjectDefaultPosition; resize measures
     * its offsets from defaultX and defaultY.
     */
    private int defaultWidth;
    private int defaultHeight;
    private int defaultX;
    private int defaultY;

    /**
     * Ad size and JSON from the last served ad, copied by setAdParameters in onPostExecute and
     * exposed through getAdWidth, getAdHeight and toJSON.
     */
    private int adWidth;
    private int adHeight;
    private JSONObject adJson;

    private int prevOrientation;
    private boolean orientationLocked = false;

    /**
     * Shared by the main WebView and the remote expanded WebView, so every callback below checks
     * which view fired it.
     */
    private final WebViewClient webViewClient = new WebViewClient() {

        /**
         * Callback for the Browser main while loading.
         *
         * @return Return null for every request but the
         *         ContentUnit-HeaderJS (=mraid.js) Request. Here we deliver
         *         the local mraid.js to avoid excessive useless HTTP requests.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url.endsWith("/mraid.js")) {
                Log.d(String.format("[adview] mraid.js request intercepted: \"%s\". delivering locally", url));
                String mraidjs = FileUtil.getBase64Asset("mraid.js");
                return new WebResourceResponse("application/x-javascript", "UTF-8", new ByteArrayInputStream(mraidjs.getBytes()));
            }
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // On API 21 and later the request is handed to the string overload, which serves the
            // bundled script, only when it is not a GET, its URL ends in /mraid.js and it is not
            // the local server's own mraid.js URL; every other request gets the default handling.
            String url = request.getUrl().toString();
            String localhostMraidUrl = String.format("http://127.0.0.1:%s/mraid.js", httpdPort);
            if (request.getMethod().equals("GET") == false && url.endsWith("/mraid.js") && !url.equals(localhostMraidUrl)) {
                return shouldInterceptRequest(view, url);
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Blocks position injection from onSizeChanged until the new page has finished
            // loading.
            pageFinishedLoading = false;
        }

        /**
         * Callback for the Browser main while loading. Called after
         * onContentChanged()
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Set before the title check, so even the page titled NOBANNER counts as loaded for
            // onSizeChanged.
            pageFinishedLoading = true;

            // A page titled NOBANNER returns here, so it gets no feature info, no state change and
            // no ready signal; the state then stays at loading.
            if (view.getTitle().equals("NOBANNER")) {
                return;
            }

            // Feature info is pushed here only while no remote expanded view exists, because
            // injectJavascript would route it to that view; expand() pushes the feature info
            // itself.
            if (expandedRemoteUrlWebView == null) {
                passFeatureInfoToWebLayer();
            }

            // The main page moves the state from loading to default and signals ready. A remote
            // expanded page instead sets expanded and gets both current and default position from
            // its own size and from this view's screen location.
            if (view == webView) {
                state = STATE_DEFAULT;
                signalReady();
            } else if (view == expandedRemoteUrlWebView) {
                state = STATE_EXPANDED;
                // Pixel size is turned into dp by dividing by density; for example a 720 px wide
                // view at density 2.0 reports a width of 360.
                int localWidth = (int) (expandedRemoteUrlWebView.getWidth() / density);
                int localHeight = (int) (expandedRemoteUrlWebView.getHeight() / density);

                int[] locationOnScreen = getLocationOnScreenDP();
                int screenX = locationOnScreen[0];
                int screenY = locationOnScreen[1];

                injectCurrentPosition(expandedRemoteUrlWebView, localWidth, localHeight, screenX, screenY);
                injectDefaultPosition(expandedRemoteUrlWebView, localWidth, localHeight, screenX, screenY);

                signalReady();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("AdSDK", "shouldLoadUrl:" + url);

            if (url.startsWith("ormma://")) {
                return true;
            } else {
                javaScriptBridge.open(url);
            }

            return true;
        }
    };

    /**
     * Both console callbacks only log page output under the console tag; returning true on the
     * newer callback marks the message as handled.
     */
    private final WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            Log.d(Constants.LOG_TAG_CONSOLE, message + ": Line " + Integer.toString(lineNumber) + " in " + sourceID);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(Constants.LOG_TAG_CONSOLE, consoleMessage.message() + ": Line " + consoleMessage.lineNumber() + " in " + consoleMessage.sourceId());
            return true;
        }
    };

    private JSEventProxy jsEventProxy = new JSEventProxy();

    private SDKEventDispatcher sdkEventDispatcher = new SDKEventDispatcher();

    /**
     * doInBackground runs on a worker thread and builds and caches the page; onPostExecute runs on
     * the UI thread and decides whether to show it.
     */
    private class AdRequestTask extends AsyncTask<Void, Void, AdDAO> {

        @Override
        protected void onPostExecute(AdDAO adDAO) {
            try {
                // No banner is reported for a null, empty or failed result and also when localhost
                // was not reachable, because the page can only be loaded through the local server.
                if (adDAO == null || adDAO.empty || adDAO.error || !localhostReachable) {
                    sdkEventDispatcher.fireEvent(LOADING_STATE_NO_BANNER, "");
                } else {
                    sdkEventDispatcher.fireEvent(LOADING_STATE_BANNER_RECEIVED, "");
                    Log.d(String.format("[adview] Serving Ad: Network %s, Campaign %s, Contentunit %s, Creative %s", adDAO.networkId, adDAO.campaignId, adDAO.contentunitId, adDAO.bannerId));

                    // A placement type mismatch is only logged; the ad is still shown with this
                    // view's own placement type.
                    if (!adDAO.placementType.equals("") && !placementType.equals(adDAO.placementType)) {
                        Log.e(String.format("[adview] ERROR: Placement type of ad (%s) doesn't match AditionView setting (%s)", adDAO.placementType, placementType));
                    }

                    // The key must match the one doInBackground used in cacheAdTemplate: network,
                    // campaign, banner and content unit IDs joined by underscores, for example
                    // 12_34_56_78.
                    String diskCacheKey = String.format("%s_%s_%s_%s", adDAO.networkId, adDAO.campaignId, adDAO.bannerId, adDAO.contentunitId);

                    setVisibility(View.VISIBLE);
                    // The view is made visible before the load because init set it to GONE; the
                    // URL is the cache storage address with the disk cache key appended.
                    webView.loadUrl(String.format(CacheManager.getInstance(getContext()).getAddressForStorage() + "%s", diskCacheKey));
                    setAdParameters(adDAO);
                }
            } catch (Exception e) {
                sdkEventDispatcher.fireEvent(LOADING_STATE_NO_BANNER, "");
                Log.e(e);
            }
        }

        @Override
        protected AdDAO doInBackground(Void... params) {

            // Early returns hand back this fresh object, and onPostExecute decides from its flags
            // whether anything is shown.
            AdDAO adDAO = new AdDAO();
            try {
                String localUserAgent = userAgent;

                // The probe runs in parallel on the UI thread, so this waits 80 ms and then polls
                // every 20 ms; counter is pre-incremented and must stay below 23, giving at most
                // 22 polls, about 520 ms in all.
                if (!reachabilityTested) {
                    Log.d("[adview] checking localhost reachability");
                    Thread.sleep(80);
                    int counter = 0;
                    int waitMs = 20;
                    while (!reachabilityTested && ++counter < 23) {
                        Log.d("[adview] waiting for reachability check " + counter + "/20");
                        Thread.sleep(waitMs);
                    }
                }

                // Both aborts return the untouched adDAO and post a request error to observers on
                // the UI thread.
                if (!reachabilityTested) {
                    fireEvent(LOADING_STATE_REQUEST_ERROR, "Rechabality couldn't be tested, aborting.");
                    return adDAO;
                } else if (!localhostReachable) {
                    fireEvent(LOADING_STATE_REQUEST_ERROR, "Can't reach local httpd, aborting.");
                    return adDAO;
                }

                // A custom ad server URL is a single HTTP request that skips the IDs, keyword and
                // targeting; otherwise the request goes through CacheManager and the ad's files
                // are downloaded.
                if (!customAdserverURL.equals("")) {
                    synchronized (Constants.HTTP_LOCK) {
                        adDAO = HTTPConnection.getInstance().adRequest(getContext(), customAdserverURL, localUserAgent);
                    }
                } else {
                    // Create AdTargeting string
                    String profileTargeting = "";
                    // Map values are already key:value strings, so they are joined with commas in
                    // HashMap order; for example entries age:30 and g:m give age:30,g:m in either
                    // order.
                    Object[] targetingPairs = profileTargetingMap.values().toArray();
                    for (int ii = 0; ii < targetingPairs.length; ii++) {
                        if (ii != 0) {
                            profileTargeting += ",";
                        }
                        profileTargeting += targetingPairs[ii];
                    }

                    // HTTP_LOCK serialises this request and the file downloads with other holders
                    // of the lock; a failed download marks the ad as an error and posts a request
                    // error.
                    synchronized (Constants.HTTP_LOCK) {
                        adDAO = CacheManager.getInstance(getContext()).getSyncAd(contentUnitID, networkID, keyword, maxWidth, maxHeight, trackingGroupName, humanLanguage, profileTargeting, localUserAgent);

                        CacheManager cacheManager = CacheManager.getInstance(getContext());
                        try {
                            cacheManager.getSync(adDAO.files);
                        } catch (Exception e) {
                            Log.e(e);
                            adDAO.error = true;
                            fireEvent(LOADING_STATE_REQUEST_ERROR, "Failed to download ad files: " + e.toString());
                        }
                    }
                }

                // An error from the request or the downloads stops here, before any template work.
                if (adDAO.error) {
                    return adDAO;
                }

                // The template asset is picked by ad type, with the Nobannerhtml asset used for an
                // empty ad; USE_RESOURCE_ASSETS overrides both with the raw resource named by the
                // ad type.
                String html = "";
                if (adDAO.empty || !localhostReachable) {
                    html = FileUtil.getBase64Asset("Nobannerhtml");
                } else {
                    html = FileUtil.getBase64Asset(adDAO.adType + "html");
                }
                if (Constants.USE_RESOURCE_ASSETS) {
                    html = FileUtil.readFileFromRawResources(adDAO.adType, getContext());
                }

                String htmlBody = "";
                // Collects a JavaScript array literal with one object per ordinary asset, which
                // later replaces the Asset-List marker.
                String assetJs = "[";

                // Files with reserved names fill fixed markers; the body HTML file is fetched over
                // HTTP, and a failure there only posts an error and leaves htmlBody empty so the
                // options body is used instead.
                for (FileDAO file : adDAO.files) {
                    if (file.name.equals("!Head-JS!")) {
                        html = html.replace("<!--|Link[!Head-JS!]|-->", file.url);
                    } else if (file.name.equals("!Close!")) {
                        html = html.replace("{#|Asset[!Close!]LocalURL|#}", file.url);
                    } else if (file.name.equals("!Head-CSS!")) {
                        html = html.replace("<!--|Link[!Head-CSS!]|-->", file.url);
                    } else if (file.name.equals("!Body-HTML!")) {
                        InputStream htmlInputStream = null;
                        try {
                            htmlInputStream = HTTPConnection.getInstance().getRequest(getContext(), Uri.parse(file.url)).getContent();

                            htmlBody = HTTPConnection.inputStreamToString(htmlInputStream);
                        } catch (Exception e) {
                            fireEvent(LOADING_STATE_REQUEST_ERROR, e.toString());
                            Log.e(e);
                        } finally {
                            if (htmlInputStream != null) {
                                try {
                                    htmlInputStream.close();
                                } catch (IOException e) {
                                    Log.e(e);
                                }
                            }
                        }
                    } else {
                        // Ordinary assets fill their LocalURL and ClickURL markers. The marker
                        // falls back to the ad-level click URL, but the asset list keeps the
                        // file's own value; a file img1 with an empty clickUrl gets adDAO.clickUrl
                        // in its marker and clickURL: '' in the list.
                        html = html.replace(String.format("{#|Asset[%s]LocalURL|#}", file.name), file.url);
                        String clickURL = file.options.clickUrl;
                        if (clickURL.equals("")) {
                            clickURL = adDAO.clickUrl;
                        }

                        html = html.replace(String.format("{#|Asset[%s]ClickURL|#}", file.name), clickURL);

                        assetJs += String.format("{ aliasName: \'%s\', localURL: \'%s\', clickURL: \'%s\' },", file.name, file.url, file.options.clickUrl);
                    }
                }
                if (adDAO.error == true) {
                    return adDAO;
                }

                // The options body is the fallback when there was no body file or its fetch
                // failed.
                if (htmlBody.equals("")) {
                    htmlBody = adDAO.options.body;
                }
                // body
                html = html.replace("<!--|File[!Body-HTML!]|-->", htmlBody);
                // Assets
                assetJs = assetJs.replaceAll(",$", "");
                // The trailing comma has just been removed and the list is closed, so [{a},{b},
                // becomes [{a},{b}] and a list with no assets becomes [].
                html = html.replace("{#|Asset-List|#}", assetJs + "]");
                // CU Options
                html = html.replace("{#|DefaultW|#}", String.valueOf(adDAO.width));
                html = html.replace("{#|DefaultH|#}", String.valueOf(adDAO.height));
                // Numbers and booleans go in through String.valueOf; string options go in as they
                // are, and a null one makes replace throw, which the outer catch turns into an
                // error.
                html = html.replace("{#|Background-Color|#}", adDAO.options.backgroundColor);
                html = html.replace("{#|Foreground-Color|#}", adDAO.options.foregroundColor);
                html = html.replace("{#|Animation-Time|#}", String.valueOf(adDAO.options.animationTime));
                html = html.replace("{#|Delay-Time|#}", String.valueOf(adDAO.options.delayTime));
                html = html.replace("{#|Uses-Custom-Close|#}", String.valueOf(adDAO.options.usesCustomClose));
                html = html.replace("{#|CloseImageW|#}", String.valueOf(adDAO.options.closeImageSizeWidth));
                html = html.replace("{#|CloseImageH|#}", String.valueOf(adDAO.options.closeImageSizeHeight));
                html = html.replace("{#|Close-Image-Place|#}", String.valueOf(adDAO.options.closeImagePlace));
                html = html.replace("{#|Closes-After|#}", adDAO.options.closesAfter);
                html = html.replace("{#|Expands-After|#}", adDAO.options.expandsAfter);
                html = html.replace("{#|Collapses-After|#}", adDAO.options.collapsesAfter);
                html = html.replace("{#|ExpandedW|#}", String.valueOf(adDAO.options.expandsToWidth));
                html = html.replace("{#|ExpandedH|#}", String.valueOf(adDAO.options.expandsToHeight));
                html = html.replace("{#|Corner-Radius|#}", String.valueOf(adDAO.options.cornerRadius));
                html = html.replace("{#|Border-Width|#}", String.valueOf(adDAO.options.borderWidth));

                html = html.replace("{#|Button-Text|#}", adDAO.options.buttonText);
                html = html.replace("{#|Button-Color|#}", adDAO.options.buttonColor);
                html = html.replace("{#|Button-Text-Color|#}", adDAO.options.buttonTextColor);

                // Strip unused Template-Variables and Comments
                html = html.replaceAll("\\{#\\|.*\\|#\\}", "");
                // Markers that were not filled and template comments are removed so that none
                // reach the page.
                html = html.replaceAll("<!--\\|.*\\|-->", "");

                // Same key format as in onPostExecute, so the cached template is the page that
                // onPostExecute loads.
                String diskCacheKey = String.format("%s_%s_%s_%s", adDAO.networkId, adDAO.campaignId, adDAO.bannerId, adDAO.contentunitId);
                CacheManager.getInstance(getContext()).cacheAdTemplate(html, diskCacheKey);

            } catch (Exception e) {
                // Any exception in building the page marks the ad as an error, which onPostExecute
                // reports as no banner.
                Log.e(e);
                adDAO.error = true;
            }
            return adDAO;
        }

        /**
         * Posting through View.post means SDK observers are always notified on the UI thread, even
         * when the event comes from doInBackground.
         */
        private void fireEvent(final String name, final String payload) {
            post(new Runnable() {
                @Override
                public void run() {
                    sdkEventDispatcher.fireEvent(name, payload);
                }
            });
        }
    }

    /**
     * The default handler only logs; setBeforeEventHandler replaces it and
     * removeBeforeEventHandler clears it, which callBeforeEventHandler allows for.
     */
    private BeforeEventHandler beforeEventHandler = new BeforeEventHandler() {
        @Override
        public void call(String eventName) {
            Log.d(String.format("[adview] default BeforeEventHandler: %s", eventName));
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view. Every
     * command runs inside one try, so a failing command is only logged, and most finish by telling
     * the page the host command is complete.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Bundle adBundle = msg.getData();

                switch (msg.what) {
                case AditionView.MESSAGE_SERVICE:
                    // Turns a sensor, location or network listener on or off at the page's
                    // request, then confirms completion.
                    boolean serviceEnabled = adBundle.getBoolean(JavaScriptBridge.DATA_ENABLED);

                    String eventPrefix;
                    if (serviceEnabled) {
                        eventPrefix = "Registered";
                    } else {
                        eventPrefix = "Unregistered";
                    }

                    Log.d(String.format("[adview] %s %s event listener", eventPrefix, adBundle.getString(JavaScriptBridge.DATA_SERVICE_NAME)));
                    switchService(adBundle.getString(JavaScriptBridge.DATA_SERVICE_NAME), serviceEnabled);
                    injectCompleteHostCommand();
                    break;
                case MESSAGE_ERROR:
                    injectErrorEvent(adBundle.getString("message"), adBundle.getString("errorObject"));
                    break;

                // While user interaction is required, expand is dropped before the completion
                // call, so the page gets no completedHostCommand for it.
                case MESSAGE_EXPAND:

                    if (requiresUserInteraction) {
                        Log.d("[adView] ignoring mraid.expand() since requiresUserInteraction is true");
                        break;
                    }

                    String remoteUrl = null;
                    if (adBundle.containsKey("remoteUrl")) {
                        remoteUrl = adBundle.getString("remoteUrl");
                    }

                    // The page's expand size is replaced by maxWidth and maxHeight, so an expand
                    // always fills the visible window frame; a missing parcelable throws, and the
                    // outer catch skips the command.
                    ExpandProperties localExpandProperties = adBundle.getParcelable("expandProperties");
                    localExpandProperties.setWidth(maxWidth);
                    localExpandProperties.setHeight(maxHeight);
                    expandProperties = localExpandProperties;

                    // Orientation properties are applied before expand so the Activity's
                    // orientation request is in place when the view moves into the overlay.
                    orientationProperties = adBundle.getParcelable("orientationProperties");
                    handleOrientationProperties(orientationProperties);

                    expand(remoteUrl);
                    injectCompleteHostCommand();
                    break;
                case MESSAGE_RESIZE:
                    if (requiresUserInteraction) {
                        Log.d("[adView] ignoring mraid.resize() since requiresUserInteraction is true");
                        break;
                    }
                    resizeProperties = adBundle.getParcelable("resizeProperties");
                    resize();
                    injectCompleteHostCommand();
                    break;
                // Close follows the placement and state: interstitials are hidden, an inline ad in
                // default state is hidden, expanded and resized ads return to default, and hidden
                // or loading ads get an error event.
                case MESSAGE_CLOSE:
                    if (placementType.equals(PLACEMENT_TYPE_INTERSTITIAL)) {
                        closeInterstitial();
                    } else if (state == STATE_DEFAULT) {
                        hideAd();
                    } else if (state == STATE_EXPANDED) {
                        closeExpand();
                    } else if (state == STATE_RESIZED) {
                        closeResized();
                    } else if (state == STATE_HIDDEN) {
                        injectErrorEvent("Already hidden, command ignored", "hide");
                    } else if (state == STATE_LOADING) {
                        injectErrorEvent("In loading state, command ignored", "hide");
                    }
                    injectCompleteHostCommand();
                    break;
                // Hide refuses only an ad that is already hidden; otherwise an interstitial is
                // closed and an inline ad is hidden whatever its modal state.
                case MESSAGE_HIDE:
                    if (state == STATE_HIDDEN) {
                        injectErrorEvent("Cannot hide if the ad is already hidden.", "hide");
                    } else if (placementType.equals(PLACEMENT_TYPE_INTERSTITIAL)) {
                        closeInterstitial();
                    } else {
                        hideAd();
                    }
                    injectCompleteHostCommand();
                    break;
                // Show works only from hidden, making the view visible and returning the state to
                // default; it does not re-add the overlay that hideAd removed.
                case MESSAGE_SHOW:
                    if (state == STATE_HIDDEN) {
                        setVisibility(View.VISIBLE);
                        state = STATE_DEFAULT;
                        injectCurrentState();
                    } else {
                        injectErrorEvent("Cannot show if the ad is not hidden.", "show");
                    }
                    injectCompleteHostCommand();
                    break;
                // Open is gated by requiresUserInteraction like expand. URLs with the nodisplay-
                // prefix load in a WebView that is never attached, and every other URL goes to the
                // browser, which is created lazily on first use.
                case MESSAGE_OPEN:
                    if (requiresUserInteraction) {
                        Log.d("[adView] ignoring mraid.open() since requiresUserInteraction is true");
                        break;
                    }

                    if (adBundle.getString("url").startsWith("nodisplay-")) {
                        WebView nodisplayWebview = new WebView(AditionView.this.getContext());
                        nodisplayWebview.getSettings().setJavaScriptEnabled(true);
                        nodisplayWebview.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                try {
                                    Log.d("AdSDK", "shouldLoadUrl:" + url);
                                    Context context = AditionView.this.getContext();
                                    Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    if (openIntent != null) {
                                        PackageManager packageManager = context.getPackageManager();
                                        // Each navigation of the off-screen view is resolved to an
                                        // activity: an app labelled Internet keeps it in this
                                        // WebView, any other app is started with the intent, and
                                        // no match is only logged.
                                        ResolveInfo info = packageManager.resolveActivity(openIntent, 0);
                                        if (info != null) {
                                            String label = packageManager.getApplicationLabel(info.activityInfo.applicationInfo).toString();
                                            if (label.equals("Internet")) {
                                                view.loadUrl(url);
                                                return false;
                                            } else {
                                                context.startActivity(openIntent);
                                            }
                                        } else {
                                            Log.e("AdSDK", "no application found for URI: " + url);
                                        }
                                    } else {
                                        Log.e("AdSDK", "no intent found for URI: " + url);
                                    }
                                } catch (Exception e) {
                                    Log.e(e);
                                }
                                return true;
                            }
                        });
                        nodisplayWebview.setWebChromeClient(new WebChromeClient());
                        nodisplayWebview.loadUrl(adBundle.getString("url").replaceFirst("nodisplay-", ""));
                    } else {
                        if (browser == null) {
                            browser = new AditionBrowserImpl(getContext());
                        }
                        browser.openBrowserForAd(adBundle.getString("url"));
                        injectCompleteHostCommand();
                    }
                    break;
                // JavaScript events from the page are handed unchanged to the observers registered
                // through addJSObserver.
                case MESSAGE_JS_EVENT:
                    jsEventProxy.passthroughData(adBundle);
                    break;
                // These commands are accepted and dropped without a completion call.
                case MESSAGE_OS_EVENT:
                    break;
                case MESSAGE_REQUEST:
                    break;
                case MESSAGE_CREATE_EVENT:
                    break;
                case MESSAGE_CONSOLE_LOG:
                    break;
                case MESSAGE_MAKE_CALL:
                    break;
                case MESSAGE_OPEN_MAP:
                    break;
                case MESSAGE_PLAY_AUDIO:
                    break;
                case MESSAGE_PLAY_VIDEO:
                    break;
                case MESSAGE_REMOVE_ASSET:
                    break;
                case MESSAGE_SEND_MAIL:
                    break;
                case MESSAGE_SEND_SMS:
                    break;

                // Orientation changes follow the same user-interaction gate as expand, and are
                // applied without a state change.
                case MESSAGE_ORIENTATION:
                    if (requiresUserInteraction) {
                        Log.d("[adView] ignoring mraid.setOrientationProperties() since requiresUserInteraction is true");
                        break;
                    }

                    orientationProperties = adBundle.getParcelable("orientationProperties");
                    handleOrientationProperties(orientationProperties);
                    injectCompleteHostCommand();
                    break;
                }
            } catch (Exception e) {
                Log.e(e);
            }
            // Called after the switch for every message, whatever the outcome.
            super.handleMessage(msg);
        }
    };

    /**
     * Last viewable state seen by computeVisibilityPercentage, so setViewable runs only when the
     * view switches between visible and not visible.
     */
    private boolean lastViewableState = false;

    /**
     * Holds lowercased keys mapped to key:value strings with the key's case kept; doInBackground
     * sends the values, and addProfileTargetingKey caps the map at 40 entries.
     */
    private Map<String, String> profileTargetingMap = new HashMap<String, String>();

    /**
     * Constructor which instantiates an AditionView object requesting its ad
     * from a custom ad server
     * 
     * @param context
     *            Context of the hosting Activity
     * @param customAdserverURL
     *            URL of the custom ad server
     * @param inline
     *            true for an inline ad, false for an interstitial ad
     * @throws MissingRequirementException
     *             if required permissions or Activitiy declaration is missing
     */
    public AditionView(Context context, String customAdserverURL, boolean inline) throws MissingRequirementException {
        // Passes empty IDs, which execute accepts because a set customAdserverURL skips
        // validateParameters; this constructor does not call execute, so the caller must.
        this(context, "", "", 0, 0, inline);

        this.customAdserverURL = customAdserverURL;
    }

    /**
     * Constructor which instantiates an inline or interstitial AditionView
     * object
     * 
     * @param context
     *            Context of the hosting Activity
     * @param contentUnitID
     *            ContentUnitID
     * @param networkID
     *            NetworkID
     * @param width
     *            not used
     * @param height
     *            not used
     * @param inline
     *            true for an inline ad, false for an interstitial ad
     * @throws MissingRequirementException
     *             if required permissions or Activitiy declaration is missing
     */
    public AditionView(Context context, String contentUnitID, String networkID, int width, int height, boolean inline) throws MissingRequirementException {
        super(context);

        try {
            // Every new AditionView becomes the one that Log refers to; failures here are ignored.
            Log.context = context;
            Log.aditionView = this;
        } catch (Exception e) {
        }

        this.contentUnitID = contentUnitID;
        this.networkID = networkID;

        // Runs before the try, and getViewportDimensionRP casts the context to Activity, so a
        // non-Activity context makes the constructor throw.
        updateScreenSize(getContext());
        sanitizeMaxDimensions();

        if (inline) {
            placementType = PLACEMENT_TYPE_INLINE;
        } else {
            placementType = PLACEMENT_TYPE_INTERSTITIAL;
        }

        // An IllegalArgumentException from init is rethrown as a missing permission; other
        // exceptions are only logged, leaving faulty set. This constructor does not start a
        // request.
        try {
            init();

        } catch (IllegalArgumentException e) {
            throw new MissingRequirementException("Missing required Permission: " + e.getMessage());
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Constructor which instantiates a XML-configured inline AditionView object
     * 
     * @param context
     *            Context of the hosting Activity
     * @param attrs
     *            Attribute set
     * @throws MissingRequirementException
     *             if required permissions or Activitiy declaration is missing
     */
    public AditionView(Context context, AttributeSet attrs) throws MissingRequirementException {
        super(context, attrs);

        // In the Android UI preview, nothing below this point is used
        if (isInEditMode()) {
            return;
        }

        try {
            Log.context = context;
            Log.aditionView = this;
        } catch (Exception e) {
        }

        // The pattern is static but compiled only here, so getAttributePixelValue depends on this
        // constructor having run.
        dpRegexPattern = Pattern.compile("^(\\d+)dp$");

        // Missing required IDs throw a RuntimeException during inflation; the optional strings
        // default to empty.
        contentUnitID = getAttributeStringValue("content_unit_id", attrs, true, null);
        networkID = getAttributeStringValue("network_id", attrs, true, null);

        sanitizeMaxDimensions();

        keyword = getAttributeStringValue("keyword", attrs, false, "");
        trackingGroupName = getAttributeStringValue("tracking_group_name", attrs, false, "");
        humanLanguage = getAttributeStringValue("human_language", attrs, false, "");

        placementType = PLACEMENT_TYPE_INLINE;

        // An XML-declared view starts loading at inflation; MissingRequirementException is
        // rethrown to the inflater, and any other failure is only logged.
        try {
            init();
            execute();
        } catch (MissingRequirementException e) {
            throw e;
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Method to load the ad. Should be invoked as soon as all parameters are
     * set.
     * 
     * @throws InternalStateException
     *             if a previous execution threw an Exception
     */
    public void execute() throws InternalStateException {
        // Guarded and then marked faulty for its whole run; only reaching the end clears the flag,
        // so a validation error or a failed port search leaves the view unusable.
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        faulty = true;

        try {

            // Offline is only reported to observers as a request error, and the flag is still
            // cleared.
            if (HTTPConnection.isOnline(getContext())) {

                // Only the content unit and network path needs IDs; validateParameters throws when
                // they are missing.
                if (customAdserverURL.equals("")) {
                    validateParameters();
                }
                try {
                    // Stops a previous server so a second execute binds afresh.
                    if (server != null) {
                        server.stop();
                    }
                    boolean success = false;
                    // Tries ports upward from the stored one, wrapping from 65536 to 1024, and
                    // gives up when the count reaches 54320; a search starting above 54320 wraps
                    // through 1024 before it reaches that limit.
                    do {
                        try {
                            server = new LocalHTTPD(getContext(), httpdPort);
                            success = true;
                        } catch (BindException e) {
                            httpdPort++;
                            if (httpdPort == 65536) {
                                httpdPort = 1024;
                            } else if (httpdPort == 54320) {
                                throw new InternalStateException("Can't bind to any Port! Is network stack available?!");
                            }
                        }
                    } while (!success);

                    // Store current port in shared prefs
                    prefs = getContext().getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
                    // Persisting the bound port lets the next init start from a port that worked.
                    prefs.edit().putInt(Constants.PREF_HTTPD_PORT, httpdPort).commit();

                    Log.d(String.format("[httpd] listening on port %d", httpdPort));

                    // Starts the asynchronous probe that the request task waits for, so it must
                    // come before the task starts.
                    checkLocalhostReachability();

                    // Read here because WebView settings must be accessed on the UI thread; the
                    // background task only reads the stored string.
                    userAgent = webView.getSettings().getUserAgentString();

                    currentRequestTask = new AdRequestTask();
                    // The thread-pool executor lets this request run alongside other AsyncTasks
                    // instead of behind them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        currentRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        currentRequestTask.execute();
                    }
                } catch (IOException e) {
                    Log.e("IOException during AdRequest", e);
                    sdkEventDispatcher.fireEvent(LOADING_STATE_REQUEST_ERROR, e.toString());
                }
            } else {
                sdkEventDispatcher.fireEvent(LOADING_STATE_REQUEST_ERROR, "offline");
            }

            faulty = false;
        } catch (Exception e) {
            Log.e(e, "Exception during execute()");
        }
    }

    /**
     * Initialization method for all constructors to call
     * 
     * @throws MissingRequirementException
     */
    @SuppressLint("NewApi")
    private void init() throws MissingRequirementException {
        // Marked faulty until init finishes, and kept GONE until onPostExecute has a banner to
        // show.
        faulty = true;
        setVisibility(View.GONE);
        // Try to get application name
        PackageManager pm = getContext().getPackageManager();
        ApplicationInfo ai = null;
        try {
            // hostAppName stays null if the lookup throws, and becomes Unknown if no
            // ApplicationInfo is returned.
            ai = pm.getApplicationInfo(getContext().getApplicationInfo().packageName, 0);
            hostAppName = (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
        } catch (Exception e) {
            Log.e(e);
        }

        // Permission checks
        if (!PermissionHelper.hasPermission(getContext(), Manifest.permission.INTERNET)) {
            // A missing INTERNET permission or a missing activity declaration aborts init with
            // faulty still set.
            Log.d("ATTENTION: Missing internet permission in Manifest!");
            throw new MissingRequirementException("Missing permission in Manifest: " + Manifest.permission.INTERNET);
        } else if (!PermissionHelper.checkAditionActivityDeclaration(getContext())) {
            Log.d("ATTENTION: Missing declaration of 'com.velrolia.android.sdk.AditionActivity' in Manifest!");
            throw new MissingRequirementException("Missing declaration of 'com.velrolia.android.sdk.AditionActivity' in Manifest!");
        }

        // Start registering for callbacks from Listeners
        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Listeners are created here but started only when the page asks through switchService.
        networkListener = new NetworkListener(getContext(), this);

        accelListener = new AccelListener(getContext(), this);

        // try to initialize location information (needs Permission)
        try {
            // GPS is preferred over the network provider; a SecurityException leaves locListener
            // null and location requests are then skipped.
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            if (lm.getProvider(LocationManager.GPS_PROVIDER) != null) {
                locListener = new LocListener(getContext(), 1000, this, LocationManager.GPS_PROVIDER);
            } else if (lm.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                locListener = new LocListener(getContext(), 1000, this, LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            Log.d("No location information available");
        }

        // set up httpd
        prefs = getContext().getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
        // Starts from the last port that bound successfully, or from the default constant on first
        // run.
        httpdPort = prefs.getInt(Constants.PREF_HTTPD_PORT, Constants.LOCAL_SERVER_PORT);

        // set up WebView

        // Get density
        DisplayMetrics dm = new DisplayMetrics();
        // Density converts physical pixels to dp across the class; at 2.0, 640 px becomes 320 dp.
        WindowManager wm = (WindowManager) getContext().getSystemService(Activity.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        density = dm.density;

        // Set orientation
        currentOrientation = getResources().getConfiguration().orientation;

        // Screen and max sizes are computed again now that density is known.
        updateScreenSize(getContext());
        state = STATE_LOADING;
        javaScriptBridge = new JavaScriptBridge(getContext(), handler);
        // After destroy, loadUrl only logs, and since every injection goes through loadUrl, a late
        // injection is dropped instead of reaching a destroyed view.
        webView = new WebView(getContext()) {

            private boolean isDestroyed = false;

            @Override
            public void destroy() {
                isDestroyed = true;
                super.destroy();
            }

            @Override
            public void loadUrl(String url) {
                if (!isDestroyed) {
                    try {
                        super.loadUrl(url);
                    } catch (Exception e) {
                        Log.e(e);
                    }
                } else {
                    Log.d("AditionView.webView has been destroyed and loadUrl could not be performed.");
                }
            }
        };

        // Remote debugging of the page is turned on whenever logging is not off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Log.LOG_LEVEL != Log.LEVEL_OFF) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The main WebView fills this layout, so the ad's size is the view's size.
        initWebView(webView, javaScriptBridge, webViewClient, webChromeClient);
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        disableLocalhostProxies();

        // Viewability is checked again on every layout, scroll and focus change in the window.
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    computeVisibilityPercentage();
                }
            });

            getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                public void onScrollChanged() {
                    computeVisibilityPercentage();
                }
            });

            getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override
                public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    computeVisibilityPercentage();
                }
            });
        }

        faulty = false;
    }

    private void disableLocalhostProxies() {
        String proxyhost = System.getProperty("http.proxyHost");
        String nonProxyHosts = System.getProperty("http.nonProxyHosts");

        // The contains check stops a second execute from adding the address again.
        if (proxyhost != null && !proxyhost.equals("")) {
            if (nonProxyHosts == null) {
                nonProxyHosts = "";
            }

            if (!nonProxyHosts.contains("127.0.0.1")) {
                System.setProperty("http.nonProxyHosts", "127.0.0.1" + (nonProxyHosts.equals("") ? "" : "|" + nonProxyHosts));
            }
        }

        proxyhost = System.getProperty("https.proxyHost");
        nonProxyHosts = System.getProperty("https.nonProxyHosts");

        if (proxyhost != null && !proxyhost.equals("")) {
            if (nonProxyHosts == null) {
                nonProxyHosts = "";
            }

            if (!nonProxyHosts.contains("127.0.0.1")) {
                System.setProperty("https.nonProxyHosts", "127.0.0.1" + (nonProxyHosts.equals("") ? "" : "|" + nonProxyHosts));
            }
        }
    }

    /**
     * Loads proxyCheck.html from the local server in a WebView built on the application context;
     * the page title decides whether localhost is reachable.
     */
    private void checkLocalhostReachability() {
        hiddenWebView = new WebView(getContext().getApplicationContext());
        hiddenWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                try {
                    // Any title other than OK, such as a proxy's error page, counts as
                    // unreachable, but the check still counts as done.
                    if (view.getTitle().equals("OK")) {
                        localhostReachable = true;
                        Log.d("[adview] Localhost is reachable!");
                    } else {
                        Log.d("[adview] Localhost is not reachable!");
                    }
                } catch (Exception e) {
                    Log.e(e);
                }

                // Set only on a finished page; the error callback below leaves it unset, so the
                // request task stops when its polling window runs out.
                reachabilityTested = true;
                hiddenWebView.destroy();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // The probe view is destroyed without marking the test done.
                Log.d("Received Error: " + Integer.toString(errorCode) + " " + description + " " + failingUrl);
                hiddenWebView.destroy();
            }
        });
        hiddenWebView.setWebChromeClient(new WebChromeClient());

        hiddenWebView.loadUrl(String.format("http://127.0.0.1:%s/proxyCheck.html", httpdPort));
    }

    /**
     * Configures a WebView for displaying ads: no scrollbars, transparent
     * background, software rendering and the JavaScript bridge
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(WebView webView, JavaScriptBridge bridge, WebViewClient client, WebChromeClient chromeClient) {
        // Shared by the main and remote WebViews, so both have the same look, touch handling and
        // bridge.
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Transparent up to API 10 and in software mode, almost transparent (#01000000) with
        // hardware acceleration; the view is then forced into a software layer.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        } else if (webView.isHardwareAccelerated()) {
            webView.setBackgroundColor(Color.parseColor("#01000000"));
        } else {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Any touch on an ad WebView clears requiresUserInteraction, so gated commands work after
        // the first touch; returning false lets the WebView still handle it.
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch counts as user interaction
                requiresUserInteraction = false;
                Log.d("[adView] Touch: " + Integer.toString(event.getAction()) + " X" + event.getRawX() + " Y" + event.getRawY());
                return false;
            }
        });

        webView.setPadding(0, 0, 0, 0);
        // The page reaches the bridge as window.androidBridge.
        webView.addJavascriptInterface(bridge, "androidBridge");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * This method declares the browser used for ad clicks
     * 
     * @param browser
     *            A browser class to be used
     * @throws InternalstateException
     *             if a previous method call threw an Exception
     */
    public void setBrowser(AditionBrowser browser) throws InternalStateException {
        // Replaces the browser that MESSAGE_OPEN would otherwise create lazily.
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        this.browser = browser;
    }

    /**
     * Returns the current display rotation in degrees, -1 if unknown.
     */
    public static int getOrientation(Context context) {
        // Maps the display rotation constant to degrees, for example ROTATION_90 to 90; an unknown
        // value gives -1.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            rotation = windowManager.getDefaultDisplay().getOrientation();
        } else {
            rotation = windowManager.getDefaultDisplay().getRotation();
        }
        switch (rotation) {
        case Surface.ROTATION_0:
            return 0;
        case Surface.ROTATION_90:
            return 90;
        case Surface.ROTATION_180:
            return 180;
        case Surface.ROTATION_270:
            return 270;
        }
        return -1;
    }

    /**
     * Reads an attribute value in an XML-based Constructor and converts the dp
     * value to pixels
     * 
     * @param attributeName
     *            Name of the attribute
     * @param attrs
     *            Attribute set of the View
     * @param required
     *            Attribute required?
     * @param defaultValue
     *            Default value in dp
     * @return Requested value in dp
     */
    private int getAttributePixelValue(String attributeName, AttributeSet attrs, boolean required, String defaultValue) {
        // Only values written as a whole number of dp are converted, for example 50dp at density
        // 2.0 gives Math.round(100.0) = 100 px. A missing or differently written value returns
        // defaultValue parsed as an int and not converted, so defaultValue must be numeric.
        String attributeValue = getAttributeStringValue(attributeName, attrs, required, defaultValue);

        if (attributeValue == null) {
            return Integer.parseInt(defaultValue);
        } else {
            Matcher matcher = dpRegexPattern.matcher(attributeValue);

            if (matcher.find()) {
                return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(matcher.group(1)), getResources().getDisplayMetrics()));
            } else {
                return Integer.parseInt(defaultValue);
            }
        }
    }

    private int getAttributeIntValue(String attributeName, AttributeSet attrs, boolean required, int defaultValue) {
        // A required attribute that is missing throws; a present but non-integer value falls back
        // to defaultValue through AttributeSet.
        if (attrs.getAttributeValue(namespace, attributeName) != null) {
            return attrs.getAttributeIntValue(namespace, attributeName, defaultValue);
        } else {
            if (required) {
                throw new RuntimeException(String.format("Could not initialize AdView: Required XML attribute \"%s\" missing.", attributeName));
            } else {
                return defaultValue;
            }
        }
    }

    private String getAttributeStringValue(String attributeName, AttributeSet attrs, boolean required, String defaultValue) {
        // A present attribute is returned as written; a missing one either throws or returns
        // defaultValue, and both cases are logged.
        String attributeValue = attrs.getAttributeValue(namespace, attributeName);

        if (attributeValue != null) {
            Log.d(String.format("%s: %s", attributeName, attributeValue));
            return attributeValue;
        } else {
            if (required) {
                throw new RuntimeException(String.format("Could not initialize AdView: Required XML attribute \"%s\" missing.", attributeName));
            } else {
                Log.d(String.format("%s: %s", attributeName, defaultValue));
                return defaultValue;
            }
        }
    }

    /**
     * Sanity check of parameters
     */
    private void validateParameters() {
        // Both IDs must be non-null and non-empty; the optional fields are turned from null into
        // empty strings so the request always gets text.
        if (contentUnitID == null || contentUnitID.equals("")) {
            throw new RuntimeException("ContentUnitID must be set");
        } else if (networkID == null || networkID.equals("")) {
            throw new RuntimeException("NetworkID must be set");
        }

        if (keyword == null) {
            keyword = "";
        }

        if (trackingGroupName == null) {
            trackingGroupName = "";
        }

        if (humanLanguage == null) {
            humanLanguage = "";
        }
    }

    /**
     * Called when the Ad is removed from the View Hierarchy. Stops the WebView
     * and all listeners unless a transition is in progress.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // During a transition the view is detached only for a moment, so the page and the
        // listeners keep running; otherwise the WebView is stopped and paused through reflection,
        // and all listeners stop.
        if (!isTransitioning) {
            if (webView != null) {
                try {
                    webView.stopLoading();

                    // Send pause to WebView (API11)
                    Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
                } catch (Exception e1) {
                    Log.e(e1);
                }
            }

            try {
                if (networkListener != null) {
                    networkListener.stopAllNetworkListeners();
                }

                if (accelListener != null) {
                    accelListener.stopAllListeners();
                }

                if (locListener != null) {
                    locListener.stopTracking();
                }
            } catch (Exception e2) {
                Log.e(e2);
            }
        }
    }

    /**
     * Passes the supported features and the initial positions, placement
     * type, network status and sizes to the JS layer
     */
    private void passFeatureInfoToWebLayer() {
        // These features are always listed; the checks below add phone, camera, rotation, heading,
        // location, sms and calendar only when the device and permissions allow them.
        String features = "'level-1', 'level-2', 'audio', 'video', 'screen', 'network', 'map', 'orientation', 'shake', 'tilt'";
        PackageManager pm = getContext().getPackageManager();

        // Telephony-functions
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            features += ", 'phone'";
        }

        // Camera
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            features += ", 'camera'";
        }

        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        // Rotation (gyroscope)
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            features += ", 'rotation'";
        }

        // Compass
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            features += ", 'heading'";
        }

        // Location (coarse, or fine + gps)
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || (getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && FeatureHelper.hasSystemFeature(getContext(), PackageManager.FEATURE_LOCATION_GPS))) {
            features += ", 'location'";
        }

        features += ", 'email'";

        // Sending SMS (permission)
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            features += ", 'sms'";
        }

        // Calendar is listed only if some activity handles an event-insert intent, built with the
        // older action on APIs below 14.
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            intent.setAction(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
        } else {
            intent.setAction(Intent.ACTION_INSERT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
        }

        if (!pm.queryIntentActivities(intent, 0).isEmpty()) {
            features += ", 'calendar'";
        }

        // All features go in one change event, for example supports: ['level-1', ..., 'tilt',
        // 'email'].
        injectJavascript(String.format("window.AdSDK.core.fireChangeEvent({ supports: [%s] });", features));

        // Default and current position are sent only on the first call, so a later expand does not
        // overwrite the default position.
        if (!hasInjectedPositions) {
            hasInjectedPositions = true;

            setAndInjectDefaultPosition();
            injectCurrentPosition(webView);
        }

        // These are sent again on every call so a remote expanded page also receives them.
        injectPlacementType(placementType);
        injectCurrentNetworkStatus();
        injectMaxSize();
        injectScreenSize();
    }

    private void injectPlacementType(String placementType) {
        injectJavascript(String.format("window.AdSDK.core.fireChangeEvent({ placementType: '%s' });", placementType));
    }

    private void injectCurrentNetworkStatus() {
        injectJavascript(String.format("window.AdSDK.core.fireChangeEvent({ network: '%s' });", getNetwork()));
    }

    private String getCurrentState() {

        String stateString = "";
        // Values outside the five states map to unknown.
        switch (state) {
        case STATE_HIDDEN:
            stateString = "hidden";
            break;
        case STATE_DEFAULT:
            stateString = "default";
            break;
        case STATE_EXPANDED:
            stateString = "expanded";
            break;
        case STATE_LOADING:
            stateString = "loading";
            break;
        case STATE_RESIZED:
            stateString = "resized";
            break;
        default:
            stateString = "unknown";
        }

        return stateString;
    }

    private void injectCurrentState() {
        // Every branch sends the same state change event built from getCurrentState; the screen
        // location read here is not included in it.
        int[] locationOnScreen = getLocationOnScreenDP();
        int screenX = locationOnScreen[0];
        int screenY = locationOnScreen[1];

        switch (state) {
        case STATE_HIDDEN:
            injectJavascript("window.AdSDK.core.fireChangeEvent({ state: '" + getCurrentState() + "' });");
            break;
        case STATE_DEFAULT:
            injectJavascript(String.format("window.AdSDK.core.fireChangeEvent({ state: 'default' });"));
            break;
        case STATE_EXPANDED:
            injectJavascript(String.format("window.AdSDK.core.fireChangeEvent({ state: '%s' });", getCurrentState()));
            break;
        case STATE_LOADING:

            injectJavascript("window.AdSDK.core.fireChangeEvent({ state: '" + getCurrentState() + "' });");
            break;
        case STATE_RESIZED:
            injectJavascript(String.format("window.AdSDK.core.fireChangeEvent({ state: 'resized' });"));
            break;
        default:
            injectJavascript("window.AdSDK.core.fireChangeEvent({ state: '" + getCurrentState() + "' });");
        }
    }

    private void injectMaxSize() {
        // Sizes are sent in dp, as they were stored.
        injectJavascript(String.format("window.AdSDK.core.fireChangeEvent({ maxSize: { width: %d, height: %d } });", maxWidth, maxHeight));
    }

    private void injectScreenSize() {
        injectJavascript(String.format("window.AdSDK.core.fireChangeEvent({ screenSize: { width: %d, height: %d } });", displayWidth, displayHeight));
    }

    private void injectDefaultPosition() {
        injectDefaultPosition(webView, defaultWidth, defaultHeight, defaultX, defaultY);
    }

    private void injectDefaultPosition(WebView webView, int localWidth, int localHeight, int screenX, int screenY) {
        injectJavascript(webView, String.format("window.AdSDK.core.fireChangeEvent({ defaultPosition: { x: %d, y: %d, width: %d, height: %d }}); ", screenX, screenY, localWidth, localHeight));
    }

    private void injectCurrentPosition(WebView webView) {
        // Explicit layout sizes are used when set; a MATCH_PARENT side switches to the measured
        // size, and the result is turned into dp.
        int width = webView.getLayoutParams().width;
        int height = webView.getLayoutParams().height;
        if (height == ViewGroup.LayoutParams.MATCH_PARENT || width == ViewGroup.LayoutParams.MATCH_PARENT) {
            width = webView.getWidth();
            height = webView.getHeight();
        }
        injectCurrentPosition(webView, (int) (width / density), (int) (height / density));
    }

    private void injectCurrentPosition() {
        // The position goes to whichever WebView currently shows the ad.
        if (expandedRemoteUrlWebView != null) {
            injectCurrentPosition(expandedRemoteUrlWebView);
        } else {
            injectCurrentPosition(webView);
        }
    }

    private void injectCurrentPosition(int localWidth, int localHeight) {
        injectCurrentPosition(webView, localWidth, localHeight);
    }

    private void injectCurrentPosition(WebView webView, int localWidth, int localHeight) {
        int[] locationOnScreen = new int[] { 0, 0 };
        // Only inline ads report a real screen location; interstitials report 0,0.
        if (placementType.equals("inline")) {
            locationOnScreen = getLocationOnScreenDP();
        }

        injectCurrentPosition(webView, localWidth, localHeight, locationOnScreen[0], locationOnScreen[1]);
    }

    private void injectCurrentPosition(int localWidth, int localHeight, int screenX, int screenY) {
        injectCurrentPosition(webView, localWidth, localHeight, screenX, screenY);
    }

    private void injectCurrentPosition(WebView webView, int localWidth, int localHeight, int screenX, int screenY) {
        // The same rectangle is sent as both currentPosition and screenPosition.
        injectJavascript(webView, String.format("window.AdSDK.core.fireChangeEvent({ currentPosition: { x: %d, y: %d, width: %d, height: %d }}); ", screenX, screenY, localWidth, localHeight));
        injectJavascript(webView, String.format("window.AdSDK.core.fireChangeEvent({ screenPosition:  { x: %d, y: %d, width: %d, height: %d }}); ", screenX, screenY, localWidth, localHeight));
    }

    private void injectViewableChangeEvent(boolean viewable) {
        injectJavascript(String.format("window.AdSDK.core.fireChangeEvent({ viewable: %b });", viewable));
    }

    private void injectVisibilityChangeEvent(int percentage) {
        injectJavascript(String.format("window.AdSDK.core.fireChangeEvent({ visibility: %d });", percentage));
    }

    private void injectJavascript(String jsString) {
        // The one-argument form follows the active WebView, while the static forms need an
        // explicit target.
        if (expandedRemoteUrlWebView != null) {
            injectJavascript(expandedRemoteUrlWebView, jsString);
        } else {
            injectJavascript(webView, jsString);
        }
    }

    private static void injectJavascript(WebView webView, String jsString) {
        injectJavascript(webView, jsString, true);
    }

    private static void injectJavascript(WebView webView, String jsString, boolean checkMraidSupport) {
        try {
            Log.d("[adview] injecting: " + jsString);
            // The check script is prepended to every injection except the raw mraid.js injected at
            // expand, which passes false.
            if (checkMraidSupport) {
                String mraidCheckJs = FileUtil.getBase64Asset("mraidCheck.js");
                jsString = mraidCheckJs + ";" + jsString;
            }

            // Locale.US keeps the formatting independent of the device locale; foo(); becomes
            // javascript:(function(){<check>;foo();})().
            webView.loadUrl(String.format(Locale.US, "javascript:(function(){%s})()", jsString));
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Called on Screen Change
     * 
     * @param config
     */
    @Override
    protected void onConfigurationChanged(final Configuration config) {
        try {
            // Only orientation changes matter; the work waits for the next global layout so new
            // sizes are measured, and the listener removes itself after one run.
            if (config.orientation != currentOrientation) {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        try {

                            handleLayoutChanges(config);
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Handle screen change
     * 
     * @param config
     */
    private void handleLayoutChanges(Configuration config) {
        // After rotation, sizes are recomputed, the expanded layout and overlay padding are
        // refitted, the default position is refreshed only in default state, and the new values
        // are sent to the page.
        currentOrientation = config.orientation;

        // Refresh displayWidth/displayHeight
        updateScreenSize(getContext());

        // Expanded layouts always follow the new max size, which is in dp and converted to px.
        if (expandedLayout != null) {
            expandedLayout.height = (int) (maxHeight * density);
            expandedLayout.width = (int) (maxWidth * density);
        }

        if (expandedRemoteUrlWebView != null) {
            expandedRemoteUrlWebView.setLayoutParams(expandedLayout);
        } else if (expandedLayout != null) {
            this.setLayoutParams(expandedLayout);
        }

        if (backgroundOverlay != null) {
            Rect viewportSize = getViewportDimensionRP();
            // Pads the overlay to the visible frame; with a 1080x1920 px screen and frame
            // (0,75,1080,1920) the padding is 0,75,0,0.
            backgroundOverlay.setPadding(viewportSize.left, viewportSize.top, (int) (displayWidth * density) - viewportSize.right, (int) (displayHeight * density) - viewportSize.bottom);
        }

        // Default position is recorded again only in default state, because modal states move the
        // view.
        if (state == STATE_DEFAULT) {
            setAndInjectDefaultPosition();
        }

        updateCloseRegion();

        injectMaxSize();
        injectScreenSize();
        injectCurrentPosition();
    }

    private void handleOrientationProperties(OrientationProperties _orientationProperties) {
        // Upper-casing makes the forced orientation case-insensitive, so portrait and PORTRAIT act
        // the same.
        String orientation = _orientationProperties.getForceOrientation().toUpperCase();

        // Allowed changes clear any request; otherwise the orientation is locked first, then
        // forced to portrait or landscape if asked, and any other value such as none keeps the
        // lock.
        if (_orientationProperties.isAllowOrientationChange()) {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            if (orientation.equals("PORTRAIT")) {
                ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation.equals("LANDSCAPE")) {
                ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * Sets up the close region, only neccessary for modal states
     * 
     * @param useCustomClose
     *            Is a custom close region allowed?
     */
    private void handleCloseRegion(boolean useCustomClose) {
        // One close ImageView is created lazily and reused; a click runs closeAd.
        if (closeRegion == null) {
            closeRegion = new ImageView(getContext());
            closeRegion.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        closeAd();
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            });
        }
        // The close area is a 50 dp square, for example 100x100 px at density 2.0.
        RelativeLayout.LayoutParams rl = new LayoutParams((int) (50f * density), (int) (50f * density));

        // When resized, the custom close position picks the corner by substring, so bottom-left
        // aligns left and bottom, and an unmatched value such as center gives top-right; every
        // other state uses top-right.
        if (state == STATE_RESIZED) {
            if (resizeProperties.getCustomClosePosition().contains("left")) {
                rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            if (resizeProperties.getCustomClosePosition().contains("bottom")) {
                rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
        } else {
            rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        closeRegion.setLayoutParams(rl);

        // Add close image view to its parent because of changed layout
        ViewParent parentBefore = closeRegion.getParent();
        // The close region sits inside this view when resized and inside the overlay otherwise, so
        // it is detached from its previous parent before being re-added.
        if (parentBefore != null) {
            ((ViewGroup) parentBefore).removeView(closeRegion);
        }

        if (state == STATE_RESIZED) {
            addView(closeRegion);
        } else {
            getBackgroundOverlay().addView(closeRegion);
        }

        // A close image is drawn only for expanded or interstitial ads without custom close; a
        // resized ad always gets a transparent hit area.
        if (!useCustomClose && (state == STATE_EXPANDED || placementType.equals(PLACEMENT_TYPE_INTERSTITIAL))) {
            Bitmap embeddedCloseBitmap;
            // Devices below density 2 get the smaller bitmap, all others the larger one.
            if (density < 2) {
                embeddedCloseBitmap = FileUtil.stringToBitmap(Assets.getAdclose50png());
            } else {
                embeddedCloseBitmap = FileUtil.stringToBitmap(Assets.getAdclose150png());
            }
            closeRegion.setImageBitmap(embeddedCloseBitmap);
        } else {
            closeRegion.setImageDrawable(null);
        }
    }

    private void updateCloseRegion() {
        if (closeRegion != null) {
            // Reapplies the corner rules to the existing params after rotation; the state decides
            // the corner in the same way as handleCloseRegion.
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) closeRegion.getLayoutParams();

            if (state == STATE_RESIZED) {
                if (resizeProperties.getCustomClosePosition().contains("left")) {
                    rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } else {
                    rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }

                if (resizeProperties.getCustomClosePosition().contains("bottom")) {
                    rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
            } else {
                rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            closeRegion.setLayoutParams(rl);
        }
    }

    /**
     * Close the Ad and reset state
     * 
     * @return false if an inline ad is neither expanded nor resized, true
     *         otherwise
     */
    public boolean closeAd() {
        // Interstitials always close; inline ads close only from expanded or resized, and other
        // states return false without any change.
        if (placementType.equals(PLACEMENT_TYPE_INTERSTITIAL)) {
            closeInterstitial();
        } else {
            switch (state) {
            case STATE_EXPANDED:
                closeExpand();
                break;
            case STATE_RESIZED:
                closeResized();
                break;
            default:
                return false;
            }
        }

        return true;
    }

    /**
     * Implements Ad resizing
     */
    private void resize() {
        // Interstitials refuse to resize and get an error event instead.
        if (placementType.equals(PLACEMENT_TYPE_INTERSTITIAL)) {
            injectErrorEvent("Interstitials are not resizable", "resize");
            return;
        }

        callBeforeEventHandler(Constants.EVENT_AD_RESIZE);

        // Targets are in px, with offsets taken from the default position; width 300 dp, offsetX
        // 10 and defaultX 20 at density 2.0 give 600 px wide at x = 60.
        int targetWidth = (int) (resizeProperties.getWidth() * density);
        int targetHeight = (int) (resizeProperties.getHeight() * density);
        int targetPositionX = (int) (resizeProperties.getOffsetX() * density + defaultX * density);
        int targetPositionY = (int) (resizeProperties.getOffsetY() * density + defaultY * density);

        FrameLayout container = ((FrameLayout) getRootView());

        // Unless offscreen is allowed, size and position are clamped into the max area; with a max
        // of 720 px, a width of 600 and x = 200, x becomes min(200, 120) = 120.
        if (!resizeProperties.isAllowOffscreen()) {
            int maxX = (int) (maxWidth * density);
            int maxY = (int) (maxHeight * density);

            targetWidth = Math.max(Math.min(targetWidth, maxX), 0);
            targetPositionX = Math.max(Math.min(targetPositionX, maxX - targetWidth), 0);

            targetHeight = Math.max(Math.min(targetHeight, maxY), 0);
            targetPositionY = Math.max(Math.min(targetPositionY, maxY - targetHeight), 0);
        }

        // Get LayoutParams
        LayoutParams lp = new RelativeLayout.LayoutParams(targetWidth, targetHeight);
        lp.topMargin = targetPositionY;
        lp.leftMargin = targetPositionX;

        // The first resize swaps in the placeholder, backs up the params and moves the view into
        // the overlay on the decor view; later resizes only update the params.
        if (state != STATE_RESIZED) {
            putPlaceholderInParent();
            RelativeLayout bgOverlay = getBackgroundOverlay();
            // Backup Layoutparams to restore from
            backupLayoutParams = getLayoutParams();

            bgOverlay.addView(this, lp);
            container.addView(bgOverlay);

            state = STATE_RESIZED;
        } else {
            setLayoutParams(lp);
            getBackgroundOverlay().requestLayout();
        }

        // The state is already resized here, so the close region gets the custom corner.
        injectCurrentState();

        handleCloseRegion(false);

        sdkEventDispatcher.fireEvent(Constants.EVENT_AD_RESIZE, "");
    }

    /**
     * Implements the state transition resized ->default
     */
    private void closeResized() {
        // Reverses the first resize: the overlay leaves the decor view, and the view goes back to
        // its saved index in place of the placeholder with its backed-up params.
        if (state == STATE_RESIZED) {
            callBeforeEventHandler(Constants.EVENT_AD_CLOSE);

            RelativeLayout bgOverlay = getBackgroundOverlay();
            // Set before the detach so onDetachedFromWindow does not stop the page.
            isTransitioning = true;
            ((ViewGroup) bgOverlay.getParent()).removeView(bgOverlay);
            bgOverlay.removeView(this);
            // Inser webview at originating index
            getParentAndSaveIndex().addView(this, indexInParent);
            getParentAndSaveIndex().removeView(getPlaceHolder());

            removeView(closeRegion);

            // Set Layoutparmeters
            setLayoutParams(backupLayoutParams);
            // Cleared so the next modal transition backs up fresh params.
            backupLayoutParams = null;

            state = STATE_DEFAULT;
            injectCurrentState();

            sdkEventDispatcher.fireEvent(Constants.EVENT_AD_CLOSE, "");
        } else {
            injectErrorEvent("Not in state resized", "close");
        }
    }

    /**
     * Implements state transition default->expanded
     * 
     * @param remoteUrl
     *            URL to be received in the modal
     */
    private void expand(String remoteUrl) {
        // Interstitials and already expanded ads get an error event instead of expanding.
        if (placementType.equals(PLACEMENT_TYPE_INTERSTITIAL)) {
            injectErrorEvent("Interstitials are not expandable", "expand");
            return;
        }

        if (state == STATE_EXPANDED) {
            Log.d("Already in expanded state, command ignored");
            injectErrorEvent("Already in expanded state, command ignored.", "expand");
            return;
        }

        callBeforeEventHandler(Constants.EVENT_AD_EXPAND);

        // Expanded size is always the full max area in px.
        int targetWidth = (int) (maxWidth * density);
        int targetHeight = (int) (maxHeight * density);

        expandedLayout = new LayoutParams(targetWidth, targetHeight);

        FrameLayout container = ((FrameLayout) getRootView());

        // expand to URL?
        if (remoteUrl != null && URLUtil.isValidUrl(remoteUrl)) {

            // Create new web view
            expandedRemoteUrlWebView = new WebView(getContext());
            // A valid remote URL gets a second WebView set up like the main one, with mraid.js
            // injected before the URL loads; without one, the placeholder takes this view's place.
            initWebView(expandedRemoteUrlWebView, javaScriptBridge, webViewClient, webChromeClient);

            // Inject mraid.js
            String mraidjs = FileUtil.getBase64Asset("mraid.js");
            injectJavascript(expandedRemoteUrlWebView, mraidjs, false);
        } else {
            putPlaceholderInParent();
        }

        RelativeLayout bgOverlay = getBackgroundOverlay();

        // The overlay is added to the decor view only if it is not there yet, as after a resize,
        // and it swallows all touches behind the ad.
        if (container.findViewById(BACKGROUND_ID) == null) {
            bgOverlay.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d("Background touched");
                    return true;
                }
            });
            container.addView(bgOverlay);
        }

        // An existing backup from a resize is kept, so closing returns to the inline params.
        if (backupLayoutParams == null) {
            // Backup LayoutParmaters
            backupLayoutParams = getLayoutParams();
        }

        // A remote page is added to the overlay while this view stays in its parent; otherwise
        // this view moves into the overlay, or only changes params if it is already there.
        if (expandedRemoteUrlWebView != null) {
            bgOverlay.addView(expandedRemoteUrlWebView, expandedLayout);
            // Load the URL
            expandedRemoteUrlWebView.loadUrl(remoteUrl);
        } else {
            if (bgOverlay.indexOfChild(AditionView.this) == -1) {
                // Inject View in RL
                bgOverlay.addView(AditionView.this, expandedLayout);
            } else {
                setLayoutParams(expandedLayout);
            }
        }

        // The state is set before feature info and the close region, which both read it.
        state = STATE_EXPANDED;
        passFeatureInfoToWebLayer();

        injectCurrentState();

        handleCloseRegion(expandProperties.isUseCustomClose());
        sdkEventDispatcher.fireEvent(Constants.EVENT_AD_EXPAND, "");
    }

    /**
     * Implements state transitition expanded->default
     */
    private void closeExpand() {
        // Reverses expand: unlocks orientation, restores the view when it had moved, removes the
        // overlay and destroys any remote WebView.
        if (state == STATE_EXPANDED) {
            callBeforeEventHandler(Constants.EVENT_AD_CLOSE);

            RelativeLayout rl = getBackgroundOverlay();
            isTransitioning = true;

            // Unlocking happens on every expanded close, whatever orientation properties were
            // applied.
            unlockOrientation();

            // Only a view that moved is restored, at the saved index with the backed-up params,
            // using parent and indexInParent from getParentAndSaveIndex.
            if (expandedRemoteUrlWebView == null) {
                rl.removeView(AditionView.this);
                resetLayout();
                // Inser webview at originating index
                parent.addView(AditionView.this, indexInParent, backupLayoutParams);
                parent.removeView(placeHolder);
            }

            // Remove background overlay

            ViewGroup rootView = (ViewGroup) getRootView();
            // Overlay and placeholder are dropped so the next modal state builds fresh ones.
            rootView.removeView(rl);

            backgroundOverlay = null;

            placeHolder = null;

            if (expandedRemoteUrlWebView != null) {
                expandedRemoteUrlWebView.destroy();
            }
            expandedRemoteUrlWebView = null;

            state = STATE_DEFAULT;
            backupLayoutParams = null;
            expandedLayout = null;

            injectCurrentState();

            sdkEventDispatcher.fireEvent(Constants.EVENT_AD_CLOSE, "");
        } else {
            injectErrorEvent("Not in expanded mode, command ignored.", "close");
        }
    }

    /**
     * Shows the ad as interstitial. Only for AditionViews which have been
     * initialized as interstitial object.
     * 
     * @throws InternalStateException
     *             if previous function calls threw an Exception or if the
     *             AdtitionView was initialized as inline.
     */
    public void showInterstitial() throws InternalStateException {
        // Requires a working interstitial view; faulty stays set if the overlay cannot be
        // attached.
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        if (!placementType.equals(PLACEMENT_TYPE_INTERSTITIAL)) {
            throw new InternalStateException("Not placed as interstitial.");
        }
        faulty = true;

        // The before-event handler runs before anything changes on screen.
        callBeforeEventHandler(Constants.EVENT_AD_SHOW);

        try {
            RelativeLayout bgOverlay = getBackgroundOverlay();

            bgOverlay.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d("Background touched");
                    return true;
                }
            });
            // The ad fills the overlay, which is padded to the visible frame.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
            setVisibility(View.VISIBLE);
            bgOverlay.addView(AditionView.this, lp);

            ViewGroup viewGroup = (ViewGroup) getRootView();
            viewGroup.addView(bgOverlay);
            requestLayout();

            handleCloseRegion(false);

            state = STATE_DEFAULT;
            injectCurrentState();
            sdkEventDispatcher.fireEvent(Constants.EVENT_AD_SHOW, "");

            faulty = false;
        } catch (Exception e) {
            Log.e(e);
        }
    }

    public void closeInterstitial() {
        // Throws InternalStateException for inline views, which the handler's catch only logs.
        if (placementType.equals(PLACEMENT_TYPE_INTERSTITIAL)) {
            hideAd();
        } else {
            throw new InternalStateException("Not placed as interstitial.");
        }
    }

    /**
     * Implements transition default->hidden and interstitial default->closed
     * transition
     */
    private void hideAd() {
        // The view is hidden and the overlay removed for inline and interstitial alike; an inline
        // view in default state stays in its parent but GONE.
        callBeforeEventHandler(Constants.EVENT_AD_CLOSE);

        state = STATE_HIDDEN;
        setVisibility(View.GONE);

        RelativeLayout bgOverlay = getBackgroundOverlay();

        ViewGroup viewGroup = (ViewGroup) getRootView();
        viewGroup.removeView(bgOverlay);

        // The view is taken out of the overlay only when it is inside it, as for interstitials.
        if (bgOverlay.indexOfChild(AditionView.this) != -1) {
            bgOverlay.removeView(AditionView.this);
        }
        sdkEventDispatcher.fireEvent(Constants.EVENT_AD_CLOSE, "");

        injectCurrentState();
    }

    /**
     * Restores the initial layout size and makes the view visible again
     */
    private void resetLayout() {
        // Restores the first attached size, then briefly shrinks the WebView to 1x1 and after 100
        // ms sets MATCH_PARENT again, forcing a fresh layout of the page.
        ViewGroup.LayoutParams alp = getLayoutParams();
        if (gotLayoutParams) {
            alp.height = initLayoutHeight;
            alp.width = initLayoutWidth;

            // Scale down the WebView briefly and restore its size afterwards
            ViewGroup.LayoutParams webLP = webView.getLayoutParams();
            // Applies only when the initial params were captured in onAttachedToWindow.
            webLP.height = 1;
            webLP.width = 1;

            postDelayed(new Runnable() {
                public void run() {
                    ViewGroup.LayoutParams webLP = webView.getLayoutParams();
                    webLP.height = LayoutParams.MATCH_PARENT;
                    webLP.width = LayoutParams.MATCH_PARENT;

                    webView.requestLayout();
                }
            }, 100);
        }

        setVisibility(View.VISIBLE);
        requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        // The first attach fixes the inline size used by resetLayout; every attach ends a
        // transition.
        if (!gotLayoutParams) {
            ViewGroup.LayoutParams alp = getLayoutParams();
            initLayoutHeight = alp.height;
            initLayoutWidth = alp.width;
            gotLayoutParams = true;
        }
        isTransitioning = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // New size in dp, for example 640x100 px at density 2.0 gives 320x50; it is sent only
        // after the page has loaded.
        int localWidth = (int) (w / density);
        int localHeight = (int) (h / density);

        if (pageFinishedLoading) {
            hasInjectedPositions = true;
            injectCurrentPosition(localWidth, localHeight);
        }
    }

    private void setAndInjectDefaultPosition() {
        // Stores the view's current size and location in dp as the default position that resize
        // offsets start from.
        isDefaultPositionSet = true;

        defaultWidth = (int) (getWidth() / density);
        defaultHeight = (int) (getHeight() / density);

        int[] locationOnScreen = new int[] { 0, 0 };
        // Interstitials keep a default origin of 0,0.
        if (placementType.equals(PLACEMENT_TYPE_INLINE)) {
            locationOnScreen = getLocationOnScreenDP();
        }

        defaultX = locationOnScreen[0];
        defaultY = locationOnScreen[1];

        injectDefaultPosition();
    }

    /**
     * For modal views to access data hidden in the activity's windows
     * 
     * @return Window of the Activity
     */
    private Window getActivityWindow() {
        // Assumes the context is an Activity, as getRootView and the orientation calls also do.
        return ((Activity) getContext()).getWindow();
    }

    /**
     * Measures and returns the view port dimensions in physical pixels
     * 
     * @return Rect containing view port sizes
     */
    private Rect getViewportDimensionRP() {
        // Returns the part of the window not covered by system bars, in screen pixels.
        Rect viewportDimension = new Rect();
        getActivityWindow().getDecorView().getWindowVisibleDisplayFrame(viewportDimension);
        return viewportDimension;
    }

    /**
     * Get the root view for adding Modals
     */
    @Override
    public ViewGroup getRootView() throws NullPointerException {
        // Overridden to return the Activity decor view, which is cached; expand and resize cast it
        // to FrameLayout as the modal container.
        if (rootView == null) {
            rootView = (ViewGroup) (((Activity) getContext()).getWindow().getDecorView());
        }

        return rootView;
    }

    /**
     * Creates and returns the current background view, only initiated once
     * 
     * @return The background ViewGroup RelativeLayout
     */
    private RelativeLayout getBackgroundOverlay() {
        // One overlay is built per modal cycle and reused until closeExpand clears it; its padding
        // fits the visible frame.
        if (backgroundOverlay == null) {
            LayoutParams lp = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            backgroundOverlay = new RelativeLayout(getContext()) {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    super.onWindowFocusChanged(hasFocus);
                    // Losing window focus closes an expanded, resized or interstitial ad.
                    if (!hasFocus) {
                        closeAd();
                    }
                }
            };
            // Up to API 10 a fully transparent background is used; with
            // hardware acceleration an almost transparent one
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                backgroundOverlay.setBackgroundColor(Color.TRANSPARENT);
            } else if (webView.isHardwareAccelerated()) {
                backgroundOverlay.setBackgroundColor(0x01000000);
            } else {
                backgroundOverlay.setBackgroundColor(Color.TRANSPARENT);
            }
            // The ID lets expand find an attached overlay.
            backgroundOverlay.setId(BACKGROUND_ID);
            backgroundOverlay.setLayoutParams(lp);

            Rect viewportSize = getViewportDimensionRP();
            backgroundOverlay.setPadding(viewportSize.left, viewportSize.top, (int) (displayWidth * density) - viewportSize.right, (int) (displayHeight * density) - viewportSize.bottom);
        }
        return backgroundOverlay;
    }

    /**
     * Creates and returns an empty view which keeps the place of the
     * AditionView in the view hierarchy while it is shown modally
     * 
     * @return The placeHolder view
     */
    private View getPlaceHolder() {
        // Built once and reused; it keeps the view's slot in its parent while the view is in the
        // overlay.
        if (placeHolder == null) {
            placeHolder = new View(getContext());
            placeHolder.setId(PLACEHOLDER_ID);
        }
        return placeHolder;
    }

    private ViewGroup getParentAndSaveIndex() {
        // Parent and index are captured only on the first call; if the view is not found among the
        // children, the index is the child count, so a later add appends.
        if (parent == null) {
            parent = (ViewGroup) getParent();

            int childCount = parent.getChildCount();
            // A detached view has a null parent, and the NullPointerException is turned into
            // MissingRequirementException by putPlaceholderInParent.
            int index = childCount;
            for (int i = 0; i < childCount; i++) {
                if (parent.getChildAt(i) == AditionView.this) {
                    index = i;
                    break;
                }
            }

            indexInParent = index;
        }
        return parent;
    }

    private int getIndexInParent() {
        if (parent == null) {
            getParentAndSaveIndex();
        }
        return indexInParent;

    }

    /**
     * Clears any orientation request so the Activity rotates freely again.
     */
    private void unlockOrientation() {
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Puts a placeholder in the view hierarchy at the current position,
     * replacing AditionView
     */
    private void putPlaceholderInParent() {
        // The flag is set first so that removing the view does not stop the page.
        isTransitioning = true;

        try {
            ViewGroup parent = getParentAndSaveIndex();

            // Inserting at the view's index pushes it one slot right before it is removed, so the
            // placeholder ends in its place; an existing placeholder means the swap has already
            // happened.
            if (parent.indexOfChild(getPlaceHolder()) == -1) {
                // Add placeholder to fill out emptiness
                parent.addView(getPlaceHolder(), getIndexInParent());
                // Remove Webview from original position
                parent.removeView(AditionView.this);
            }
        } catch (NullPointerException npE) {
            // Expand and resize need the view in a hierarchy, so the message says to add it before
            // calling execute.
            throw new MissingRequirementException("Can't get parent, view not in hierarchy. Add first, then execute.");
        }
    }

    /**
     * A switch method for all registered listeners to enable them
     * 
     * @param name
     *            Name of the MRAID listener to be switched
     * @param enable
     *            New status of the listener
     */
    private void switchService(String name, boolean enable) {
        // Maps page listener names to start or stop calls; unknown names do nothing.
        if (name.equals("tiltChange")) {
            if (enable) {
                accelListener.startTrackingTilt();
            } else {
                accelListener.stopTrackingTilt();
            }
        } else if (name.equals("shake")) {
            if (enable) {
                accelListener.startTrackingShake();
            } else {
                accelListener.stopTrackingShake();
            }
        } else if (name.equals("headingChange")) {
            if (enable) {
                accelListener.startTrackingHeading();
            } else {
                accelListener.stopTrackingHeading();
            }
        } else if (name.equals("locationChange")) {
            // Location requests are skipped when no location listener could be created.
            if (locListener != null) {
                if (enable) {
                    locListener.startTracking();
                } else {
                    locListener.stopTracking();
                }
            }
        } else if (name.equals("rotationChange")) {
            if (enable) {
                accelListener.startTrackingRotation();
            } else {
                accelListener.stopTrackingRotation();
            }
        } else if (name.equals("networkChange")) {
            if (enable) {
                networkListener.startNetworkListener();
            } else {
                networkListener.stopNetworkListener();
            }
        }
    }

    /** no location information available */
    void failLocationChanged() {
        // Called when no location provider is enabled, and reported as an error of
        // addEventListener.
        injectErrorEvent("No location provider enabled", "addEventListener");
    }

    /** new location information */
    void successLocationChanged(Location location) {
        // Locale.US keeps a decimal point in the numbers; %.15g gives 15 significant digits.
        injectJavascript(String.format(Locale.US, "window.AdSDK.core.fireChangeEvent({ location: { lat: %.15g, lon: %.15g, acc: %.15g } });", location.getLatitude(), location.getLongitude(), location.getAccuracy()));
    }

    /** event method for heading changes (new compass Data available) */
    void onHeadingChange(float azimuth) {
        injectJavascript(String.format(Locale.US, "window.AdSDK.core.fireChangeEvent({ heading: %.15g });", azimuth));
    }

    /**
     * event method for shake changes (shake detected)
     */
    void onShake() {
        injectJavascript("window.AdSDK.core.fireShakeEvent();");
    }

    /**
     * event method for tilt changes
     */
    void onTilt(float x, float y, float z) {
        injectJavascript(String.format(Locale.US, "window.AdSDK.core.fireChangeEvent({ tilt: { x: %.15g, y: %.15g, z: %.15g } });", x, y, z));
    }

    /**
     * event method for rotation changes
     */
    void onRotate(float x, float y, float z) {
        injectJavascript(String.format(Locale.US, "window.AdSDK.core.fireChangeEvent({ rotation: { x: %.15g, y: %.15g, z: %.15g } });", x, y, z));
    }

    /**
     * sets additional keyword
     * 
     * @param keyword
     * @throws InternalStateException
     *             if a previous function threw an Exception
     */
    public void setKeyword(String keyword) throws InternalStateException {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        this.keyword = keyword;
    }

    /**
     * sets the group name which allows to group tracking data for several
     * contentunits
     * 
     * @param trackingGroupName
     */
    public void setTrackingGroupName(String trackingGroupName) {
        this.trackingGroupName = trackingGroupName;
    }

    // event method for position changes
    void onPositionChanged(int left, int top, int oldLeft, int oldTop) {
        // Only vertical movement is applied: an old top of 100 and a new top of 80 moves the view
        // 20 px down, and the horizontal change is not used.
        int offset = oldTop - top;
        offsetTopAndBottom(offset);
    }

    /**
     * event method for orientation changes
     * 
     * @param orientation
     *            new orientation
     */
    void onOrientationChanged(int orientation) {
        // Always sent to the main WebView, even while a remote expanded view exists.
        injectJavascript(webView, String.format("window.AdSDK.core.fireChangeEvent({ orientation: %d });", orientation));
    }

    private String getNetwork() {
        // No active network reports offline, an UNKNOWN state reports unknown and DISCONNECTED
        // reports offline; otherwise mobile reports cell and Wi-Fi reports wifi, and other types
        // stay unknown.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        String activeStatus = "unknown";
        if (networkInfo == null) {
            return "offline";
        } else {
            switch (networkInfo.getState()) {
            case UNKNOWN:
                activeStatus = "unknown";
                break;
            case DISCONNECTED:
                activeStatus = "offline";
                break;
            // Any other state maps by network type.
            default:
                switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    activeStatus = "cell";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    activeStatus = "wifi";
                    break;
                }
            }
        }

        return activeStatus;
    }

    /**
     * event method for connectivity changes
     */
    void onConnectionChanged() {
        // Sends the current network type to whichever WebView is active.
        injectJavascript("window.AdSDK.core.fireChangeEvent({ network: '" + getNetwork() + "'});");

    }

    /**
     * sets the human language code
     * 
     * @param humanLanguage
     */
    public void setHumanLanguage(String humanLanguage) {
        // Unlike the other guarded setters, a faulty view ignores this call quietly instead of
        // throwing.
        if (faulty) {
            return;
        }
        this.humanLanguage = humanLanguage;
    }

    /**
     * signalizes creative that webview is loaded
     */
    private void signalReady() {
        // Observers hear dom_loaded first, then the main page gets its ready call.
        sdkEventDispatcher.fireEvent(LOADING_STATE_DOM_LOADED, "");
        injectJavascript(webView, "window.mraid.signalReady();");
    }

    private void injectCompleteHostCommand() {
        // Tells the page that the last command has been handled.
        injectJavascript("window.AdSDK.core.completedHostCommand();");
    }

    private void injectErrorEvent(String message, String errorObject) {
        // Message and object are placed in single quotes as the two arguments of fireErrorEvent.
        injectJavascript(String.format("window.AdSDK.core.fireErrorEvent(\'%s\',\'%s\');", message, errorObject));
    }

    public void setViewable(boolean viewable) throws InternalStateException {
        // Guarded and marked faulty like execute; the viewable event is sent on every call, and
        // visibility only when the percentage changes.
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        faulty = true;

        try {
            injectViewableChangeEvent(viewable);

            int percentage = 0;
            if (viewable == false) {
                percentage = 0;
            } else {
                // Percentage is the visible area over the full area; a 320x100 px view with 320x50
                // visible gives 50.
                Rect view = new Rect(getLeft(), getTop(), getRight(), getBottom());
                getGlobalVisibleRect(view, new Point(defaultX, defaultY));
                int area = view.width() * view.height();
                int area2 = getWidth() * getHeight();
                percentage = (int) (100 * ((float) area / area2));
            }

            // Unchanged percentages are not sent again.
            if (visibilityPercentage != percentage) {
                visibilityPercentage = percentage;
                injectVisibilityChangeEvent(visibilityPercentage);
            }

            faulty = false;
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void computeVisibilityPercentage() {
        // Any visible part counts as viewable, and only a change between visible and not visible
        // calls setViewable.
        Rect scrollBounds = new Rect();
        getHitRect(scrollBounds);

        // getLocalVisibleRect is false when no part of the view is on screen.
        if (getLocalVisibleRect(scrollBounds)) {
            if (lastViewableState == false) {
                setViewable(true);
                lastViewableState = true;
            }
        } else {
            if (lastViewableState == true) {
                setViewable(false);
                lastViewableState = false;
            }
        }
    }

    /**
     * Allows to set a Before-Event-Handler, which will be called before a
     * MRAID-defined event happens
     * 
     * @param beforeEventHandler
     * @throws InternalStateException
     */
    public void setBeforeEventHandler(BeforeEventHandler beforeEventHandler) {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        this.beforeEventHandler = beforeEventHandler;
    }

    /**
     * Removes the Before-Event-Handler
     */
    public void removeBeforeEventHandler() {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        this.beforeEventHandler = null;
    }

    /**
     * Safe way to call the Before-Event-Handler
     * 
     * @param eventName
     */
    private void callBeforeEventHandler(String eventName) {
        // Handler exceptions are logged so the transition that called it goes on.
        try {
            if (beforeEventHandler != null) {
                beforeEventHandler.call(eventName);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * add observer for JavaScript events;
     */
    public void addJSObserver(Observer observer) throws InternalStateException {
        // JavaScript observers get the Bundle of each page event that reaches the handler.
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        jsEventProxy.addObserver(observer);
    }

    /**
     * remove specified observer
     */
    public void deleteJSObserver(Observer observer) throws InternalStateException {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        jsEventProxy.deleteObserver(observer);
    }

    /**
     * removes all JavaScript observers
     */
    public void deleteJSObservers() throws InternalStateException {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        jsEventProxy.deleteObservers();
    }

    /**
     * add observer for connection based events;
     */
    public void addConnectionObserver(Observer observer) throws InternalStateException {
        // Connection observers are the same as SDK observers and receive every SDK event.
        addSDKObserver(observer);
    }

    /**
     * remove specified observer
     */
    public void deleteConnectionObserver(Observer observer) throws InternalStateException {
        deleteSDKObserver(observer);
    }

    /**
     * removes all connection based observers
     */
    public void deleteConnectionObservers() throws InternalStateException {
        deleteSDKObservers();
    }

    /**
     * SDK observers receive a Bundle with the event name and payload for loading and lifecycle
     * events.
     */
    public void addSDKObserver(Observer observer) throws InternalStateException {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        sdkEventDispatcher.addObserver(observer);
    }

    public void deleteSDKObserver(Observer observer) throws InternalStateException {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        sdkEventDispatcher.deleteObserver(observer);
    }

    public void deleteSDKObservers() throws InternalStateException {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        sdkEventDispatcher.deleteObservers();
    }


    /**
     * Adds a profiling key value pair to an ad request. It must comply with the
     * conventions set by the ad server.
     * 
     * @param key
     *            Profiling key
     * @param value
     *            Profiling value
     * @throws IllegalArgumentException
     * @throws InternalStateException
     */
    public void addProfileTargetingKey(String key, String value) throws InternalStateException, IllegalArgumentException {

        // The key starts with a letter, followed by up to 60 letters, digits, underscores or
        // hyphens; the value has 1 to 255 letters, digits, underscores, dots, commas or hyphens.
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        } else if (!key.matches("^[a-zA-Z][a-zA-Z0-9_-]{0,60}$")) {
            throw new IllegalArgumentException("Parameter key does not match regex /" + "^[a-zA-Z][a-zA-Z0-9_-]{0,60}$" + "/");
        } else if (!value.matches("^[a-zA-Z0-9_.,-]{1,255}$")) {
            throw new IllegalArgumentException("Parameter value does not match regex /" + "^[a-zA-Z0-9_.,-]{1,255}$" + "/");
        } else {
            int max = 40;

            // At most 40 entries; the size is checked before put, so replacing an existing key
            // also fails once 40 are stored. Adding Age with 30 stores age mapped to Age:30.
            if (profileTargetingMap.size() < max) {
                profileTargetingMap.put(key.toLowerCase(), key + ':' + value);
            } else {
                throw new IllegalArgumentException(String.format("Maximum of %d key-value pairs in one request reached", max));
            }
        }
    }

    /**
     * Remove profile targeting key, so it would not be part of the ad request
     * 
     * @param key
     *            A key previously set by {@link #addProfileTargetingKey(String, String)}
     * @return Returns true if the key was removed, false otherwise
     * @throws InternalStateException
     */
    public boolean removeProfileTargetingKey(String key) throws InternalStateException {

        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        } else {
            // Keys are lowercased as in addProfileTargetingKey, so removal ignores case.
            key = key.toLowerCase();

            if (profileTargetingMap.containsKey(key)) {
                profileTargetingMap.remove(key);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 
     * @return Map of all kay-value-pairs added via
     *         {@link #addProfileTargetingKey(String, String)}
     * @throws InternalStateException
     */
    public Map<String, String> getProfileTargetingMap() throws InternalStateException {
        // Returns the live map, so changes through it affect the next request.
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        return profileTargetingMap;
    }

    private void setAdParameters(AdDAO adDAO) {
        // Ad size and JSON from the served ad, readable only while the view is not faulty.
        adWidth = adDAO.width;
        adHeight = adDAO.height;

        adJson = adDAO.json;
    }

    private int[] getLocationOnScreenDP() {
        // Screen pixels minus the frame origin, then divided by density; a location of (0,275)
        // with a frame top of 75 at density 2.0 gives (0,100).
        int[] locationOnScreen = new int[2];
        getLocationOnScreen(locationOnScreen);

        Rect viewportSize = getViewportDimensionRP();

        locationOnScreen[0] = (int) ((locationOnScreen[0] - viewportSize.left) / density);
        locationOnScreen[1] = (int) ((locationOnScreen[1] - viewportSize.top) / density);

        return locationOnScreen;
    }

    public int getAdWidth() throws InternalStateException {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        return adWidth;
    }

    public int getAdHeight() throws InternalStateException {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        return adHeight;
    }

    public JSONObject toJSON() {
        // Builds a diagnostic snapshot of the view, its listeners and shared preferences; an
        // exception ends it early and returns what was built so far.
        JSONObject rootObject = new JSONObject();

        try {
            rootObject.put("adHeight", adHeight);
            rootObject.put("adJson", adJson);
            rootObject.put("adWidth", adWidth);
            rootObject.put("contentunitID", contentUnitID);
            rootObject.put("currentOrientation", currentOrientation);
            rootObject.put("defaultHeight", defaultHeight);
            rootObject.put("defaultWidth", defaultWidth);
            rootObject.put("defaultX", defaultX);
            rootObject.put("defaultY", defaultY);
            rootObject.put("density", density);
            rootObject.put("displayHeight", displayHeight);
            rootObject.put("displayWidth", displayWidth);
            rootObject.put("gotLayoutParams", gotLayoutParams);
            rootObject.put("faulty", faulty);
            rootObject.put("hasInjectedPositions", hasInjectedPositions);
            rootObject.put("hostAppName", hostAppName);
            rootObject.put("httpdPort", httpdPort);
            rootObject.put("humanLanguage", humanLanguage);
            rootObject.put("indexInParent", indexInParent);
            rootObject.put("initLayoutHeight", initLayoutHeight);
            rootObject.put("isDefaultPositionSet", isDefaultPositionSet);
            rootObject.put("isTransitioning", isTransitioning);
            rootObject.put("keyword", keyword);
            rootObject.put("maxHeight", maxHeight);
            rootObject.put("maxWidth", maxWidth);
            rootObject.put("networkID", networkID);
            rootObject.put("orientationLocked", orientationLocked);
            rootObject.put("pageFinishedLoading", pageFinishedLoading);
            rootObject.put("placementType", placementType);
            rootObject.put("prevOrientation", prevOrientation);
            rootObject.put("state", state);
            rootObject.put("trackingGroupName", trackingGroupName);
            rootObject.put("userAgent", userAgent);

            // Lists the registered heading, rotation, shake and tilt listener counts, separated by
            // spaces.
            String accelListenerJS;
            if (accelListener == null) {
                accelListenerJS = "null";
            } else {
                accelListenerJS = Integer.toString(accelListener.registeredHeadingListeners) + " " + Integer.toString(accelListener.registeredRotationListeners) + " " + Integer.toString(accelListener.registeredShakeListeners) + " " + Integer.toString(accelListener.registeredTiltListeners);
            }
            rootObject.put("accelListener", accelListenerJS);

            rootObject.put("adJson", adJson);
            rootObject.put("backgroundOverlay", backgroundOverlay == null ? "null" : backgroundOverlay.getWidth() + "x" + backgroundOverlay.getHeight() + " " + backgroundOverlay.getMeasuredWidth() + "x" + backgroundOverlay.getMeasuredHeight() + " " + Integer.toString(backgroundOverlay.getVisibility()));
            rootObject.put("closeRegion", closeRegion == null ? "null" : closeRegion.getWidth() + "x" + closeRegion.getHeight() + " " + closeRegion.getMeasuredWidth() + "x" + closeRegion.getMeasuredHeight() + " " + Integer.toString(closeRegion.getVisibility()));

            rootObject.put("sdkEventDispatcher", sdkEventDispatcher == null ? "null" : sdkEventDispatcher.toString());
            rootObject.put("currentRequestTask", currentRequestTask == null ? "null" : currentRequestTask.getStatus().toString());

            String expandedWB;
            if (expandedRemoteUrlWebView == null) {
                expandedWB = "null";
            } else {
                expandedWB = expandedRemoteUrlWebView.getOriginalUrl();
            }
            rootObject.put("expandedRemoteUrlWebView", expandedWB);

            rootObject.put("expandProperties", expandProperties == null ? "null" : expandProperties.toJSON());

            rootObject.put("locListener", locListener == null ? "null" : locListener.toString());
            rootObject.put("networkListener", networkListener == null ? "null" : networkListener.toString());
            rootObject.put("orientationProperties", orientationProperties == null ? "null" : orientationProperties.toJSON());

            // Each preference is copied on its own, so a value JSONObject rejects is skipped
            // without losing the rest.
            JSONObject prefsJSON = new JSONObject();
            if (prefs != null) {
                Map<String, ?> prefsMap = prefs.getAll();
                for (Map.Entry<String, ?> prefEntry : prefsMap.entrySet()) {
                    try {
                        prefsJSON.put(prefEntry.getKey(), prefEntry.getValue());
                    } catch (Exception e) {
                    }
                }
            }
            rootObject.put("sharedPrefs", prefsJSON);

            JSONObject profileTargetingMapJSON = new JSONObject();
            for (Map.Entry<String, String> profileValue : profileTargetingMap.entrySet()) {
                try {
                    profileTargetingMapJSON.put(profileValue.getKey(), profileValue.getValue());
                } catch (Exception e) {
                }
            }

            rootObject.put("profileTargetingMap", profileTargetingMapJSON);

            rootObject.put("resizeProperties", resizeProperties == null ? "null" : resizeProperties.toJSON());

            rootObject.put("server", server == null ? "null" : server.toString());
            rootObject.put("webChromeClient", webChromeClient == null ? "null" : webChromeClient.getClass().toString());
            rootObject.put("webView", webView == null ? "null" : webView.getClass().toString());
            rootObject.put("webViewClient", webViewClient == null ? "null" : webViewClient.getClass().toString());

        } catch (Exception e) {
            android.util.Log.e("AdSDK", "Error while reporting error", e);
        }

        return rootObject;
    }

    private void updateScreenSize(Context ctx) {
        // Full screen size in px is divided by density to give dp, and the max size is then
        // recomputed.
        Point displaySize = getScreenSize(ctx);
        displayWidth = (int) (displaySize.x / density);
        displayHeight = (int) (displaySize.y / density);

        sanitizeMaxDimensions();
    }

    /** Returns the current screen size in absolute pixels */
    private Point getScreenSize(Context ctx) {
        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        // API 17 and later report the real size including system decorations; API 13 to 16 use
        // getSize and older ones the deprecated width and height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
            } else {
                display.getSize(size);
            }
        } else {
            size.set(display.getWidth(), display.getHeight());
        }

        return size;
    }

    private void sanitizeMaxDimensions() {
        Rect viewportSize = getViewportDimensionRP();

        // Max size is the visible frame in dp; a frame of 1080x1845 px at density 3.0 gives
        // 360x615.
        maxWidth = (int) ((viewportSize.right - viewportSize.left) / density);
        maxHeight = (int) ((viewportSize.bottom - viewportSize.top) / density);
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    public void setCustomAdserverURL(String customAdserverURL) {
        // The URL must be set before execute, which reads it to choose the request path.
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        this.customAdserverURL = customAdserverURL;
    }

    public String getCustomAdserverURL() {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        return customAdserverURL;
    }

    /**
     * When true, expand, resize, open and orientation commands are ignored until the ad WebView is
     * touched.
     */
    private boolean requiresUserInteraction = false;

    public void setRequiresUserInteraction(boolean requiresUserInteraction) {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        // Setting it again after a touch gates the commands once more.
        this.requiresUserInteraction = requiresUserInteraction;
    }

    public boolean getRequiresUserInteraction() {
        if (faulty) {
            throw new InternalStateException("AditionView not functional, method not available");
        }
        return requiresUserInteraction;
    }

    private class SDKEventDispatcher extends PrintableObservable {

        /**
         * Events go out as a Bundle under the bridge's event name and payload keys, so SDK and
         * JavaScript observers see the same shape.
         */
        public void fireEvent(String name, String payload) {
            Log.d("[adview] fire SDKEvent: Name: \"" + (name == null ? "NULL" : name) + "\" Payload: \"" + (payload == null ? "NULL" : payload) + "\"");
            Bundle data = new Bundle();
            data.putString(JavaScriptBridge.EVENT_NAME, name);
            data.putString(JavaScriptBridge.EVENT_PAYLOAD, payload);

            // java.util.Observable sends notifications only after setChanged, so this call must
            // come before notifyObservers.
            this.setChanged();
            this.notifyObservers(data);
        }
    }

    private class JSEventProxy extends PrintableObservable {

        /**
         * Passes the bridge Bundle on unchanged after logging its name and payload.
         */
        public void passthroughData(Bundle data) {
            String eventName = data.getString(JavaScriptBridge.EVENT_NAME);
            String eventPayload = data.getString(JavaScriptBridge.EVENT_PAYLOAD);

            Log.d("[adview] fire JSEvent: Name: \"" + (eventName == null ? "NULL" : eventName) + "\" Payload: \"" + (eventPayload == null ? "NULL" : eventPayload) + "\"");

            this.setChanged();
            this.notifyObservers(data);
        }
    }

    private abstract class PrintableObservable extends Observable {
        /**
         * Prints the observer count, which toJSON shows for the dispatcher.
         */
        @Override
        public String toString() {
            return Integer.toString(countObservers());
        }
    }
}
