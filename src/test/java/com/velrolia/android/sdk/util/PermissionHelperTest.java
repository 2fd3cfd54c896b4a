/*
 * Checks PermissionHelper against Robolectric's application: INTERNET reads as not granted until
 * the shadow application grants it, and the AditionActivity declaration check passes with no
 * setup.
 */
package com.velrolia.android.sdk.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

	@Test
	public void permissionsAndTheActivityDeclarationAreLookedUp() {
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(PermissionHelper.hasPermission(app, Manifest.permission.INTERNET));
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		assertTrue(PermissionHelper.hasPermission(app, Manifest.permission.INTERNET));
		assertTrue(PermissionHelper.checkAditionActivityDeclaration(app));
	}
}
