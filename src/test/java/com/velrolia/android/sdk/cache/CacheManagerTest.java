/*
 * Checks CacheManager.getSync against a real LocalHTTPD. A file whose url points at the local
 * server's cache_internal gets its url rewritten to a cached copy that reads back as the template.
 * A list holding a file that can't be fetched makes getSync throw.
 */
package com.velrolia.android.sdk.cache;

import static org.junit.Assert.*;

import android.content.Context;

import com.velrolia.android.sdk.Constants;
import com.velrolia.android.sdk.SdkTestCase;
import com.velrolia.android.sdk.dao.FileDAO;
import com.velrolia.android.sdk.server.LocalHTTPD;
import com.velrolia.android.sdk.util.FileUtil;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CacheManagerTest extends SdkTestCase {

	@Test
	public void downloadedFilesPointAtTheLocalServer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CacheManager cacheManager = CacheManager.getInstance(context);
		int port;
		// Port 0 makes the system pick a free port, and closing the socket at once frees it for
		// LocalHTTPD.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		new LocalHTTPD(context, port);
		context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).edit().putInt(Constants.PREF_HTTPD_PORT, port).commit();
		cacheManager.cacheAdTemplate("body { }", "source.css");

		ArrayList<FileDAO> files = new ArrayList<FileDAO>();
		files.add(new FileDAO(new JSONObject("{name: '!Head-CSS!', url: 'http://127.0.0.1:" + port + "/cache_internal/source.css'}")));
		cacheManager.getSync(files);

		String url = files.get(0).url;
		// The expected url keeps host, port and folder, and gives the file a name ending in
		// _source.css.
		assertTrue(url, url.startsWith("http://127.0.0.1:" + port + "/cache_internal/") && url.endsWith("_source.css"));
		String name = url.substring(url.lastIndexOf('/') + 1);
		// The copy reads back with a trailing newline that the template lacked.
		assertEquals("body { }\n", FileUtil.inputStreamToString(cacheManager.getFromCache(name)));

		files.add(new FileDAO(new JSONObject("{name: 'image', url: 'http://127.0.0.1:" + port + "/missing.js'}")));
		try {
			cacheManager.getSync(files);
			fail("a file that can't be downloaded");
		} catch (Exception e) {
		}
	}
}
