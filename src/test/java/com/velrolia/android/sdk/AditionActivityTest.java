/*
 * Checks the in-app browser activity, which is started with its page address in the url extra. The
 * first test opens the stub's landing page and works each of the five control buttons in turn; the
 * second shows that an empty address ends the activity at once.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velrolia.android.sdk.stubs.WebViewEngine;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AditionActivityTest extends AdTestCase {

	/**
	 * setup() runs the activity through creation and resume, so its views exist when the test
	 * looks them up.
	 */
	private AditionActivity start(String url) {
		Intent intent = new Intent(app, AditionActivity.class).putExtra("url", url);
		return Robolectric.buildActivity(AditionActivity.class, intent).setup().get();
	}

	@Test
	public void theInAppBrowserShowsThePageWithItsFiveButtons() {
		// A request goes through HTTPConnection before the browser opens; the test later expects
		// CookieManager to hold uid=1 for 127.0.0.1.
		HTTPConnection.getInstance().getRequest(app, Uri.parse("http://" + adServer.getHost() + "/landing.html"));
		String url = "http://" + adServer.getHost() + "/landing.html";
		AditionActivity browser = start(url);

		WebView webView = (WebView) browser.findViewById(AditionActivity.WEBVIEW_ID);
		assertEquals("Landing page", webView.getTitle());
		LinearLayout controls = (LinearLayout) browser.findViewById(AditionActivity.CONTROLS_ID);
		assertEquals(5, controls.getChildCount());
		for (int i = 0; i < 5; i++) {
			assertNotNull(((ImageButton) controls.getChildAt(i)).getDrawable());
		}
		assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").contains("uid=1"));

		// a history: the page load enables back, and after going back, forward
		WebViewEngine engine = WebViewEngine.of(webView);
		engine.pushEntryToHistory(url + "?first");
		engine.pushEntryToHistory(url);
		webView.loadUrl(url);
		idle();
		// The controls by index are: back, forward, reload, open in an outside app, and close.
		controls.getChildAt(0).performClick();
		assertEquals(1, engine.getGoBackInvocations());
		webView.loadUrl(url);
		idle();
		controls.getChildAt(1).performClick();
		assertEquals(1, engine.getGoForwardInvocations());
		controls.getChildAt(2).performClick();
		assertEquals(1, engine.getReloadInvocations());

		// Button 3 hands the current address to another app as an ACTION_VIEW intent.
		controls.getChildAt(3).performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());

		// The close button ends the activity rather than just hiding the page.
		controls.getChildAt(4).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void anEmptyUrlFinishesAtOnce() {
		assertTrue(start("").isFinishing());
	}
}
