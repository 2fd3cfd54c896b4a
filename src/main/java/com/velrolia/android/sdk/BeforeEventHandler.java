package com.velrolia.android.sdk;

/**
 * Called by AditionView before an MRAID-defined event (ad_expand, ad_resize, ad_close, ad_show)
 * happens
 */
public interface BeforeEventHandler {

	/**
	 * @param eventName
	 *            name of the event about to happen
	 */
	void call(String eventName);
}
