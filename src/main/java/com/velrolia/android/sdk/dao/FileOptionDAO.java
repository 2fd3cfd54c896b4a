/*
 * Keeps only the click URL, read from the "click_url" key of a file's options object.
 */
package com.velrolia.android.sdk.dao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The options block of an ad's file
 */
public class FileOptionDAO extends DAO {

	public String clickUrl;

	public FileOptionDAO(JSONObject data) throws JSONException {
		this.clickUrl = this.getString(data, "click_url");
	}
}
