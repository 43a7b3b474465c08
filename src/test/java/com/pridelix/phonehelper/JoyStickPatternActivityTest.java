package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pridelix.jni.WsJni;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** J11: the joystick screen, opened by the control tab's header tool 1. */
@RunWith(RobolectricTestRunner.class)
public class JoyStickPatternActivityTest {

	@Before
	public void setUp() {
		Host.reset();
		WsJni.StartDeviceSearch();
		WsJni.SetConnectDevice(WsJni.GetDevicesList().get(0));
	}

	@Test
	public void rockerAndButtonsReachTheBox() {
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		tabs.findViewById(R.id.tool1_iv).performClick();
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		assertEquals(JoyStickPatternActivity.class.getName(), intent.getComponent().getClassName());
		JoyStickPatternActivity pad = Robolectric.buildActivity(JoyStickPatternActivity.class, intent).setup().get();

		View rocker = pad.findViewById(R.id.stickrocker);
		int w = rocker.getWidth(), h = rocker.getHeight();
		assertTrue(w > 0 && h > 0);
		int n = Host.events().size();
		touch(rocker, MotionEvent.ACTION_DOWN, w - 1, h / 2f);
		touch(rocker, MotionEvent.ACTION_MOVE, w / 2f, 0);
		touch(rocker, MotionEvent.ACTION_UP, w / 2f, 0);
		assertEquals("[PostJoyStickRockerEvent 2 1 0, PostJoyStickRockerEvent 2 0 -1, PostJoyStickRockerEvent 1 0 0]",
				since(n));
		n = Host.events().size();
		touch(rocker, MotionEvent.ACTION_DOWN, w - 1, h / 2f);
		touch(rocker, MotionEvent.ACTION_MOVE, w / 2f, h / 2f); // back to the centre, then lifted
		touch(rocker, MotionEvent.ACTION_UP, w / 2f, h / 2f);
		touch(rocker, MotionEvent.ACTION_DOWN, w - 1, h / 2f);
		touch(rocker, MotionEvent.ACTION_CANCEL, w - 1, h / 2f); // a parent takes the gesture
		assertEquals("[PostJoyStickRockerEvent 2 1 0, PostJoyStickRockerEvent 1 0 0, PostJoyStickRockerEvent 2 1 0,"
				+ " PostJoyStickRockerEvent 1 0 0]", since(n));

		int[] ids = { R.id.a_btn, R.id.b_btn, R.id.x_btn, R.id.y_btn };
		int[] codes = { 96, 97, 99, 100 };
		for (int i = 0; i < ids.length; i++) {
			n = Host.events().size();
			touch(pad.findViewById(ids[i]), MotionEvent.ACTION_DOWN, 1, 1);
			touch(pad.findViewById(ids[i]), MotionEvent.ACTION_UP, 1, 1);
			List<String> events = Host.events();
			assertEquals("PostJoyStickKeycodeEvent 0 " + codes[i], events.get(n));
			assertEquals("PostJoyStickKeycodeEvent 1 " + codes[i], events.get(n + 2));
		}
	}

