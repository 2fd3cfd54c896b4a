/*
 * Starts LocalHTTPD on a system-chosen port and checks over real HTTP that a cached template and a
 * packaged image are served with their content types. An unknown name gets 404, and a second
 * server on the taken port fails with BindException.
 */
package com.velrolia.android.sdk.server;

import static org.junit.Assert.*;

import android.content.Context;

import com.velrolia.android.sdk.SdkTestCase;
import com.velrolia.android.sdk.cache.CacheManager;
import com.velrolia.android.sdk.util.FileUtil;

import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocalHTTPDTest extends SdkTestCase {

	@Test
	public void servesCachedFilesAndEmbeddedAssetsAndRefusesUnknownNames() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CacheManager.getInstance(context).cacheAdTemplate("<p>ad</p>", "1_2_3_4");
		// Port 0 lets the system choose, and the port in use is read back from myServerSocket.
		LocalHTTPD server = new LocalHTTPD(context, 0);
		int port = server.myServerSocket.getLocalPort();

		HttpURLConnection cached = open(port, "/cache_internal/1_2_3_4");
		assertEquals(200, cached.getResponseCode());
		// The cached name has no extension, yet it is expected to be served as text/html.
		assertEquals("text/html", cached.getContentType());
		assertEquals("<p>ad</p>\n", FileUtil.inputStreamToString(cached.getInputStream()));

		HttpURLConnection asset = open(port, "/Back@2x.png");
		assertEquals(200, asset.getResponseCode());
		assertEquals("image/png", asset.getContentType());

		assertEquals(404, open(port, "/unknown.js").getResponseCode());

		try {
			new LocalHTTPD(context, port);
			fail("a second server on a taken port");
		} catch (BindException e) {
		}
		// Closing the socket stops the server listening on that port.
		server.myServerSocket.close();
	}

	private static HttpURLConnection open(int port, String path) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
	}
}
