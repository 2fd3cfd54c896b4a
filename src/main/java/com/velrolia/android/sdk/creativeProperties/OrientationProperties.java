/*
 * Holds whether an ad creative may change orientation and which orientation it forces, either
 * parsed from a JSON string or passed in directly. Absent keys leave the defaults false and null.
 * Only the JSON constructor keeps the parsed object, and toJSON returns it as parsed, so values
 * changed through the setters do not show up there.
 */
package com.velrolia.android.sdk.creativeProperties;

import com.velrolia.android.sdk.util.ReflectedParcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrientationProperties extends ReflectedParcelable {

	private static final String ALLOW_ORIENTATION_CHANGE = "allowOrientationChange";
	private static final String FORCE_ORIENTATION = "forceOrientation";

	public static final String ORIENTATION_NONE = "NONE";
	public static final String ORIENTATION_PORTRAIT = "PORTRAIT";
	public static final String ORIENTATION_LANDSCAPE = "LANDSCAPE";

	private boolean allowOrientationChange;
	// none, portrait, landscape
	private String forceOrientation;

	private JSONObject jsonObject = null;

	/**
	 * Throws JSONException when the text is not a JSON object or a present key cannot be read as
	 * the expected type.
	 */
	public OrientationProperties(String json) throws JSONException {

		jsonObject = new JSONObject(json);

		if (jsonObject.has(ALLOW_ORIENTATION_CHANGE)) {
			allowOrientationChange = jsonObject.getBoolean(ALLOW_ORIENTATION_CHANGE);
		}

		if (jsonObject.has(FORCE_ORIENTATION)) {
			forceOrientation = jsonObject.getString(FORCE_ORIENTATION);
		}
	}

	/**
	 * jsonObject stays null here, so toJSON returns null for objects built this way.
	 */
	public OrientationProperties(boolean allowOrientationChange, String forceOrientation) {
		super();
		this.allowOrientationChange = allowOrientationChange;
		this.forceOrientation = forceOrientation;
	}

	public boolean isAllowOrientationChange() {
		return allowOrientationChange;
	}

	public void setAllowOrientationChange(boolean allowOrientationChange) {
		this.allowOrientationChange = allowOrientationChange;
	}

	public String getForceOrientation() {
		return forceOrientation;
	}

	public void setForceOrientation(String forceOrientation) {
		this.forceOrientation = forceOrientation;
	}

	public JSONObject toJSON() {
		return jsonObject;
	}
}
