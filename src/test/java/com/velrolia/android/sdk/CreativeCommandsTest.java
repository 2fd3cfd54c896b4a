/*
 * Sends the commands a creative would issue through the JavaScript bridge of a loaded inline ad,
 * then checks both the view tree and the scripts sent back. Expand and resize take the ad out of
 * its layout, and close must restore it exactly; hide and show toggle visibility. Orientation
 * properties lock the activity. With user interaction required, commands are held back until a
 * touch. Open picks one of three ways to show a URL, depending on the prefix and on whether a
 * browser is set.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrolia.android.sdk.browser.AditionBrowser;
import com.velrolia.android.sdk.stubs.WebViewEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CreativeCommandsTest extends AdTestCase {

	/**
	 * These orientation properties go with every expand: rotation is allowed and no orientation is
	 * forced.
	 */
	private static final String ORIENTATION = "{\"allowOrientationChange\":true,\"forceOrientation\":\"none\"}";

	private ViewGroup overlay() {
		// The overlay is looked up in the window's decor view and is null whenever no ad is
		// expanded.
		return (ViewGroup) activity.getWindow().getDecorView().findViewById(AditionView.BACKGROUND_ID);
	}

	@Test
	public void expandShowsTheAdAtItsMaximumSizeAndCloseBringsItBack() {
		AditionView ad = loadedAd("1001");
		int index = layout.indexOfChild(ad);
		bridge(ad).expand("{\"useCustomClose\":false}", ORIENTATION);
		idle();

		// While the ad is expanded, a placeholder holds its index in the layout so close can put
		// it back at the same place.
		assertEquals(AditionView.PLACEHOLDER_ID, layout.getChildAt(index).getId());
		assertSame(overlay(), ad.getParent());
		ViewGroup.LayoutParams params = ad.getLayoutParams();
		assertEquals(320, params.width);
		// The ad is expected at 320 by 470, the maximum size in this test window; resize is
		// checked against the same bounds.
		assertEquals(470, params.height);
		// With useCustomClose false, the SDK adds its own close image as the overlay's second
		// child.
		assertNotNull(((ImageView) overlay().getChildAt(1)).getDrawable());
		assertTrue(hasEvent("ad_expand"));
		assertTrue(takeScripts(ad).contains("fireChangeEvent({ state: 'expanded' })"));

		bridge(ad).close();
		idle();
		assertSame(ad, layout.getChildAt(index));
		assertNull(overlay());
		assertTrue(hasEvent("ad_close"));
		assertTrue(takeScripts(ad).contains("fireChangeEvent({ state: 'default' })"));
	}

	@Test
	public void expandToAUrlOpensASecondWebViewWithTheSdk() {
		AditionView ad = loadedAd("1001");
		String url = "http://" + adServer.getHost() + "/landing.html";
		bridge(ad).expand("{}", ORIENTATION, url);
		idle();
		// The URL gets its own WebView as the overlay's first child, separate from the ad's
		// WebView.
		WebView second = (WebView) overlay().getChildAt(0);
		assertNotSame(webView(ad), second);
		WebViewEngine engine = WebViewEngine.of(second);
		assertTrue(engine.getPage().contains("<title>Landing page</title>"));
		// The first script injected into the new WebView carries the SDK's JavaScript, so the
		// landing page can use the bridge too.
		assertTrue(engine.getScripts().get(0).contains("addEventListener: function"));
	}

	@Test
	public void resizeKeepsTheAdInsideTheMaximumSizeAndCloseRestoresIt() {
		AditionView ad = loadedAd("1001");
		ViewGroup.LayoutParams before = ad.getLayoutParams();
		bridge(ad).resize("{\"width\":300,\"height\":100,\"offsetX\":100,\"offsetY\":1000,\"allowOffscreen\":false,\"customClosePosition\":\"top-right\"}");
		idle();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ad.getLayoutParams();
		assertEquals(300, params.width);
		// The ad asks for 300 by 100 at offset 100, 1000 with allowOffscreen false, so it is
		// pulled back inside 320 by 470: left is 320 - 300 = 20 and top is 470 - 100 = 370.
		assertEquals(20, params.leftMargin);
		assertEquals(370, params.topMargin);
		assertTrue(hasEvent("ad_resize"));
		assertTrue(takeScripts(ad).contains("state: 'resized'"));

		bridge(ad).close();
		idle();
		// Close restores the very LayoutParams object the ad had before.
		assertSame(before, ad.getLayoutParams());
		assertSame(layout, ad.getParent());
		assertTrue(takeScripts(ad).contains("state: 'default'"));
	}

	@Test
	public void hideAndShowSwitchTheAdOffAndOn() {
		AditionView ad = loadedAd("1001");
		bridge(ad).hide();
		idle();
		assertTrue(takeScripts(ad).contains("state: 'hidden'"));
		assertEquals(View.GONE, ad.getVisibility());
		assertTrue(hasEvent("ad_close"));

		bridge(ad).show();
		idle();
		assertTrue(takeScripts(ad).contains("state: 'default'"));
		assertEquals(View.VISIBLE, ad.getVisibility());

		bridge(ad).show();
		idle();
		// A second show while the ad is visible is refused, and the refusal is reported to the
		// creative.
		assertTrue(takeScripts(ad).contains("Cannot show if the ad is not hidden."));
	}

	@Test
	public void orientationPropertiesLockTheActivity() {
		AditionView ad = loadedAd("1001");
		bridge(ad).setOrientationProperties("{\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"}");
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void commandsWaitForTheUsersTouchWhenRequired() {
		AditionView ad = loadedAd("1001");
		// From here on, expand, resize and open are expected to do nothing until the WebView has
		// seen a touch: no events appear and no activity starts.
		ad.setRequiresUserInteraction(true);
		bridge(ad).expand("{}", ORIENTATION);
		bridge(ad).resize("{\"width\":300,\"height\":100}");
		bridge(ad).open("http://" + adServer.getHost() + "/landing.html");
		idle();
		assertFalse(hasEvent("ad_expand") || hasEvent("ad_resize"));
		assertNull(shadowOf(app).getNextStartedActivity());

		long now = SystemClock.uptimeMillis();
		// An ACTION_DOWN on the ad's WebView counts as the user's touch, after which the same
		// expand goes through.
		webView(ad).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		bridge(ad).expand("{}", ORIENTATION);
		idle();
		assertTrue(hasEvent("ad_expand"));
	}

	@Test
	public void interstitialsAreNotExpandable() {
		AditionView ad = interstitial("1002");
		// Drops the scripts from loading, so the check below sees only the answer to expand.
		takeScripts(ad);
		bridge(ad).expand("{}", ORIENTATION);
		idle();
		assertTrue(takeScripts(ad).contains("fireErrorEvent('Interstitials are not expandable','expand')"));
	}

	@Test
	public void openUsesTheInAppBrowserTheAppsBrowserOrAHiddenWebView() {
		AditionView ad = loadedAd("1001");
		String url = "http://" + adServer.getHost() + "/landing.html";
		// By default, open starts the in-app browser activity with the address in its url extra.
		bridge(ad).open(url);
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AditionActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra("url"));

		final List<String> opened = new ArrayList<String>();
		// A browser set on the ad takes the place of the activity.
		ad.setBrowser(new AditionBrowser() {
			public void openBrowserForAd(String url) {
				opened.add(url);
			}
		});
		bridge(ad).open(url);
		idle();
		assertEquals(url, opened.get(0));

		int requests = adServer.requests.size();
		// A nodisplay- prefix fetches the address without showing it: the stub records the
		// request, the custom browser isn't called again and no activity starts.
		bridge(ad).open("nodisplay-" + url);
		idle();
		assertEquals("/landing.html", adServer.requests.get(requests).path);
		assertEquals(1, opened.size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
