/*
 * Holds one file of an ad: its name, its options block parsed as a FileOptionDAO, and its url.
 * CacheManager.getSync later rewrites that url to the local cache address.
 */
package com.velrolia.android.sdk.dao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of an ad's files. A key missing from the JSON falls back to "" through the DAO helpers.
 */
public class FileDAO extends DAO {

	public String name;
	public String url;
	public FileOptionDAO options;

	public FileDAO(JSONObject data) throws JSONException {
		this.name = this.getString(data, "name");
		this.url = this.getString(data, "url");
		this.options = new FileOptionDAO(this.getJSONObject(data, "options"));
	}
}
