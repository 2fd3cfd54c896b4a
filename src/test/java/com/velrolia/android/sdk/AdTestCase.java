/*
 * Builds the fixture every ad test runs on, plus the helpers the tests use to drive ads. startHost
 * runs before each test: it silences logging and reporting, starts the ad-server stub and points
 * the SDK's server constants at it, grants the two permissions, goes online and sets up an
 * activity whose LinearLayout receives inline ads. inlineAd, loadedAd and interstitial all create
 * their ads through observed, so every SDK event lands in the events list that awaitEvent and
 * hasEvent poll. The remaining helpers reach into an ad's WebView: its engine stub, its JavaScript
 * bridge and the scripts injected into it.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.velrolia.android.sdk.stubs.AdServerStub;
import com.velrolia.android.sdk.stubs.WebViewEngine;
import com.velrolia.android.sdk.util.Log;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Does the host's part for the ad tests: the ad-server stand-in, the manifest's permissions
 * granted and a connected Wi-Fi network; an activity whose layout holds the ads.
 */
public abstract class AdTestCase extends SdkTestCase {

	protected AdServerStub adServer;
	protected Application app;
	protected Activity activity;
	protected LinearLayout layout;
	/** The SDK events of the ads made by inlineAd and interstitial, as "name payload" */
	protected final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void startHost() throws Exception {
		// Both levels are set by static calls, so they outlast a single test; starting from off
		// keeps output and reports away unless a test raises a level.
		Log.setLogLevel(Log.LEVEL_OFF);
		Log.setReportLevel(Log.LEVEL_OFF);
		adServer = new AdServerStub();
		// Set before any ad is made, so every ad request goes to the stub over plain HTTP.
		Constants.ADSERVER_SCHEME = "http";
		Constants.ADSERVER_HOSTNAME = adServer.getHost();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		setOnline(true);
		// setup() takes the activity through create, start and resume, so views added to it can be
		// laid out.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new LinearLayout(activity);
		activity.setContentView(layout);
	}

	@After
	public void stopHost() {
		// ErrorReportTest raises the report level; resetting it here keeps later tests from
		// sending reports.
		Log.setReportLevel(Log.LEVEL_OFF);
		adServer.stop();
	}

	protected void setOnline(boolean online) {
		ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports no connection as a null active network; online means a connected
		// Wi-Fi network, which EventsTest later sees as 'wifi'.
		shadowOf(connectivityManager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** An inline ad of network 1 in the layout, not yet executed */
	protected AditionView inlineAd(String contentUnitId) {
		// Differs from the constructor call in interstitial only in the last argument, which is
		// true here and false there.
		AditionView ad = new AditionView(activity, contentUnitId, "1", 0, 0, true);
		layout.addView(ad, new LinearLayout.LayoutParams(320, 50));
		return observed(ad);
	}

	/** An inline ad of network 1 in the layout, loaded, its scripts so far taken */
	protected AditionView loadedAd(String contentUnitId) {
		AditionView ad = inlineAd(contentUnitId);
		ad.execute();
		awaitEvent("dom_loaded");
		// Drops the scripts injected while loading, so a test's takeScripts shows only what its
		// own commands caused.
		takeScripts(ad);
		return ad;
	}

	/** An interstitial of network 1, executed and loaded */
	protected AditionView interstitial(String contentUnitId) {
		AditionView ad = observed(new AditionView(activity, contentUnitId, "1", 0, 0, false));
		ad.execute();
		awaitEvent("dom_loaded");
		return ad;
	}

	protected AditionView observed(AditionView ad) {
		ad.addSDKObserver(new Observer() {
			public void update(Observable observable, Object data) {
				// Each entry is the event name, one space and the payload; hasEvent relies on that
				// space.
				events.add(((Bundle) data).getString("eventName") + " " + ((Bundle) data).getString("eventPayload"));
			}
		});
		return ad;
	}

	/** Runs the main looper until an event of that name came, for 10 s at most */
	protected void awaitEvent(String name) {
		// Each round runs the pending main-looper tasks and then sleeps 10 ms so background work
		// such as the stub's responses can go on; 1000 rounds give the 10 s limit. If the event
		// never comes, the assertion message lists every event seen.
		for (int i = 0; i < 1000 && !hasEvent(name); i++) {
			idle();
			sleep(10);
		}
		assertTrue(name + " in " + events, hasEvent(name));
	}

	protected boolean hasEvent(String name) {
		for (String event : events) {
			// Matching the name plus a space keeps ad_close from matching an event whose name
			// merely starts with ad_close.
			if (event.startsWith(name + " ")) {
				return true;
			}
		}
		return false;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	protected static WebView webView(AditionView ad) {
		// The ad's WebView is expected as its first child; the cast fails if it isn't.
		return (WebView) ad.getChildAt(0);
	}

	protected static WebViewEngine engine(AditionView ad) {
		return WebViewEngine.of(webView(ad));
	}

	/** The creative's side: the bridge in the ad's WebView */
	protected static JavaScriptBridge bridge(AditionView ad) {
		// Fetches the object the SDK registered on the WebView as androidBridge, so tests can call
		// it the way the creative's script would.
		return (JavaScriptBridge) shadowOf(webView(ad)).getJavascriptInterface("androidBridge");
	}

	/** The scripts injected into the ad since the last call */
	protected static String takeScripts(AditionView ad) {
		List<String> scripts = engine(ad).getScripts();
		// Yields an empty string when nothing was injected, which EventsTest compares against.
		String all = String.join("\n", scripts);
		// Clears the engine's own list, so the next call sees only newer scripts.
		scripts.clear();
		return all;
	}
}
