/*
 * Checks the change events the SDK pushes into the creative as injected fireChangeEvent scripts:
 * tilt and heading from sensors, location, connectivity, viewability, size and scroll position.
 * Each subscription is switched with bridge service(name, on). The tests subscribe, drop the
 * scripts that produces and trigger a change. They then unsubscribe and check that the listeners
 * are gone or that nothing more is injected.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class EventsTest extends AdTestCase {

	@Test
	public void headingAndTiltComeFromAccelerometerAndCompass() {
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Both sensors are registered with the shadow manager before the ad subscribes, so the SDK
		// can find them.
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(sensorManager).addSensor(compass);
		AditionView ad = loadedAd("1001");
		bridge(ad).service("headingChange", true);
		bridge(ad).service("tiltChange", true);
		idle();
		takeScripts(ad);

		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0.5f, 9.81f }).build());
		// The floats are printed with 15 significant digits after widening to double, which is why
		// 9.81f shows as 9.81000041961670.
		assertTrue(takeScripts(ad).contains("window.AdSDK.core.fireChangeEvent({ tilt: { x: 0.00000000000000, y: 0.500000000000000, z: 9.81000041961670 } });"));
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] { 0, 20, -40 }).build());
		// The heading is worked out from both sensors, so only the start of the event is checked.
		assertTrue(takeScripts(ad).contains("fireChangeEvent({ heading: "));

		bridge(ad).service("headingChange", false);
		bridge(ad).service("tiltChange", false);
		idle();
		// Unsubscribing from both must unregister every sensor listener.
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
	}

	@Test
	public void locationsAndADisabledProviderReachTheCreative() {
		// Fine location permission and an enabled GPS provider are in place before the ad
		// subscribes.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AditionView ad = loadedAd("1001");
		bridge(ad).service("locationChange", true);
		idle();
		takeScripts(ad);

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.5);
		location.setLongitude(13.25);
		location.setAccuracy(5);
		shadowOf(locationManager).simulateLocation(location);
		idle();
		// Latitude, longitude and accuracy are printed with 15 significant digits, so 52.5 becomes
		// 52.5000000000000.
		assertTrue(takeScripts(ad).contains("fireChangeEvent({ location: { lat: 52.5000000000000, lon: 13.2500000000000, acc: 5.00000000000000 } })"));

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		// Turning the only provider off is reported as an error event naming addEventListener.
		assertTrue(takeScripts(ad).contains("fireErrorEvent('No location provider enabled','addEventListener')"));

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		bridge(ad).service("locationChange", false);
		idle();
		takeScripts(ad);
		shadowOf(locationManager).simulateLocation(location);
		idle();
		// After unsubscribing, a new location injects nothing at all.
		assertEquals("", takeScripts(ad));
	}

	@Test
	public void connectivityChangesReachTheCreativeWhileListenedTo() {
		AditionView ad = loadedAd("1001");
		bridge(ad).service("networkChange", true);
		idle();
		takeScripts(ad);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// The network type comes from the Wi-Fi network that setOnline installs in startHost.
		assertTrue(takeScripts(ad).contains("fireChangeEvent({ network: 'wifi'})"));

		bridge(ad).service("networkChange", false);
		idle();
		takeScripts(ad);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("", takeScripts(ad));
	}

	@Test
	public void viewabilityAndSizeChangesAreInjected() {
		AditionView ad = loadedAd("1001");
		ad.setViewable(false);
		String scripts = takeScripts(ad);
		// Going unviewable injects both viewable false and visibility 0; if either is missing, the
		// message shows all the scripts.
		assertTrue(scripts, scripts.contains("fireChangeEvent({ viewable: false })") && scripts.contains("fireChangeEvent({ visibility: 0 })"));
		ad.setViewable(true);
		assertTrue(takeScripts(ad).contains("fireChangeEvent({ viewable: true })"));

		ad.setLayoutParams(new LinearLayout.LayoutParams(300, 60));
		idle();
		// New layout params reach the creative as a size change once the main looper has run.
		assertTrue(takeScripts(ad).contains("width: 300, height: 60 }"));
	}

	@Test
	public void theScrollViewPassesNewPositionsOnOnce() {
		AditionView ad = loadedAd("1001");
		AditionScrollView scrollView = new AditionScrollView(activity);
		scrollView.setAditionView(ad);
		int top = ad.getTop();
		// Scrolling by 10 moves the ad up by 10; the identical second call must not move it again.
		scrollView.onScrollChanged(0, 10, 0, 0);
		assertEquals(top - 10, ad.getTop());
		scrollView.onScrollChanged(0, 10, 0, 0);
		assertEquals(top - 10, ad.getTop());
	}
}
