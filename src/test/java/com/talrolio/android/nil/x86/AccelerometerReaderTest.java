package com.talrolio.android.nil.x86;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerReaderTest {

	@Test
	public void theSensorsStopOnceTheOwnerHasFinished() throws Exception {
		ActivityController<Activity> owner = Robolectric.buildActivity(Activity.class).setup();
		SensorManager sm = (SensorManager) owner.get().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(sensor);
		AccelerometerReader reader = new AccelerometerReader(owner.get());
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {1, 2, 3}).build();
		ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		shadowOf(sm).sendSensorEventToListeners(event);
		// the legacy listener gets the axes in its own signs
		assertArrayEquals(new float[] {-1, -2, -3}, reader.readAccelerometer(), 0);

		owner.get().finish();
		owner.destroy();
		shadowOf(sm).sendSensorEventToListeners(event);
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}
}
