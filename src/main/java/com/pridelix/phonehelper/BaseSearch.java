/*
 * Drives device discovery and automatic connection for the screen that owns a CommonHeaderView,
 * and keeps the header title in step with the result. autoConnectDevice starts a native search
 * through Util; when a device is already connected or already listed it connects right away
 * through connectIfNeccessary, otherwise it runs a SearchDevicesThread whose message to the
 * handler finishes the job. Two broadcast receivers react to connect-status and connectivity
 * changes and can start a new search. The isSearching flag is shared by all of these:
 * autoConnectDevice sets it and stopConnectDevice clears it. Call anchorHeaderView before titles
 * can show, and initBroadcast before uninitBroadcast.
 */
package com.pridelix.phonehelper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pridelix.jni.WsJni;
import com.pridelix.jni.util.DeviceInfo;
import com.pridelix.phonehelper.async.SearchDevicesThread;
import com.pridelix.phonehelper.model.ConnectSame;
import com.pridelix.phonehelper.service.MonitorDeviceService;
import com.pridelix.phonehelper.utils.Constant;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.utils.UIHelper;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;
import com.pridelix.phonehelper.widget.CommonHeaderView;
import com.pridelix.phonehelper.widget.ConnectDeviceSetting;

import java.util.List;

public class BaseSearch {
	private static final String TAG = BaseSearch.class.getName();
	private boolean isSearching = false;
	private SearchDevicesThread searchServiceThread = null;
	private ConnectDeviceSetting connectDeviceSetting = null;
	private CommonHeaderView headerView = null;
	/**
	 * Set back to true by the constructor and cleared when the first connectivity broadcast
	 * arrives.
	 */
	private boolean firstNetworkBroadcast = true;
	/**
	 * Passed to Util.SetConnectDevice and read afterwards; connectIfNeccessary skips its success
	 * toast when isSame() is true.
	 */
	private ConnectSame connectSame = new ConnectSame();
	private onEventChangedListener mListener;
	private Vibrator vibrator;

	public BaseSearch(Context context) {
		this.context = context;
		firstNetworkBroadcast=true;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object, so
	 * SearchDevicesThread results are handled there. Any message other than SEARCH_DEVICE_SUCCESS
	 * counts as a failure, and both paths end the search and refresh the settings UI.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case Constant.SEARCH_DEVICE_SUCCESS:
				Log.d(TAG, "autoConnectDevice searching success.");
				connectIfNeccessary(context);
				break;

			default:
				Log.d(TAG, "autoConnectDevice failed.");
				setHeaderTitle(R.string.no_connect_device);

				break;
			}
			// Clears isSearching so that later broadcasts or calls can start a new search.
			stopConnectDevice();
			if (connectDeviceSetting != null) {
				connectDeviceSetting.refreshUI();
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * When false, disconnect broadcasts no longer start a search, though the listener still
	 * receives them.
	 */
	private boolean autoConnect = true;

	public void setConnectDeviceSettings(ConnectDeviceSetting setting) {
		connectDeviceSetting = setting;
	}
	
	public void setAutoConnect(boolean autoConnect){
		this.autoConnect=autoConnect;
	}

	private long lastOperatTime = 0;

	private Context context;

	/**
	 * Registers both receivers on the context given to the constructor; each must later be removed
	 * through uninitBroadcast.
	 */
	public void initBroadcast() {

		connectStatusChangedBroadcast = new ConnectStatusChangedBroadcast();
		context.registerReceiver(
				connectStatusChangedBroadcast,
				new IntentFilter(Constant.ACTION_CONNECT_DEVICE_CHANGED));

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(mReceiver, mFilter);
	}
	/**
	 * Call only after initBroadcast: mReceiver is never null, and Android throws when a receiver
	 * that is not registered is unregistered.
	 */
	public void uninitBroadcast(){
		if (connectStatusChangedBroadcast != null) {
			context.unregisterReceiver(connectStatusChangedBroadcast);
		}
		if (mReceiver != null) {
			context.unregisterReceiver(mReceiver);
		}
	}
	private ConnectStatusChangedBroadcast connectStatusChangedBroadcast;
	public final class ConnectStatusChangedBroadcast extends BroadcastReceiver {
		public ConnectStatusChangedBroadcast() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Status is acted on only with autoConnect on and no search running; the listener
			// below is told in every case.
			if (autoConnect && !isSearching) {
				onConnectStatusChanged(context, intent);
			}
			if(mListener!=null){
				mListener.onConnectStatusChanged(context, intent);
			}
		}

	}
	public void setOnEventChangedListener(onEventChangedListener onEventChangedListener){
		this.mListener=onEventChangedListener;
	}
	public interface onEventChangedListener{
		/**
		 * 连接方式发生改变
		 * @param context
		 * @param intent
		 */
		public void onConnectStatusChanged(Context context, Intent intent);
		
