/*
 * Before each test, sets the static instance field of CacheManager, DatabaseManager and
 * HTTPConnection to null by reflection, so no test inherits one built with an older application.
 */
package com.velrolia.android.sdk;

import com.velrolia.android.sdk.cache.CacheManager;
import com.velrolia.android.sdk.database.DatabaseManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric makes a new application for each test: the SDK's singletons, which keep the
 * application they were made with, start anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

	@Before
	public void resetSingletons() throws Exception {
		for (Class<?> type : new Class<?>[] { CacheManager.class, DatabaseManager.class, HTTPConnection.class }) {
			// A renamed or missing field throws NoSuchFieldException here, which fails every
			// subclass's tests in setup.
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}
}
