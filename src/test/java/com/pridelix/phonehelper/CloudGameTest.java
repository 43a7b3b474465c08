/*
 * Robolectric tests for the cloud game list fragment, the game detail screen, launching the
 * external player, and logging player broadcasts. Tests that need games start a local MakerServer
 * on port 18765, and tearDown stops it. The fragment is hosted in a plain FragmentActivity through
 * host(). The player package is added to or removed from the shadow package manager to choose
 * which start path runs.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pridelix.jni.WsJni;
import com.pridelix.phonehelper.model.Game;
import com.pridelix.phonehelper.utils.CloudGameUtils;
import com.pridelix.server.MakerServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J27 cloud games (hosted as a caller would host the fragment) and J22 player messages. */
@RunWith(RobolectricTestRunner.class)
public class CloudGameTest {
	private static final String PLAYER = "com.ubitus.netcenter.player";
	private MakerServer server;

	@Before
	public void setUp() {
		Host.reset();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/** J27: the list from the server, a row opens the detail, start runs the player with the box's MAC. */
	@Test
	public void listOpensDetailAndStartsThePlayerOnTheBox() throws Exception {
		server = MakerServer.start(18765, new File("target/server-store-cloudgame"));
		FragmentActivity host = host();
		ListView list = (ListView) host.findViewById(R.id.game_list);
		// Waits for the four games from the server, then lets posted UI work run so the loading
		// panel is hidden.
		Host.waitFor(() -> list.getCount() == 4);
		Host.advance(0);
		assertEquals(View.INVISIBLE, host.findViewById(R.id.load_ll).getVisibility());
		assertEquals(View.INVISIBLE, host.findViewById(R.id.progressBar).getVisibility());

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent sent = shadowOf(host).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), sent.getComponent().getClassName());
		// The intent is written to a Parcel and read back, so the Game extra must survive
		// parceling rather than pass as a shared reference.
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class,
				Intent.CREATOR.createFromParcel(parcel)).setup().get();
		assertEquals("拉力赛车游戏，用手柄在泥地和雪地上漂移过弯。",
				((TextView) detail.findViewById(R.id.desc_tv)).getText().toString());
		assertEquals("赛车", ((TextView) detail.findViewById(R.id.game_type_tv)).getText().toString());
		assertEquals(R.drawable.game_icon_1, resId(detail.findViewById(R.id.game_logo_iv)));
		assertEquals(R.drawable.game1, resId(detail.findViewById(R.id.game_thumbnail_iv)));
		// Five star views, where the fourth is filled and the fifth is empty.
		LinearLayout stars = (LinearLayout) detail.findViewById(R.id.game_rank_ll);
		assertEquals(5, stars.getChildCount());
		assertEquals(R.drawable.star_hover, resId(stars.getChildAt(3)));
		assertEquals(R.drawable.star, resId(stars.getChildAt(4)));

		installPlayer();
		// Search and connect to the first device found, so the launch intent can carry the
		// connected box's MAC in accountIdPrivileges.
		WsJni.StartDeviceSearch();
		WsJni.SetConnectDevice(WsJni.GetDevicesList().get(0));
		detail.findViewById(R.id.game_start_iv).performClick();
		Intent player = shadowOf(detail).getNextStartedActivity();
		assertEquals(PLAYER, player.getComponent().getPackageName());
		assertEquals("WRCPowerslide", player.getStringExtra("gameId"));
		assertEquals("AABBCC000001", player.getStringExtra("accountIdPrivileges"));
	}

	/** J27 start without a box, without the player (installs the asset), and with the asset missing. */
	@Test
	public void startNeedsABoxOrInstallsThePlayer() throws Exception {
		// The game is parsed from inline JSON, and no device is connected in this test.
		Game game = new Gson().fromJson("{\"id\":\"RealBoxing\",\"name\":\"真实拳击\",\"ranking\":\"3.5\","
				+ "\"description\":\"拳击\",\"attributes\":{\"genre\":\"体育\",\"price\":\"免费\"}}", Game.class);
		Intent intent = new Intent(Host.context(), GameDetailActivity.class).putExtra(CloudGamePatternFragment.GAME, game);
		final GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
		View start = detail.findViewById(R.id.game_start_iv);

		installPlayer();
		// With the player installed but no box connected, start must toast the connect-first
		// message and launch nothing.
		start.performClick();
		assertEquals(detail.getString(R.string.link_device_first), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(detail).getNextStartedActivity());

		// Without the player, the bundled asset is copied off the main thread and the installer is
		// opened on the copy.
		shadowOf(detail.getPackageManager()).deletePackage(PLAYER);
		start.performClick();
		Host.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent installer = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		String copied = new String(Files.readAllBytes(new File(installer.getData().getPath()).toPath()),
				StandardCharsets.UTF_8);
		// The copied file must begin with the asset's own text.
		assertTrue(copied.startsWith("Placeholder, not an APK"));

		// Overrides getResources so that gc_player_apk_name maps to an asset name that does not
		// exist, while every other string still comes from the real resources.
		Context noAsset = new ContextWrapper(detail) {
			@Override
			public Resources getResources() {
				final Resources real = detail.getResources();
				return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.gc_player_apk_name ? "missing.apk" : real.getString(id);
					}
				};
			}
		};
		CloudGameUtils.startCloudGame(noAsset, game);
		Host.waitFor(() -> "安装失败：文件丢失".equals(ShadowToast.getTextOfLatestToast())); // from InstallAssetsApp's thread
		// A failed copy must not start the installer.
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	/** J27 error paths: no Wi-Fi, a failed list (retry panel), then a game with no id has no icon of its own. */
	@Test
	public void retryPanelForNoWifiAndAFailedList() throws Exception {
		// A data directory with the server properties but no games.json, so the list request
		// fails.
		File data = new File("target/server-data-cloudgame");
		data.mkdirs();
		Files.copy(new File("stubs/server/data/server.properties").toPath(), new File(data, "server.properties").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		File games = new File(data, "games.json");
		games.delete();
		// The property points the server at this directory while it starts and is cleared right
		// after.
		System.setProperty("makerserver.data", data.getPath());
		try {
			server = MakerServer.start(18765, new File("target/server-store-cloudgame"));
		} finally {
			System.clearProperty("makerserver.data");
		}

		// With no Wi-Fi the panel shows at once, and retry must toast the no-Wi-Fi message.
		Host.wifi(null);
		FragmentActivity host = host();
		View panel = host.findViewById(R.id.load_ll);
		assertEquals(View.VISIBLE, panel.getVisibility());
		host.findViewById(R.id.retry).performClick();
		assertEquals(host.getString(R.string.search_no_connect_wifi), ShadowToast.getTextOfLatestToast());

		Host.wifi("HomeWiFi");
		// With Wi-Fi, retry hides the panel while loading; the failed request brings it back with
		// the progress bar hidden.
		host.findViewById(R.id.retry).performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		Host.waitFor(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, host.findViewById(R.id.progressBar).getVisibility());

		// Two games are written; the second has an empty id.
		Files.write(games.toPath(), ("[{\"id\":\"RealBoxing\",\"name\":\"真实拳击\",\"ranking\":\"3.5\",\"attributes\":{}},"
				+ "{\"id\":\"\",\"name\":\"无图\",\"ranking\":\"2\",\"attributes\":{}}]").getBytes(StandardCharsets.UTF_8));
		host.findViewById(R.id.retry).performClick();
		ListView list = (ListView) host.findViewById(R.id.game_list);
		Host.waitFor(() -> list.getCount() == 2);
		Host.advance(0);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		// The list icon is chosen by game id. The empty id falls back to the launcher icon, and
		// the detail screen then shows no logo at all.
		assertEquals(R.drawable.game_icon_7, resId(list.getChildAt(0).findViewById(R.id.game_logo_iv)));
		assertEquals(R.drawable.ic_launcher, resId(list.getChildAt(1).findViewById(R.id.game_logo_iv)));
		list.performItemClick(list.getChildAt(1), 1, 1);
		GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class,
				shadowOf(host).getNextStartedActivity()).setup().get();
		assertEquals("无图", ((TextView) detail.findViewById(R.id.game_name_tv)).getText().toString());
		assertNull(((ImageView) detail.findViewById(R.id.game_logo_iv)).getDrawable());
	}

	/** J22: the receiver is registered for the player's action and logs the message. */
	@Test
	public void playerMessageIsLogged() {
		// Clears earlier log entries so that get(0) is this broadcast's line.
		ShadowLog.clear();
		Host.context().sendBroadcast(new Intent("gc.player.intent.action.MESSAGE").putExtra("msgtype", 0)
				.putExtra("msgcontent", "probe failed"));
		Host.advance(0);
		// The receiver must log the message type and content in exactly this format under its tag.
		assertEquals("Notification from GC palyer, type = 0,msg is probe failed",
				ShadowLog.getLogsForTag("GCMsgBroadcastReceiver").get(0).msg);
	}

	private static FragmentActivity host() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Commits the fragment into the content view; the commit runs asynchronously, so
		// Host.advance(0) lets it complete before views are looked up.
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, CloudGamePatternFragment.newInstance("cloud")).commit();
		Host.advance(0);
		return host;
	}

	private static void installPlayer() {
		PackageInfo info = new PackageInfo();
		info.packageName = PLAYER;
		// Registering the package makes the package manager report the player as installed.
		shadowOf(Host.context().getPackageManager()).installPackage(info);
	}

	private static int resId(View image) {
		// Fails if the view has no drawable; otherwise returns the resource id the drawable was
		// created from.
		assertNotNull(((ImageView) image).getDrawable());
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}
}
