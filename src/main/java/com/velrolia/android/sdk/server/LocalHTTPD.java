/*
 * Serves files to the SDK over a local NanoHTTPD server. The MIME type is picked from the URI
 * suffix, then the request is routed by its path. If the segment before the file name is
 * cache_internal or cache_external, the file is streamed from CacheManager. Any other request is
 * answered from an embedded Base64 asset through FileUtil, and adsdk.js can instead come from a
 * raw resource when Constants.USE_RESOURCE_ASSETS is set. toString reports the state of the
 * listening socket.
 */
package com.velrolia.android.sdk.server;

import android.content.Context;

import com.velrolia.android.sdk.Constants;
import com.velrolia.android.sdk.cache.CacheManager;
import com.velrolia.android.sdk.util.FileUtil;
import com.velrolia.android.sdk.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LocalHTTPD extends NanoHTTPD {

	Context context;
	
	public LocalHTTPD(Context context, int port) throws IOException {
		super(port, null);
		this.context = context;
	}
	
    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
    	// The suffix is matched without a dot, and anything unmatched falls back to text/html; for
    	// example "/x/clip.mp4" gives video/mp4 and "/x/page" gives text/html.
    	String mimeType = "text/html";
    	if(uri.endsWith("png")) {
    		mimeType = "image/png";
    	} else if(uri.endsWith("js")) {
    		mimeType = "text/javascript";
    	} else if(uri.endsWith("jpg")) {
    		mimeType = "image/jpg";
    	} else if(uri.endsWith("mp4")) {
    		mimeType = "video/mp4";
    	}

    	// For example "/cache_internal/a.png" splits into ["", "cache_internal", "a.png"], which
    	// gives fileName "a.png" and folder "cache_internal".
    	String[] segments = uri.split("/");
    	String fileName = segments[segments.length - 1];

    	if(segments.length >= 2) {
    		String folder = segments[segments.length - 2];
    		if(folder.equals("cache_internal") || folder.equals("cache_external")) {
    			CacheManager cacheManager = CacheManager.getInstance(context);
    			InputStream inputStream = cacheManager.getFromCache(fileName);
    			// The size is used only in the log line; if available() throws, including on a
    			// null stream, it stays 0.
    			int size = 0;
 
    			try {
    				size = inputStream.available();
    			} catch(Exception ex) {}

    			Log.d("AdSDK", "[httpd] " + method + " " + uri + " 200 " + Integer.toString(size) + " " + mimeType);
    			// Requests to the cache folders are always answered here and never fall through to
    			// the asset lookup below.
    			return new Response("200 OK", mimeType, inputStream);
    		}
    	}

    	// Only the last segment is used, so any other folder prefix is ignored; getBase64Asset
    	// returns "" when it has no asset for the name.
    	String asset = FileUtil.getBase64Asset(fileName);
    	if (fileName.equals("adsdk.js") && Constants.USE_RESOURCE_ASSETS) {
    		asset = FileUtil.readFileFromRawResources("adsdk", context);
    	}
    	// Empty content counts as not found and gets a 404 with an empty body.
    	if(!asset.equals("")) {
    		Log.d("AdSDK", "[httpd] " + method + " " + uri + " 200 " + Integer.toString(asset.length()) + " " + mimeType);
    		return new Response("200 OK", mimeType, asset);
    	} else {
    		Log.d("AdSDK", "[httpd] " + method + " " + uri + " 404 0 " + mimeType);
    		return new Response("404 Not Found", mimeType, "");
    	}
    }


    /**
     * myServerSocket is inherited from NanoHTTPD; the result is "socket closed", "socket not
     * bound" or the address followed by ":" and the port.
     */
    @Override
    public String toString() {
    	if (myServerSocket.isClosed()) {
			return "socket closed";
		} else if (!myServerSocket.isBound()) {
			return "socket not bound";
		} else {
			return String.format("%s:%s", myServerSocket.getLocalSocketAddress(), myServerSocket.getLocalPort());
		}
	}
}