	@Test
	public void modesShowTheirPanelSwitchSensorsAndLeavingStopsThemAndDeletesThePad() {
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<JoyStickPatternActivity> controller = Robolectric.buildActivity(JoyStickPatternActivity.class)
				.setup();
		JoyStickPatternActivity pad = controller.get();
		assertPanel(pad, R.id.joystick_rl);

		pad.findViewById(R.id.touch_iv).performClick();
		assertPanel(pad, R.id.touch_rl);
		int n = Host.events().size();
		View touch = pad.findViewById(R.id.touch_drl);
		touch(touch, MotionEvent.ACTION_DOWN, touch.getWidth() / 4f, touch.getHeight() / 2f);
		assertEquals("[PostTouchEvent 0 1 0 0.25 0.5 ]", since(n));

		ImageView switchIv = (ImageView) pad.findViewById(R.id.switch_iv);
		switchIv.performClick();
		assertEquals(pad.getString(R.string.gravity_opened), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.switch_gravity_hover, shadowOf(switchIv.getDrawable()).getCreatedFromResId());
		n = Host.events().size();
		sense(pad, Sensor.TYPE_ACCELEROMETER);
		assertTrue(Host.events().get(n).matches("PostGsensorEvent \\d+ 1 0 1 2 3"));
		switchIv.performClick();
		assertEquals(pad.getString(R.string.gravity_closed), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.switch_gravity, shadowOf(switchIv.getDrawable()).getCreatedFromResId());

		pad.findViewById(R.id.thumbnail_iv).performClick();
		assertEquals(LandscapeMirrorActivity.class.getName(),
				shadowOf(pad).getNextStartedActivity().getComponent().getClassName());

		pad.findViewById(R.id.mouse_iv).performClick();
		assertPanel(pad, R.id.mouse_rl);
		switchIv.performClick();
		assertEquals(pad.getString(R.string.not_support_gyroscope), ShadowToast.getTextOfLatestToast());
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		switchIv.performClick();
		assertEquals(pad.getString(R.string.gyroscope_opened), ShadowToast.getTextOfLatestToast());
		n = Host.events().size();
		sense(pad, Sensor.TYPE_GYROSCOPE);
		assertTrue(Host.events().get(n).matches("PostGyroscopeEvent \\d+ 4 0 1 2 3"));
		switchIv.performClick();
		assertEquals(pad.getString(R.string.gyroscope_closed), ShadowToast.getTextOfLatestToast());
		n = Host.events().size();
		View mouse = pad.findViewById(R.id.mouse_drl);
		touch(mouse, MotionEvent.ACTION_DOWN, 10, 10);
		touch(mouse, MotionEvent.ACTION_MOVE, 15, 20);
		touch(pad.findViewById(R.id.left_click), MotionEvent.ACTION_DOWN, 1, 1);
		touch(pad.findViewById(R.id.left_click), MotionEvent.ACTION_UP, 1, 1);
		touch(pad.findViewById(R.id.right_click), MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals("[PostSlideMouseEvent 5 10, PostMouseClickEvent 0 23, PostMouseClickEvent 1 23,"
				+ " PostMouseClickEvent 0 4]", since(n));

		pad.findViewById(R.id.touch_iv).performClick();
		switchIv.performClick();
		pad.findViewById(R.id.back_iv).performClick();
		assertTrue(pad.isFinishing());
		n = Host.events().size();
		controller.pause();
		sense(pad, Sensor.TYPE_ACCELEROMETER); // gravity was on: leaving stopped it
		assertEquals("[]", since(n));
		controller.stop().destroy();
		assertEquals("[PostJoyStickDeleteEvent]", since(n));
	}

	private static void assertPanel(JoyStickPatternActivity pad, int shown) {
		Host.advance(0);
		for (int id : new int[] { R.id.joystick_rl, R.id.touch_rl, R.id.mouse_rl }) {
			assertEquals(id == shown ? View.VISIBLE : View.GONE, pad.findViewById(id).getVisibility());
		}
		assertEquals(shown == R.id.touch_rl ? View.VISIBLE : View.INVISIBLE,
				pad.findViewById(R.id.thumbnail_iv).getVisibility());
	}

	private static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static String since(int n) {
		List<String> events = Host.events();
		return events.subList(n, events.size()).toString();
	}

	/** A reading 1, 2, 3 of the phone's sensor of the type. */
	private static void sense(Context context, int type) {
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(((SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type)).setTimestamp(1)
				.setValues(new float[] { 1, 2, 3 }).build());
	}

	private static org.robolectric.shadows.ShadowSensorManager sensors() {
		return shadowOf((SensorManager) Host.context().getSystemService(Context.SENSOR_SERVICE));
	}
}
