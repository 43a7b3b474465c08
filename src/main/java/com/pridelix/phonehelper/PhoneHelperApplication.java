package com.pridelix.phonehelper;

import android.app.Application;

/**
 * 应用入口
 */
public class PhoneHelperApplication extends Application {

	/**
	 * 服务器时间与本地时间之差,单位秒。接口返回-101时由服务器时间重新设置
	 */
	public static long diffTime = 0;
}
