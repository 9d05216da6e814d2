/*
 * Keeps the latest accelerometer reading from the legacy SensorListener API so other code can poll
 * it. The constructor registers for accelerometer and orientation events. onSensorChanged skips
 * events within 20 ms of the last accepted one and copies up to three values. readAccelerometer
 * copies them out under the same lock.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

class AccelerometerReader implements SensorListener 
{
	private long timekeeper;
	/**
	 * Stays all zeros until the first accelerometer event is accepted.
	 */
	private float[] accel;
	private Activity owner;
	private SensorManager sm;
	
	public  AccelerometerReader(Activity context)
	{
		accel = new float[3];
		owner = context;
		sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sm != null) { // devices without a sensor service return null here
			timekeeper = SystemClock.uptimeMillis();
			int mask = 0;
			mask |= SensorManager.SENSOR_ACCELEROMETER; 
			mask |= SensorManager.SENSOR_ORIENTATION;
			sm.registerListener(this, mask, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public synchronized void onAccuracyChanged(int sensor, int accuracy) {}
	public synchronized void onSensorChanged(int sensor, float[] values) {
		// the sensors stop at the first event after the owner has finished
		if (owner.isFinishing()) {
			sm.unregisterListener(this);
			return;
		}
		// throttle updates to at most one every 20 ms
		if (SystemClock.uptimeMillis() < timekeeper + 20)
		    return;
		// Orientation events also reset this timer, so one at t=0 causes an accelerometer event at
		// t=10 to be dropped.
		timekeeper = SystemClock.uptimeMillis();
		switch (sensor) {
		  case SensorManager.SENSOR_ACCELEROMETER:
		    if (values.length >= 1) accel[0] = values[0];
		    if (values.length >= 2) accel[1] = values[1];
		    if (values.length >= 3) accel[2] = values[2];
		    break;
		}
	}
	public synchronized float[] readAccelerometer() {
		// A new array means callers never see later writes made by onSensorChanged.
		return new float[] {accel[0], accel[1], accel[2]};
	}
}
