/*
 * Carries a creative's width and height, read from a JSON string or given directly, and writes
 * them back as JSON under the same keys.
 */
package com.velrolia.android.sdk.creativeProperties;

import com.velrolia.android.sdk.util.ReflectedParcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a width and a height parsed from JSON. Keys missing from the JSON leave them at 0.
 */
public class DimensionProperties extends ReflectedParcelable {

	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";

	private int width;
	private int height;

	public DimensionProperties(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		if (jsonObject.has(WIDTH)) {
			// Example: {"width":320} gives width 320 and height 0. A value that is not a number
			// makes getInt throw JSONException out of the constructor.
			width = jsonObject.getInt(WIDTH);
		}

		if (jsonObject.has(HEIGHT)) {
			height = jsonObject.getInt(HEIGHT);
		}
	}

	public DimensionProperties(int w, int h) {
		super();
		this.width = w;
		this.height = h;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * The current values as a JSONObject
	 */
	public JSONObject toJSON() {
		// Builds a new object on each call, so changes to it don't reach this instance.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(WIDTH, width);
			jsonObject.put(HEIGHT, height);
		} catch (JSONException e) {
		}
		return jsonObject;
	}
}
