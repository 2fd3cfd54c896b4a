/*
 * Shows the page named by the launching intent's "url" extra in a full-screen WebView, with a grey
 * bar of back, forward, reload, open-in-browser and close buttons along the bottom. onCreate
 * copies the cookies held by the shared HTTPConnection instance into the WebView's CookieManager
 * before loading, so the page's requests carry them. The inner WebViewClient keeps every
 * navigation inside this WebView. It disables reload and open-in-browser while a page loads, and
 * sets back and forward from the WebView's history once it finishes.
 */
package com.velrolia.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velrolia.android.sdk.util.FileUtil;
import com.velrolia.android.sdk.util.Log;

import org.apache.http.cookie.Cookie;

public class AditionActivity extends Activity {
    private WebView wv;

    private String url;
    private ImageButton cancel;
    private ImageButton openInBrowser;
    private ImageButton reload;
    private ImageButton forward;
    private ImageButton back;

    public static final int WEBVIEW_ID = 100;
    public static final int CONTROLS_ID = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // The activity needs a "url" string extra; an empty value ends it before any view or
        // cookie is touched.
        this.url = b.getString("url");

        Log.d("url:" + this.url);

        // check passed url
        if (this.url.length() == 0) {
            Log.d("url is not set");
            finish();
            return;
        }

        // create layout
        RelativeLayout layout = new RelativeLayout(this);

        // copy cookies
        for (Cookie cookie : HTTPConnection.getInstance().cookies) {
            // Only name, value and domain are carried over, so path, expiry and secure flags are
            // lost; a cookie named id with value 7 for domain d becomes "id=7; domain=d".
            String cookieStr = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
            // The cookie's domain doubles as the URL argument, so the cookie is stored against
            // that host.
            CookieManager.getInstance().setCookie(cookie.getDomain(), cookieStr);
        }

        this.wv = new WebView(this);

        // enable debugging on web page
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Log.LOG_LEVEL != Log.LEVEL_OFF) {
            // This static switch turns on remote inspection for every WebView in the process on
            // API 19 and later, whenever SDK logging is not off.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Fixed ids let the RelativeLayout rules refer to views; the web view's ABOVE rule points
        // at CONTROLS_ID on the button bar.
        this.wv.setId(WEBVIEW_ID);

        this.wv.setWebViewClient(new AditionWebViewClient());
        this.wv.getSettings().setBuiltInZoomControls(true);
        this.wv.getSettings().setLoadWithOverviewMode(true);
        this.wv.getSettings().setSupportZoom(true);
        // Together with overview mode, the page is laid out at its own viewport width and then
        // zoomed out to fit the screen.
        this.wv.getSettings().setUseWideViewPort(true);
        this.wv.getSettings().setJavaScriptEnabled(true);
        this.wv.loadUrl(this.url);

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // Pinning the bottom edge above the bar keeps it from covering page content; the rule is
        // resolved by id at layout time, so adding the bar afterwards is fine.
        rlParams.addRule(RelativeLayout.ABOVE, CONTROLS_ID);
        this.wv.setLayoutParams(rlParams);
        layout.addView(this.wv);

        // layout for controls
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setId(CONTROLS_ID);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setBackgroundColor(Color.LTGRAY);

        // Add back button
        this.back = new ImageButton(this);
        this.back.setImageBitmap(FileUtil.stringToBitmap(Assets.getBack2xpng()));
        // ViewGroup.LayoutParams sizes are raw pixels, so these 80x80 buttons look smaller on
        // denser screens.
        this.back.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
        this.back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back and forward act on the WebView's own history; their enabled state is
                // refreshed in onPageFinished.
                wv.goBack();
            }
        });
        linearLayout.addView(this.back);

        // Add forward button
        this.forward = new ImageButton(this);
        this.forward.setImageBitmap(FileUtil.stringToBitmap(Assets.getForward2xpng()));
        this.forward.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
        this.forward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                wv.goForward();
            }
        });
        linearLayout.addView(this.forward);

        // add refresh button
        this.reload = new ImageButton(this);
        this.reload.setImageBitmap(FileUtil.stringToBitmap(Assets.getReload2xpng()));
        this.reload.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
        this.reload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                wv.reload();
            }
        });
        linearLayout.addView(this.reload);

        // add open button
        this.openInBrowser = new ImageButton(this);
        this.openInBrowser.setImageBitmap(FileUtil.stringToBitmap(Assets.getOpenbrowser2xpng()));
        this.openInBrowser.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
        this.openInBrowser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This uses the url field set in onCreate, not the page currently shown, so after
                // in-page navigation the browser opens the starting address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });
        linearLayout.addView(this.openInBrowser);

        // add cancel button
        this.cancel = new ImageButton(this);
        this.cancel.setImageBitmap(FileUtil.stringToBitmap(Assets.getClose2xpng()));
        this.cancel.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
        this.cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        linearLayout.addView(this.cancel);

        // add controls layout to views
        RelativeLayout.LayoutParams cLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        linearLayout.setLayoutParams(cLayoutParams);
        layout.addView(linearLayout);

        // requestWindowFeature has to run before setContentView, which throws otherwise; the order
        // of these two lines must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
    }

    /**
     * Keeps every navigation inside the WebView and ties the button states to page loading.
     */
    private class AditionWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Reload and open-in-browser stay disabled until the load finishes; back and forward
            // keep their previous state until then.
            reload.setEnabled(false);
            openInBrowser.setEnabled(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            openInBrowser.setEnabled(true);
            reload.setEnabled(true);

            // Rechecked after every finished page so the buttons match the history, for example
            // both disabled on the first page.
            back.setEnabled(view.canGoBack());
            forward.setEnabled(view.canGoForward());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
