/*
 * Answers device capability questions through PackageManager, and hasGPS also requires FROYO or
 * later plus the ACCESS_FINE_LOCATION permission.
 */
package com.velrolia.android.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class FeatureHelper {

	/**
	 * Returns false when the context has no PackageManager.
	 */
	public static boolean hasSystemFeature(Context context, String feature) {
		PackageManager pm = context.getPackageManager();
		return pm != null && pm.hasSystemFeature(feature);
	}

	/**
	 * All three conditions must hold: the API level, the GPS feature and the fine location
	 * permission.
	 */
	public static boolean hasGPS(Context context) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) return false; // no feature.location.gps : android.permission.ACCESS_FINE_LOCATION
		return hasSystemFeature(context, PackageManager.FEATURE_LOCATION_GPS) && PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}
	
}
