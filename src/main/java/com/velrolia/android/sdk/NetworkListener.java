/*
 * Counts the callers that want connectivity-change broadcasts and holds one
 * NetworkBroadcastReceiver for them, created from the AditionView. startNetworkListener and
 * stopNetworkListener are meant to be paired, and when the count returns to zero the receiver is
 * unregistered and dropped.
 */
package com.velrolia.android.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class to listen to the network connection
 * 
 * 
 */
public class NetworkListener {

	private AditionView aditionView = null;
	
	private NetworkBroadcastReceiver broadCastReceiver= null;
	
	private Context context = null;
	
	private IntentFilter filter = null;
	
	private int networkListenerCount = 0;
	
	NetworkListener(Context context, AditionView aditionView) {
		this.aditionView = aditionView;
		this.context = context;
	}

	/**
	 * The receiver and filter are created only when the count is zero, so later starts reuse the
	 * same objects.
	 */
	public void startNetworkListener() {
		if (this.networkListenerCount == 0) {
			 this.broadCastReceiver = new NetworkBroadcastReceiver(this.aditionView);
			 this.filter = new IntentFilter();
			 this.filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		}		
		this.networkListenerCount++;
		this.context.registerReceiver(this.broadCastReceiver, this.filter);
	}
	
	public void stopNetworkListener() {
		this.networkListenerCount--;
		if (this.networkListenerCount == 0) {
			// Once the last caller has stopped, the references are cleared so the next start
			// builds a fresh receiver.
			this.context.unregisterReceiver(this.broadCastReceiver);
			this.broadCastReceiver = null;
			this.filter = null;
		}		
	}
	
	/**
	 * Resets the count and unregisters the receiver no matter how many starts are still open; if
	 * nothing was started it does nothing.
	 */
	public void stopAllNetworkListeners() {
		if (this.networkListenerCount > 0) {
			this.networkListenerCount = 0;
			this.context.unregisterReceiver(this.broadCastReceiver);
			this.broadCastReceiver = null;
			this.filter = null;
		}
	}

	@Override
	public String toString() {
		return this.toJSON().toString();
	}

	public JSONObject toJSON() {
		JSONObject js = new JSONObject();
		try {
			js.put("countListeners", this.networkListenerCount);
		} catch (JSONException e) {
			Log.e("AdSDK", e.getMessage(), e);
		}

		return js;
	}
}
