/*
 * Checks that the creative property classes read their keys from a JSON string, default missing
 * numbers to 0 and flags to false, and write them back with toJSON. Text that is not JSON makes
 * them throw JSONException.
 */
package com.velrolia.android.sdk.creativeProperties;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreativePropertiesTest {

	@Test
	public void expandPropertiesReadTheirKeysAndDefaultMissingOnes() throws Exception {
		ExpandProperties props = new ExpandProperties("{width: 320, height: 50, useCustomClose: true}");
		assertEquals(320, props.getWidth());
		assertEquals(50, props.getHeight());
		assertTrue(props.isUseCustomClose());
		assertFalse(props.isModal());
		// isModal comes out although the input lacked it; the exact string also relies on toJSON
		// keeping this key order.
		assertEquals("{\"width\":320,\"height\":50,\"useCustomClose\":true,\"isModal\":false}", props.toJSON().toString());

		ExpandProperties empty = new ExpandProperties("{}");
		assertEquals(0, empty.getWidth());
		assertFalse(empty.isUseCustomClose());
	}

	@Test
	public void resizePropertiesReadDimensionsThroughTheirParent() throws Exception {
		// customClosePosition is parsed here but not checked.
		ResizeProperties props = new ResizeProperties("{width: 200, height: 100, offsetX: 10, customClosePosition: 'top-left'}");
		assertEquals(200, props.getWidth());
		assertEquals(100, props.getHeight());
		assertEquals(10, props.getOffsetX());
		assertEquals(200, props.toJSON().getInt("width"));
	}

	@Test(expected = JSONException.class)
	public void invalidJsonThrows() throws Exception {
		new DimensionProperties("not json");
	}
}
