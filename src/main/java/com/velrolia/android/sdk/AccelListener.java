/*
 * Reference-counts four kinds of motion listener (tilt, shake, heading and rotation) and keeps
 * registered just the sensors those counts need. Each start or stop call changes one count and
 * then calls updateSensors, which switches the accelerometer, magnetometer and gyroscope through
 * switchSensor. onSensorChanged routes each reading: accelerometer values go to tilt, shake
 * detection and the stored gravity vector, magnetometer values to the stored geomagnetic vector,
 * and gyroscope values to rotation. fireHeading turns the two stored vectors into an azimuth, and
 * every reading also checks the display orientation.
 */
package com.velrolia.android.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Internal class to listen to the accelerometer, compass and gyroscope. Each kind of listener is
 * counted, and a sensor stays registered while a counted kind needs it.
 */
public class AccelListener implements SensorEventListener {

	/** acceleration in g above which a shake is detected */
	private static final float SHAKE_THRESHOLD = 2.0f;

	/** quiet time between two shakes in ms */
	private static final long SHAKE_QUIET_TIME = 500;

	/**
	 * Each start adds one and each stop removes one but never goes below zero, so surplus stops
	 * are harmless.
	 */
	int registeredTiltListeners = 0;
	int registeredShakeListeners = 0;
	int registeredHeadingListeners = 0;
	int registeredRotationListeners = 0;

	private Context context;
	private AditionView aditionView;
	private SensorManager sensorManager;

	private Sensor accelerometer;
	private Sensor magneticField;
	private Sensor gyroscope;

	private float[] gravity = null;
	private float[] geomagnetic = null;

	/**
	 * Starts at minus the quiet time so the first shake is not held back by the quiet-time check.
	 */
	private long lastShakeTime = -SHAKE_QUIET_TIME;
	/**
	 * Compared on every sensor event, so onOrientationChanged fires only when
	 * AditionView.getOrientation returns a new value.
	 */
	private int lastOrientation;

	public AccelListener(Context context, AditionView aditionView) {
		this.context = context;
		this.aditionView = aditionView;
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.lastOrientation = AditionView.getOrientation(context);
	}

	public void startTrackingTilt() {
		this.registeredTiltListeners++;
		this.updateSensors();
	}

	public void stopTrackingTilt() {
		if (this.registeredTiltListeners > 0) {
			this.registeredTiltListeners--;
		}
		this.updateSensors();
	}

	public void startTrackingShake() {
		this.registeredShakeListeners++;
		this.updateSensors();
	}

	public void stopTrackingShake() {
		if (this.registeredShakeListeners > 0) {
			this.registeredShakeListeners--;
		}
		this.updateSensors();
	}

	public void startTrackingHeading() {
		this.registeredHeadingListeners++;
		this.updateSensors();
	}

	public void stopTrackingHeading() {
		if (this.registeredHeadingListeners > 0) {
			this.registeredHeadingListeners--;
		}
		this.updateSensors();
	}

	public void startTrackingRotation() {
		this.registeredRotationListeners++;
		this.updateSensors();
	}

	public void stopTrackingRotation() {
		if (this.registeredRotationListeners > 0) {
			this.registeredRotationListeners--;
		}
		this.updateSensors();
	}

	public void stopAllListeners() {
		this.registeredTiltListeners = 0;
		this.registeredShakeListeners = 0;
		this.registeredHeadingListeners = 0;
		this.registeredRotationListeners = 0;
		this.updateSensors();
	}

	/**
	 * Registers the sensors that a counted kind needs and unregisters the others
	 */
	private void updateSensors() {
		// Heading needs the accelerometer as well, since fireHeading needs a gravity vector
		// besides the compass vector. Example: one heading listener turns on the accelerometer and
		// the magnetometer and leaves the gyroscope off.
		boolean needsAccelerometer = this.registeredTiltListeners > 0 || this.registeredShakeListeners > 0 || this.registeredHeadingListeners > 0;
		this.accelerometer = this.switchSensor(this.accelerometer, Sensor.TYPE_ACCELEROMETER, needsAccelerometer);
		this.magneticField = this.switchSensor(this.magneticField, Sensor.TYPE_MAGNETIC_FIELD, this.registeredHeadingListeners > 0);
		this.gyroscope = this.switchSensor(this.gyroscope, Sensor.TYPE_GYROSCOPE, this.registeredRotationListeners > 0);
	}

	/**
	 * @return the registered sensor, null when it is not registered
	 */
	private Sensor switchSensor(Sensor registered, int type, boolean needed) {
		if (needed && registered == null) {
			Sensor sensor = this.sensorManager.getDefaultSensor(type);
			// A device without that sensor yields null, so nothing is registered and the next
			// updateSensors call tries again.
			if (sensor != null) {
				this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
			}
			return sensor;
		} else if (!needed && registered != null) {
			this.sensorManager.unregisterListener(this, registered);
			return null;
		}
		return registered;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;

		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// The copy outlives the event so that fireHeading can pair it with a later compass
			// reading.
			this.gravity = values.clone();

			if (this.registeredTiltListeners > 0) {
				this.aditionView.onTilt(values[0], values[1], values[2]);
			}

			if (this.registeredShakeListeners > 0) {
				// Force is the vector length in units of g. Example: (0, 0, 9.81) gives about 1.0
				// and is ignored. (30, 0, 0) gives about 3.06, which is above 2.0 and fires
				// onShake unless a shake fired within the last 500 ms.
				double force = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]) / SensorManager.GRAVITY_EARTH;
				long now = SystemClock.uptimeMillis();
				if (force > SHAKE_THRESHOLD && now - this.lastShakeTime > SHAKE_QUIET_TIME) {
					this.lastShakeTime = now;
					this.aditionView.onShake();
				}
			}
			this.fireHeading();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			this.geomagnetic = values.clone();
			this.fireHeading();
			break;
		case Sensor.TYPE_GYROSCOPE:
			if (this.registeredRotationListeners > 0) {
				this.aditionView.onRotate(values[0], values[1], values[2]);
			}
			break;
		}

		int orientation = AditionView.getOrientation(this.context);
		if (orientation != this.lastOrientation) {
			this.lastOrientation = orientation;
			this.aditionView.onOrientationChanged(orientation);
		}
	}

	/**
	 * Gives the azimuth in degrees once accelerometer and compass values are known
	 */
	private void fireHeading() {
		if (this.registeredHeadingListeners > 0 && this.gravity != null && this.geomagnetic != null) {
			float[] rotation = new float[9];
			// When getRotationMatrix returns false, no heading is sent. Otherwise orientation[0]
			// holds the azimuth in radians, which is sent in degrees.
			if (SensorManager.getRotationMatrix(rotation, null, this.gravity, this.geomagnetic)) {
				float[] orientation = new float[3];
				SensorManager.getOrientation(rotation, orientation);
				this.aditionView.onHeadingChange((float) Math.toDegrees(orientation[0]));
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
