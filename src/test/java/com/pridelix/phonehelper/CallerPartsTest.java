/*
 * Robolectric tests for views and helpers that callers reuse. The first test routes every view
 * listener into one shared list, so a single final assertion checks which taps reached a callback
 * and in what order. The second starts a local MakerServer on port 18765, drives AppUpdateUtil and
 * RequestUtil against it, and stops it in finally.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridelix.phonehelper.loader.AppUpdateUtil;
import com.pridelix.phonehelper.utils.RequestUtil;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.widget.LoadingView;
import com.pridelix.phonehelper.widget.ModePopupWindow;
import com.pridelix.phonehelper.widget.TopHeaderView;
import com.pridelix.phonehelper.widget.UpdateHintDialog;
import com.pridelix.server.MakerServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J30: the parts made for callers, with their resources. */
@RunWith(RobolectricTestRunner.class)
public class CallerPartsTest {
	private Activity activity;

	@Before
	public void setUp() {
		Host.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** TopHeaderView, ModePopupWindow, LoadingView and UpdateHintDialog inflate and answer taps. */
	@Test
	public void viewsShowTheirStatesAndReportTaps() {
		final List<String> taps = new ArrayList<String>();
		TopHeaderView header = new TopHeaderView(activity);
		header.setOnHeaderClickListener(new TopHeaderView.onHeaderClickListener() {
			public void onIconClick(View v) {
				taps.add("icon");
			}

			public void onTitleClick(View v) {
				taps.add("title");
			}

			public void onSwitchClick(View v) {
				taps.add("switch");
			}
		});
		// Passing true shows the progress bar next to the title.
		header.setTitle("LivingRoomBox", true);
		assertEquals(View.VISIBLE, header.findViewById(R.id.progressbar).getVisibility());
		// Tapping the load area reports "title" and the switch icon reports "switch"; the icon
		// itself is never tapped, so "icon" must not appear.
		header.findViewById(R.id.load_ll).performClick();
		header.findViewById(R.id.switch_iv).performClick();

		// Setting the header as content attaches it to a window so it can anchor the popup.
		activity.setContentView(header);
		// The popup opens with TOUCH as the current mode, so the touch item must use the selected
		// colour.
		ModePopupWindow modes = new ModePopupWindow(activity, ModePopupWindow.Mode.TOUCH.value());
		modes.setOnModeSelectListener(new ModePopupWindow.onModeSelectListener() {
			public void onModeSelect(ModePopupWindow.Mode mode) {
				taps.add(mode.name());
			}
		});
		modes.showPopup(header);
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View content = popup.getContentView();
		assertEquals(activity.getResources().getColor(R.color.mode_select),
				((TextView) content.findViewById(R.id.touch)).getCurrentTextColor());
		assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.mode_select_bg_width), popup.getWidth());
		// Choosing mouse reports MOUSE and must dismiss the popup.
		content.findViewById(R.id.mouse).performClick();
		assertFalse(popup.isShowing());

		LoadingView loading = new LoadingView(activity);
		loading.setOnRetryListener(new LoadingView.onRetryListener() {
			public void onRetry() {
				taps.add("retry");
			}
		});
		// NO_DEVICE hides the retry button and shows the no-device text.
		loading.setLoadingMode(LoadingView.LoadingMode.NO_DEVICE);
		assertEquals(View.GONE, loading.findViewById(R.id.retry).getVisibility());
		assertEquals(activity.getString(R.string.loading_no_device),
				((TextView) loading.findViewById(R.id.loadTip)).getText().toString());
		loading.setLoadingMode(LoadingView.LoadingMode.NO_NETWORK);
		// Retry is clicked in NO_NETWORK mode, and its listener adds "retry".
		loading.findViewById(R.id.retry).performClick();
		// LOADING_SUCC hides the whole loading view.
		loading.setLoadingMode(LoadingView.LoadingMode.LOADING_SUCC);
		assertEquals(View.GONE, loading.getVisibility());
		// Entries must arrive in exactly this order, with no "icon" entry.
		assertEquals("[title, switch, MOUSE, retry]", taps.toString());

		// An optional update shows the two-button row and hides the single confirm button; cancel
		// must close the dialog.
		UpdateHintDialog optional = new UpdateHintDialog(activity, UpdateHintDialog.TYPE_OPTIONAL_UPDATE, "1.1");
		optional.show();
		assertEquals(View.VISIBLE, optional.findViewById(R.id.ll_update_operation).getVisibility());
		assertEquals(View.GONE, optional.findViewById(R.id.btn_confirm).getVisibility());
		optional.findViewById(R.id.btn_cancel).performClick();
		assertFalse(optional.isShowing());
		// A forced update with an empty version hides the two-button row and the hint, leaving
		// only confirm.
		UpdateHintDialog forced = new UpdateHintDialog(activity, UpdateHintDialog.TYPE_FORCE_UPDATE, "");
		assertEquals(View.GONE, forced.findViewById(R.id.ll_update_operation).getVisibility());
		assertEquals(View.GONE, forced.findViewById(R.id.tv_hint).getVisibility());
		assertEquals(View.VISIBLE, forced.findViewById(R.id.btn_confirm).getVisibility());
	}

	/** AppUpdateUtil.update needs storage and Wi-Fi, then installs what it downloaded; getHttpRequestParam signs a request the server takes. */
	@Test
	public void updateDownloadsAndSignedParamsAreAccepted() throws Exception {
		MakerServer server = MakerServer.start(18765, new File("target/server-store-callerparts"));
		try {
			String url = "http://127.0.0.1:18765/download/phonehelper.apk";
			// With storage removed, update must stop at the no-storage toast before any download.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			AppUpdateUtil.update(activity, url, "phonehelper.apk");
			assertEquals("没有存储卡，不能下载安装！", ShadowToast.getTextOfLatestToast());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// With storage present but no Wi-Fi, update must stop at the network toast.
			Host.wifi(null);
			AppUpdateUtil.update(activity, url, "phonehelper.apk");
			assertEquals("当前网络不可用，请连接网络！！", ShadowToast.getTextOfLatestToast());

			Host.wifi("HomeWiFi");
			// With Wi-Fi the download runs off the main thread, so waitFor holds until the
			// installer intent is started.
			AppUpdateUtil.update(activity, url, "phonehelper.apk");
			Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			Intent installer = shadowOf(activity).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", installer.getType());
			// The file handed to the installer must match the bytes the server serves, byte for
			// byte.
			assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/phonehelper.apk").toPath()),
					Files.readAllBytes(new File(installer.getData().getPath()).toPath()));

			// Parameters from RequestUtil are built with the adjusted time and form-encoded as
			// UTF-8. A returnCode of 1 in the reply means the server accepted them.
			String form = URLEncodedUtils.format(
					RequestUtil.getHttpRequestParam(activity, "{}", Util.getAdjustCurrentTime()), "UTF-8");
			HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:18765/api/getConfig").openConnection();
			post.setDoOutput(true);
			post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			String answer = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(answer, answer.contains("\"returnCode\":1"));
		} finally {
			server.stop();
		}
	}
}
