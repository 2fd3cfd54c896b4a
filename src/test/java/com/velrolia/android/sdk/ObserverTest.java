/*
 * Checks that one Observer added as both SDK and JS observer of an inline ad hears each event as
 * its Bundle's eventName and eventPayload, in order, and hears nothing once it is deleted from
 * both.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.*;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;

public class ObserverTest extends AdTestCase {

	@Test
	public void observersHearSdkAndCreativeEventsUntilDeleted() {
		AditionView ad = inlineAd("1001");
		final List<String> heard = new ArrayList<String>();
		Observer observer = new Observer() {
			public void update(Observable observable, Object data) {
				Bundle event = (Bundle) data;
				heard.add(event.getString("eventName") + ":" + event.getString("eventPayload"));
			}
		};
		ad.addSDKObserver(observer);
		ad.addJSObserver(observer);
		ad.execute();
		awaitEvent("dom_loaded");
		assertEquals("[banner_received:, dom_loaded:]", heard.toString());

		bridge(ad).fireEvent("clicked", "{\"x\":1}");
		idle();
		assertEquals("clicked:{\"x\":1}", heard.get(2));

		ad.deleteSDKObserver(observer);
		ad.deleteJSObserver(observer);
		bridge(ad).fireEvent("clicked", "again");
		bridge(ad).close();
		idle();
		assertTrue(hasEvent("ad_close"));
		// The click and close sent after deletion add nothing; the ad_close check above shows that
		// the close still went out.
		assertEquals(3, heard.size());
	}
}
