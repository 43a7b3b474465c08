/*
 * Checks with Robolectric that LoadingActivity, once set up, leaves two devices in the search
 * list, clears the chosen device, opens TabsActivity exactly at the 2 s mark and finishes itself.
 * A second test checks that pressing back and destroying the activity before that mark keeps
 * anything from opening.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pridelix.jni.WsJni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * J1: the launcher screen starts the device search, clears the connection and opens the main
 * screen after 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void startsTheSearchClearsTheConnectionAndOpensTabsAfterTwoSeconds() {
		WsJni.StartDeviceSearch();
		// A device is chosen before the activity starts, so the null check below proves that the
		// start clears it, not that it was never set.
		WsJni.SetConnectDevice(WsJni.GetDevicesList().get(0));
		LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertEquals(2, WsJni.GetDevicesList().size());
		assertNull(WsJni.GetConnectDevice());

		// 1900 ms is under the 2000 ms delay, so nothing may have started yet; the next 100 ms
		// lands exactly on the mark.
		Host.advance(1900);
		assertNull(shadowOf(activity).getNextStartedActivity());
		Host.advance(100);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backDuringTheTwoSecondsOpensNothing() {
		ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		// Advancing the whole 2000 ms after back and destroy shows the pending start was dropped,
		// not just held back.
		Host.advance(2000);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
