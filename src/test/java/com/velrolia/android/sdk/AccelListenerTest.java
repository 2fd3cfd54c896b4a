/*
 * Checks, through the JavaScript bridge, that shake listeners are counted and that the
 * accelerometer is registered once for any number of them. It also checks that the sensor is
 * unregistered when the count reaches zero, and that only a strong reading sends the shake event
 * to the creative.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.velrolia.android.sdk.stubs.WebViewEngine;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class AccelListenerTest extends AdTestCase {

	@Test
	public void shakeListenersAreCountedAndAShakeReachesTheCreative() throws Exception {
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);

		AditionView view = new AditionView(activity, "1", "2", 0, 0, true);
		JavaScriptBridge bridge = bridge(view);
		bridge.service("shake", true);
		bridge.service("shake", true);
		idle();
		// heading, rotation, shake and tilt listeners
		assertEquals("0 0 2 0", view.toJSON().getString("accelListener"));
		assertEquals(1, shadowOf(sensorManager).getListeners().size());

		WebViewEngine engine = engine(view);
		engine.getScripts().clear();
		// (0, 0, 9.81) is about 1 g, below the 2 g threshold; (30, 0, 0) is about 3.06 g, above
		// it.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f }).build());
		assertTrue("a gentle move is no shake", engine.getScripts().isEmpty());
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 30, 0, 0 }).build());
		assertTrue(engine.getScripts().get(0).contains("window.AdSDK.core.fireShakeEvent();"));

		// Three stops after two starts: the count stays at zero and the accelerometer is
		// unregistered.
		for (int i = 0; i < 3; i++) {
			bridge.service("shake", false);
		}
		idle();
		assertEquals("0 0 0 0", view.toJSON().getString("accelListener"));
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
	}
}
