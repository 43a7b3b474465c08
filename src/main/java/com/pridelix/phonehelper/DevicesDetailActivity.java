/*
 * Lists the devices found on the current Wi-Fi network and lets the user pick one to connect to.
 * On resume and on each refresh tap, initSearchZone either reuses the native device list or starts
 * a SearchDevicesThread. The thread reports back through handler, which updates deviceList, the
 * search-zone background and the list, then calls stopSearch to clear the running and toast flags.
 * BaseSearch network and connection callbacks start quiet searches. Tapping a row connects through
 * Util.SetConnectDevice, stores the device with Pref and closes the screen.
 */
package com.pridelix.phonehelper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelix.jni.WsJni;
import com.pridelix.jni.util.DeviceInfo;
import com.pridelix.phonehelper.async.SearchDevicesThread;
import com.pridelix.phonehelper.utils.Constant;
import com.pridelix.phonehelper.utils.MobileOS;
import com.pridelix.phonehelper.utils.NetUtil;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.widget.CommonHeaderView;

import java.util.List;

public class DevicesDetailActivity extends BaseActivity{
	private static final String TAG = DevicesDetailActivity.class.getName();
	private Context mContext;
	private CommonHeaderView headerView;
	private TextView wifiNameTv;
	private ImageView refreshIv;
	private RelativeLayout searchZoneView;
	
	/**
	 * Read directly by the adapter, so each assignment in this class is followed by
	 * notifyDataSetChanged to redraw the list.
	 */
	private List<DeviceInfo> deviceList;
	private ListView deviceListView;
	private RelativeLayout emptyView;
	private DevicesAdapter adapter;