		/**
		 * 网络方式发生改变
		 * @param context
		 * @param intent
		 */
		public void onNetWorkStatusChanged(Context context,Intent intent);
	}
	/**
	 * Handles three statuses: disconnect starts a new automatic connect, switch shows the new
	 * device name, and connect refreshes the UI.
	 */
	private void onConnectStatusChanged(Context context, Intent intent) {
		if (intent != null) {
			// A missing STATUS extra reads as -1.
			int status = intent.getIntExtra(MonitorDeviceService.STATUS, -1);
			Log.d(TAG, "onConnectStatusChanged STATUS:" + status);
			if (status == MonitorDeviceService.DISCONNECTED) {
				UIHelper.ToastMessage(context,
						context.getString(R.string.device_disconnected),Toast.LENGTH_SHORT);
				Log.d(TAG, "onConnectStatusChanged autoConnectDevice");
				refreshTopTitle();
				autoConnectDevice();

			} else if (status == MonitorDeviceService.SWITCH_DEVICE) {
				DeviceInfo deviceInfo = WsJni.GetConnectDevice();
				if (deviceInfo != null) {
					setHeaderTitle(deviceInfo.getDeviceName());
					UIHelper.ToastMessage(context,
							context.getString(R.string.connect_device_success)
									+ "/" + deviceInfo.getDeviceName(),Toast.LENGTH_SHORT);
				}
			} else if (status == MonitorDeviceService.CONNECTED) {
				if (connectDeviceSetting != null) {
					connectDeviceSetting.refreshUI();
				}
				if (headerView != null) {
					String title = headerView.getTitle();
					DeviceInfo deviceInfo = WsJni.GetConnectDevice();
					// The title is replaced only while it shows "Unknow" or the no-device text, so
					// a device name already shown is kept.
					if (!TextUtils.isEmpty(title)
							&& (title.equals("Unknow") || title
									.equals(context
											.getString(R.string.no_connect_device)))&&deviceInfo!=null) {
						headerView.setTitle(deviceInfo
								.getDeviceName());
					}
				}
			}
		}
	}

	public final void shake() {
		// The "feedback" preference defaults to true, so vibration is on until it is turned off.
		if (vibrator != null && Pref.getBoolean("feedback", context, true)) {
			vibrator.vibrate(50L);
		}
	}

	public void refreshTopTitle() {
		DeviceInfo deviceInfo = WsJni.GetConnectDevice();
		if (deviceInfo != null) {
			setHeaderTitle(deviceInfo.getDeviceName());
			UIHelper.ToastMessage(context,
					context.getString(R.string.connect_device_success) + "/"
							+ deviceInfo.getDeviceName(),Toast.LENGTH_SHORT);
		} else {
			setHeaderTitle(R.string.no_connect_device);
		}
	}

	/**
	 * Prefers the last connected device when its MAC is in the current list, else takes the first
	 * listed device. Example: saved MAC A with list [B, A] connects A; saved MAC C with list [B,
	 * A] connects B; an empty list connects nothing.
	 */
	public void connectIfNeccessary(Context context) {
		DeviceInfo deviceInfo = Pref.getLastConnectedDeviceInfo(context);
		boolean shouldConnect = shouldConnect(deviceInfo);
		if (!shouldConnect) {
			List<DeviceInfo> deviceList = WsJni.GetDevicesList();
			if (deviceList != null && deviceList.size() > 0) {
				deviceInfo = deviceList.get(0);
			} else {
				deviceInfo = null;
			}
		}
		if (deviceInfo == null) {
			WS_Log.e(TAG, "found no device , not connect");
			setHeaderTitle(R.string.no_connect_device);
		} else {
			boolean connected = Util.SetConnectDevice(deviceInfo, connectSame);
			if (connected) {
				setHeaderTitle(deviceInfo.getDeviceName());
				if (!connectSame.isSame()) {
					UIHelper.ToastMessage(
							this.context,
							this.context.getString(R.string.connect_device_success)
									+ "\""
									+ deviceInfo.getDeviceName()
									+ "\"",Toast.LENGTH_SHORT);
				}

			} else {
				setHeaderTitle(R.string.no_connect_device);
			}
			WS_Log.i(TAG,
					"autoConnectDevice:" + deviceInfo.getDeviceName() + "/"
							+ deviceInfo.getDeviceAddress() + " " + connected);
			onConnectStatusChanged(this.context, null);
		}
	}

