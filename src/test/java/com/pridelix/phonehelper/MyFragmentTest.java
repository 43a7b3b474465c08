/*
 * Drives the my-helper tab of TabsActivity against a local MakerServer that reports versionCode 1.
 * It checks the feedback row's title and its unread badge, and that each of the four rows
 * (feedback, settings, frequent questions, about) opens its screen. It also checks that the badge
 * hides again once the count in Pref is reset to zero and the activity resumes. The server is
 * stopped in finally, so a failing assertion does not leave port 18765 taken for later tests.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridelix.phonehelper.utils.MobileOS;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.server.MakerServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J13: the my-helper tab opens its four screens and shows the unread reply number, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

	@Before
	public void setUp() {
		Host.reset();
		// Starting from zero, the later wait for 2 depends only on replies seen in this test, not
		// on a count left behind by another one.
		Pref.saveInt(Pref.FEEDBACK_NUM, 0, Host.context());
	}

	@Test
	public void rowsOpenTheirScreensAndTheUnreadNumberFollowsTheReplies() throws Exception {
		MakerServer server = MakerServer.start(18765, new File("target/server-store-myhelper"));
		server.set("versionCode", "1");
		try {
			rowsOpenTheirScreens();
		} finally {
			server.stop();
		}
	}

	private void rowsOpenTheirScreens() {
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		TabsActivity activity = controller.get();
		activity.findViewById(R.id.myhelper_tv).performClick();
		Host.advance(0);
		View feedback = activity.findViewById(R.id.user_feedback);
		TextView msg = (TextView) feedback.findViewById(R.id.msg_tv);
		assertEquals(activity.getString(R.string.my_feedback), ((TextView) feedback.findViewById(R.id.title_tv)).getText().toString());

		// The stand-in's two replies arrive while the page is shown: it counts them without a resume.
		Host.waitFor(() -> Pref.getInt(Pref.FEEDBACK_NUM, activity, 0) == 2);
		assertEquals(View.VISIBLE, msg.getVisibility());
		assertEquals("2", msg.getText().toString());

		feedback.performClick();
		assertOpened(activity, FeedBackActivity.class);
		activity.findViewById(R.id.settings).performClick();
		assertOpened(activity, SettingActivity.class);
		// The row list shares a parent with the feedback row. Row 0, the questions row, shows no
		// version text. Row 1, the about row, shows "v" plus the current version name.
		ListView list = (ListView) ((View) feedback.getParent()).findViewById(R.id.list);
		assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.ver_tv)).getText().toString());
		assertEquals("v" + MobileOS.getCurrentVersionName(activity),
				((TextView) list.getChildAt(1).findViewById(R.id.ver_tv)).getText().toString());
		// performItemClick takes the row view, its position and its id; positions 0 and 1 must
		// open FrequentQuestionActivity and AboutActivity.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertOpened(activity, FrequentQuestionActivity.class);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertOpened(activity, AboutActivity.class);

		// Resetting the count and then pausing and resuming checks that the badge is read again
		// from Pref on resume and is hidden at zero.
		Pref.saveInt(Pref.FEEDBACK_NUM, 0, activity);
		controller.pause().resume();
		assertEquals(View.GONE, msg.getVisibility());
	}

	private static void assertOpened(Activity activity, Class<?> screen) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call checks only
		// the screen opened since the previous call.
		assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
