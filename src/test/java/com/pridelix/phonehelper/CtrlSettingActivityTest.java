/*
 * Robolectric tests that reach the control settings screen through TabsActivity's tool2_iv button
 * and check its three-row list. open() builds the tabs screen, clicks the button, reads back the
 * intent it started and builds CtrlSettingActivity from that intent, so both tests depend on the
 * tabs screen routing there. setUp resets the shared Host state first. One test registers an
 * accelerometer and checks each row's texts, toggle icon and saved preference. The other runs
 * without adding one and checks that the gravity row refuses to switch on.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridelix.phonehelper.utils.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** J12: control settings, opened by header tool 2 on the control tab: three switches saved in Pref. */
@RunWith(RobolectricTestRunner.class)
public class CtrlSettingActivityTest {
	/**
	 * Pref keys in row order, matched by index to the name and description resources in the first
	 * test; index 1 is the gravity switch.
	 */
	private static final String[] PREFS = { "feedback", "gravity_sense", "landscape_mirror" };

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void switchesShowTheirDescriptionsAndFlipAndSave() {
		SensorManager sensors = (SensorManager) Host.context().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is registered before the screen opens. Without it the gravity row
		// starts off and refuses the click, as the second test shows.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ListView list = open();
		int[] names = { R.string.rock_feedback, R.string.gravity_sense, R.string.landscape_mirror };
		int[] descs = { R.string.rock_feedback_desc, R.string.gravity_sense_desc, R.string.landscape_mirror_desc };
		// Each row starts on (open drawable). One click must show close and store false, and a
		// second must store true. Each read uses the opposite default (true, then false), so the
		// assert also fails if nothing was written.
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(list.getContext().getString(names[i]), text(row, R.id.name_tv));
			assertEquals(list.getContext().getString(descs[i]), text(row, R.id.desc_tv));
			ImageView toggle = (ImageView) row.findViewById(R.id.open_close_iv);
			assertEquals(R.drawable.open, shadowOf(toggle.getDrawable()).getCreatedFromResId());
			toggle.performClick();
			assertEquals(R.drawable.close, shadowOf(toggle.getDrawable()).getCreatedFromResId());
			assertFalse(Pref.getBoolean(PREFS[i], list.getContext(), true));
			toggle.performClick();
			assertTrue(Pref.getBoolean(PREFS[i], list.getContext(), false));
		}
	}

	@Test
	public void withoutAccelerometerGravityCannotBeSwitchedOn() {
		ListView list = open();
		ImageView gravity = (ImageView) list.getChildAt(1).findViewById(R.id.open_close_iv);
		// Without an accelerometer the row starts off and the click only shows the not-supported
		// toast. The icon stays close, and a read with default true shows that no false was
		// stored.
		assertEquals(R.drawable.close, shadowOf(gravity.getDrawable()).getCreatedFromResId());
		gravity.performClick();
		assertEquals(list.getContext().getString(R.string.not_support_gravity), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.close, shadowOf(gravity.getDrawable()).getCreatedFromResId());
		assertTrue(Pref.getBoolean("gravity_sense", list.getContext(), true));
	}

	/** Taps header tool 2 on the control tab and starts the screen it asks for. */
	private static ListView open() {
		// setup() runs the tabs activity through create, start and resume, so the header is laid
		// out and its tool button can take the click.
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		tabs.findViewById(R.id.tool2_iv).performClick();
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		assertEquals(CtrlSettingActivity.class.getName(), intent.getComponent().getClassName());
		CtrlSettingActivity settings = Robolectric.buildActivity(CtrlSettingActivity.class, intent).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.settinglist);
		// getChildCount counts laid-out rows, so 3 also shows that every row was bound before the
		// tests index children 0 to 2.
		assertEquals(3, list.getChildCount());
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
