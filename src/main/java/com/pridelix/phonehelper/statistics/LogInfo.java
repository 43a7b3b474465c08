/*
 * Payload for one log upload: fields identifying the app and the client, plus the batch of
 * LogEntity rows, all set through setters before sending.
 */
package com.pridelix.phonehelper.statistics;

import java.util.List;

/**
 * 一次上报的日志信息
 */
public class LogInfo {
	/** 产品(包名) */
	private String prodCode;
	private String appVer;
	/** 客户端标识(mac) */
	private String clientCode;
	private String clientOsVer;
	private String clientType;
	/**
	 * The entries sent together in this upload; the setter keeps the list reference it is given.
	 */
	private List<LogEntity> logList;

	public String getProdCode() {
		return prodCode;
	}

	public void setProdCode(String prodCode) {
		this.prodCode = prodCode;
	}

	public String getAppVer() {
		return appVer;
	}

	public void setAppVer(String appVer) {
		this.appVer = appVer;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getClientOsVer() {
		return clientOsVer;
	}

	public void setClientOsVer(String clientOsVer) {
		this.clientOsVer = clientOsVer;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public List<LogEntity> getLogList() {
		return logList;
	}

	public void setLogList(List<LogEntity> logList) {
		this.logList = logList;
	}
}
