package com.velrolia.android.sdk.browser;

/**
 * A browser that opens the click URLs of ads
 */
public interface AditionBrowser {

	/**
	 * @param url
	 *            URL to open
	 */
	void openBrowserForAd(String url);
}
