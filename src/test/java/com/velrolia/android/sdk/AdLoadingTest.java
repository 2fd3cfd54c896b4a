/*
 * Tests ad loading end to end against AdTestCase's AdServerStub. It covers loading from an XML
 * layout, the sent request parameters, a custom URL and reuse of the local server port. It also
 * covers reports of no ad, failures and being offline, the INTERNET requirement, the profile
 * targeting rules, the stored creative for empty answers, and the debug JSON.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.velrolia.android.sdk.example.ExampleActivity;
import com.velrolia.android.sdk.stubs.AdServerStub;
import com.velrolia.android.sdk.stubs.WebViewEngine;
import com.velrolia.android.sdk.util.RequestHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AdLoadingTest extends AdTestCase {

	@Test
	public void anAdFromAnXmlLayoutLoadsByItself() throws Exception {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create();
		idle();
		ExampleActivity example = controller.start().resume().visible().get();
		// Polls up to 1000 times, idling the main looper and sleeping 10 ms each time, until the
		// layout's ad reports dom_loaded.
		for (int i = 0; i < 1000 && !example.events.contains("dom_loaded "); i++) {
			idle();
			sleep(10);
		}
		assertEquals("[banner_received , dom_loaded ]", example.events.toString());
		AditionView ad = (AditionView) example.findViewById(R.id.ad);
		String page = engine(ad).getPage();
		assertTrue(page, page.startsWith("<!DOCTYPE html>") && page.contains("<img id=\"banner\""));
		// The image must come from the local cache under CacheManager's naming: a hex hash, an
		// underscore and the url's last segment.
		assertTrue(page, Pattern.compile("localURL: 'http://127\\.0\\.0\\.1:\\d+/cache_internal/\\w+_banner\\.png'").matcher(page).find());
		assertEquals("sports", adServer.adRequests().get(0).param("keyword"));
		assertScriptsParse(page);
	}

	@Test
	public void anAdWithOnlyItsBodyGetsAnEmptyAssetList() throws Exception {
		AditionView ad = inlineAd("1003");
		ad.execute();
		awaitEvent("dom_loaded");
		String page = engine(ad).getPage();
		assertTrue(page, page.contains("window.AdSDK.assets = [];"));
		assertScriptsParse(page);
	}

	@Test
	public void anAdMadeInCodeSendsItsParameters() {
		AditionView ad = inlineAd("1001");
		ad.setKeyword("news");
		ad.setTrackingGroupName("group");
		ad.setHumanLanguage("de");
		ad.addProfileTargetingKey("age", "30");
		ad.execute();
		awaitEvent("dom_loaded");

		AdServerStub.Request request = adServer.adRequests().get(0);
		assertEquals("/1/banner", request.path);
		assertEquals("1001", request.param("sid"));
		assertEquals("news", request.param("keyword"));
		assertEquals("age:30", request.param("prf"));
		String mp = request.param("mp");
		assertTrue(mp, mp.contains(",de,") && mp.contains(",group,"));
		// Compares field counts with an mp value built locally; the -1 limit keeps that value's
		// trailing empty fields.
		assertEquals(mp.split(",").length, RequestHelper.getMP(app, 0, 0, "group", "de").split(",", -1).length);
		// The test expects five empty comma-separated fields here.
		assertEquals(",,,,", request.param("gps"));
	}

	@Test
	public void aCustomAdServerGetsExactlyItsUrl() {
		String url = "http://" + adServer.getHost() + "/1/banner?sid=1003&custom=yes";
		AditionView ad = observed(new AditionView(activity, url, true));
		layout.addView(ad);
		ad.execute();
		awaitEvent("dom_loaded");
		AdServerStub.Request request = adServer.adRequests().get(0);
		assertEquals(url, "http://" + adServer.getHost() + request.path + "?" + request.query);
	}

	@Test
	public void executingAgainStopsTheFormerLocalServer() {
		AditionView ad = inlineAd("1003");
		ad.execute();
		awaitEvent("dom_loaded");
		// The port stored after the first load must equal the one stored after the second, so the
		// second execute binds the same port again.
		int port = app.getSharedPreferences(Constants.PREFS, 0).getInt(Constants.PREF_HTTPD_PORT, 0);
		events.clear();
		ad.execute();
		awaitEvent("dom_loaded");
		assertEquals(port, app.getSharedPreferences(Constants.PREFS, 0).getInt(Constants.PREF_HTTPD_PORT, 0));
	}

	@Test
	public void noAdAndFailuresAreReported() throws Exception {
		inlineAd("1001").execute();
		awaitEvent("dom_loaded");
		events.clear();
		// With this set to true the test expects no_banner without banner_received; the finally
		// resets it so later tests load normally.
		Constants.USE_RESOURCE_ASSETS = true;
		try {
			inlineAd("1001").execute();
			awaitEvent("no_banner");
		} finally {
			Constants.USE_RESOURCE_ASSETS = false;
		}
		assertFalse(events.toString(), hasEvent("banner_received"));
		// With the ads for 1001 removed, the answer is empty and no_banner is expected. When
		// offline, execute reports "request_error offline" without any waiting.
		adServer.removeAds("1001");
		inlineAd("1001").execute();
		awaitEvent("no_banner");

		setOnline(false);
		inlineAd("1001").execute();
		assertTrue(events.toString(), events.contains("request_error offline"));
	}

	@Test
	public void withoutInternetPermissionTheAdRefusesToStart() {
		// Inflating the example layout must fail with MissingRequirementException somewhere in the
		// cause chain. Calling execute on a view built in code must throw InternalStateException.
		shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
		try {
			Robolectric.buildActivity(ExampleActivity.class).setup();
			fail("inflated without INTERNET");
		} catch (RuntimeException e) {
			Throwable cause = e;
			while (cause != null && !(cause instanceof MissingRequirementException)) {
				cause = cause.getCause();
			}
			assertNotNull(e.toString(), cause);
		}
		AditionView ad = new AditionView(activity, "1001", "1", 0, 0, true);
		try {
			ad.execute();
			fail("executed without INTERNET");
		} catch (InternalStateException e) {
		}
	}

	@Test
	public void profileTargetingKeysAreValidatedAndCounted() {
		AditionView ad = inlineAd("1001");
		// A key starting with a digit and a value containing a space are both rejected. Forty keys
		// are then accepted and the forty-first is rejected.
		for (String[] pair : new String[][] { { "1age", "30" }, { "age", "thirty years" } }) {
			try {
				ad.addProfileTargetingKey(pair[0], pair[1]);
				fail(pair[0] + "=" + pair[1]);
			} catch (IllegalArgumentException e) {
			}
		}
		for (int i = 0; i < 40; i++) {
			ad.addProfileTargetingKey("key" + i, "v" + i);
		}
		try {
			ad.addProfileTargetingKey("key40", "v");
			fail("a 41st key");
		} catch (IllegalArgumentException e) {
		}
		// Removal ignores case, and a removed key can't be removed twice; the map keeps each entry
		// as "key:value".
		assertTrue(ad.removeProfileTargetingKey("KEY1"));
		assertFalse(ad.removeProfileTargetingKey("key1"));
		assertEquals("key2:v2", ad.getProfileTargetingMap().get("key2"));
	}

	@Test
	public void theStoredCreativeStandsInForAnEmptyAnswer() throws Exception {
		// Turns on the branch of CacheManager.getSyncAd that puts the creative stored for the same
		// request in place of an empty answer. The count of two requests shows that the second
		// load still asked the server.
		Constants.SHOW_OFFLINE_ADS = true;
		try {
			AditionView first = inlineAd("1001");
			first.execute();
			awaitEvent("dom_loaded");
			adServer.removeAds("1001");
			events.clear();

			AditionView second = inlineAd("1001");
			second.execute();
			awaitEvent("dom_loaded");
			assertEquals(2, adServer.adRequests().size());
			assertTrue(engine(second).getPage().contains("<img id=\"banner\""));
		} finally {
			Constants.SHOW_OFFLINE_ADS = false;
		}
	}

	@Test
	public void theDebugStateHoldsTheLoadedAd() throws Exception {
		AditionView ad = inlineAd("1003");
		ad.execute();
		awaitEvent("dom_loaded");
		assertEquals(300, ad.getAdWidth());
		assertEquals(50, ad.getAdHeight());
		JSONObject json = ad.toJSON();
		assertEquals("1003", json.getString("contentunitID"));
		assertEquals("102", json.getJSONObject("adJson").getString("banner_id"));
		// toString must give the same text as toJSON.
		assertEquals(json.toString(), ad.toString());
	}

	/** Compiles the page's inline scripts, as a browser would parse them */
	private static void assertScriptsParse(String page) {
		// Uses Rhino, whose Context must be exited on every path. The page must hold exactly two
		// inline scripts, and each must compile without a syntax error.
		Context cx = Context.enter();
		try {
			Matcher script = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL).matcher(page);
			int count = 0;
			while (script.find()) {
				cx.compileString(script.group(1), "page", 1, null);
				count++;
			}
			assertEquals(2, count);
		} finally {
			Context.exit();
		}
	}
}
