/*
 * Checks with Robolectric that TabsActivity opens on page 1 and that the my-helper tab moves it to
 * page 2 and swaps the header tool icons. The cloud-game tab must leave the page alone and show a
 * toast. MonitorDeviceService must start after 2 s and be stopped on destroy. A second back press
 * must finish the activity, while the first only shows a toast.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.pridelix.phonehelper.service.MonitorDeviceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * J2: the main screen's tabs, header tools, monitor service (started after 2 s, stopped on
 * destroy) and double back to exit.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void tabsChangeThePageAndTheHeaderTools() {
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		TabsActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		View tool1 = activity.findViewById(R.id.tool1_iv);
		// Page 1 is the page the ctrl tab selects, and page 2 is the my-helper tab's page.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, tool1.getVisibility());

		activity.findViewById(R.id.myhelper_tv).performClick();
		Host.advance(0);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, tool1.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tool2_iv).getVisibility());

		activity.findViewById(R.id.cloudgame_tv).performClick();
		// The cloud-game tab keeps page 2, so its toast is the only effect of the tap.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.function_is_developing), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.ctrl_tv).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, tool1.getVisibility());

		// 2000 ms is the delay the test expects before the service start; destroy must then queue
		// a stop for the same service class.
		Host.advance(2000);
		assertEquals(MonitorDeviceService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		controller.destroy();
		assertEquals(MonitorDeviceService.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void backTwiceExits() {
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		pressBack(activity);
		// The first press only warns, so the activity must still be running.
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	private static void pressBack(TabsActivity activity) {
		// A full down and up pair is dispatched, as a real key press gives both.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.advance(0);
	}
}
