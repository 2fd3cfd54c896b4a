/*
 * Builds comma-separated request parameter strings that describe the device. getMP gathers SDK and
 * OS versions, model, density class, language, app label, track id, maximum size and a capability
 * bit mask from getApiset. getGPS adds the last known location. Each goes into an
 * insertion-ordered LinkedHashMap, and createCommaSeparatedString keeps only the values, so field
 * position is the format. Data that is not available becomes an empty field, not a missing one.
 */
package com.velrolia.android.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velrolia.android.sdk.Constants;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestHelper {

	/**
	 * Bit mask in which 0x01 is always set. E.g. phone, GPS and a mail app on Ice Cream Sandwich or later give
	 * 1+2+16+32+64+128 = 243.
	 */
	private static int getApiset(Context context) {
		int apiset = 0x00;
		apiset |= 0x01;
		// Bits 0x02 and 0x40 both come from hasPhoneAbility, so they are always set together.
		apiset |= hasPhoneAbility(context) ? 0x02 : 0x00; // phone available
		apiset |= FeatureHelper.hasSystemFeature(context, PackageManager.FEATURE_SENSOR_GYROSCOPE) ? 0x04 : 0x00; // gyroscope available
		apiset |= FeatureHelper.hasSystemFeature(context, PackageManager.FEATURE_SENSOR_COMPASS) ? 0x08 : 0x00; // compass available
		// This bit also needs the fine location permission and FROYO or later, not only the
		// hardware feature.
		apiset |= FeatureHelper.hasGPS(context) ? 0x10 : 0x00; // gps available
		apiset |= hasEmailAbility(context) ? 0x20 : 0x00; // email available
		apiset |= hasPhoneAbility(context) ? 0x40 : 0x00;
		apiset |= Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 0x80 : 0x00;
		return apiset;
	}

	/**
	 * Only the values are sent, joined by commas without escaping, so insertion order is the
	 * format. maxw and maxh are left empty when not positive.
	 */
	public static String getMP(Context context, int width, int height, String trackId, String lang) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("sdkvers", String.valueOf(Constants.VERSION_NUMBER));
		map.put("apilev", "2");
		map.put("osname", "Android");
		map.put("osvers", Build.VERSION.RELEASE);
		// Manufacturer and model are joined by a space.
		map.put("dmodel", Build.MANUFACTURER + " " + Build.MODEL);
		map.put("dclass", getDpiName(context));
		map.put("lang", lang);
		map.put("appname", getApplicationName(context));
		map.put("trackid", trackId);
		map.put("maxw", width > 0 ? String.valueOf(width) : "");
		map.put("maxh", height > 0 ? String.valueOf(height) : "");
		map.put("apiset", String.valueOf(RequestHelper.getApiset(context)));
		return createCommaSeparatedString(map);
	}

	/**
	 * All five fields stay empty when there is no GPS feature or permission, no LocationManager,
	 * no provider or no last known fix.
	 */
	public static String getGPS(Context context) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String gpslat = "";
		String gpslon = "";
		String gpshac = "";
		String gpsalt = "";
		String gpsvac = "";
		
		if(FeatureHelper.hasGPS(context)) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if(locationManager != null) {
				Criteria lc = new Criteria();
				lc.setAccuracy(Criteria.ACCURACY_FINE);
				// An enabled provider with fine accuracy is preferred; if there is none, the best
				// matching provider is used even if it is disabled.
				String provider = locationManager.getBestProvider(lc, true);
				if(provider == null) provider = locationManager.getBestProvider(lc, false);
		
				if(provider != null) {
					Location location = locationManager.getLastKnownLocation(provider);
					if(location != null) {
						gpslat = String.valueOf(location.getLatitude());
						gpslon = String.valueOf(location.getLongitude());
						gpshac = String.valueOf(location.getAccuracy());
						gpsalt = String.valueOf(location.getAltitude());
						// gpshac and gpsvac both carry getAccuracy(), which is in meters.
						gpsvac = String.valueOf(location.getAccuracy());
					}
				}
			}
		}

		map.put("gpslat", gpslat);
		map.put("gpslon", gpslon);
		map.put("gpshac", gpshac);
		map.put("gpsalt", gpsalt);
		map.put("gpsvac", gpsvac);

		return createCommaSeparatedString(map);
	}

	/**
	 * Each value is prefixed with a comma and then the first character is dropped: the values a, b
	 * and "" give ",a,b," and then "a,b,". A null value is appended as "null".
	 */
	private static String createCommaSeparatedString(Map<String, String> parameters) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			sb.append(",").append(entry.getValue());
	    }
		return sb.toString().substring(1);
	}

	/**
	 * Returns "(unknown)" when there is no PackageManager or the package is not found.
	 */
	private static String getApplicationName(Context context) {
		String unknown = "(unknown)";
		PackageManager packageManager = context.getApplicationContext() != null ? context.getApplicationContext().getPackageManager() : null;
		if (packageManager == null) {
			return unknown;
		}
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		// The label is a CharSequence, cast to String here.
		return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : unknown);
	}
	
	/**
	 * True for any phone type other than PHONE_TYPE_NONE, such as GSM, CDMA or SIP.
	 */
	private static boolean hasPhoneAbility(Context context) {
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True when any activity can handle ACTION_SEND with text/plain, not only mail apps.
	 */
	private final static boolean hasEmailAbility(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	/**
	 * Thresholds are checked from the top down, so density 2.625 gives "xhdpi" and 0.75 gives
	 * "ldpi".
	 */
	public static String getDpiName(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		if(density >= 4.0) {
			return "xxxhdpi";
		} else if(density >= 3.0) {
			return "xxhdpi";
		} else if(density >= 2.0) {
			return "xhdpi";
		} else if(density >= 1.5) {
			return "hdpi";
		} else if(density >= 1.0) {
			return "mdpi";
		} else {
			return "ldpi";
		}
	}

}
