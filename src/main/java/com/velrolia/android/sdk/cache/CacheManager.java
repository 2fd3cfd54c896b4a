/*
 * Keeps one app-wide instance that fetches ads and stores their pages and files in the app's cache
 * directory for the local HTTP server. getSyncAd builds the ad-server URL from Constants and the
 * request parameters, asks HTTPConnection for the ad, and records or recalls the creative through
 * DatabaseManager. getSync downloads each of the ad's files through write and rewrites each file's
 * url to the address from getAddressForStorage. cacheAdTemplate stores the page itself, and
 * getFromCache reads any stored file back by name.
 */
package com.velrolia.android.sdk.cache;

import android.content.Context;
import android.net.Uri;

import com.velrolia.android.sdk.Constants;
import com.velrolia.android.sdk.HTTPConnection;
import com.velrolia.android.sdk.dao.AdDAO;
import com.velrolia.android.sdk.dao.FileDAO;
import com.velrolia.android.sdk.database.DatabaseManager;
import com.velrolia.android.sdk.util.Log;
import com.velrolia.android.sdk.util.RequestHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

/**
 * Singleton that requests ads and keeps the ad pages and files in the app's cache folder, from
 * where LocalHTTPD serves them.
 */
public class CacheManager {

	private static CacheManager instance = null;

	/**
	 * Built once from the application context, so no Activity passed in is kept; later calls
	 * ignore their argument.
	 */
	public static CacheManager getInstance(Context context) {
		if (CacheManager.instance == null) {
			CacheManager.instance = new CacheManager(context.getApplicationContext());
		}
		return CacheManager.instance;
	}

	private Context context;

	private CacheManager(Context context) {
		this.context = context;
	}

	/**
	 * @return the local server's URL of the cache folder, with the port AditionView stored
	 */
	public String getAddressForStorage() {
		int port = this.context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getInt(Constants.PREF_HTTPD_PORT, Constants.LOCAL_SERVER_PORT);
		return String.format("http://127.0.0.1:%d/cache_internal/", port);
	}

	/**
	 * @return the cached file of that name, null when there is none
	 */
	public InputStream getFromCache(String fileName) {
		try {
			// The caller owns the returned stream and must close it.
			return new FileInputStream(new File(this.context.getCacheDir(), fileName));
		} catch (FileNotFoundException e) {
			Log.d("[cache] not cached: " + fileName);
			return null;
		}
	}

	/**
	 * Stores the ad page under the key
	 */
	public void cacheAdTemplate(String html, String key) {
		try {
			this.write(key, new ByteArrayInputStream(html.getBytes("UTF-8")));
		} catch (IOException e) {
			Log.e(e);
		}
	}

	/**
	 * Downloads each file into the cache and points its url at the local copy
	 * 
	 * @throws Exception
	 *             when a file can't be downloaded
	 */
	public void getSync(ArrayList<FileDAO> files) throws Exception {
		for (FileDAO file : files) {
			Uri uri = Uri.parse(file.url);
			HttpEntity entity = HTTPConnection.getInstance().getRequest(this.context, uri);
			if (entity == null) {
				throw new IOException("Cannot download " + file.url);
			}
			// The last path segment keeps the extension that LocalHTTPD reads
			String name = Integer.toHexString(file.url.hashCode()) + "_" + uri.getLastPathSegment();
			this.write(name, entity.getContent());
			// The FileDAO is changed in place. When a later file fails, the earlier ones are
			// already stored and rewritten.
			file.url = this.getAddressForStorage() + name;
		}
	}

	/**
	 * Requests an ad from the ad server. An answer is stored in the database; for an empty one the
	 * stored creative of the same request is taken, when there is one and offline ads are shown.
	 */
	public AdDAO getSyncAd(String contentUnitID, String networkID, String keyword, int maxWidth, int maxHeight, String trackingGroupName, String humanLanguage, String profileTargeting, String userAgent) {
		Uri.Builder builder = new Uri.Builder()
				.scheme(Constants.ADSERVER_SCHEME)
				.authority(Constants.ADSERVER_HOSTNAME)
				.path(networkID + "/banner");
		// keyword and profileTargeting must not be null, since equals is called on them; empty
		// ones are left out. Example: networkID "1", contentUnitID "1001" and keyword "news" give
		// the path /1/banner with sid=1001, wpt=X and keyword=news.
		builder.appendQueryParameter("sid", contentUnitID);
		builder.appendQueryParameter("wpt", "X");
		if (!keyword.equals("")) {
			builder.appendQueryParameter("keyword", keyword);
		}
		if (!profileTargeting.equals("")) {
			builder.appendQueryParameter("prf", profileTargeting);
		}
		builder.appendQueryParameter("mp", RequestHelper.getMP(this.context, maxWidth, maxHeight, trackingGroupName, humanLanguage));
		builder.appendQueryParameter("gps", RequestHelper.getGPS(this.context));

		AdDAO adDAO = HTTPConnection.getInstance().adRequest(this.context, builder.build().toString(), userAgent);

		DatabaseManager databaseManager = DatabaseManager.getInstance(this.context);
		if (!adDAO.empty) {
			databaseManager.storeCreative(adDAO, contentUnitID, networkID, keyword, maxWidth, maxHeight, trackingGroupName, humanLanguage);
		} else if (Constants.SHOW_OFFLINE_ADS) {
			AdDAO storedAdDAO = databaseManager.fetchCreative(contentUnitID, networkID, keyword, trackingGroupName, humanLanguage, maxWidth, maxHeight);
			if (storedAdDAO != null) {
				adDAO = storedAdDAO;
			}
		}
		return adDAO;
	}

	/**
	 * Closes both streams when done or on failure, so the stream handed in is consumed.
	 */
	private void write(String fileName, InputStream inputStream) throws IOException {
		FileOutputStream outputStream = new FileOutputStream(new File(this.context.getCacheDir(), fileName));
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
		} finally {
			outputStream.close();
			inputStream.close();
		}
	}
}
