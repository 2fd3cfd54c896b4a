/*
 * Forwards every broadcast it receives to AditionView.onConnectionChanged without reading the
 * intent. Which broadcasts arrive depends only on the filter it is registered with.
 */
package com.velrolia.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Internal class passing connectivity changes on to the AditionView
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

	private AditionView aditionView = null;

	public NetworkBroadcastReceiver(AditionView aditionView) {
		this.aditionView = aditionView;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.aditionView.onConnectionChanged();
	}
}
