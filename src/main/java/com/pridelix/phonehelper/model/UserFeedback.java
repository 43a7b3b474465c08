/*
 * Builds the feedback request. The constructor fills in MAC, model, app version and OS release
 * from the device, and the problem text and any overrides are set afterwards.
 */
package com.pridelix.phonehelper.model;

import android.content.Context;
import android.os.Build;

import com.pridelix.phonehelper.utils.MobileOS;
import com.pridelix.phonehelper.utils.NetUtil;

/**
 * 用户反馈请求参数,以json形式上传(为null的字段不上传)
 */
public class UserFeedback {
	private String mac;
	private String channelID;
	private String deviceType;
	private String softwareVer;
	private String sysVer;
	private String problem;

	/**
	 * channelID is the only value the caller supplies here; problem stays null until setProblem is
	 * called.
	 */
	public UserFeedback(Context context, String channelID) {
		this.mac = NetUtil.getMacAddress(context);
		this.channelID = channelID;
		this.deviceType = Build.MODEL;
		this.softwareVer = MobileOS.getCurrentVersionName(context);
		this.sysVer = Build.VERSION.RELEASE;
	}

	public void setProblem(String problem) {
		this.problem = problem;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setSoftwareVer(String softwareVer) {
		this.softwareVer = softwareVer;
	}

	public void setSysVer(String sysVer) {
		this.sysVer = sysVer;
	}
}
