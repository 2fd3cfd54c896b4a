/*
 * Implements Apache HttpClient's CookieStore on a SharedPreferences file of its own, so cookies
 * survive a process restart. addCookie Java-serializes each cookie and Base64-encodes it through
 * encode. getCookies and clearExpired turn every entry back into a cookie through decode, and each
 * change is committed at once.
 */
package com.velrolia.android.sdk.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrolia.android.sdk.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.iharder.Base64;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Cookie store that keeps its cookies in SharedPreferences of its own, so that they outlive the
 * process. A cookie is stored serialized under its name, domain and path.
 */
public class PersistentCookieStore implements CookieStore {

	private static final String COOKIE_PREFS = "adition.sdk.cookies";

	private SharedPreferences prefs;

	public PersistentCookieStore(Context context) {
		this.prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Replaces the cookie of the same name, domain and path; an expired cookie is dropped.
	 */
	@Override
	public void addCookie(Cookie cookie) {
		// The name, domain and path are joined by "|", so a cookie with the same three replaces
		// the old entry instead of adding another.
		String key = cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
		if (cookie.isExpired(new Date())) {
			this.prefs.edit().remove(key).commit();
		} else {
			String encoded = this.encode(cookie);
			if (encoded != null) {
				this.prefs.edit().putString(key, encoded).commit();
			}
		}
	}

	@Override
	public List<Cookie> getCookies() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (Map.Entry<String, ?> entry : this.prefs.getAll().entrySet()) {
			// Every value in this file is such an encoded string. One that fails to decode is
			// skipped here but removed by clearExpired.
			Cookie cookie = this.decode((String) entry.getValue());
			if (cookie != null) {
				cookies.add(cookie);
			}
		}
		return cookies;
	}

	@Override
	public boolean clearExpired(Date date) {
		boolean removed = false;
		// Removals are gathered on one editor and committed once; the result tells whether
		// anything was removed.
		SharedPreferences.Editor editor = this.prefs.edit();
		for (Map.Entry<String, ?> entry : this.prefs.getAll().entrySet()) {
			Cookie cookie = this.decode((String) entry.getValue());
			if (cookie == null || cookie.isExpired(date)) {
				editor.remove(entry.getKey());
				removed = true;
			}
		}
		editor.commit();
		return removed;
	}

	@Override
	public void clear() {
		this.prefs.edit().clear().commit();
	}

	/**
	 * Returns null after logging a failure, and addCookie then stores nothing; ObjectOutputStream
	 * needs the cookie class to be serializable.
	 */
	private String encode(Cookie cookie) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(cookie);
			out.close();
			return Base64.encodeBytes(bytes.toByteArray());
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}

	private Cookie decode(String encoded) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded)));
			Cookie cookie = (Cookie) in.readObject();
			in.close();
			return cookie;
		} catch (Exception e) {
			Log.e(e);
			return null;
		}
	}
}
