package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which reports to an outside
 * server that no machine here may reach: the called static methods, each doing nothing.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}

	public static void openActivityDurationTrack(boolean open) {
	}

	public static void onKillProcess(Context context) {
	}
}
