/*
 * Runs ExampleActivity under Robolectric against an AdServerStub and checks that the ad in the
 * layout loads without being started from code. It points Constants at the stub, grants the
 * permissions and sets a connected network. It then creates the activity and pumps the main looper
 * until the activity's events list holds "dom_loaded ". Finally it prints the events, the ad's
 * page and the scripts its WebView received.
 */
package com.velrolia.android.sdk.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.velrolia.android.sdk.AditionView;
import com.velrolia.android.sdk.Constants;
import com.velrolia.android.sdk.R;
import com.velrolia.android.sdk.stubs.AdServerStub;
import com.velrolia.android.sdk.stubs.WebViewEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the example app on Robolectric: the host does what Android does for a real app (granting
 * the manifest's permissions, a connected network), the ad comes from the ad-server stand-in.
 * Run it with: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void showsAnAd() throws Exception {
		AdServerStub adServer = new AdServerStub();
		// CacheManager.getSyncAd builds the ad request from these static fields, so they must be
		// set before the activity is created. They stay set for any later code in the same
		// process.
		Constants.ADSERVER_SCHEME = "http";
		Constants.ADSERVER_HOSTNAME = adServer.getHost();

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		// the main looper runs after onCreate, where the layout started the ad
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		ExampleActivity activity = controller.start().resume().visible().get();
		// Polls at most 1000 times with a 10 ms sleep, about ten seconds, because the answer
		// arrives asynchronously. Each idle lets queued main-thread work, such as event delivery,
		// run.
		for (int i = 0; i < 1000 && !activity.events.contains("dom_loaded "); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		AditionView ad = (AditionView) activity.findViewById(R.id.ad);
		// The WebView is taken to be the AditionView's first child.
		WebViewEngine engine = WebViewEngine.of((WebView) ad.getChildAt(0));
		System.out.println("[example] events: " + activity.events);
		System.out.println("[example] ad page:\n" + engine.getPage());
		System.out.println("[example] scripts injected:");
		for (String script : engine.getScripts()) {
			System.out.println("  " + script);
		}
		// The stub is stopped before the assertion, whose message lists every event heard.
		adServer.stop();
		assertTrue(activity.events.toString(), activity.events.contains("dom_loaded "));
	}
}
