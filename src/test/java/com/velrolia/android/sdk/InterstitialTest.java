/*
 * Shows an interstitial in an overlay on the window's decor view, closes it with its close button
 * and shows it again. It also checks that an inline ad can't be shown that way. The second test
 * checks that a before-event handler runs ahead of ad_show and no longer runs once removed.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class InterstitialTest extends AdTestCase {

	@Test
	public void anInterstitialShowsWithItsCloseButtonClosesAndShowsAgain() {
		AditionView ad = interstitial("1002");
		ad.showInterstitial();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		ViewGroup overlay = (ViewGroup) decor.findViewById(AditionView.BACKGROUND_ID);
		assertSame(overlay, ad.getParent());
		// The close button is the overlay's second child and carries a bitmap image.
		ImageView close = (ImageView) overlay.getChildAt(1);
		assertTrue(close.getDrawable() instanceof BitmapDrawable);
		assertTrue(hasEvent("ad_show"));

		close.performClick();
		// Clicking close removes the overlay from the decor view.
		assertNull(decor.findViewById(AditionView.BACKGROUND_ID));
		assertTrue(hasEvent("ad_close"));

		ad.showInterstitial();
		assertSame(decor.findViewById(AditionView.BACKGROUND_ID), ad.getParent());
		assertEquals(View.VISIBLE, ad.getVisibility());

		try {
			// An inline ad shown as an interstitial throws InternalStateException.
			inlineAd("1001").showInterstitial();
			fail("an inline ad shown as interstitial");
		} catch (InternalStateException e) {
		}
	}

	@Test
	public void theBeforeEventHandlerIsCalledBeforeTheAdShows() {
		final AditionView ad = interstitial("1002");
		final List<String> calls = new ArrayList<String>();
		ad.setBeforeEventHandler(new BeforeEventHandler() {
			public void call(String eventName) {
				// Records whether the ad already had a parent when the handler ran.
				calls.add(eventName + (ad.getParent() == null ? " before" : " after"));
			}
		});
		ad.showInterstitial();
		assertEquals("[ad_show before]", calls.toString());

		ad.removeBeforeEventHandler();
		// With the handler removed, closing must not add a call.
		ad.closeInterstitial();
		assertEquals(1, calls.size());
	}
}
