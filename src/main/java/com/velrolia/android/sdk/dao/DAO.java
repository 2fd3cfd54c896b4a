/*
 * Base class whose lookups return a default when a key is absent: "", false, 0, or a new empty
 * JSONArray or JSONObject. A key that is present but holds the wrong type still throws
 * JSONException, which the subclasses catch.
 */
package com.velrolia.android.sdk.dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAO {
	
	protected String getString(JSONObject data, String key) throws JSONException {
		String result = "";
		if(data.has(key)) {
			result = data.getString(key);
		}
		return result;
	}
	
	protected boolean getBoolean(JSONObject data, String key) throws JSONException {
		boolean result = false;
		if (data.has(key)) {
			result = data.getBoolean(key);
		}
		return result;
	}
	
	protected int getInt(JSONObject data, String key) throws JSONException {
		int result = 0;
		if (data.has(key)) {
			result = data.getInt(key);
		}
		return result;
	}
	
	protected JSONArray getJSONArray(JSONObject data, String key) throws JSONException {
		JSONArray result = new JSONArray();
		if (data.has(key)) {
			result = data.getJSONArray(key);
		}
		return result;
	}
	
	/**
	 * The fresh empty object lets callers read nested keys from a missing section without a null
	 * check.
	 */
	protected JSONObject getJSONObject(JSONObject data, String key) throws JSONException {
		JSONObject result = new JSONObject();
		if (data.has(key)) {
			result = data.getJSONObject(key);
		}
		return result;
	}

}
