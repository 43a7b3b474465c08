package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridelix.jni.WsJni;
import com.pridelix.jni.WsJniNative;
import com.pridelix.phonehelper.utils.Pref;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** J10: turning to landscape on the control tab opens the mirror of the box's screen, as the box sends it in chunks. */
@RunWith(RobolectricTestRunner.class)
public class LandscapeMirrorTest {

	@Before
	public void setUp() {
		Host.reset();
		Pref.saveBoolean("landscape_mirror", true, Host.context());
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@Test
	public void landscapeOnTheControlTabOpensTheMirrorOnceUntilPortrait() {
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		turn(90);
		assertEquals(LandscapeMirrorActivity.class.getName(), nextStarted(tabs));
		turn(270);
		assertNull(nextStarted(tabs));
		turn(0);
		turn(270);
		assertEquals(LandscapeMirrorActivity.class.getName(), nextStarted(tabs));

		turn(180);
		Pref.saveBoolean("landscape_mirror", false, tabs);
		turn(90);
		assertNull(nextStarted(tabs));

		Pref.saveBoolean("landscape_mirror", true, tabs);
		tabs.findViewById(R.id.keyboard_btn).performClick();
		turn(270);
		assertNull(nextStarted(tabs));
	}

	@Test
	public void mirrorShowsFramesForwardsTouchesAndMenuKeysAndClosesInPortrait() {
		connectBox();
		ActivityController<LandscapeMirrorActivity> controller = Robolectric.buildActivity(LandscapeMirrorActivity.class)
				.setup();
		LandscapeMirrorActivity mirror = controller.get();
		View screen = mirror.findViewById(R.id.mirror);
		assertEquals(View.VISIBLE, screen.getVisibility());
		assertEquals(View.GONE, mirror.findViewById(R.id.loading).getVisibility());
		assertEquals(32, ((BitmapDrawable) screen.getBackground()).getBitmap().getWidth());
		assertEquals(1, count("PostScreenCapEvent"));
		Host.advance(900);
		assertEquals(1, count("PostScreenCapEvent"));
		Host.advance(100);
		assertEquals(2, count("PostScreenCapEvent"));

		int n = Host.events().size();
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
				screen.getWidth() / 2f, screen.getHeight() / 4f, 0));
		assertEquals("[PostTouchEvent 0 1 0 0.5 0.25 ]", since(n));

