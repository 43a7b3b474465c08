/*
 * Static helpers for app version, network state, a screen wake lock, the Wi-Fi name and the Wi-Fi
 * settings screen. The network checks go through ConnectivityManager and treat a missing service
 * or network info as no connection. getWifiSsid goes through NetUtil.getConnectedWifi, which first
 * calls isWifiConnected here.
 */
package com.pridelix.phonehelper.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * 系统相关信息
 */
public class MobileOS {

	public enum NetWorkEnum {
		Wifi, Mobile, NoConnection
	}

	/**
	 * Falls back to an empty string when the package lookup throws NameNotFoundException, so
	 * callers never see the exception.
	 */
	public static String getCurrentVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 当前网络状态
	 */
	public static NetWorkEnum getNetWorkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager, no active network, or a network that exists but is not
		// connected all give NoConnection.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetWorkEnum.NoConnection;
		}
		// Any connected type other than TYPE_WIFI, such as Ethernet, is reported as Mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetWorkEnum.Wifi : NetWorkEnum.Mobile;
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * 保持屏幕常亮的锁,调用方acquire/release
	 */
	@SuppressWarnings("deprecation")
	public static PowerManager.WakeLock getWakeLock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "PhoneHelper:mirror");
		// With reference counting off, repeated acquire calls do not stack, and one release frees
		// the lock.
		wakeLock.setReferenceCounted(false);
		return wakeLock;
	}

	/**
	 * 当前连接的wifi名称,没有连接wifi时返回null
	 */
	public static String getWifiSsid(Context context) {
		WifiInfo wifiInfo = NetUtil.getConnectedWifi(context);
		if (wifiInfo == null || wifiInfo.getSSID() == null) {
			return null;
		}
		// The SSID can come wrapped in double quotes, so every quote is removed. For example
		// "\"HomeWiFi\"" becomes HomeWiFi, and any quote inside the name is dropped as well.
		return wifiInfo.getSSID().replace("\"", "");
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Asks about the Wi-Fi network itself, so this can be true even when another network is
		// the active one.
		NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static void openWifiSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		// NEW_TASK lets a non-Activity context start the settings screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
