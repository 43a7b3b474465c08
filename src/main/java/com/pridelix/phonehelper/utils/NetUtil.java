/*
 * Reads Wi-Fi connection details from WifiManager; getConnectedWifi is gated on
 * MobileOS.isWifiConnected, and getMacAddress is not.
 */
package com.pridelix.phonehelper.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 网络相关
 */
public class NetUtil {

	/**
	 * 当前连接的wifi信息,没有连接wifi时返回null
	 */
	public static WifiInfo getConnectedWifi(Context context) {
		// Returns a WifiInfo only while Wi-Fi is connected, so its callers can treat null as "not
		// on Wi-Fi".
		if (!MobileOS.isWifiConnected(context)) {
			return null;
		}
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager == null ? null : wifiManager.getConnectionInfo();
	}

	/**
	 * 本机wifi mac地址,取不到时返回空串
	 */
	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// No connection check here: a missing service, info or address all collapse to an empty
		// string.
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}
}
