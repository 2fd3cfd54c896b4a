/*
 * Checks that AdDAO reads the files list in order, with each file's name, url and options
 * click_url, and that it flags the ad empty when a file can't be read.
 */
package com.velrolia.android.sdk.dao;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdDAOTest {

	@Test
	public void filesAreReadWithTheirClickUrls() throws Exception {
		AdDAO ad = new AdDAO(new JSONObject("{network_id: '1', ad_type: 'Banner', files: ["
				+ "{name: 'image', url: 'http://host/a.png', options: {click_url: 'http://click'}},"
				+ "{name: '!Body-HTML!', url: 'http://host/body.html'}]}"));
		assertFalse(ad.empty);
		assertEquals(2, ad.files.size());
		assertEquals("image", ad.files.get(0).name);
		assertEquals("http://click", ad.files.get(0).options.clickUrl);
		assertEquals("http://host/body.html", ad.files.get(1).url);
		// With no options in the JSON, clickUrl is an empty string, not null.
		assertEquals("", ad.files.get(1).options.clickUrl);
	}

	@Test
	public void aFileOfTheWrongTypeLeavesTheAdEmpty() throws Exception {
		// Here options is a string; the constructor is expected to set empty rather than throw.
		AdDAO ad = new AdDAO(new JSONObject("{files: [{name: 'x', options: 'no object'}]}"));
		assertTrue(ad.empty);
	}
}