	private boolean showToast = false;
	private BaseSearch baseSearch = null;
	private SearchDevicesThread searchDevicesThread;
	/**
	 * Runs on the looper of the thread that built the activity, so search results update views on
	 * the UI thread. Every message, whatever its code, ends with stopSearch, which lets the next
	 * search call start a new thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(TAG, "devicelist:" + WsJni.GetDevicesList() + "msg.what:" + msg.what + ",msg.arg1:" +msg.arg1);
			switch (msg.what) {
			case Constant.SEARCH_DEVICE_SUCCESS:
				deviceList = WsJni.GetDevicesList();
				if (deviceList != null && deviceList.size() > 0) {
					// have device find.
					searchZoneView.setBackgroundResource(R.drawable.search_connect);
				} else {
					searchZoneView.setBackgroundResource(R.drawable.search_none);
				}
				
				// if have connected one device, auto re-connect
				baseSearch.connectIfNeccessary(mContext);

				adapter.notifyDataSetChanged();
				break;
			case Constant.SEARCH_DEVICE_FAILED:
				searchZoneView.setBackgroundResource(R.drawable.search_none);
				if (showToast) {
					Toast.makeText(mContext, getString(R.string.search_no_found_device), Toast.LENGTH_SHORT).show();
				}
				deviceList = null;
				adapter.notifyDataSetChanged();
				break;
			case Constant.SEARCH_INIT_FAILED:
				Log.e(TAG, "search failed."+"arg1:" + msg.arg1);
				searchZoneView.setBackgroundResource(R.drawable.search_none);
				// An arg1 of -1 selects the no-Wi-Fi text; any other value gets the generic
				// init-failure text.
				if (msg.arg1 == -1) {
					if (showToast) {
						Toast.makeText(mContext, getString(R.string.search_no_connect_wifi), Toast.LENGTH_SHORT).show();
					}
				} else {
					if (showToast) {
						Toast.makeText(mContext, getString(R.string.search_init_failed), Toast.LENGTH_SHORT).show();
					}
				}
				deviceList = null;
				adapter.notifyDataSetChanged();
				break;
			}
			stopSearch();
			
			super.handleMessage(msg);
		}

	};

	/**
	 * Builds the "not found" row from the same layout the adapter uses, with the status icon
	 * hidden. It is added to the list's parent so setEmptyView can show it whenever getCount
	 * returns 0.
	 */
	private void addEmptyView(ListView deviceListView) {
		emptyView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.device_info_item, null);
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.device_item_height)));
		TextView deviceNameTv = (TextView) emptyView.findViewById(R.id.device_tv);
		TextView deviceIpTv =  (TextView) emptyView.findViewById(R.id.ip_tv);
		ImageView deviceStatusIv = (ImageView) emptyView.findViewById(R.id.status_iv);
		
		deviceStatusIv.setVisibility(View.GONE);
		deviceNameTv.setText(R.string.not_found_device);
		deviceIpTv.setText(R.string.not_found_tip);
		ViewGroup parent = ((ViewGroup) deviceListView.getParent());
		parent.addView(emptyView);
		deviceListView.setEmptyView(emptyView);
		
	}
	
	/**
	 * Leaves the label unchanged when no Wi-Fi info is returned, and shows the no_network text
	 * when the SSID is empty.
	 */
	private void getWifiName() {
		WifiInfo wifiInfo = NetUtil.getConnectedWifi(mContext);
		if (wifiInfo != null && wifiNameTv != null) {
			String ssid = wifiInfo.getSSID();
			wifiNameTv.setText(TextUtils.isEmpty(ssid) ? getString(R.string.no_network) : ssid);
		}
	}
	
	/**
	 * addEmptyView runs before the adapter is set and needs the list to already have a parent in
	 * the inflated layout.
	 */
	private void initListView() {
		deviceListView = (ListView) findViewById(R.id.list);
		addEmptyView(deviceListView);
		adapter = new DevicesAdapter(this);
		deviceList = WsJni.GetDevicesList();
		deviceListView.setAdapter(adapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DeviceInfo deviceInfo = (DeviceInfo) parent.getItemAtPosition(position);
						if (deviceInfo != null) {
							Log.d(TAG, "connect to deivce:" + deviceInfo.getDeviceName());
							// On success the device is saved and the screen closes; on failure it
							// stays open with a toast so the user can pick again.
							boolean isSuccess = Util.SetConnectDevice(deviceInfo, null);
							if (isSuccess) {
								// 保存连接成功后的设备信息
								Pref.saveConnectedDeviceInfo(deviceInfo, mContext);
								finish();
							}else{
								Toast.makeText(mContext, getString(R.string.connect_device_failed), Toast.LENGTH_SHORT).show();
							}
						}
			}
		});
	}
	
	/**
	 * No Wi-Fi clears the list and starts no search. With Wi-Fi and a connected device, a
	 * non-empty native list is shown without searching. Example: a connected device with an empty
	 * list notifies the adapter, then falls through to the searching background and search(true).
	 * Without a connected device, a search always starts.
	 */
	private void initSearchZone(){
		getWifiName();
		if (!MobileOS.isWifiConnected(this)) {
			searchZoneView.setBackgroundResource(R.drawable.search_none);
			deviceList = null;
			adapter.notifyDataSetChanged();
		} else {
			if (WsJni.GetConnectDevice() != null) {
				deviceList = WsJni.GetDevicesList();
				if (deviceList != null && deviceList.size() > 0) {
					searchZoneView.setBackgroundResource(R.drawable.search_connect);
					adapter.notifyDataSetChanged();
					return;
				} else {
					adapter.notifyDataSetChanged();
				}
			}
			searchZoneView.setBackgroundResource(R.drawable.searching);
			search(true);
		}
	}
	
	/**
	 * Set by search and cleared only by stopSearch, so at most one SearchDevicesThread is started
	 * at a time from this screen.
	 */
	private boolean isRereshing = false;
	
	/**
	 * Does nothing while a search is running, so repeated refresh taps or broadcasts during a
	 * search neither start threads nor change showToast.
	 */
	private void search(boolean showToast) {
		if(!isRereshing){
			searchDevicesThread = new SearchDevicesThread(handler, this);
			searchDevicesThread.start();
			isRereshing = true;
			// Once true, the flag stays true until stopSearch resets it, so a result reached by a
			// toast-requesting search still shows its toast.
			this.showToast = this.showToast == true ? true : showToast;
		}
	}
	
	/**
	 * Called after every handler message and from onDestroy.
	 */
	private void stopSearch() {
		if (searchDevicesThread != null) {
			searchDevicesThread.stopSearch();
			searchDevicesThread = null;
		}
		isRereshing = false;
		showToast = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_devices_detail);
		headerView = (CommonHeaderView) findViewById(R.id.header);
		headerView.setOnHeaderClickListener(new CommonHeaderView.onHeaderClickListener() {
			
			@Override
			public void onTitleClick(View v) {}
			
			@Override
			public void onIconClick(View v) {
				finish();
			}

			@Override
			public void onToolViewClick(View v, int index) {
			}
		});
		headerView.setArrowVisible(View.GONE);
		
		wifiNameTv = (TextView) findViewById(R.id.wifi_name_tv);
		refreshIv = (ImageView) findViewById(R.id.refresh);
		refreshIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				Log.d(TAG, "refreshing");
				Util.rotate(mContext, (ImageView) v);
				// The rotation is cleared after 1000 ms whatever the search result is.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						v.clearAnimation();
					}
				}, 1 * 1000);
				// 重新发现设备
				initSearchZone();
			}
		});
		
		// searchZoneView and the adapter from initListView must exist before onResume calls
		// initSearchZone, which uses both.
		searchZoneView = (RelativeLayout) findViewById(R.id.wifi_rl);
		
		initListView();
		
		// Created before any search can start, which matters because the success branch of handler
		// calls baseSearch.
		baseSearch = new BaseSearch(this);
		baseSearch.setAutoConnect(false);
		baseSearch.initBroadcast();
		baseSearch.setOnEventChangedListener(new BaseSearch.onEventChangedListener() {
			
			@Override
			public void onNetWorkStatusChanged(Context context, Intent intent) {
				
				// The old list is cleared at once so stale devices are not shown while the new
				// quiet search runs.
				deviceList = null;
				adapter.notifyDataSetChanged();
				
				search(false);
			}
			
			@Override
			public void onConnectStatusChanged(Context context, Intent intent) {
				
				search(false);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		initSearchZone();
		
	}

	@Override
	protected void onDestroy() {
		// Stops the search thread before the broadcasts are unregistered and the activity goes
		// away.
		stopSearch();
		if (baseSearch != null) {
			baseSearch.uninitBroadcast();
		}
		super.onDestroy();
	}
	
	private class DevicesAdapter extends BaseAdapter {
		private Context mContext;
        private Resources res;
		
		public DevicesAdapter(Context ctx) {
			this.mContext = ctx;
			this.res = mContext.getResources();
		}
		

		/**
		 * Matches only by device name, so any row whose name equals the connected device's name
		 * shows the status icon.
		 */
		private boolean isDeviceConnected(DeviceInfo deviceInfo) {
			boolean isConnected  = false;
			if (deviceInfo != null) {
				DeviceInfo connecteDeviceInfo = WsJni.GetConnectDevice();
				if (connecteDeviceInfo != null && connecteDeviceInfo.getDeviceName().equals(deviceInfo.getDeviceName())) {
					isConnected = true;
				}
			}
			return isConnected;
		}
		
		@Override
		public int getCount() {
			// A null list counts as zero rows, which makes the ListView show emptyView.
			return deviceList == null ? 0 : deviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceList == null ? null : deviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			public ImageView iconIv;
			public TextView deviceNameTv;
			public TextView deviceIpTv;
			public ImageView statusIv;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// New rows cache their child views in a ViewHolder tag; recycled rows reuse it and
			// skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.device_info_item, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, res.getDimensionPixelSize(R.dimen.device_item_height)));
				viewHolder = new ViewHolder();
				viewHolder.iconIv = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.deviceNameTv =  (TextView) convertView.findViewById(R.id.device_tv);
				viewHolder.deviceIpTv =  (TextView) convertView.findViewById(R.id.ip_tv);
				viewHolder.statusIv = (ImageView) convertView.findViewById(R.id.status_iv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Non-null here because ListView only asks for positions below getCount, which is 0
			// when deviceList is null.
			DeviceInfo deviceInfo = (DeviceInfo) getItem(position);
			
			viewHolder.deviceNameTv.setText(deviceInfo.getDeviceName());
			viewHolder.deviceIpTv.setText(deviceInfo.getDeviceAddress());
			viewHolder.iconIv.setImageResource(R.drawable.tv);
			if (isDeviceConnected(deviceInfo)) {
				viewHolder.statusIv.setVisibility(View.VISIBLE);
			} else {
				viewHolder.statusIv.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		
	}
}
