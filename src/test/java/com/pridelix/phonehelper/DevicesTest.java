/*
 * Robolectric tests of how the app finds, connects and watches boxes on the current Wi-Fi, driven
 * through Host, which sets the Wi-Fi name and the list of boxes a device search finds. Each test
 * resets Host and clears the "pref" shared preferences so that no remembered box carries over.
 * Tests that start MonitorDeviceService keep its controller in a field so that tearDown destroys
 * it. Screens are read through small helpers: title() reads the header title, openPopup() clicks
 * load_ll and returns the popup's content view, and latestPopup() asks the application shadow for
 * the newest PopupWindow.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridelix.jni.WsJni;
import com.pridelix.phonehelper.service.MonitorDeviceService;
import com.pridelix.phonehelper.utils.Pref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** J3 search and auto-connect, J4 the device popup, J5 the device list screen, on the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	/**
	 * Each box string has the form name,IP,MAC. The popup shows the IP, and after a connect the
	 * header title shows the name.
	 */
	private static final String LIVING = "LivingRoomBox,127.0.0.1,AA:BB:CC:00:00:01";
	private static final String BEDROOM = "BedroomBox,127.0.0.2,AA:BB:CC:00:00:02";
	/**
	 * Set only by the tests that start the monitor service and null otherwise, which is why
	 * tearDown checks it first.
	 */
	private ServiceController<MonitorDeviceService> service;

	@Before
	public void setUp() {
		Host.reset();
		// Clearing "pref" removes any saved last box, so tests that skip saveLastBox start with no
		// remembered box.
		Host.context().getSharedPreferences("pref", 0).edit().clear().commit();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void searchConnectsTheLastBoxOfThisWifi() {
		// The saved box is the second of the two boxes listed later. A connect to BedroomBox
		// therefore shows that the saved MAC chose it, not the list order.
		saveLastBox("BedroomBox", "AA:BB:CC:00:00:02");
		// With an empty list during create the title stays at the searching text. The boxes appear
		// only after create and before start.
		Host.devices();
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).create();
		TabsActivity activity = controller.get();
		assertEquals(activity.getString(R.string.searching_devices), title(activity));

		// the boxes show up while SearchDevicesThread polls
		Host.devices(LIVING, BEDROOM);
		// The connect comes from the background search, so the test polls with waitFor instead of
		// asserting right away.
		controller.start().postCreate(null).resume().visible();
		Host.waitFor(() -> WsJni.GetConnectDevice() != null);
		assertEquals("BedroomBox", WsJni.GetConnectDevice().getDeviceName());
		assertEquals("BedroomBox", title(activity));
		// The toast text is the success string followed by the box name in double quotes.
		assertEquals(activity.getString(R.string.connect_device_success) + "\"BedroomBox\"",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutWifiNoSearchAndTheToastAtMostOnceIn3s() {
		// wifi(null) means no Wi-Fi connection. Setup then shows the no-device title and the
		// no-Wi-Fi toast, and the device list stays empty.
		Host.wifi(null);
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		assertEquals(activity.getString(R.string.no_connect_device), title(activity));
		assertEquals(activity.getString(R.string.search_no_connect_wifi), ShadowToast.getTextOfLatestToast());
		assertEquals(0, WsJni.GetDevicesList().size());

		View popup = openPopup(activity);
		popup.findViewById(R.id.refresh).performClick();
		// The toast count is taken after the first refresh and compared after the second, which
		// checks that two quick refreshes show at most one new toast.
		int toasts = ShadowToast.shownToastCount();
		popup.findViewById(R.id.refresh).performClick();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.search_no_connect_wifi), text(popup, R.id.wifi_name_tv));
		assertEquals(View.VISIBLE, popup.findViewById(R.id.no_devices_rl).getVisibility());

		// Help closes the popup and opens the FAQ with position 0.
		popup.findViewById(R.id.help_btn).performClick();
		assertFalse(latestPopup().isShowing());
		Intent faq = shadowOf(activity).getNextStartedActivity();
		assertEquals(FrequentQuestionActivity.class.getName(), faq.getComponent().getClassName());
		assertEquals(0, faq.getIntExtra("position", -1));
	}

	@Test
	public void withNoBoxNoDeviceAfterTheRetriesThenRefreshFindsOne() {
		Host.devices();
		// With an empty list the screen shows no device only after its retries. The check of at
		// least 4000 ms shows that it does not give up sooner.
		long start = System.currentTimeMillis();
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		Host.waitFor(() -> activity.getString(R.string.no_connect_device).equals(title(activity)));
		assertTrue(System.currentTimeMillis() - start >= 4000);

		View popup = openPopup(activity);
		assertEquals(View.VISIBLE, popup.findViewById(R.id.no_devices_rl).getVisibility());
		Host.devices(LIVING);
		// Once a box is listed, refresh connects it by the time the click returns: the title and
		// the hidden no-devices row are checked without waitFor.
		popup.findViewById(R.id.refresh).performClick();
		assertEquals("LivingRoomBox", title(activity));
		assertEquals(View.GONE, popup.findViewById(R.id.no_devices_rl).getVisibility());
	}

	@Test
	public void aBoxThatGoesAwayShowsTheDisconnectToastAndSearchesAgain() {
		// After reset both boxes are listed and none is saved, so setup connects LivingRoomBox,
		// the first listed.
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		assertEquals("LivingRoomBox", title(activity));
		// The monitor is created first, then the list is cut to BedroomBox. startCommand makes the
		// monitor notice that the connected box is gone; the disconnect toast follows and the
		// remaining box gets connected.
		service = Robolectric.buildService(MonitorDeviceService.class).create();
		Host.devices(BEDROOM);
		service.startCommand(0, 1);
		Host.waitFor(() -> "BedroomBox".equals(title(activity)));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.device_disconnected)));
	}

	@Test
	public void aBoxConnectedElsewhereIsNamedWhenTheMonitorReportsIt() {
		Host.wifi(null);
		// The tabs screen starts with no Wi-Fi and so has no device. The box is then connected
		// directly through WsJni, outside the screen, so only the monitor's report can update the
		// title.
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		assertEquals(activity.getString(R.string.no_connect_device), title(activity));
		Host.wifi("HomeWiFi");
		service = Robolectric.buildService(MonitorDeviceService.class).create();
		WsJni.StartDeviceSearch();
		WsJni.SetConnectDevice(WsJni.GetDevicesList().get(0));
		service.startCommand(0, 1);
		Host.waitFor(() -> "LivingRoomBox".equals(title(activity)));
	}

	@Test
	public void aNetworkChangeSearchesTheNewWifi() {
		// A sticky CONNECTIVITY_ACTION is already present when the activity registers its
		// receiver, so the receiver gets it at once. The title must still be the saved BedroomBox.
		Host.context().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		saveLastBox("BedroomBox", "AA:BB:CC:00:00:02");
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		assertEquals("BedroomBox", title(activity));

		// the box saved for HomeWiFi is not the last box of OfficeWiFi: the first listed is taken
		Host.wifi("OfficeWiFi");
		Host.devices("OfficeBox,127.0.0.3,AA:BB:CC:00:00:03", BEDROOM);
		// Host.advance(0) lets the work started by the broadcast run before the title is read.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.advance(0);
		assertEquals("OfficeBox", title(activity));
	}

	@Test
	public void popupListsTheBoxesAndConnectsTheTappedOne() {
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		View popup = openPopup(activity);
		// WifiInfo gives the SSID in quotes
		assertEquals(activity.getString(R.string.current_wifi_txt) + "\"HomeWiFi\"", text(popup, R.id.wifi_name_tv));
		ListView list = (ListView) popup.findViewById(R.id.list);
		// The two default boxes give two rows, and row 0 is the connected LivingRoomBox.
		assertEquals(2, list.getChildCount());
		assertEquals("127.0.0.2", text(list.getChildAt(1), R.id.ip_tv));
		assertEquals("已连接", text(list.getChildAt(0), R.id.status_iv));

		// a box gone from the Wi-Fi refuses the connect: nothing changes
		Host.devices(LIVING);
		list.getChildAt(1).findViewById(R.id.status_iv).performClick();
		assertEquals("LivingRoomBox", title(activity));
		// A refused tap saves nothing, so there is still no last box in Pref.
		assertNull(Pref.getLastConnectedDeviceInfo(activity));

		Host.devices(LIVING, BEDROOM);
		list.getChildAt(1).findViewById(R.id.status_iv).performClick();
		// The successful connect is only seen after advance(0), unlike the refused one.
		Host.advance(0);
		assertEquals("BedroomBox", title(activity));
		assertEquals("BedroomBox", Pref.getLastConnectedDeviceInfo(activity).getDeviceName());
		// The tapped row's status column now shows the connected label that row 0 showed before.
		assertEquals("已连接", text(list.getChildAt(1), R.id.status_iv));

		// The Wi-Fi settings button also closes the popup before starting the system Wi-Fi
		// settings.
		popup.findViewById(R.id.wifi_setting_btn).performClick();
		assertFalse(latestPopup().isShowing());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void deviceListConnectsTheTappedBoxAndCloses() {
		DevicesDetailActivity activity = Robolectric.buildActivity(DevicesDetailActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		// The list fills from a background search, so the test waits for both rows.
		Host.waitFor(() -> list.getChildCount() == 2);
		// This screen shows the SSID with its quotes and no label before it, unlike the popup.
		assertEquals("\"HomeWiFi\"", text(activity.getWindow().getDecorView(), R.id.wifi_name_tv));
		// The status view is visible on row 0, the box already connected.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.status_iv).getVisibility());

		// a box gone from the Wi-Fi refuses the connect: a toast, and the screen stays
		Host.devices(LIVING);
		shadowOf(list).performItemClick(1);
		assertEquals(activity.getString(R.string.connect_device_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		Host.devices(LIVING, BEDROOM);
		// With both boxes listed again, the same tap connects, saves the box as the last connected
		// one and finishes the screen.
		shadowOf(list).performItemClick(1);
		assertEquals("BedroomBox", WsJni.GetConnectDevice().getDeviceName());
		assertEquals("BedroomBox", Pref.getLastConnectedDeviceInfo(activity).getDeviceName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deviceListShowsTheNotFoundRowThenRefreshLists() {
		Host.devices();
		DevicesDetailActivity activity = Robolectric.buildActivity(DevicesDetailActivity.class).setup().get();
		// The not-found toast marks the end of the empty search. After it, the list's empty view
		// shows the not-found row.
		Host.waitFor(() -> activity.getString(R.string.search_no_found_device).equals(ShadowToast.getTextOfLatestToast()));
		ListView list = (ListView) activity.findViewById(R.id.list);
		View empty = list.getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(activity.getString(R.string.not_found_device), text(empty, R.id.device_tv));

		Host.devices(LIVING);
		// Refresh starts a new search that now finds LivingRoomBox, so the empty view hides and
		// one row appears.
		activity.findViewById(R.id.refresh).performClick();
		Host.waitFor(() -> list.getChildCount() == 1);
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals("LivingRoomBox", text(list.getChildAt(0), R.id.device_tv));
	}

	/**
	 * Stores a box with only a name and a MAC as the last connected one; the assert fails if Pref
	 * reports that the save failed.
	 */
	private static void saveLastBox(String name, String mac) {
		com.pridelix.jni.util.DeviceInfo box = new com.pridelix.jni.util.DeviceInfo();
		box.setDeviceName(name);
		box.setDeviceMac(mac);
		assertTrue(Pref.saveConnectedDeviceInfo(box, Host.context()));
	}

	private static View openPopup(Activity activity) {
		// load_ll is the header area that opens the device popup. advance(0) lets the popup show
		// before it is checked.
		activity.findViewById(R.id.load_ll).performClick();
		Host.advance(0);
		assertTrue(latestPopup().isShowing());
		return latestPopup().getContentView();
	}

	private static PopupWindow latestPopup() {
		// The popup is looked up on the application shadow, so it is found whichever window
		// created it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String title(Activity activity) {
		// The title is looked up inside the header view, not across the whole activity.
		return text(activity.findViewById(R.id.header), R.id.title_tv);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