	/**
	 * synchronized so that two callers cannot both pass the isSearching check and start two
	 * searches.
	 */
	synchronized public void autoConnectDevice() {
		WS_Log.d(TAG, "autoConnectDevice,searching:" + isSearching);
		if (!isSearching) {
			isSearching = true;
			int result = Util.StartDeviceSearch(context);
			// -1 means the search could not be started
			if (result == -1) {
				setHeaderTitle(R.string.no_connect_device);
				long currentTimes = System.currentTimeMillis();
				// Limits the no-wifi toast to once per 3000 ms: with the last toast at 10000, a
				// call at 12000 shows nothing and a call at 13001 shows it again.
				if ((currentTimes - lastOperatTime) > 3000) {
					UIHelper.ToastMessage(context,
							context.getString(R.string.search_no_connect_wifi),Toast.LENGTH_SHORT);
					lastOperatTime = currentTimes;
				}
				stopConnectDevice();
			} else {
				setHeaderTitle(R.string.searching_devices);
				WS_Log.d(TAG, "autoConnectDevice start ,device:"
						+ WsJni.GetConnectDevice());
				// With a device connected or devices already listed, no thread is needed;
				// stopConnectDevice then clears isSearching right away.
				if (WsJni.GetConnectDevice() == null) {
					List<DeviceInfo> deviceList = WsJni.GetDevicesList();
					if (deviceList != null && deviceList.size() != 0) {
						Log.d(TAG, "autoConnectDevice has searched devices");
						connectIfNeccessary(context);
						stopConnectDevice();
					} else {
						// isSearching stays true until the handler receives this thread's result.
						searchServiceThread = new SearchDevicesThread(handler,
								context);
						searchServiceThread.start();
					}
				} else {
					Log.d(TAG, "autoConnectDevice has connected device");
					connectIfNeccessary(context);
					stopConnectDevice();
				}
			}
		} else {
			setHeaderTitle(R.string.searching_devices);
			Log.d(TAG, "autoConnectDevice has been searching.");
		}
		if (connectDeviceSetting != null) {
			connectDeviceSetting.refreshUI();
		}

	}

	/**
	 * Only no_connect_device and searching_devices change the header, and only searching_devices
	 * passes true; any other id is just logged.
	 */
	private void setHeaderTitle(int stringid) {
		WS_Log.d(TAG, "setTitle(id):" + context.getString(stringid));
		switch (stringid) {
		case R.string.no_connect_device:
			if (headerView != null) {
				headerView.setTitle(context.getString(stringid), false);
			}
			break;
		case R.string.searching_devices:
			if (headerView != null) {
				headerView.setTitle(context.getString(stringid), true);
			}
			break;
		default:
			break;
		}
	}

	private void setHeaderTitle(String title) {
		WS_Log.d(TAG, "setTitle:" + title);
		if (headerView != null) {
			headerView.setTitle(title, false);
		}
	}

	/**
	 * Returns true only when the device's MAC matches some listed device; a null device or an
	 * empty list gives false.
	 */
	public final boolean shouldConnect(DeviceInfo deviceInfo) {
		if (deviceInfo == null) {
			return false;
		}
		List<DeviceInfo> deviceInfos = WsJni.GetDevicesList();
		if (deviceInfos != null && deviceInfos.size() > 0) {
			for (int i = 0; i < deviceInfos.size(); i++) {
				if (deviceInfo.getDeviceMac().equals(
						deviceInfos.get(i).getDeviceMac())) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * Stops any running search thread and clears isSearching whether a thread existed or not.
	 */
	public void stopConnectDevice() {
		if (searchServiceThread != null) {
			searchServiceThread.stopSearch();
			searchServiceThread = null;
		}
		isSearching = false;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The listener hears every connectivity broadcast, including the first one, which is
			// not acted on here.
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				// the first broadcast arrives right after registering and is skipped
				if (!firstNetworkBroadcast) {
					onNetWorkStatusChanged(context, intent);
				} else {
					firstNetworkBroadcast = false;
				}
				if(mListener!=null){
					mListener.onNetWorkStatusChanged(context, intent);
				}
			}
		}
	};

	/**
	 * Resets the connection and clears the device list before autoConnectDevice, so that it finds
	 * no connected or listed device and starts a fresh search thread, unless a search is already
	 * running or cannot start.
	 */
	private void onNetWorkStatusChanged(Context context, Intent intent) {
		Log.d(TAG, "onNetWorkStatusChanged autoConnectDevice");
		Util.SetConnectDevice(null, null);
		WsJni.StopDeviceSearch();
		WsJni.ClearDevicesList();
		Util.StartDeviceSearch(context);
		autoConnectDevice();
	}

	public void anchorHeaderView(CommonHeaderView headerView) {
		this.headerView = headerView;
	}

	public boolean isSearching() {
		return isSearching;
	}
}
