/*
 * Robolectric tests of the feedback screen and of the reply count and dot on the tabs screen, run
 * against a local MakerServer whose problems() lists what was posted. setUp clears the DBHelper
 * singleton around closing the DBManager database and deletes the stored problems file before the
 * server starts. Several tests stop the server to force send failures. Others hold the DBManager
 * monitor, or a blocking task on ExecutorFactory's pool, to control when the history read finishes
 * compared with layout or with a send. rows() turns the adapter's items into short strings for
 * comparison.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridelix.phonehelper.db.DBHelper;
import com.pridelix.phonehelper.db.DBManager;
import com.pridelix.phonehelper.model.Feedback;
import com.pridelix.phonehelper.net.ExecutorFactory;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.server.MakerServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J16 feedback screen and J17 reply dot and count, against the maker's server stand-in; the -101 re-send of J29.
 * The stand-in has two replies on file for this phone's MAC and hands each out once per server run.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	private static final String REPLY = "您好，您反馈的连接问题已收到，请把盒子和手机连在同一个 Wi-Fi 下再试。";
	private MakerServer server;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		DBHelper.instance = null;
		DBManager.getInstance(Host.context()).closeDB();
		DBHelper.instance = null;
		// Deleting the stored problems means problems() counts only this test's sends.
		new File("target/server-store-feedback/problems.txt").delete();
		server = startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void sendShowsSendingThenSentAndTheHistoryWithRepliesOnTheNextVisit() throws Exception {
		ActivityController<FeedBackActivity> visit = Robolectric.buildActivity(FeedBackActivity.class).setup();
		FeedBackActivity activity = visit.get();
		// The two replies on file arrive at start, so the history shows two rows, one of them a
		// reply (role 1).
		Host.waitFor(() -> rows(activity).size() == 2);
		assertTrue(rows(activity).contains("1 " + REPLY));

		send(activity, "连不上盒子");
		// Right after the click the new row, at index 2 after the two history rows, shows its
		// progress bar while the post is in flight.
		assertEquals(View.VISIBLE, rowView(activity, 2).findViewById(R.id.sending_pb).getVisibility());
		// Row status values traced in these tests: 0 is sent, 1 is failed and 2 is being resent.
		Host.waitFor(() -> server.problems().size() == 1 && rows(activity).contains("0 0 连不上盒子"));
		assertTrue(server.problems().get(0).contains("\"problem\":\"连不上盒子\""));
		assertEquals(View.GONE, rowView(activity, 2).findViewById(R.id.sending_pb).getVisibility());
		// The test waits for the third stored row before closing, so the next visit reads a
		// complete history.
		Host.waitFor(() -> DBManager.getInstance(Host.context()).getFeedbacks(-1).size() == 3); // saved by a queued task
		visit.pause().stop().destroy();

		// The server has already handed out its replies in this run, so the reply row on this
		// visit can only come from the local database.
		FeedBackActivity next = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		Host.waitFor(() -> rows(next).size() == 3);
		assertTrue(rows(next).contains("1 " + REPLY));
		assertTrue(rows(next).contains("0 0 连不上盒子"));
	}

	@Test
	public void serverDownShowsFailedAndTheRetryDialogResends() throws Exception {
		// With the server stopped, the send fails and the row gets status 1 and a visible fail
		// icon.
		server.stop();
		FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		send(activity, "没有声音");
		Host.waitFor(() -> rows(activity).contains("0 1 没有声音"));
		View fail = rowView(activity, 0).findViewById(R.id.fail_iv);
		assertEquals(View.VISIBLE, fail.getVisibility());

		// The server is restarted before the retry so that the resend succeeds. The row moves to
		// status 2 at once, then to 0.
		server = startServer();
		fail.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_retry).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(rows(activity).contains("0 2 没有声音"));
		Host.waitFor(() -> server.problems().size() == 1 && rows(activity).contains("0 0 没有声音"));
	}

	@Test
	public void phoneClockTenMinutesOffIsSetFromTheServerAndTheSendRepeated() throws Exception {
		// Shifting the server clock by 600 s makes the first send be refused over the time. The
		// app must take diffTime from the server and send again, and problems() holding exactly
		// one entry shows that only one send was stored.
		server.clockOffsetSeconds = 600;
		FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		send(activity, "遥控没反应");
		Host.waitFor(() -> server.problems().size() == 1 && rows(activity).contains("0 0 遥控没反应"));
		// 2 s of slack covers the time between the two clocks being read.
		assertTrue(Math.abs(PhoneHelperApplication.diffTime - 600) <= 2);
	}

	@Test
	public void emptyBoxSendsNothing() {
		server.stop();
		FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		View send = activity.findViewById(R.id.send_iv);
		// The send button starts disabled while the box is empty, yet a click still shows the
		// enter-content toast and adds no row.
		assertFalse(send.isEnabled());
		send.performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(activity).size());
	}

	@Test
	public void localHistoryShowsWhenTheReadEndsAfterTheFirstLayout() throws Exception {
		server.stop();
		Feedback old = new Feedback();
		old.setContent("上周的问题");
		old.setTimestamp(1700000000);
		DBManager db = DBManager.getInstance(Host.context());
		db.addFeedback(old);
		ActivityController<FeedBackActivity> visit;
		// Holding the db monitor while setup runs keeps DBManager calls that lock it waiting until
		// setup has returned, so the list must update after its first layout.
		synchronized (db) { // the read ends after the screen is first laid out
			visit = Robolectric.buildActivity(FeedBackActivity.class).setup();
		}
		ListView list = (ListView) visit.get().findViewById(R.id.feedback_list);
		Host.waitFor(() -> list.getChildCount() == 1);
	}

	@Test
	public void aProblemSentBeforeTheHistoryIsReadStaysBelowIt() throws Exception {
		server.stop();
		Feedback old = new Feedback();
		old.setContent("上周的问题");
		old.setTimestamp(1700000000);
		DBManager.getInstance(Host.context()).addFeedback(old);
		// The pool is swapped for one thread, so the latch task runs first and holds back every
		// later task, including the history read, until countDown. The finally block puts the
		// original pool back.
		ExecutorService pool = ExecutorFactory.service;
		ExecutorFactory.service = Executors.newSingleThreadExecutor();
		CountDownLatch readMayRun = new CountDownLatch(1);
		ExecutorFactory.execute(() -> {
			try {
				readMayRun.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		try {
			FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
			send(activity, "没有声音");
			readMayRun.countDown();
			// The old entry must come before the failed new send, even though the send was added
			// to the list before the history was read.
			Host.waitFor(() -> rows(activity).equals(Arrays.asList("0 0 上周的问题", "0 1 没有声音")));
		} finally {
			ExecutorFactory.service = pool;
		}
	}

	@Test
	public void repliesAtStartSetTheDotAndOpeningFeedbackClearsIt() throws Exception {
		ActivityController<TabsActivity> tabs;
		synchronized (DBManager.getInstance(Host.context())) { // the database is busy while the replies come in
			tabs = Robolectric.buildActivity(TabsActivity.class).setup();
			// The wait runs inside the lock, so the count of 2 in Pref must be reached even while
			// DBManager calls that lock it are held back.
			Host.waitFor(() -> Pref.getInt(Pref.FEEDBACK_NUM, Host.context(), 0) == 2);
		}
		View dot = tabs.get().findViewById(R.id.myhelper_tv);
		// showDot is read by reflection from the myhelper_tv view.
		assertTrue((Boolean) ReflectionHelpers.getField(dot, "showDot"));
		// Pausing and resuming makes the tabs screen show the stored count on the feedback entry.
		tabs.pause().resume();
		TextView msg = (TextView) tabs.get().findViewById(R.id.user_feedback).findViewById(R.id.msg_tv);
		assertEquals("2", msg.getText().toString());

		tabs.get().findViewById(R.id.user_feedback).performClick();
		Intent open = shadowOf(tabs.get()).getNextStartedActivity();
		// The tabs screen is paused while the feedback screen is open. Resuming it after the
		// replies are shown must clear the dot and hide the count.
		tabs.pause();
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, open).setup().get();
		Host.waitFor(() -> rows(feedback).size() == 2);
		assertTrue(rows(feedback).contains("1 " + REPLY));
		tabs.resume();
		assertFalse((Boolean) ReflectionHelpers.getField(dot, "showDot"));
		assertEquals(View.GONE, msg.getVisibility());
	}

	@Test
	public void repliesOfTwoStartsAddUp() throws Exception {
		server.stop();
		// The server's data files are copied to a writable folder and passed through the
		// makerserver.data property, so replies.txt can be appended to later without touching the
		// originals. The property is cleared right after start.
		File data = new File("target/server-data-more");
		data.mkdirs();
		for (File f : new File("stubs/server/data").listFiles()) {
			Files.copy(f.toPath(), new File(data, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("makerserver.data", data.getPath());
		try {
			server = startServer();
		} finally {
			System.clearProperty("makerserver.data");
		}
		ActivityController<TabsActivity> first = Robolectric.buildActivity(TabsActivity.class).setup();
		Host.waitFor(() -> DBManager.getInstance(Host.context()).getFeedbacks(-1).size() == 2);
		first.pause().stop().destroy();

		// A third reply for the same MAC. The second start must add it to the two already stored,
		// taking the count to 3.
		Files.write(new File(data, "replies.txt").toPath(), "02:00:00:00:00:00,1700007200000,第三条回复\n"
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		Robolectric.buildActivity(TabsActivity.class).setup();
		Host.waitFor(() -> DBManager.getInstance(Host.context()).getFeedbacks(-1).size() == 3);
		assertEquals(3, Pref.getInt(Pref.FEEDBACK_NUM, Host.context(), 0));
	}

	private static MakerServer startServer() throws Exception {
		// Every test uses the same port and store folder. setUp deletes the stored problems before
		// the first start, but a restart within a test keeps them.
		MakerServer s = MakerServer.start(18765, new File("target/server-store-feedback"));
		s.set("versionCode", "1");
		return s;
	}

	private static void send(FeedBackActivity activity, String text) {
		((EditText) activity.findViewById(R.id.feedback_et)).setText(text);
		activity.findViewById(R.id.send_iv).performClick();
	}

	/** The rows shown: "role status content" for the user's, "role content" for replies. */
	private static List<String> rows(FeedBackActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.feedback_list);
		List<String> rows = new ArrayList<String>();
		// The loop walks the adapter rather than the child views, so rows not laid out still
		// count.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Feedback f = (Feedback) list.getAdapter().getItem(i);
			rows.add(f.getRole() == 0 ? "0 " + f.getStatus() + " " + f.getContent() : "1 " + f.getContent());
		}
		return rows;
	}

	/** The row as the list's adapter binds it now. */
	private static View rowView(FeedBackActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.feedback_list);
		// getView with no reused view binds a fresh row, so its visibility reflects the item as it
		// is now.
		return list.getAdapter().getView(position, null, list);
	}

}
