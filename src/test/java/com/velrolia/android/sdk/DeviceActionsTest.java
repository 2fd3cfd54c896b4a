/*
 * Calls the bridge's device actions on an inline ad that was never executed, since these commands
 * need no loaded creative. Each action is checked through the intent Robolectric records as
 * started next. Failures are checked through scripts injected into the ad, and a stored picture
 * through its dialog and the file written. Calendar events are passed as JSON and become intent
 * extras, including an iCalendar repeat rule.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.CalendarContract;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class DeviceActionsTest extends AdTestCase {

	private Intent nextStarted() {
		// Takes the oldest started intent not yet taken, so each call here consumes one intent.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void callSmsMailMapAndVideoStartTheirIntents() {
		AditionView ad = inlineAd("1001");
		JavaScriptBridge bridge = bridge(ad);
		bridge.makeCall("0123");
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:0123", call.getDataString());

		bridge.sendSMS("0123", "hi");
		Intent sms = nextStarted();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("hi", sms.getStringExtra("sms_body"));

		bridge.sendMail("a@b.example", "subject", "<b>body</b>", true);
		// The last argument chooses HTML or plain text as the mail's type.
		assertEquals("text/html", nextStarted().getType());
		bridge.sendMail("a@b.example", "subject", "body", false);
		assertEquals("text/plain", nextStarted().getType());

		bridge.openMap("geo:0,0");
		assertEquals("geo:0,0", nextStarted().getDataString());
		bridge.playVideo("http://example.invalid/a.mp4");
		assertEquals("video/*", nextStarted().getType());

		// An empty number is not dialled; the error reaches the creative as an error event naming
		// makeCall.
		bridge.makeCall("");
		idle();
		assertTrue(takeScripts(ad).contains("fireErrorEvent('Invalid number: ','makeCall')"));
	}

	@Test
	public void calendarEventsCarryTheirTimesAndRecurrence() {
		AditionView ad = inlineAd("1001");
		bridge(ad).createEvent("1000", "title", "body");
		// With a start of 1000 ms and no end given, the end is one hour later: 1000 + 3600000.
		assertEquals(1000 + 3600000L, nextStarted().getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

		bridge(ad).createCalendarEvent("{\"description\":\"Sale\",\"start\":\"2026-12-24T18:00+0000\","
				+ "\"recurrence\":{\"frequency\":\"weekly\",\"interval\":2,\"expires\":\"2027-01-31T01:00:00+0100\",\"daysInWeek\":[1,3]}}");
		Intent event = nextStarted();
		assertEquals("Sale", event.getStringExtra(CalendarContract.Events.TITLE));
		// daysInWeek 1 and 3 become MO and WE, and the expiry's +0100 offset is taken off so UNTIL
		// is written in UTC with a Z.
		assertEquals("FREQ=WEEKLY;INTERVAL=2;UNTIL=20270131T000000Z;BYDAY=MO,WE;", event.getStringExtra(CalendarContract.Events.RRULE));

		// A start not in the expected form is answered with a parse error instead of an intent.
		bridge(ad).createCalendarEvent("{\"start\":\"24.12.2026\"}");
		idle();
		assertTrue(takeScripts(ad).contains("Cannot parse date"));
	}

	@Test
	public void withoutAnActivityForTheIntentTheErrorIsInjected() {
		AditionView ad = inlineAd("1001");
		// Makes Robolectric refuse intents that no activity can handle, so openMap fails and
		// reports the failure.
		shadowOf(app).checkActivities(true);
		bridge(ad).openMap("geo:0,0");
		idle();
		assertTrue(takeScripts(ad).contains("fireErrorEvent('No activity found for openining a map url','openMap')"));
	}

	@Test
	public void aStoredPictureLandsInPictures() {
		AditionView ad = inlineAd("1001");
		bridge(ad).storePicture("http://" + adServer.getHost() + "/banner.png");
		idle();
		// Without WRITE_EXTERNAL_STORAGE, the command ends in an error sent to the creative.
		assertTrue(takeScripts(ad).contains("No permission to write to external storage"));

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		bridge(ad).storePicture("http://" + adServer.getHost() + "/banner.png");
		AlertDialog dialog = null;
		// The confirmation dialog is awaited by polling for up to 500 rounds of 10 ms.
		for (int i = 0; i < 500 && dialog == null; i++) {
			idle();
			sleep(10);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertEquals("Store image on SDCard?", shadowOf(dialog).getMessage().toString());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Pictures/banner.png").length() > 0);

		bridge(ad).storePicture("http://" + adServer.getHost() + "/missing.png");
		String scripts = "";
		// Waits until some script names storePicture, meaning the failed download was answered;
		// the assertion then requires that no new dialog was shown.
		for (int i = 0; i < 500 && !scripts.contains("'storePicture'"); i++) {
			idle();
			sleep(10);
			scripts += takeScripts(ad);
		}
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
