/*
 * Checks that PersistentCookieStore saves what it holds, so a new store on the same Context reads
 * it back, and that this still holds after clearExpired and clear.
 */
package com.velrolia.android.sdk.cookie;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {

	@Test
	public void cookiesOutliveTheStoreAndReplaceTheirNamesakes() {
		Context context = RuntimeEnvironment.getApplication();
		PersistentCookieStore store = new PersistentCookieStore(context);
		store.addCookie(cookie("uid", "1", null));
		store.addCookie(cookie("uid", "2", null));
		// This cookie is already a second past its expiry, so the store is expected to drop it.
		store.addCookie(cookie("old", "x", new Date(System.currentTimeMillis() - 1000)));

		// Of the three adds only uid=2 survives: the second uid replaced the first, and "old" was
		// not kept.
		List<Cookie> cookies = new PersistentCookieStore(context).getCookies();
		assertEquals(1, cookies.size());
		assertEquals("2", cookies.get(0).getValue());
		assertEquals("127.0.0.1", cookies.get(0).getDomain());

		store.addCookie(cookie("soon", "y", new Date(System.currentTimeMillis() + 60000)));
		// Two minutes ahead, "soon" (due in one minute) is expired and purged, so clearExpired
		// returns true; uid has no expiry date and stays.
		assertTrue(store.clearExpired(new Date(System.currentTimeMillis() + 120000)));
		assertEquals(1, store.getCookies().size());
		store.clear();
		assertTrue(new PersistentCookieStore(context).getCookies().isEmpty());
	}

	private static Cookie cookie(String name, String value, Date expiry) {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/");
		cookie.setExpiryDate(expiry);
		return cookie;
	}
}
