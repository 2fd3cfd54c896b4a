/*
 * Counts how many callers currently want location updates from a single provider and forwards
 * fixes and provider outages to an AditionView. startTracking and stopTracking must be called in
 * pairs: the first start registers this listener with the LocationManager and the last stop
 * removes it. New locations go to successLocationChanged, while a disabled or out-of-service
 * provider goes to failLocationChanged. toJSON gives a snapshot of the chosen provider, every
 * provider's enabled state and the current count.
 */
package com.velrolia.android.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class to listen to the android location service
 * 
 * 
 */
public class LocListener implements LocationListener {

	private LocationManager mLocMan;

	private String mProvider;

	private AditionView aditionView = null;

	/**
	 * Number of startTracking calls that have not yet been matched by a stopTracking; updates are
	 * registered exactly while this is above zero.
	 */
	private int countListeners = 0;	
	
	public LocListener(Context context, int adContainerId, final AditionView aditionView, String provider) {
		this.aditionView = aditionView;		
		this.mLocMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mProvider = provider;
	}

	@Override
	public void onLocationChanged(Location location) {		
		this.aditionView.successLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		this.aditionView.failLocationChanged();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		 // Only OUT_OF_SERVICE is reported; other status changes are ignored.
		 if(status == LocationProvider.OUT_OF_SERVICE) {
			this.aditionView.failLocationChanged();
		 }
	}

	private void stop() {
		this.mLocMan.removeUpdates(this);
	}

	private void start() {
		// A minimum time and distance of 0 ask for every update the provider delivers.
		this.mLocMan.requestLocationUpdates(this.mProvider, 0, 0, this);
	}

	public void startTracking() {
		this.countListeners++;
		if (this.countListeners == 1) {
			this.start();
		}
	}

	public void stopTracking() {
		// Extra stops at zero are ignored, so the count never goes negative and removeUpdates runs
		// only once per registration.
		if (this.countListeners > 0) {
			this.countListeners--;
			if (this.countListeners == 0) {
				this.stop();
			}
		}
	}
	
	@Override
	public String toString() {
		return this.toJSON().toString();
	}

	public JSONObject toJSON() {
		// Each provider's enabled state is added on its own, so one failure only loses that entry
		// and the rest of the snapshot is kept.
		Iterator<String> itProviders = this.mLocMan.getAllProviders().iterator();
		JSONObject request = new JSONObject();

		while (itProviders.hasNext()) {
			String provider = itProviders.next();			
			try {
				request.put(provider, this.mLocMan.isProviderEnabled(provider));
			} catch (Exception e) {
				Log.e("AdSDK", e.getMessage(), e);
			}
		}

		JSONObject js = new JSONObject();
		try {
			js.put("currentProvider", this.mProvider);
			js.put("locationProviders", request);
			js.put("countListeners", this.countListeners);
		} catch (JSONException e) {
			Log.e("AdSDK", e.getMessage(), e);
		}

		return js;
	}

}
