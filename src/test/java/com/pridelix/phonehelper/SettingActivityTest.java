/*
 * Checks with Robolectric that SettingActivity's two list rows, vibration and gravity, flip both
 * their Pref flag and their open or close icon on each tap. It also checks that turning gravity on
 * is refused with a toast when no accelerometer listener can be registered, and that the back icon
 * finishes the screen. setUp removes both keys from the "pref" SharedPreferences file, so each
 * test starts as a fresh install.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.pridelix.phonehelper.utils.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** J14: the settings screen's vibration and gravity switches. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Before
	public void setUp() {
		Host.reset();
		// commit() finishes the removal before the activity is built, so its first read sees
		// neither key.
		Host.context().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
				.remove(Pref.ROCK_FEEDBACK).remove(Pref.GRAVITY_SENSE).commit();
	}

	@Test
	public void switchesFlipAndSave() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added after setup but before any tap, so turning gravity back on
		// can find a sensor.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ImageView vibration = switchAt(activity, 0);
		ImageView gravity = switchAt(activity, 1);
		// A fresh install vibrates on keys, and both switches show it.
		assertEquals(R.drawable.open, drawable(vibration));
		assertEquals(R.drawable.open, drawable(gravity));

		vibration.performClick();
		// Each check reads with the opposite default, so it passes only if the value was really
		// written and not because the key is missing.
		assertFalse(Pref.getBoolean(Pref.ROCK_FEEDBACK, activity, true));
		assertEquals(R.drawable.close, drawable(vibration));
		vibration.performClick();
		assertTrue(Pref.getBoolean(Pref.ROCK_FEEDBACK, activity, false));
		assertEquals(R.drawable.open, drawable(vibration));

		gravity.performClick();
		assertFalse(Pref.getBoolean(Pref.GRAVITY_SENSE, activity, true));
		assertEquals(R.drawable.close, drawable(gravity));
		gravity.performClick();
		assertTrue(Pref.getBoolean(Pref.GRAVITY_SENSE, activity, false));
		assertEquals(R.drawable.open, drawable(gravity));
	}

	@Test
	public void gravityIsRefusedWithoutAccelerometerAndTheIconCloses() {
		// Gravity starts off, so the tap tries to turn it on, which is the path that needs the
		// sensor.
		Pref.saveBoolean(Pref.GRAVITY_SENSE, false, Host.context());
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// No accelerometer is added in this test, so there is no default sensor.
		assertNull(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		// A phone refuses to register a null sensor; the shadow accepts it unless told to fail.
		shadowOf(sensors).setForceListenersToFail(true);
		ImageView gravity = switchAt(activity, 1);
		gravity.performClick();
		assertEquals(activity.getString(R.string.not_support_gravity), ShadowToast.getTextOfLatestToast());
		// After the refusal the flag stays false and the icon shows closed.
		assertFalse(Pref.getBoolean(Pref.GRAVITY_SENSE, activity, true));
		assertEquals(R.drawable.close, drawable(gravity));

		activity.findViewById(R.id.back_iv).performClick();
		assertTrue(activity.isFinishing());
	}

	private static ImageView switchAt(SettingActivity activity, int row) {
		ListView list = (ListView) activity.findViewById(R.id.settinglist);
		// Row 0 is vibration and row 1 is gravity; in each row view the switch is the
		// open_close_iv image.
		return (ImageView) list.getChildAt(row).findViewById(R.id.open_close_iv);
	}

	private static int drawable(ImageView view) {
		// getCreatedFromResId gives the resource the drawable was loaded from, so icons compare as
		// R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
