/*
 * Stand-in for the WebView's engine, which Robolectric does not have: a Robolectric shadow of
 * WebView that loads http pages for real, gives the WebViewClient onPageStarted and
 * onPageFinished with the page's <title> (or onReceivedError when the fetch fails), and records
 * the javascript: URLs it is handed. It runs no JavaScript.
 */
package com.velrolia.android.sdk.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {

	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@RealObject
	private WebView realWebView;

	private String title = "";
	private String page = null;
	private final List<String> scripts = new ArrayList<String>();

	/** The engine of a WebView */
	public static WebViewEngine of(WebView webView) {
		return (WebViewEngine) Shadow.extract(webView);
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		if (url.startsWith("javascript:")) {
			scripts.add(url);
			return;
		}
		super.loadUrl(url, null);
		// A non-http URL gets no client callbacks here, while a real WebView also reports file and
		// data loads to its client.
		if (!url.startsWith("http")) {
			return;
		}
		final WebViewClient client = getWebViewClient();
		final String loadedUrl = url;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			page = new String(in.readAllBytes(), "UTF-8");
			in.close();
			Matcher matcher = TITLE.matcher(page);
			title = matcher.find() ? matcher.group(1).trim() : "";
		} catch (Exception e) {
			page = null;
			title = "";
			final String error = e.toString();
			onMainLooper(new Runnable() {
				public void run() {
					if (client != null) {
						client.onReceivedError(realWebView, WebViewClient.ERROR_CONNECT, error, loadedUrl);
					}
				}
			});
			return;
		}
		onMainLooper(new Runnable() {
			public void run() {
				if (client != null) {
					client.onPageStarted(realWebView, loadedUrl, null);
					client.onPageFinished(realWebView, loadedUrl);
				}
			}
		});
	}

	/** As a real engine does, the client hears of the page later, on the main thread */
	private static void onMainLooper(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Implementation
	@Override
	protected String getTitle() {
		return title;
	}

	/** The text of the page last loaded, null when it could not be fetched */
	public String getPage() {
		return page;
	}

	/** The javascript: URLs handed to this WebView, in order */
	public List<String> getScripts() {
		return scripts;
	}
}
