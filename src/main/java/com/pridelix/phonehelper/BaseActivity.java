/*
 * Base class for the app's activities: each resume and pause is reported to MobclickAgent right
 * after the superclass call, which gives per-page statistics.
 */
package com.pridelix.phonehelper;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * 页面基类,统一做页面统计
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
