/*
 * Logs through android.util.Log behind a level check and can also send error reports. LOG_LEVEL
 * decides what reaches logcat and REPORT_LEVEL decides what goes to ErrorReportTask, each compared
 * against OFF < ERRORS < DEBUG. Both levels start at OFF, so nothing is logged or reported until
 * setLogLevel or setReportLevel raises them. Reports go out only after both static context and
 * aditionView have been set. d(String), d(int), d(float) and e(String) only log and never report.
 */
package com.velrolia.android.sdk.util;

import android.content.Context;

import com.velrolia.android.sdk.AditionView;
import com.velrolia.android.sdk.ErrorReportTask;

public class Log {
	// LEVELS
	public static int LEVEL_OFF = 0;
	/**
	 * Each level is one above the last so checks can use >=: ERRORS (1) lets errors through, and
	 * DEBUG (2) lets both errors and debug output through.
	 */
	public static int LEVEL_ERRORS = LEVEL_OFF + 1;
	public static int LEVEL_DEBUG = LEVEL_ERRORS + 1;
	
	// REPORT LEVEL
	public static int REPORT_LEVEL = LEVEL_OFF;
	
	// CURRENT LOG LEVEL
	public static int LOG_LEVEL = LEVEL_OFF;

	/**
	 * Public and shared across the process; every reporting branch needs both this and context to
	 * be non-null.
	 */
	public static AditionView aditionView;
	public static Context context;

	public static void setLogLevel(int level) {
		LOG_LEVEL = level;
	}
	
	public static void setReportLevel(int level) {
		REPORT_LEVEL = level;
	}
	
	public static void d(String message) {
		if (LOG_LEVEL >= LEVEL_DEBUG)
			android.util.Log.d("AdSDK", message);
	}

	public static void d(int number) {
		if (LOG_LEVEL >= LEVEL_DEBUG)
			android.util.Log.d("AdSDK", String.valueOf(number));
	}

	public static void d(float number) {
		if (LOG_LEVEL >= LEVEL_DEBUG)
			android.util.Log.d("AdSDK", String.valueOf(number));
	}

	/**
	 * In the two-string overloads, message is used as the logcat tag and data as the text, and
	 * both are sent as the report data.
	 */
	public static void d(String message, String data) {
		if (LOG_LEVEL >= LEVEL_DEBUG)
			android.util.Log.d(message, data);
		
		if (REPORT_LEVEL >= LEVEL_DEBUG && context != null && aditionView != null)
			new ErrorReportTask(context, aditionView).reportError(new String[] { message, data });
	}

	/**
	 * Delegates with "AdSDK" as the tag and message as the text.
	 */
	public static void d(String message, java.lang.Throwable throwable) {
		d("AdSDK", message, throwable);
	}

	public static void d(String message, String data, java.lang.Throwable throwable) {
		if (LOG_LEVEL >= LEVEL_DEBUG)
			android.util.Log.d(message, data, throwable);
		
		if (REPORT_LEVEL >= LEVEL_DEBUG && context != null && aditionView != null)
			new ErrorReportTask(context, aditionView).reportException(throwable, new String[] { message, data });
	}

	/**
	 * additionalData goes only into the report; logcat gets the throwable's message and stack
	 * trace.
	 */
	public static void e(Throwable throwable, String... additionalData) {
		if (LOG_LEVEL >= LEVEL_ERRORS)
			android.util.Log.e("AdSDK", throwable.getMessage(), throwable);
		
		if (REPORT_LEVEL >= LEVEL_ERRORS && context != null && aditionView != null)
			new ErrorReportTask(context, aditionView).reportException(throwable, additionalData);
	}

	public static void e(String message) {
		if (LOG_LEVEL >= LEVEL_ERRORS)
			android.util.Log.e("AdSDK", message);
	}

	/**
	 * Delegates with "AdSDK" as the tag, like the d overload above.
	 */
	public static void e(String message, java.lang.Throwable throwable) {
		e("AdSDK", message, throwable);
	}

	public static void e(String message, String data, java.lang.Throwable throwable) {
		if (LOG_LEVEL >= LEVEL_ERRORS)
			android.util.Log.e(message, data, throwable);
		
		if (REPORT_LEVEL >= LEVEL_ERRORS && context != null && aditionView != null)
			new ErrorReportTask(context, aditionView).reportException(throwable, new String[] { message, data });
	}
	
	public static void e(String message, String data) {
		if (LOG_LEVEL >= LEVEL_ERRORS)
			android.util.Log.e(message, data);
		
		if (REPORT_LEVEL >= LEVEL_ERRORS && context != null && aditionView != null)
			new ErrorReportTask(context, aditionView).reportError(new String[] { message, data });
	}
	
}
