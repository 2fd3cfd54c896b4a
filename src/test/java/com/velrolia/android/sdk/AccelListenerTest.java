package com.velrolia.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import com.velrolia.android.sdk.stubs.WebViewEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AccelListenerTest {

	@Test
	public void shakeListenersAreCountedAndAShakeReachesTheCreative() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);

		AditionView view = new AditionView(activity, "1", "2", 0, 0, true);
		WebView webView = (WebView) view.getChildAt(0);
		JavaScriptBridge bridge = (JavaScriptBridge) shadowOf(webView).getJavascriptInterface("androidBridge");
		bridge.service("shake", true);
		bridge.service("shake", true);
		shadowOf(Looper.getMainLooper()).idle();
		// heading, rotation, shake and tilt listeners
		assertEquals("0 0 2 0", view.toJSON().getString("accelListener"));
		assertEquals(1, shadowOf(sensorManager).getListeners().size());

		WebViewEngine.of(webView).getScripts().clear();
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f }).build());
		assertTrue("a gentle move is no shake", WebViewEngine.of(webView).getScripts().isEmpty());
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 30, 0, 0 }).build());
		assertTrue(WebViewEngine.of(webView).getScripts().get(0).contains("window.AdSDK.core.fireShakeEvent();"));

		for (int i = 0; i < 3; i++) {
			bridge.service("shake", false);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0 0 0 0", view.toJSON().getString("accelListener"));
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
	}
}
