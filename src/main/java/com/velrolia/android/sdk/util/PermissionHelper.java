/*
 * Static checks run before an ad may start. hasPermission asks whether this app or its caller
 * holds a permission. The declaration check asks the PackageManager for AditionActivity's entry
 * and takes NameNotFoundException to mean it is not declared.
 */
package com.velrolia.android.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.velrolia.android.sdk.AditionActivity;

public class PermissionHelper {

	/**
	 * Whether this app holds the given permission
	 */
	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Whether the app's manifest declares AditionActivity
	 */
	public static boolean checkAditionActivityDeclaration(Context context) {
		try {
			context.getPackageManager().getActivityInfo(new ComponentName(context, AditionActivity.class), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
