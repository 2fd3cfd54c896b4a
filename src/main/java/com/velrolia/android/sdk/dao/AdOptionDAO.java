/*
 * Reads an ad's display options from a JSON object: two sizes from the nested close_image_size and
 * expands_to objects, a custom-close flag, and style, text and timing values kept as raw strings
 * with no number parsing. Missing keys and missing nested objects fall back to "", 0 or false
 * through the DAO getters. JSONException is caught and logged here, so a caller such as AdDAO
 * never sees it.
 */
package com.velrolia.android.sdk.dao;

import com.velrolia.android.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AdOptionDAO extends DAO {
	public int closeImageSizeHeight;
	public int closeImageSizeWidth;
	public int expandsToHeight;
	public int expandsToWidth;
	public String cornerRadius;
	public String borderWidth;
	public String closeImagePlace;
	public boolean usesCustomClose;
	public String delayTime;
	public String animationTime;
	public String backgroundColor;
	public String foregroundColor;
	public String buttonText;
	public String buttonColor;
	public String buttonTextColor;
	public String closesAfter;
	public String expandsAfter;
	public String collapsesAfter;
	
	public String body;
	
	/**
	 * For example, {"expands_to":{"width":320}} gives expandsToWidth 320, expandsToHeight 0, a 0
	 * by 0 close image and "" for every string. data must not be null, since only JSONException is
	 * caught.
	 */
	public AdOptionDAO(JSONObject data) {
		try {
			JSONObject imageSize = this.getJSONObject(data, "close_image_size");
			this.closeImageSizeHeight = this.getInt(imageSize, "height");
			this.closeImageSizeWidth = this.getInt(imageSize, "width");	
			JSONObject expandsTo = this.getJSONObject(data, "expands_to");
			this.expandsToHeight = this.getInt(expandsTo, "height");
			this.expandsToWidth = this.getInt(expandsTo, "width");	
			this.cornerRadius = this.getString(data, "corner_radius");
			this.borderWidth = this.getString(data, "border_width");
			this.closeImagePlace = this.getString(data, "close_image_place");
			this.usesCustomClose = this.getBoolean(data, "uses_custom_close");
			this.delayTime = this.getString(data, "delay_time");
			this.animationTime = this.getString(data, "animation_time");
			this.backgroundColor = this.getString(data, "background_color");
			this.foregroundColor = this.getString(data, "foreground_color");
			this.buttonText = this.getString(data, "button_text");
			this.buttonColor = this.getString(data, "button_color");
			this.buttonTextColor = this.getString(data, "button_text_color");
			this.closesAfter = this.getString(data, "closes_after");
			this.expandsAfter = this.getString(data, "expands_after");
			this.collapsesAfter = this.getString(data, "collapses_after");
			this.body = this.getString(data, "body");
		} catch (JSONException e) {
			Log.e(e);
		}
	}
	public AdOptionDAO() {
		this.closeImageSizeHeight = 0;
		this.closeImageSizeWidth = 0;
		this.expandsToHeight = 0;
		this.expandsToWidth = 0;
		this.cornerRadius = "";
		this.borderWidth = "";
		this.closeImagePlace = "";
		this.usesCustomClose = false;
		this.delayTime = "";
		this.animationTime = "";
		this.backgroundColor = "";
		this.foregroundColor = "";
		this.buttonText = "";
		this.buttonColor = "";
		this.buttonTextColor = "";
		this.closesAfter = "";
		this.expandsAfter = "";
		this.collapsesAfter = "";
		this.body = "";
	}
}
