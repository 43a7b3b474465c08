/*
 * Covers the app update flow against a local MakerServer on port 18765, with external storage
 * mounted. It tests AboutActivity's manual check, the checks made by TabsActivity, UpdateService
 * and LoadingActivity, and the download-complete broadcast that opens the package installer. The
 * server's versionCode and updateType settings choose between no update, an optional update with
 * update and cancel buttons, and a forced update whose confirm button downloads, opens the
 * installer and kills the process. Downloads go through Robolectric's DownloadManager shadow, and
 * the tests set its request status by hand to running, successful or failed.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.pridelix.phonehelper.service.UpdateService;
import com.pridelix.phonehelper.utils.DownloadUtil;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.widget.UpdateHintDialog;
import com.pridelix.server.MakerServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** J18..J21: the update check from the about screen, TabsActivity and UpdateService, and the finished download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The tests pass this URL to DownloadUtil and expect it in each download request; it points at
	 * the local server's download path.
	 */
	private static final String APK_URL = "http://127.0.0.1:18765/download/phonehelper.apk";

	private MakerServer server;
	private final Context context = Host.context();

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// The Download folder checked later lies on external storage, which is marked mounted here
		// for every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = MakerServer.start(18765, new File("target/server-store-update"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aboutCheckSaysNewestOrOffersTheDownload() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Before any server setting, the about screen must show version v1.0.
		assertTrue(((TextView) about.findViewById(R.id.ver_tv)).getText().toString().endsWith("v1.0"));
		server.set("versionCode", "1");
		server.clockOffsetSeconds = 600; // -101 first, then the check is re-signed with the server's time
		about.findViewById(R.id.check_new_ll).performClick();
		// versionCode 1 must give the is-newest toast; versionCode 2 below must give the update
		// dialog.
		Host.waitFor(() -> about.getString(R.string.is_newest_ver).equals(ShadowToast.getTextOfLatestToast()));

		server.set("versionCode", "2");
		about.findViewById(R.id.check_new_ll).performClick();
		UpdateHintDialog dialog = waitForUpdateDialog();
		dialog.findViewById(R.id.btn_update).performClick();
		// The update button must close the dialog, show the start toast and store the download id
		// and target file in Pref. The request kept under that id must carry APK_URL.
		assertFalse(dialog.isShowing());
		assertEquals("开始下载安装包", ShadowToast.getTextOfLatestToast());
		long id = Pref.getLong(Pref.DOWNLOAD_ID, context, -1);
		assertEquals(APK_URL, request(id).getUri().toString());
		assertTrue(Pref.getString(Pref.DOWNLOAD_URI, context, "").endsWith("/Download/phonehelper.apk"));
	}

	@Test
	public void aboutForcedUpdateDownloadsInstallsAndCloses() throws Exception {
		server.set("updateType", "1");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.check_new_ll).performClick();
		waitForUpdateDialog().findViewById(R.id.btn_confirm).performClick();
		// The forced path is expected to open the installer and kill the process; the test waits
		// for the kill before it reads the installer intent.
		Host.waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertInstallerOpened(shadowOf(about).getNextStartedActivity());
	}

	@Test
	public void serverDownFailsTheDownloadAndTheCheck() throws Exception {
		server.set("updateType", "1");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.check_new_ll).performClick();
		UpdateHintDialog dialog = waitForUpdateDialog();
		// Stopping the server after the dialog is shown makes the download itself fail, and the
		// process must then stay alive.
		server.stop();
		dialog.findViewById(R.id.btn_confirm).performClick();
		Host.waitFor(() -> "安装包下载失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// With the server still down, a second check must fail with its own toast.
		about.findViewById(R.id.check_new_ll).performClick();
		Host.waitFor(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()));
		server = MakerServer.start(18765, new File("target/server-store-update")); // for tearDown
	}

	@Test
	public void tabsAsksAtStartUnlessADownloadRuns() throws Exception {
		server.set("updateType", "1");
		long id = DownloadUtil.download(context, APK_URL);
		// A running download must keep TabsActivity from asking; runFor(1000) gives the check
		// time, and still no dialog may appear.
		request(id).setStatus(DownloadManager.STATUS_RUNNING);
		Robolectric.buildActivity(TabsActivity.class).setup();
		Host.runFor(1000);
		assertNull(ShadowDialog.getLatestDialog());

		// Once the earlier download is marked successful, a new TabsActivity asks, and confirming
		// installs as in the about case.
		request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		waitForUpdateDialog().findViewById(R.id.btn_confirm).performClick();
		Host.waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertInstallerOpened(shadowOf(tabs).getNextStartedActivity());
		assertEquals(1, asked()); // the first never asked, not even late
	}

	@Test
	public void updateServiceAsksUnlessADownloadRuns() {
		long id = DownloadUtil.download(context, APK_URL);
		request(id).setStatus(DownloadManager.STATUS_RUNNING);
		ServiceController<UpdateService> running = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		// With a download running, the service must stop itself without a dialog. startCommand's
		// second argument is the start id, 1 here and 2 below.
		Host.waitFor(() -> shadowOf(running.get()).isStoppedBySelf());
		assertNull(ShadowDialog.getLatestDialog());

		// A failed download does not count as running, so the second service asks and stays alive
		// while its dialog is shown.
		request(id).setStatus(DownloadManager.STATUS_FAILED);
		UpdateService service = Robolectric.buildService(UpdateService.class).create().startCommand(0, 2).get();
		waitForUpdateDialog();
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertEquals(1, asked()); // the first never asked, not even late
	}

	/** J30: LoadingActivity's own check: an optional update is asked; "not now" goes on to the main screen 2 s later. */
	@Test
	public void loadingAsksAnOptionalUpdateAndGoesOnAfterNotNow() {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		loading.myHandler.removeCallbacksAndMessages(null); // drops the start's own 2 s timer
		// No updateType is set in this test, and the test expects the optional dialog with a
		// cancel button.
		loading.appUpdate(loading, false, Util.getAdjustCurrentTime(), 0);
		waitForUpdateDialog().findViewById(R.id.btn_cancel).performClick();
		// 1999 ms after cancel nothing has opened; the next 1 ms reaches the 2 s mark, and
		// TabsActivity starts.
		Host.advance(1999);
		assertNull(shadowOf(loading).getNextStartedActivity());
		Host.advance(1);
		assertEquals(TabsActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		assertTrue(loading.isFinishing());
	}

	@Test
	public void downloadCompleteOpensTheInstallerOnlyForTheStoredId() {
		long id = DownloadUtil.download(context, APK_URL);
		String path = Pref.getString(Pref.DOWNLOAD_URI, context, "");
		// The first broadcast carries id + 1, which must be ignored: nothing starts and the stored
		// id stays.
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
		Host.advance(0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(id, Pref.getLong(Pref.DOWNLOAD_ID, context, -1));

		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Host.advance(0);
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(path, installer.getData().getPath());
		// After a match, the stored id resets to -1 and the URI to an empty string; each read uses
		// a different default to prove the values were written.
		assertEquals(-1, Pref.getLong(Pref.DOWNLOAD_ID, context, 0));
		assertEquals("", Pref.getString(Pref.DOWNLOAD_URI, context, null));
	}

	private ShadowDownloadManager.ShadowRequest request(long id) {
		// Looks up the shadow request for an id in the app's DownloadManager, so tests can read
		// its URI or set its status.
		return shadowOf(shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
	}

	/** The installer was opened on the APK the stand-in serves. */
	private static void assertInstallerOpened(Intent installer) throws Exception {
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The whole content of the file the installer opens must match
		// stubs/server/data/phonehelper.apk byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/phonehelper.apk").toPath()),
				Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
	}

	/** How many update dialogs were ever shown in this test. */
	private static long asked() {
		// getShownDialogs keeps every dialog shown since the shadows were reset, so an update
		// dialog that appeared late still counts.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpdateHintDialog).count();
	}

	private static UpdateHintDialog waitForUpdateDialog() {
		// Both conditions are needed, since the latest dialog may be an update dialog that was
		// already dismissed.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateHintDialog && ShadowDialog.getLatestDialog().isShowing());
		return (UpdateHintDialog) ShadowDialog.getLatestDialog();
	}
}
