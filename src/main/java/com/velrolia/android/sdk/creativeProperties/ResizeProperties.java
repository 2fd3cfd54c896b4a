/*
 * Adds an offscreen flag, a close-button position and x/y offsets to the dimension properties of
 * its parent. The JSON constructor hands the whole string to the parent and then parses it again
 * here for its own four keys. Any key that is absent keeps its default of false, null or 0. The
 * value constructor passes w and h to the parent and stores the rest as given.
 */
package com.velrolia.android.sdk.creativeProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class ResizeProperties extends DimensionProperties {

	private static final String ALLOW_OFFSCREEN = "allowOffscreen";
	private static final String CUSTOM_CLOSE_POSITION = "customClosePosition";
	private static final String OFFSET_X = "offsetX";
	private static final String OFFSET_Y = "offsetY";

	private boolean allowOffscreen;
	private String customClosePosition;
	private int offsetX;
	private int offsetY;

	public ResizeProperties(String json) throws JSONException {
		super(json);

		// This is a second parse of the same text, independent of whatever the parent read. A
		// present key of the wrong type throws JSONException out of the constructor.
		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject.has(CUSTOM_CLOSE_POSITION)) {
			customClosePosition = jsonObject.getString(CUSTOM_CLOSE_POSITION);
		}

		if (jsonObject.has(OFFSET_X)) {
			offsetX = jsonObject.getInt(OFFSET_X);
		}

		if (jsonObject.has(OFFSET_Y)) {
			offsetY = jsonObject.getInt(OFFSET_Y);
		}

		if (jsonObject.has(ALLOW_OFFSCREEN)) {
			allowOffscreen = jsonObject.getBoolean(ALLOW_OFFSCREEN);
		}

	}

	public ResizeProperties(int w, int h, int offsetX, int offsetY, boolean allowOffscreen, String closePosition) {
		super(w, h);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.allowOffscreen = allowOffscreen;
		customClosePosition = closePosition;
	}

	public boolean isAllowOffscreen() {
		return allowOffscreen;
	}

	public void setAllowOffscreen(boolean allowOffscreen) {
		this.allowOffscreen = allowOffscreen;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public String getCustomClosePosition() {
		return customClosePosition;
	}

	public void setCustomClosePosition(String customClosePosition) {
		this.customClosePosition = customClosePosition;
	}

}
