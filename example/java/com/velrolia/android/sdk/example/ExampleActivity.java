/*
 * Inflates the example layout, finds its AditionView by the id ad and subscribes to the view's SDK
 * events. Each event is printed and kept as one line of name and payload in the public events
 * list, which ExampleRun and AdLoadingTest poll.
 */
package com.velrolia.android.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.velrolia.android.sdk.AditionView;
import com.velrolia.android.sdk.R;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app's screen with an inline ad from its layout
 */
public class ExampleActivity extends Activity {

	/** The SDK events heard so far, as "name payload" */
	public final List<String> events = new CopyOnWriteArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example);

		AditionView ad = (AditionView) findViewById(R.id.ad);
		ad.addSDKObserver(new Observer() {
			public void update(Observable observable, Object data) {
				Bundle event = (Bundle) data;
				// An event with an empty payload leaves a trailing space, which is why callers
				// look for "dom_loaded ".
				String line = event.getString("eventName") + " " + event.getString("eventPayload");
				System.out.println("[example] event: " + line);
				events.add(line);
			}
		});
	}
}
