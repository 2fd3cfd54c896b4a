/*
 * Stores one creative, then fetches it 400 times from a pool of four threads at once, to check
 * that concurrent calls on the shared DatabaseManager all find it.
 */
package com.velrolia.android.sdk.database;

import static org.junit.Assert.*;

import com.velrolia.android.sdk.SdkTestCase;
import com.velrolia.android.sdk.dao.AdDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseManagerTest extends SdkTestCase {

	@Test
	public void fetchesOnSeveralThreadsAtOnceAllFindTheCreative() throws Exception {
		final DatabaseManager databaseManager = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
		AdDAO creative = new AdDAO(new JSONObject("{network_id: '1', campaign_id: '10', banner_id: '100', contentunit_id: '1001'}"));
		// The fetch below passes the same 1001, 1 and 320 by 50 as this store.
		databaseManager.storeCreative(creative, "1001", "1", "", 320, 50, "", "");

		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<AdDAO>> fetches = new ArrayList<Future<AdDAO>>();
		for (int i = 0; i < 400; i++) {
			fetches.add(threads.submit(new Callable<AdDAO>() {
				public AdDAO call() {
					return databaseManager.fetchCreative("1001", "1", "", "", "", 320, 50);
				}
			}));
		}
		for (Future<AdDAO> fetch : fetches) {
			// get rethrows a task's exception as ExecutionException, so a failed fetch on any
			// thread fails the test here; a null result fails with NullPointerException.
			assertEquals("100", fetch.get().bannerId);
		}
		threads.shutdown();
	}
}
