/*
 * Opens an ad's click URL by starting AditionActivity with the URL under the "url" extra, using
 * the Context it was built with.
 */
package com.velrolia.android.sdk.browser;

import android.content.Context;
import android.content.Intent;

import com.velrolia.android.sdk.AditionActivity;

/**
 * Default browser: opens the URL in the in-app browser AditionActivity
 */
public class AditionBrowserImpl implements AditionBrowser {

	private Context context;

	public AditionBrowserImpl(Context context) {
		this.context = context;
	}

	public void openBrowserForAd(String url) {
		Intent intent = new Intent(this.context, AditionActivity.class);
		intent.putExtra("url", url);
		// The context need not be an Activity
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// startActivity fails when the manifest does not declare AditionActivity, which
		// PermissionHelper.checkAditionActivityDeclaration tests for.
		this.context.startActivity(intent);
	}
}