		List<View> subs = menuButtons(mirror);
		assertEquals(View.GONE, ((View) subs.get(0).getParent()).getVisibility());
		menuMainButton(mirror).performClick();
		assertEquals(View.VISIBLE, ((View) subs.get(0).getParent()).getVisibility());
		n = Host.events().size();
		for (View sub : subs) {
			sub.performClick();
		}
		assertEquals("[PostSoftKeyEvent 0 3, PostHideMouseEvent, PostSoftKeyEvent 1 3, PostHideMouseEvent,"
				+ " PostSoftKeyEvent 0 4, PostHideMouseEvent, PostSoftKeyEvent 1 4, PostHideMouseEvent,"
				+ " PostSoftKeyEvent 0 82, PostHideMouseEvent, PostSoftKeyEvent 1 82, PostHideMouseEvent]",
				since(n));
		View column = (View) subs.get(0).getParent();
		assertEquals(View.VISIBLE, column.getVisibility());
		mirror.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, screen.getWidth() - 2, 2, 0));
		assertEquals(View.GONE, column.getVisibility()); // a touch outside the open menu closes it

		turn(300);
		assertFalse(mirror.isFinishing());
		turn(20);
		assertTrue(mirror.isFinishing());

		controller.pause().stop().destroy();
		int asked = count("PostScreenCapEvent");
		WsJni.PostScreenCapEvent(); // its frame no longer reaches the closed mirror, which asks for no more
		Host.advance(3000);
		assertEquals(asked + 1, count("PostScreenCapEvent"));
	}

	@Test
	public void framesSplitOrJoinedInChunksArriveWhole() {
		List<Bitmap> frames = new ArrayList<Bitmap>();
		WsJni.setScreenCapListen(screen -> frames.add(((BitmapDrawable) screen).getBitmap()));
		byte[] head = "Start@@4@@4@@12@@".getBytes(StandardCharsets.US_ASCII);
		// 2x2 RGB pixels, with the separator's bytes and bytes that are no text among them
		byte[] a = { 0x40, 0x40, 0x40, (byte) 0xff, 0, (byte) 0x80, 1, 2, 3, (byte) 0xc3, 0x40, 0x40 };
		byte[] b = { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, (byte) 0xfe, 0x7f };
		receive(head, Arrays.copyOfRange(a, 0, 6));
		receive(Arrays.copyOfRange(a, 6, 12), head, Arrays.copyOfRange(b, 0, 6)); // one frame's end, the next's start
		receive(Arrays.copyOfRange(b, 6, 12));
		assertEquals(2, frames.size());
		assertPixels(a, frames.get(0));
		assertPixels(b, frames.get(1));
	}

	private static void receive(byte[]... parts) {
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			chunk.write(part, 0, part.length);
		}
		WsJniNative.onReceive(0, chunk.toByteArray(), chunk.size());
	}

	private static void assertPixels(byte[] rgb, Bitmap frame) {
		for (int i = 0; i < 4; i++) {
			int colour = 0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8 | (rgb[i * 3 + 2] & 0xff);
			assertEquals(Integer.toHexString(colour), Integer.toHexString(frame.getPixel(i % 2, i / 2)));
		}
	}

	@Test
	public void mirrorStatesNoDeviceNoNetworkAndFailedWithRetry() {
		LandscapeMirrorActivity mirror = Robolectric.buildActivity(LandscapeMirrorActivity.class).setup().get();
		assertState(mirror, R.string.loading_no_device, View.GONE);
		assertEquals(View.INVISIBLE, menuMainButton(mirror).getVisibility());
		assertEquals(0, Host.events().size());

		connectBox();
		Host.wifi(null);
		mirror = Robolectric.buildActivity(LandscapeMirrorActivity.class).setup().get();
		assertState(mirror, R.string.loading_no_network, View.VISIBLE);

		// The box stops answering: its frames no longer reach the mirror.
		WsJni.setScreenCapListen(null);
		Host.advance(1000);
		Host.wifi("HomeWiFi");
		mirror.findViewById(R.id.retry).performClick();
		assertEquals(View.VISIBLE, mirror.findViewById(R.id.progressBar).getVisibility());
		Host.advance(9999);
		assertEquals(View.VISIBLE, mirror.findViewById(R.id.progressBar).getVisibility());
		Host.advance(1);
		assertState(mirror, R.string.loading_fail, View.VISIBLE);

		WsJni.setScreenCapListen(mirror);
		int asked = count("PostScreenCapEvent");
		mirror.findViewById(R.id.retry).performClick();
		Host.advance(0);
		assertEquals(asked + 1, count("PostScreenCapEvent"));
		assertEquals(View.VISIBLE, mirror.findViewById(R.id.mirror).getVisibility());
		assertEquals(View.GONE, mirror.findViewById(R.id.loading).getVisibility());
		assertEquals(View.VISIBLE, menuMainButton(mirror).getVisibility());
	}

	private static void assertState(LandscapeMirrorActivity mirror, int text, int retry) {
		Host.advance(0);
		assertEquals(View.GONE, mirror.findViewById(R.id.mirror).getVisibility());
		assertEquals(View.VISIBLE, mirror.findViewById(R.id.load_ll).getVisibility());
		assertEquals(mirror.getString(text), ((TextView) mirror.findViewById(R.id.loadTip)).getText().toString());
		assertEquals(retry, mirror.findViewById(R.id.retry).getVisibility());
	}

	private static void connectBox() {
		WsJni.StartDeviceSearch();
		WsJni.SetConnectDevice(WsJni.GetDevicesList().get(0));
	}

	private static String since(int n) {
		List<String> events = Host.events();
		return events.subList(n, events.size()).toString();
	}

	private static int count(String line) {
		int n = 0;
		for (String event : Host.events()) {
			if (event.equals(line)) {
				n++;
			}
		}
		return n;
	}

	private static String nextStarted(TabsActivity tabs) {
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** The floating menu's main button: the content frame's child after the layout's root. */
	private static View menuMainButton(LandscapeMirrorActivity mirror) {
		return ((ViewGroup) mirror.findViewById(android.R.id.content)).getChildAt(1);
	}

	/** The menu's sub buttons in order (home, back, menu): the content frame's last child holds them. */
	private static List<View> menuButtons(LandscapeMirrorActivity mirror) {
		ViewGroup content = (ViewGroup) mirror.findViewById(android.R.id.content);
		ViewGroup column = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		List<View> subs = new ArrayList<View>();
		for (int i = 0; i < column.getChildCount(); i++) {
			subs.add(column.getChildAt(i));
		}
		return subs;
	}

	private static org.robolectric.shadows.ShadowSensorManager sensors() {
		return shadowOf((SensorManager) Host.context().getSystemService(Context.SENSOR_SERVICE));
	}

	/** An accelerometer reading of the phone held at deg (OrientationEventListener's degrees). */
	private static void turn(int deg) {
		SensorManager sm = (SensorManager) Host.context().getSystemService(Context.SENSOR_SERVICE);
		double a = Math.toRadians(90 - deg);
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(SystemClock.elapsedRealtimeNanos())
				.setValues(new float[] { (float) (-9.81 * Math.cos(a)), (float) (9.81 * Math.sin(a)), 0 }).build());
	}
}
