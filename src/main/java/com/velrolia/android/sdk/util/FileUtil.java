/*
 * Reads text from app assets, raw resources and streams, and decodes Base64 content.
 * getBase64Asset maps a file name to a static getter on Assets through reflection and decodes the
 * string it returns. stringToBitmap turns Base64 image data into a Bitmap. Failures are logged
 * through Log.e and give "" or null instead of an exception.
 */
package com.velrolia.android.sdk.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrolia.android.sdk.Assets;

import net.iharder.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtil {

	public static String readFileFromAssets(String file, Context context) {
		AssetManager am = context.getAssets();
		String js = "";

		try {
			InputStream is = am.open(file);
			// The buffer is sized by available() and filled with one read call; an IOException
			// leaves the result as "".
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			js = new String(buffer);
		} catch (IOException ioe) {
			Log.e(ioe);
		}

		return js;
	}
	
	public static String readFileFromRawResources(String file, Context context) {
		// The resource is found by name in the raw type of this package, so "adsdk" maps to the
		// raw resource named adsdk.
		int resId = context.getResources().getIdentifier(file, "raw", context.getPackageName());
		Log.d(resId);

		InputStream inputStream = context.getResources().openRawResource(resId);
		return inputStreamToString(inputStream);
	}

	public static String inputStreamToString(InputStream in) {
		StringBuilder sb = new StringBuilder();
		BufferedReader r;
		try {
			r = new BufferedReader(new InputStreamReader(in), 1024);
			// Every line gets "\n" appended, so CRLF endings become LF and the result always ends
			// with a newline when there was any input.
			for (String line = null; (line = r.readLine()) != null;) 
    			sb.append(line + "\n");
		
			r.close();
		} catch (IOException ioe) {
			Log.e(ioe);
		}

		return sb.toString();
	}

	public static String getBase64Asset(String file) {
		String asset = "";

		String methodName = file.replaceAll("-|\\.|@", "");
		
		if(methodName.length()>0)
			methodName = methodName.substring(0, 1).toUpperCase() + methodName.substring(1);

		methodName = "get" + methodName;
		
		Method method = null;
		
		try {
			// When no getter exists, the error is logged and method stays null, so the result is
			// "".
			method = Assets.class.getMethod(methodName, (Class[]) null);
		} catch (NoSuchMethodException nsme) {
			Log.e(nsme);
		}

		if(method != null) {
			try {
				// Passing null to invoke only works for a static getter; the decoded bytes become
				// a String in the platform default charset.
				asset = (String)method.invoke(null);
				asset = new String(Base64.decode(asset));
			} catch(IllegalArgumentException iae) {
				Log.e(iae);
			} catch (IllegalAccessException iae) {
				Log.e(iae);
			} catch (InvocationTargetException ite) {
				Log.e(ite);
			} catch (IOException ioe) {
				Log.e(ioe);
			}
		}

		return asset;
	}

	/**
	 * Returns null if decoding throws; BitmapFactory itself returns null for bytes it cannot read
	 * as an image.
	 */
	public static Bitmap stringToBitmap(String imageData) {
		try {
			byte[] bytes = Base64.decode(imageData);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			Log.e(e);
		}
		return null;
	}

}
