/*
 * Turns one ad's JSON object into public fields, using the defaulting getters of DAO and building
 * nested AdOptionDAO and FileDAO objects. The raw object is kept in json, which
 * DatabaseManager.storeCreative writes out with toString. An instance from the no-arg constructor
 * has a null json, so it cannot be stored there.
 */
package com.velrolia.android.sdk.dao;

import com.velrolia.android.sdk.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDAO extends DAO {
	
	public boolean error = false;
	/**
	 * Cleared only after every field and every file entry has parsed.
	 */
	public boolean empty = true;
	
	public JSONObject json;

	public String networkId;
	public String campaignId;
	public String bannerId;
	public String contentunitId;
	public String placementType;
	public String logId;
	public int width;
	public int height;
	public String adType;
	public String clickUrl;
	public AdOptionDAO options;
	public ArrayList<FileDAO> files;
	
	public AdDAO(JSONObject data) {
		this.json = data;
		try {
			this.networkId = this.getString(data, "network_id");
			this.campaignId = this.getString(data, "campaign_id");
			this.bannerId = this.getString(data, "banner_id");
			this.contentunitId = this.getString(data, "contentunit_id");
			this.placementType = this.getString(data, "placement_type");
			this.logId = this.getString(data, "log_id");
			this.width = this.getInt(data, "width");
			this.height = this.getInt(data, "height");
			this.adType = this.getString(data, "ad_type");
			this.clickUrl = this.getString(data, "click_url");
			this.options = new AdOptionDAO(this.getJSONObject(data, "options"));

			this.files = new ArrayList<FileDAO>();
			// A missing files key gives an empty array, so the loop runs no passes. An element
			// that is not an object throws, so the catch leaves files partly filled and empty
			// still true.
			JSONArray fileData = this.getJSONArray(data, "files");
			for (int i=0; i < fileData.length(); ++i)
			{
				this.files.add(new FileDAO(fileData.getJSONObject(i)));
			}
			this.empty = false;
		} catch (JSONException e) {
			Log.e(e);
		}
	}
	
	public AdDAO() {
		this.networkId = "";
		this.campaignId = "";
		this.bannerId = "";
		this.contentunitId = "";
		this.placementType = "";
		this.logId = "";
		this.width = 0;
		this.height = 0;
		this.adType = "";
		this.clickUrl = "";
		this.options = new AdOptionDAO();
		this.files = new ArrayList<FileDAO>();
	}

}
