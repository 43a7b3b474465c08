/*
 * Shared static helpers. Device search, connecting and the connected check go through WsJni, whose
 * connection state they read or change. StartDeviceSearch checks MobileOS for Wi-Fi before calling
 * the native layer. The remaining methods are stateless wrappers over the platform: version code,
 * URLs built from resources, the package installer, sensors, animation, MD5 and date parsing.
 */
package com.pridelix.phonehelper.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pridelix.jni.WsJni;
import com.pridelix.jni.util.DeviceInfo;
import com.pridelix.phonehelper.PhoneHelperApplication;
import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.model.ConnectSame;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 通用工具类
 */
public class Util {

	/**
	 * 开启设备搜索
	 * @return -1 没有连接wifi,否则为底层返回值(1 表示搜索已开启)
	 */
	public static int StartDeviceSearch(Context context) {
		// Wi-Fi is checked first, so the native search is never started without it, and -1 marks
		// that case.
		if (!MobileOS.isWifiConnected(context)) {
			return -1;
		}
		return WsJni.StartDeviceSearch();
	}

	/**
	 * 连接设备,传入null时断开当前连接
	 * @param connectSame 不为空时,记录要连接的设备是否就是当前已连接的设备
	 */
	public static boolean SetConnectDevice(DeviceInfo dev, ConnectSame connectSame) {
		// A null device asks the native layer to disconnect; connectSame is left untouched in that
		// case.
		if (dev == null) {
			return WsJni.SetConnectDevice(null);
		}
		if (connectSame != null) {
			// The comparison runs before SetConnectDevice, so the flag describes the state before
			// the switch, and DeviceInfo.equals decides what counts as the same device.
			connectSame.setSame(dev.equals(WsJni.GetConnectDevice()));
		}
		return WsJni.SetConnectDevice(dev);
	}

	/**
	 * 校正后的当前时间,单位秒
	 */
	public static long getAdjustCurrentTime() {
		// Integer division drops the milliseconds before PhoneHelperApplication.diffTime, in
		// seconds, is added. For example, 12,345,678 ms gives 12,345 s, and a diffTime of -5 gives
		// 12,340.
		return System.currentTimeMillis() / 1000 + PhoneHelperApplication.diffTime;
	}

	/**
	 * 手机设备信息,用于日志
	 */
	public static String getDeviceInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Gives a single line such as
		// "model:X,manufacturer:Y,release:R,sdk:N,screen:1080x1920,density:3.0".
		return "model:" + Build.MODEL + ",manufacturer:" + Build.MANUFACTURER
				+ ",release:" + Build.VERSION.RELEASE + ",sdk:" + Build.VERSION.SDK_INT
				+ ",screen:" + dm.widthPixels + "x" + dm.heightPixels + ",density:" + dm.density;
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 0 means the package lookup failed.
		return 0;
	}

	/**
	 * 拼接接口地址
	 */
	public static String getVmsUrl(Context context, int hostRes, int pathRes) {
		// Plain concatenation with no separator, so any slash between host and path must come from
		// one of the two resources.
		return context.getString(hostRes) + context.getString(pathRes);
	}

	public static boolean idDeviceConnected(Context context) {
		// The context argument is not used; "connected" means the native layer currently holds a
		// device.
		return WsJni.GetConnectDevice() != null;
	}

	/**
	 * 打开安装界面安装apk
	 */
	public static void installDownloadApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The path becomes a file URI, typed with the APK MIME type so the system installer
		// handles it.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean isSensorSupport(Context context, int type) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// True only when both the sensor service and a default sensor of the requested type exist.
		return sensorManager != null && sensorManager.getDefaultSensor(type) != null;
	}

	/**
	 * 图片旋转动画(刷新)
	 */
	public static void rotate(Context context, ImageView imageView) {
		// Starting this animation replaces any animation already running on the view.
		imageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));
	}

	/**
	 * 32位小写MD5
	 */
	public static String getMD5(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff stops negative bytes from sign-extending, and %02x keeps leading
			// zeros. So -1 becomes "ff" and 5 becomes "05", and the 16 digest bytes give 32
			// lowercase hex characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss"(本地时间)转为时间戳字符串,单位秒;无法解析时返回空串
	 */
	public static String date2TimeStamp(String date) {
		try {
			// A new formatter is made on each call, so no formatter state is shared between calls.
			// Parsing uses the default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			// Milliseconds since the epoch divided by 1000, with any fraction of a second dropped.
			return String.valueOf(sdf.parse(date).getTime() / 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
}
