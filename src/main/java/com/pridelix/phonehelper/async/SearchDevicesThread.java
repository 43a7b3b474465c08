/*
 * Starts a device search and polls the native layer for found devices, reporting the outcome to
 * the caller's Handler. Only a start result of 1 enters the polling loop, which reads
 * WsJni.GetDevicesList every 800 ms. It sends SEARCH_DEVICE_SUCCESS on a non-empty list or
 * SEARCH_DEVICE_FAILED after five empty polls. Any other start result is sent as
 * SEARCH_INIT_FAILED. stopSearch, called from another thread, ends the loop.
 */
package com.pridelix.phonehelper.async;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pridelix.jni.WsJni;
import com.pridelix.jni.util.DeviceInfo;
import com.pridelix.phonehelper.utils.Constant;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;

import java.util.ArrayList;
import java.util.List;

public class SearchDevicesThread extends Thread {

	private static final String TAG = SearchDevicesThread.class.getName();

	private Handler handler;
	/**
	 * Volatile so a stopSearch call from another thread is seen by the polling loop.
	 */
	private volatile boolean stop = false;
	private static final int MAX_TRY_TIMES = 5;
	private int try_times = 0;

	/**
	 * Holds the list from the most recent poll, or null before polling and after stopSearch.
	 */
	public List<DeviceInfo> deviceInfos;

	private Context mContext;

	/**
	 * Static, so it reflects whichever instance is running; it is set true at the start of run and
	 * false on each exit path.
	 */
	public static volatile boolean isSearching = false;

	public SearchDevicesThread(Handler handler, Context context) {
		this.handler = handler;
		this.deviceInfos = null;
		this.mContext = context;
	}

	@Override
	public void run() {
		isSearching = true;
		int startResult = Util.StartDeviceSearch(mContext);
		if (startResult == 1) {
			while (!stop) {
				// Read through a local, since stopSearch may clear the field meanwhile.
				List<DeviceInfo> deviceInfos = this.deviceInfos = WsJni.GetDevicesList();
				if (null == deviceInfos || deviceInfos.size() == 0) {
					WS_Log.d(TAG, "search device null");
					// 每隔800毫秒查询一下设备列表
					try {
						sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Five empty polls at 800 ms each give roughly four seconds before
					// SEARCH_DEVICE_FAILED. An interrupt only prints and counts as a normal poll.
					try_times++;

					if (try_times >= MAX_TRY_TIMES) {
						handler.sendEmptyMessage(Constant.SEARCH_DEVICE_FAILED);
						break;
					}
				} else {
					WS_Log.i(TAG, "search device size:" + deviceInfos.size());
					handler.sendEmptyMessage(Constant.SEARCH_DEVICE_SUCCESS);
					break;
				}
			}
			// When the loop ends through stopSearch, no message is sent to the handler.
			stop = true;
			isSearching = false;
		} else {
			// 搜索设备初始化失败
			Message msg = handler.obtainMessage();
			msg.what = Constant.SEARCH_INIT_FAILED;
			// arg1 carries the start result that was not 1, so the receiver can tell init failures
			// apart.
			msg.arg1 = startResult;
			handler.sendMessage(msg);
			WS_Log.e(TAG, "search device init failed.result:" + startResult);
			isSearching = false;
		}

	}

	//测试数据
	private List<DeviceInfo> addTestData() {
		List<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
		for (int i = 0; i < 10; i++) {
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.setDeviceName("MiTv" + i);
			deviceInfo.setDeviceAddress("192.168.1.10");
			deviceInfos.add(deviceInfo);
		}
		return deviceInfos;
	}

	/**
	 * The loop checks the flag only at the top of each iteration, so a poll already sleeping still
	 * finishes that iteration.
	 */
	public void stopSearch() {
		this.stop = true;
		this.deviceInfos = null;
	}

}
