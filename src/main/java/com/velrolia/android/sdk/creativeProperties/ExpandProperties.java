/*
 * Parses an expand request's JSON: the superclass reads width and height, then the same string is
 * parsed again for the two flags. toJSON adds both flags to the superclass's object.
 */
package com.velrolia.android.sdk.creativeProperties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the custom close and modal flags to the dimensions. Keys missing from the JSON leave them
 * false.
 */
public class ExpandProperties extends DimensionProperties {

	private static final String USE_CUSTOM_CLOSE = "useCustomClose";
	private static final String IS_MODAL = "isModal";

	private boolean useCustomClose;
	private boolean isModal;

	public ExpandProperties(String json) throws JSONException {
		super(json);

		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject.has(USE_CUSTOM_CLOSE)) {
			// Example: {"width":320,"isModal":true} gives width 320, height 0, isModal true and
			// useCustomClose false. A non-boolean value throws JSONException.
			useCustomClose = jsonObject.getBoolean(USE_CUSTOM_CLOSE);
		}

		if (jsonObject.has(IS_MODAL)) {
			isModal = jsonObject.getBoolean(IS_MODAL);
		}
	}

	public boolean isUseCustomClose() {
		return useCustomClose;
	}

	public boolean isModal() {
		return isModal;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject jsonObject = super.toJSON();
		try {
			jsonObject.put(USE_CUSTOM_CLOSE, useCustomClose);
			jsonObject.put(IS_MODAL, isModal);
		} catch (JSONException e) {
		}
		return jsonObject;
	}
}
