/*
 * Holds the server's update-check reply, with every field as a string, including the version code,
 * so callers compare or parse the values themselves.
 */
package com.pridelix.phonehelper.model;

/**
 * 版本更新信息
 */
public class AppUpdate {
	/** "1" 表示有新版本 */
	private String result;
	/** "1" 表示强制更新 */
	private String updateType;
	private String updateUrl;
	private String versionCode;
	private String versionName;
	private String versionDesc;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersionDesc() {
		return versionDesc;
	}

	public void setVersionDesc(String versionDesc) {
		this.versionDesc = versionDesc;
	}

	@Override
	public String toString() {
		// Values are written without quotes, for example {result:1,updateType:0,...}, so the
		// output is for logs and is not valid JSON.
		return "{result:" + result + ",updateType:" + updateType + ",updateUrl:" + updateUrl + ",versionCode:"
				+ versionCode + ",versionName:" + versionName + ",versionDesc:" + versionDesc + "}";
	}
}
