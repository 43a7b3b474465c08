/*
 * Carries version code, package name and MAC for requests. It has setters only, so a serializer
 * must read the private fields directly.
 */
package com.pridelix.phonehelper.model;

/**
 * 客户端信息,以json形式作为请求参数clientInfo
 */
public class ClientInfo {
	private String versionCode;
	private String packageName;
	private String mac;

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
}
