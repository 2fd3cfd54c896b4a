/*
 * Sends HTTP GET requests to an ad server and to any given URL, and shares one list of session
 * cookies between calls through a lazily created singleton. The five-argument adRequest builds a
 * banner URI and hands it to the three-argument overload, which sends it with a JSON Accept header
 * and parses a 200 body into an AdDAO. Both adRequest and getRequest copy the shared cookies into
 * a store before executing and afterwards replace the list with the store's contents, so a cookie
 * set by one call is sent on the next. Static helpers decode a downloaded image into a Bitmap,
 * save it under the external Pictures directory, or report connectivity.
 */
package com.velrolia.android.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;

import com.velrolia.android.sdk.cookie.PersistentCookieStore;
import com.velrolia.android.sdk.dao.AdDAO;
import com.velrolia.android.sdk.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HTTPConnection {
	

	/**
	 * Instance of this class
	 */
	private static HTTPConnection instance = null;
	
	/**
	 * Server url
	 */
	private String url = "mobile.adserver.example";
	
	/**
	 * Session cookies
	 */
	public List<Cookie> cookies;
	
	/**
	 * HttpResponse
	 */
	private HttpResponse httpResponse;
	
	/**
	 * Constructor
	 */
	private HTTPConnection(){

		// Starts empty, so the first request carries no cookies; after that each request replaces
		// this list with a new one rather than adding to it.
		cookies = new ArrayList<Cookie>();
	}
	
	/**
	 * Gives back a singleton instance of the HTTP connection
	 */
	public static HTTPConnection getInstance(){
		// The first call creates the instance and at once replaces the host from the field
		// initializer with the SDK host.
		if(instance == null){
			instance = new HTTPConnection();
			instance.setUrl("sdk.adserver.example");
		}
		return instance;
	}
	
	/**
	 * Sets the server url
	 * @param url
	 */
	public void setUrl(String url){
		// Used as the URI authority, so it takes a host, optionally with a port, and no scheme or
		// path.
		this.url = url;
	}
	
	/**
	 * Gets the last HTTP response
	 * @return the result
	 */
	public HttpResponse getLastResponse(){
		// Only getRequest writes this field. adRequest keeps its response in a local variable of
		// the same name, so ad responses never show up here.
		return httpResponse;
	}
	
	/**
	 * Builds a banner request and executes it
	 * @param sid Site ID
	 * @param controller REST controller
	 * @param keyword keyword parameter
	 * @param width not used
	 * @param height not used
	 * @param referrer not used
	 * @param action not used
	 * @param keyField keyfield parameter
	 * @param userAgent User agent parameter
	 * @return the result as a DAO
	 */
	public AdDAO adRequest(Context context, String sid, String controller, String keyword, int width, int height, String referrer, String action, String keyField, String userAgent){

		// The path is the controller followed by "/banner"; for example, controller "api" gives
		// "api/banner".
		Uri.Builder builder = new Uri.Builder()
								.scheme(Constants.ADSERVER_SCHEME)
								.authority(url)
								.path(controller + "/banner");
	 
		builder.appendQueryParameter("sid", sid);
        builder.appendQueryParameter("wpt", "X");
        // Empty strings leave the parameter out, so keyword and keyField must not be null, because
        // equals is called on them.
        if( !keyword.equals("") ) {
            builder.appendQueryParameter("keyword", keyword);
        }
        if( !keyField.equals("") ) {
            // The key field becomes a bracketed parameter name with an empty value, e.g. keyField
            // "age" adds p[age]= with the brackets percent-encoded by the builder.
            builder.appendQueryParameter("p[" + keyField + "]", "");
        }
        return adRequest(context, builder.build().toString(), userAgent);
	}
	 
	/**
	 * Returns an empty AdDAO on any exception, a non-200 status, a missing entity or an empty
	 * body; if the body is not valid JSON, the DAO's options.body holds the parser's message
	 * instead.
	 */
	public AdDAO adRequest(Context context, String uri, String userAgent){
		AdDAO adDao = new AdDAO();
		HttpClient httpClient = new DefaultHttpClient();
		InputStream inputStream = null;
		
		Log.d("[adserver] Request url: "+uri);

		try {
			
			HttpGet request = new HttpGet(new URI(uri));

            HttpContext localContext = new BasicHttpContext();

            // The shared cookies are copied into a persistent store, and after execution the field
            // takes the store's cookies, which then include any the server set.
            PersistentCookieStore cookieStore = new PersistentCookieStore(context);
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            for ( Cookie cookie : cookies ) {
                cookieStore.addCookie(cookie);
            }

            // The SDK API level and version are appended to the caller's agent; for example, with
            // API 3 and version "1.2", "Agent" becomes "Agent 3.1.2".
            request.setHeader("User-Agent", userAgent + " "
                    + Integer.toString(Constants.ADSDK_API) + "." + Constants.VERSION_NUMBER);
            request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

			request.addHeader("Accept", "application/json");
			
			for(Header header: request.getAllHeaders()){
				Log.d("[adserver] Request header: "+header.getName()+"="+header.getValue());
			}
			
			HttpResponse httpResponse = httpClient.execute(request, localContext);
			cookies = cookieStore.getCookies();

			Log.d("[adserver] Response: " + httpResponse.getStatusLine().toString());
			for(Header header: httpResponse.getAllHeaders()){
				Log.d("[adserver] Response header: "+header.getName()+"="+header.getValue());
			}

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			
			// Only a 200 with a body is parsed; any other status leaves the default DAO.
			if (statusCode == 200 && entity != null) {
				inputStream = entity.getContent();
				// Line breaks are dropped while reading, which does not affect JSON parsing.
				String result = inputStreamToString(inputStream);
				if(!result.equals("")){
					try {
						JSONObject jsonResponse = new JSONObject(result);
						adDao = new AdDAO(jsonResponse);
					} catch (JSONException e) {
						adDao.options.body = e.getMessage();
					}
				}
			}

		} catch (Exception e) {
			// URI syntax, network and stream errors are all logged here and not rethrown, so
			// callers only ever get a DAO.
			Log.e(e);
		}
		finally{
			try{
				// The stream is set only once a 200 body was opened, so it is closed on both the
				// success path and the parse-error path.
				if(inputStream != null){
					inputStream.close();
				}
			} catch(Exception e){
				Log.e(e);
			}
		}
		
		return adDao;
	}
	

	/**
	 * Same as the overload below, with no extra request headers.
	 */
	public HttpEntity getRequest(Context context, Uri uri){
		return getRequest(context, uri, new HashMap<String, String>());
	}

	/**
	 * The customParams entries are sent as request headers, not query parameters. Cookies go
	 * through an in-memory store here. The caller gets the entity unread and must consume it; the
	 * result is null for a non-200 status, a missing entity or an exception.
	 */
	public HttpEntity getRequest(Context context, Uri uri, HashMap<String, String> customParams){

		HttpClient httpClient = new DefaultHttpClient();

		HttpContext localContext = new BasicHttpContext();
		CookieStore cookieStore = new BasicCookieStore();
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		//adding session cookies
		for ( Cookie cookie : cookies ) {
			cookieStore.addCookie(cookie);
		}


		try {
			HttpGet request = new HttpGet(new URI(uri.toString()));

			for ( String customParam : customParams.keySet() ) {
				request.addHeader(customParam, customParams.get(customParam));
			}

			// The field is set before the status check, so getLastResponse also returns failed
			// responses.
			httpResponse = httpClient.execute(request, localContext);

			//saving session cookies
			cookies = cookieStore.getCookies();

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();

			if (statusCode == 200 && entity != null) {
				return entity;
			}

		} catch (Exception e) {
			Log.e(e);
		}
		return null;
	}


	/**
	 * Converts the content of an InputStream to a String
	 * @param inputStream
	 * @return the transformed String
	 * @throws IOException
	 */
	public static String inputStreamToString(InputStream inputStream) throws IOException{
		
		// Reads with a 1024-character buffer and the reader's default charset.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 1024);
		StringBuilder stringBuilder = new StringBuilder();
 
        String line = null;
        // readLine strips line terminators, so a body "a\nb" becomes "ab".
        while ((line = bufferedReader.readLine()) != null) {
        	stringBuilder.append(line);
        }
 
        bufferedReader.close();
        return stringBuilder.toString();
    }
	
	/**
	 * Indicates if the devices is online, based on the connectivity manager
	 * @param context the current context of the application
	 * @return true if the devices is online, otherwise false
	 */
	public static boolean isOnline(Context context){
		NetworkInfo networkInfo;
		
		// Without the network-state permission the device is reported as offline, and the
		// connectivity manager is never queried.
		if(context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED){
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = connectivityManager.getActiveNetworkInfo();
			// A connection that is still being set up also counts as online.
			return (networkInfo != null && networkInfo.isConnectedOrConnecting());
		}
		return false;
	}
	
	/**
	 * Clears the current cookies
	 */
	public void clearCookies(){
		// Replaces the list instead of emptying it, so a list obtained earlier through the public
		// field keeps its cookies.
		cookies = new ArrayList<Cookie>();
	}
	
	/**
	 * downloading the picture
	 * @param urlString
	 */
    static Bitmap downloadBitmap(String urlString) {
    	HttpResponse response;
    	
    	// Each download uses its own client, which is closed in the outer finally on every path.
    	AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
    	 
        HttpGet getRequest = new HttpGet(urlString);
        try {
        	response = httpClient.execute(getRequest);

            final int statusCode = response.getStatusLine().getStatusCode();
            // Returning here still runs the outer finally, so the client is closed.
            if (statusCode != HttpStatus.SC_OK) { 
                Log.d("Error " + statusCode + " while retrieving bitmap from " + urlString);
                return null;
            }
            
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                
                    // BitmapFactory returns null if the bytes cannot be decoded, and that null is
                    // passed on to the caller.
                    return BitmapFactory.decodeStream(inputStream);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            // Aborting releases the connection before the client is closed.
            getRequest.abort();
            Log.d("Error while retrieving bitmap from " + urlString, e.toString());
        } finally {
            if (httpClient != null) {
                httpClient.close();
            }
        }
        return null;
    }
    
    /**
     * Follows the same request flow as downloadBitmap, but streams the body to a file and returns
     * it; the result is null on error, on a non-200 status or when there is no entity.
     */
    static File downloadAndStoreImage(String urlString) {
    	HttpResponse response;
    	
    	AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
    	 
        HttpGet getRequest = new HttpGet(urlString);
        
        File file = null;
        try {
        	response = httpClient.execute(getRequest);

            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) { 
                Log.d("Error " + statusCode + " while retrieving bitmap from " + urlString);
                return null;
            }
            
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    // The substring starts at the last slash, so ".../img/a.png" gives "/a.png",
                    // which File resolves inside the Pictures directory; any query string stays in
                    // the name.
                    file = writeFileToPicturesDir(urlString.substring(urlString.lastIndexOf("/"), urlString.length()), inputStream);
                    return file;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            getRequest.abort();
            Log.d("Error while retrieving bitmap from " + urlString, e.toString());
        } finally {
            if (httpClient != null) {
                httpClient.close();
            }
        }
        return file;
    }

	/**
	 * Size in bytes of both the copy buffer and the output stream buffer.
	 */
	private static final int BUFF_SIZE = 1024;
    private static File writeFileToPicturesDir(String fileName, InputStream inStream) {
    	// mkdir creates only the Pictures directory itself and its result is ignored, so a failure
    	// shows up later as a logged FileNotFoundException in write.
    	File sd = Environment.getExternalStorageDirectory();
    	File picturesDir = new File(sd, Environment.DIRECTORY_PICTURES);
    	    
    	if( !picturesDir.exists() ) {
    		picturesDir.mkdir();
    	}
    	File file = new File(picturesDir, fileName);
    	if( file != null ) {
    		write(file, inStream);
    	}

    	return file;
    }

	/**
	 * Copies the stream in chunks of up to BUFF_SIZE bytes. Errors are only logged, so a failed or
	 * partial write still leaves the caller with the File.
	 */
	private static void write(File file, InputStream inStream) {
    	OutputStream outStream = null;
    	try {
            outStream = new BufferedOutputStream(new FileOutputStream(file), BUFF_SIZE);
            byte[] buff = new byte[BUFF_SIZE];
			int len;
			while ((len = inStream.read(buff)) != -1)
			{
			    outStream.write(buff, 0, len);
			}
    	}catch (final FileNotFoundException e) {
            Log.e(e);
    	} catch (final IOException e) {
            Log.e(e);
    	} finally {
    		if (outStream != null) {
    			try {
    				// Closing flushes the buffered bytes, so without it the end of the file could
    				// be lost.
    				outStream.close();
    			} catch (final IOException e) {
    				Log.e(e);
    			}
    		}
    	}
	}
}
