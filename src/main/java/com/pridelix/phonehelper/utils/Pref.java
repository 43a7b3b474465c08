/*
 * Wraps one shared preferences file named "pref", opened with MODE_MULTI_PROCESS, behind typed get
 * and save helpers keyed by the constants below. The last connected device is remembered per Wi-Fi
 * network: its JSON is stored under the MD5 of the current SSID. Each network therefore keeps its
 * own entry, and reading on another network returns that network's device.
 */
package com.pridelix.phonehelper.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.pridelix.jni.util.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class Pref {

	final static String PREFS_NAME = "pref";

	public final static String NEWEST = "newest";
	public final static String LOG_REPORT_CYCLE = "log_report_cycle";
	public final static String LOG_REPORT_URL = "log_report_url";
	public final static String FEEDBACK_NUM = "feedback_num";
	public final static String ROCK_FEEDBACK = "feedback";
	public final static String BODY_SENSE = "body_sense";
	public final static String GRAVITY_SENSE = "gravity_sense";
	public final static String LANDSCAPE_MIRROR="landscape_mirror";
	public final static String KEYPAD_ENTRY="keypad_entry";

	public final static String AMS_URL = "ams_url";
	public final static String PROJECT_NAME = "project_name";
	public final static String LAST_CONNECTED_DEVICE = "last_connected_device";

	/**
	 * Written by DownloadUtil.download; the id is read back by DownloadUtil.getDownloadStatus.
	 */
	public final static String DOWNLOAD_ID = "download_id";
	public final static String DOWNLOAD_URI = "download_uri";

	
	/**
	 * MODE_MULTI_PROCESS makes each getSharedPreferences call reload the file if another process
	 * changed it; the mode needs API 11, matching the TargetApi annotation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static SharedPreferences getSettings(Context contex) {
		return contex.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
	}

	public static String getString(final String key, final Context context, final String defaultValue) {
		SharedPreferences settings = getSettings(context);
		return settings.getString(key, defaultValue);
	}

	public static boolean getBoolean(final String key, final Context context, final boolean defaultValue) {
		SharedPreferences settings = getSettings(context);
		return settings.getBoolean(key, defaultValue);
	}

	/**
	 * Returns defaultValue when the key is absent; a key stored with another type throws
	 * ClassCastException.
	 */
	public static int getInt(final String key, final Context context, final int defaultValue) {
		SharedPreferences settings = getSettings(context);
		return settings.getInt(key, defaultValue);
	}

	public static long getLong(final String key, final Context context, final long defaultValue) {
		SharedPreferences settings = getSettings(context);
		return settings.getLong(key, defaultValue);
	}

	/**
	 * commit writes to disk before returning and gives true only if the write succeeded, so each
	 * save blocks the calling thread.
	 */
	public static boolean saveString(final String key, final String value, final Context context) {
		Editor settingsEditor = getSettings(context).edit();
		settingsEditor.putString(key, value);
		return settingsEditor.commit();
	}

	public static boolean saveBoolean(final String key, final boolean value, final Context context) {
		Editor settingsEditor = getSettings(context).edit();
		settingsEditor.putBoolean(key, value);
		return settingsEditor.commit();
	}

	public static boolean saveInt(final String key, final int value, final Context context) {
		Editor settingsEditor = getSettings(context).edit();
		settingsEditor.putInt(key, value);
		return settingsEditor.commit();
	}
	
	public static boolean saveLong(final String key, final long value, final Context context) {
		Editor settingsEditor = getSettings(context).edit();
		settingsEditor.putLong(key, value);
		return settingsEditor.commit();
	}

	/**
	 * Returns false when deviceInfo is null, the SSID is empty or hashing throws; otherwise
	 * returns the result of the write.
	 */
	public static boolean saveConnectedDeviceInfo(DeviceInfo deviceInfo, Context context) {
		if (deviceInfo != null) {
			String deviceInfoStr = JSON.toJSONString(deviceInfo);
			String ssid = MobileOS.getWifiSsid(context);
			if (!TextUtils.isEmpty(ssid)) {
				try {
					String key = Util.getMD5(ssid);
					return saveString(key, deviceInfoStr, context);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when there is no SSID, nothing is stored for it or hashing throws; otherwise
	 * the stored JSON is parsed back into a DeviceInfo.
	 */
	public static DeviceInfo getLastConnectedDeviceInfo(Context context) {
		String ssid = MobileOS.getWifiSsid(context);
		if (!TextUtils.isEmpty(ssid)) {

			try {
				String key = Util.getMD5(ssid);
				String deviceStr = getString(key, context, "");
				if (!TextUtils.isEmpty(deviceStr)) {
					return JSON.parseObject(deviceStr, DeviceInfo.class);
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
