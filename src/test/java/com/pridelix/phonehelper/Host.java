package com.pridelix.phonehelper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.pridelix.jni.WsJni;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's side of a run: the phone's Wi-Fi (Robolectric shadows) and the boxes on it (the
 * WS_DEVICES file read by the native stand-in, whose WS_EVENTS file records what reached a box).
 */
public final class Host {
	private Host() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Puts the phone on Wi-Fi with the given SSID, or takes it off Wi-Fi when ssid is null. */
	public static void wifi(String ssid) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean on = ssid != null;
		NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setActiveNetworkInfo(on ? info : null);
		WifiManager wm = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		if (on) {
			shadowOf(wifiInfo).setSSID(ssid);
		}
		shadowOf(wm).setConnectionInfo(wifiInfo);
	}

	/** Lines "name,address,mac": the boxes the stand-in finds on the Wi-Fi. */
	public static void devices(String... lines) {
		write(System.getenv("WS_DEVICES"), String.join("\n", lines) + (lines.length > 0 ? "\n" : ""));
	}

	/** What reached a connected box since the last reset, one line per Post* call. */
	public static List<String> events() {
		try {
			File f = new File(System.getenv("WS_EVENTS"));
			return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Two boxes on the Wi-Fi, nothing connected, no events yet. */
	public static void reset() {
		wifi("HomeWiFi");
		devices("LivingRoomBox,127.0.0.1,AA:BB:CC:00:00:01", "BedroomBox,127.0.0.2,AA:BB:CC:00:00:02");
		WsJni.SetConnectDevice(null);
		WsJni.StopDeviceSearch();
		WsJni.ClearDevicesList();
		write(System.getenv("WS_EVENTS"), "");
		PhoneHelperApplication.diffTime = 0;
	}

	/** Lets worker threads run for ms while the main looper keeps handling what they post. */
	public static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A condition a test waits for. */
	public interface Check {
		boolean ok() throws Exception;
	}

	/** Runs the app until done holds, failing after about 15 s (the machine may be busy). */
	public static void waitFor(Check done) {
		long end = System.currentTimeMillis() + 15000;
		try {
			for (; !done.ok(); runFor(50)) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("still not done after 15 s");
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Advances the main looper's clock, running what falls due. */
	public static void advance(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private static void write(String path, String text) {
		try {
			Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
