/*
 * Sends a diagnostic report as a JSON POST from an AsyncTask. The constructor records which
 * permissions from Constants are granted as a bit mask. reportException or reportError then pass a
 * string array to execute: index 0 is the error, index 1 the stack trace, and any further strings
 * become numbered keys. doInBackground adds device, SDK and log settings, the ad view's JSON and
 * the system properties, posts the body, and parses a key=value&... reply into a map that
 * onPostExecute ignores. An AsyncTask runs only once, so each instance sends one report; a second
 * execute throws, and the report methods catch and log that.
 */
package com.velrolia.android.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.velrolia.android.sdk.util.PermissionHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * helper function to report errors
 * exceptions inside this task are logged but not transmitted
 */
public class ErrorReportTask extends AsyncTask<String, String, HashMap<String, String>> {
    /**
     * JSON key names of the report body.
     */
    private final String POST_PARAM_API = "APIVERSION";
    private final String POST_PARAM_VERSION = "OSVERSION";
    private final String POST_PARAM_PERMISSIONS = "PERMISSION";
    private final String POST_PARAM_REPORT_LEVEL = "REPORTLEVEL";
    private final String POST_PARAM_LOG_LEVEL = "LOGLEVEL";
    private final String POST_PARAM_STACKTRACE = "STACKTRACE";
    private final String POST_PARAM_ERROR = "ERROR";
    private final String POST_PARAM_ADVIEW = "ADVIEW";
    private final String POST_PARAM_PROPS = "PROPS";
    private int permissionSet = -1;
    private Context context;
    public AditionView adView;

    public ErrorReportTask(Context context, AditionView adView) {
        // bit mask of the granted permissions
        int p = 0;
        for (int i = 0; i < Constants.POSSIBLE_PERMISSIONS.length; i++) {
            // Math.pow yields a double, which the compound += narrows back to int; granted
            // INTERNET (bit 0) and CAMERA (bit 3) give 1+8=9, and all eight give 255.
            p += (PermissionHelper.hasPermission(context, Constants.POSSIBLE_PERMISSIONS[i]) ? Math.pow(2, i) : 0);
        }

        this.context = context;
        permissionSet = p;
        this.adView = adView;
    }

    /**
     * passes a caught exception to be send to the diag endpoint
     */
    public void reportException(Throwable e, String... information) {
        // exceptions should not throw exceptions
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            // Layout expected by doInBackground: class name, stack trace, then the caller's
            // strings, so two extra strings make an array of length 4.
            String[] params = new String[information.length + 2];
            // Class.toString gives "class " followed by the fully qualified name.
            params[0] = e.getClass().toString();
            params[1] = sw.toString();
            System.arraycopy(information, 0, params, 2, information.length);
            // AsyncTask.execute runs doInBackground on a worker thread.
            this.execute(params);
        } catch (Exception ex) {
            Log.e(Constants.LOG_TAG, ex.getMessage(), ex);
        }
    }

    /**
     * reports an error; the first two values are the error and the stacktrace,
     * further values are sent as numbered keys
     */
    public void reportError(String... information) {
        // exceptions should not throw exceptions
        try {
            // Callers should pass at least two strings; with fewer, reading index 0 or 1 fails
            // inside the field block of doInBackground, which logs it and skips the fields after
            // it.
            this.execute(information);
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, e.getMessage(), e);
        }
    }

    /* Sends the report on a background thread */
    @Override
    protected HashMap<String, String> doInBackground(String... information) {
        HashMap<String, String> parsed = new HashMap<>();
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            String versionString = Integer.toString(Constants.ADSDK_API) + "." + Integer.toString(Constants.VERSION_NUMBER);
            // With version 6.20 this yields ERROR_REPORTING_URL + "/Android-AdSDK/6.20/error".
            String url = String.format("%s/Android-AdSDK/%s/error", Constants.ERROR_REPORTING_URL, versionString);

            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("User-Agent", "AdSDK-ErrorReporter/" + Integer.toString(Constants.ADSDK_API) + "." + Constants.VERSION_NUMBER);

            JSONObject jsonBody = new JSONObject();
            // Fields are added in order and the first failure skips the remaining ones in this
            // block (for example PROPS when the ad view cannot be serialised), yet the partial
            // body is still sent.
            try {
                jsonBody.put(POST_PARAM_API, Integer.toString(Build.VERSION.SDK_INT));
                jsonBody.put(POST_PARAM_VERSION, Build.VERSION.RELEASE);
                // The mask goes out as hex, so 9 is "9" and 255 is "ff".
                jsonBody.put(POST_PARAM_PERMISSIONS, Integer.toHexString(this.permissionSet));
                jsonBody.put(POST_PARAM_REPORT_LEVEL, Integer.toString(com.velrolia.android.sdk.util.Log.REPORT_LEVEL));
                jsonBody.put(POST_PARAM_LOG_LEVEL, Integer.toString(com.velrolia.android.sdk.util.Log.LOG_LEVEL));
                jsonBody.put(POST_PARAM_ERROR, information[0]);
                jsonBody.put(POST_PARAM_STACKTRACE, information[1]);
                jsonBody.put(POST_PARAM_ADVIEW, this.adView.toJSON());
                jsonBody.put(POST_PARAM_PROPS, getProperties());
            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, e.getMessage(), e);
            }

            // put keys from params
            for (int i = 2; i < information.length; i++) {
                try {
                    jsonBody.put("KEY"+Integer.toString(i - 1), information[i]);
                } catch (Exception keyException) {
                    Log.e(Constants.LOG_TAG, keyException.getMessage(), keyException);
                }
            }

            try {
                StringEntity data = new StringEntity(jsonBody.toString(), "UTF-8");
                httpPost.setEntity(data);

                // execute post request
                HttpResponse response = httpClient.execute(httpPost);

                // No response or an empty body gives an empty map rather than null.
                if (response == null) {
                    return parsed;
                }
                String res = EntityUtils.toString(response.getEntity());
                if (res.equals("")) {
                    return parsed;
                }

                parsed = parseResponse(res);
            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, e.getMessage(), e);
        }

        return parsed;
    }

    /**
     * Copies every JVM system property into one flat JSON object; a property that cannot be added
     * is skipped after printing its stack trace.
     */
    protected JSONObject getProperties() {
        JSONObject json = new JSONObject();

        Properties properties = System.getProperties();
        Enumeration enumeration = properties.propertyNames();
        while(enumeration.hasMoreElements()) {
            String key = (String)enumeration.nextElement();
            try {
                json.put(key, properties.getProperty(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /* This is called on the UI thread after the background thread finishes */
    @Override
    protected void onPostExecute(HashMap<String, String> response) {
        // The parsed reply is not used further.
        super.onPostExecute(response);
    }

    /**
     * Splits on "&" and then on "=", URL-decoding each part as UTF-8: "a=1&b" gives a→"1" and
     * b→"", "k=x=y" keeps only "x", and a repeated key keeps the last value.
     */
    public static HashMap<String, String> parseResponse(String query) throws UnsupportedEncodingException {
        HashMap<String, String> responseMap = new HashMap<>();
        String pairs[] = query.split("&");
        for (String pair : pairs) {
            String[] pairValues = pair.split("=");
            String key = URLDecoder.decode(pairValues[0], "UTF-8");
            String value = "";
            if (pairValues.length > 1) {
                value = URLDecoder.decode(pairValues[1], "UTF-8");
            }
            responseMap.put(key, value);
        }
        return responseMap;
    }
}
