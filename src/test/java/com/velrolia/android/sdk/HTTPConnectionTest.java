/*
 * Exercises the HTTPConnection instance shared through getInstance against the ad-server stub. It
 * covers cookies kept between ad requests, headers on plain GETs, the query of an ad request, the
 * online check and the gating of log output.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;

import com.velrolia.android.sdk.stubs.AdServerStub;
import com.velrolia.android.sdk.util.Log;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class HTTPConnectionTest extends AdTestCase {

	@Test
	public void adServerCookiesComeBackAcrossRequestsAndStores() {
		AditionView first = inlineAd("1001");
		first.execute();
		awaitEvent("dom_loaded");
		// The first ad request goes out without cookies.
		assertNull(adServer.adRequests().get(0).cookies);

		HTTPConnection.getInstance().clearCookies();
		assertTrue(HTTPConnection.getInstance().cookies.isEmpty());
		// Clearing events makes awaitEvent wait for the second ad's dom_loaded instead of
		// returning at once on the first ad's.
		events.clear();
		AditionView second = inlineAd("1003");
		second.execute();
		awaitEvent("dom_loaded");
		// the session list was cleared: the cookie comes from the persistent store
		assertEquals("uid=1", adServer.adRequests().get(1).cookies);
		assertEquals("uid", HTTPConnection.getInstance().cookies.get(0).getName());
	}

	@Test
	public void getRequestSendsHeadersAndRefusesOtherStatuses() throws Exception {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Custom", "42");
		// Extra headers are sent with the GET, and the stub records them.
		assertNotNull(HTTPConnection.getInstance().getRequest(app, Uri.parse("http://" + adServer.getHost() + "/landing.html"), headers));
		AdServerStub.Request request = adServer.requests.get(0);
		assertEquals("42", request.headers.getFirst("X-Custom"));

		// A missing page yields null rather than a response.
		assertNull(HTTPConnection.getInstance().getRequest(app, Uri.parse("http://" + adServer.getHost() + "/missing.html")));
	}

	@Test
	public void adRequestBySidAndControllerBuildsItsQuery() {
		HTTPConnection connection = HTTPConnection.getInstance();
		// setUrl is given the stub's host, so adRequest goes straight there.
		connection.setUrl(adServer.getHost());
		// The response's empty flag is false when the stub served an ad.
		assertFalse(connection.adRequest(app, "1001", "1", "news", 0, 0, "", "", "pos", "agent").empty);
		AdServerStub.Request request = adServer.adRequests().get(0);
		assertEquals("/1/banner", request.path);
		assertEquals("1001", request.param("sid"));
		assertEquals("X", request.param("wpt"));
		assertEquals("news", request.param("keyword"));
		// The "pos" argument shows up as a p[pos] parameter with an empty value.
		assertEquals("", request.param("p[pos]"));
	}

	@Test
	public void isOnlineFollowsTheNetworkAndThePermission() {
		assertTrue(HTTPConnection.isOnline(app));
		setOnline(false);
		// No active network makes isOnline false, and so does a denied ACCESS_NETWORK_STATE even
		// with Wi-Fi connected.
		assertFalse(HTTPConnection.isOnline(app));
		setOnline(true);
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		assertFalse(HTTPConnection.isOnline(app));
	}

	@Test
	public void logLevelsGateLogcat() {
		inlineAd("1001");
		setOnline(false);
		// With the log level left off by startHost, nothing is logged under AdSDK, even for an ad
		// executed offline.
		inlineAd("1001").execute();
		assertTrue(ShadowLog.getLogsForTag("AdSDK").isEmpty());

		Log.setLogLevel(Log.LEVEL_DEBUG);
		inlineAd("1001").execute();
		assertFalse(ShadowLog.getLogsForTag("AdSDK").isEmpty());
	}
}
