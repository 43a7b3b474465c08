/*
 * Shared keys and codes: a broadcast action and an extra name, download result codes, update
 * states and device search results. All eight int codes differ from one another.
 */
package com.pridelix.phonehelper.utils;

public class Constant {

	/****广播 **/
	public final static String ACTION_CONNECT_DEVICE_CHANGED = "action_connect_device_changed";
	/***初始化设备搜索结果 **/
	public final static String INIT_SEARCH_STATUS = "init_search_status";

	/*******版本更新itag*******/
	// 取消下载
	public final static int CANCEL_DOWNLOAD = 1;
	// 下载成功
	public final static int DOWNLOAD_SUCCESS = 2;
	// 下载失败
	public final static int DOWNLOAD_FAIL = 3;
	/******版本更新状态********/
	// 下载中
	public final static int UPDATE_DOWNLOADING = 100;
	// 有新版本
	public final static int UPDATE_NEEDED = 101;
	
	/****搜索设备状态**/
	public final static int SEARCH_DEVICE_SUCCESS = 10;
	public final static int SEARCH_DEVICE_FAILED = 11;
	public final static int SEARCH_INIT_FAILED = 12;

}
