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
		assertNull(adServer.adRequests().get(0).cookies);

		HTTPConnection.getInstance().clearCookies();
		assertTrue(HTTPConnection.getInstance().cookies.isEmpty());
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
		assertNotNull(HTTPConnection.getInstance().getRequest(app, Uri.parse("http://" + adServer.getHost() + "/landing.html"), headers));
		AdServerStub.Request request = adServer.requests.get(0);
		assertEquals("42", request.headers.getFirst("X-Custom"));

		assertNull(HTTPConnection.getInstance().getRequest(app, Uri.parse("http://" + adServer.getHost() + "/missing.html")));
	}

	@Test
	public void adRequestBySidAndControllerBuildsItsQuery() {
		Log.setLogLevel(Log.LEVEL_DEBUG);
		HTTPConnection connection = HTTPConnection.getInstance();
		connection.setUrl("127.0.0.1:1");
		try {
			assertTrue(connection.adRequest(app, "1001", "1", "news", 0, 0, "", "", "pos", "agent").empty);
		} catch (IncompatibleClassChangeError e) {
			// Under Robolectric, android-all's own org.apache.http.conn.ssl clashes with httpclient's
			// on https; on a device Android's client is used
		}
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdSDK")) {
			logged |= item.msg.equals("[adserver] Request url: https://127.0.0.1%3A1/1/banner?sid=1001&wpt=X&keyword=news&p%5Bpos%5D=");
		}
		assertTrue(ShadowLog.getLogsForTag("AdSDK").toString(), logged);
	}

	@Test
	public void isOnlineFollowsTheNetworkAndThePermission() {
		assertTrue(HTTPConnection.isOnline(app));
		setOnline(false);
		assertFalse(HTTPConnection.isOnline(app));
		setOnline(true);
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		assertFalse(HTTPConnection.isOnline(app));
	}

	@Test
	public void logLevelsGateLogcat() {
		inlineAd("1001");
		setOnline(false);
		inlineAd("1001").execute();
		assertTrue(ShadowLog.getLogsForTag("AdSDK").isEmpty());

		Log.setLogLevel(Log.LEVEL_DEBUG);
		inlineAd("1001").execute();
		assertFalse(ShadowLog.getLogsForTag("AdSDK").isEmpty());
	}
}
