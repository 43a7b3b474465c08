/*
 * A drop-down popup for choosing a device. It shows the current Wi-Fi name, a refresh button with
 * a search spinner, a help panel and a list of devices from WsJni. The constructor registers
 * itself with BaseSearch and builds the popup. After that, refreshUI re-reads search state, Wi-Fi
 * state and the device list and redraws. The inner adapter reads the outer deviceList field, so
 * refreshUI must replace that field before notifying the adapter. Each row's status button
 * connects through Util.SetConnectDevice, saves the device to Pref, and asks BaseSearch to refresh
 * its title.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.os.Handler;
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
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridelix.jni.WsJni;
import com.pridelix.jni.util.DeviceInfo;
import com.pridelix.phonehelper.BaseSearch;
import com.pridelix.phonehelper.FrequentQuestionActivity;
import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.utils.MobileOS;
import com.pridelix.phonehelper.utils.NetUtil;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;

import java.util.List;

/**
 * 
 * @Description: 连接设备设定项视图类
 */
public class ConnectDeviceSetting {
	/**
	 * The log tag is the fully qualified class name.
	 */
	private final static String TAG = ConnectDeviceSetting.class.getName();
	/** 上下文对象 */
	private Context mContext;
	/** 主页面 */
	private BaseSearch baseSearch;
	/** 设备列表 */
	private List<DeviceInfo> deviceList;
	/** 设备列表View */
	private ListView deviceListView;
	/** ListView适配器 */
	private DevicesAdapter adapter;

	/** PopupWindow */
	private PopupWindow popupWindow;

	/** 搜索view */
	private RelativeLayout searchZoneView;

	/** 刷新按钮 */
	private ImageView refreshIv;

	/** 进度条 */
	private ProgressBar searchProgressBar;

	/** wifi */
	private TextView wifiBtn;

	/** wifi名字 */
	private TextView wifiNameTv;

	/** help */
	private RelativeLayout helpRl;

	/** help button */
	private TextView helpBtn;

	private Handler handler = new Handler();

	/** 加载时间 */
	private long loadingTime = 0;

	/**
	 * 
	 * @param context
	 * @param baseSearch
	 */
	public ConnectDeviceSetting(Context context, BaseSearch baseSearch) {
		mContext = context;
		this.baseSearch = baseSearch;
		// With a null BaseSearch the popup is never built. In that case showPopup and dismissPopup
		// do nothing and isVisible returns false.
		if (baseSearch == null) {
			WS_Log.e(TAG, "baseSearch should not null");
		} else {
			// Registration happens before the popup is built, so BaseSearch holds this object from
			// the start.
			baseSearch.setConnectDeviceSettings(this);
			initPopupWindow();
		}
	}

	private void initPopupWindow() {

		View contetView = LayoutInflater.from(mContext).inflate(
				R.layout.popup_devices_detail, null);
		searchZoneView = (RelativeLayout) contetView
				.findViewById(R.id.refresh_rl);

		// 刷新按钮
		refreshIv = (ImageView) contetView.findViewById(R.id.refresh);
		refreshIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A refresh starts only when no search is running. Calling refreshUI right after
				// autoConnectDevice lets the spinner show if a search has begun.
				if (baseSearch != null && !baseSearch.isSearching()) {
					baseSearch.autoConnectDevice();
					refreshUI();
				}
			}
		});
		searchProgressBar = (ProgressBar) contetView
				.findViewById(R.id.searchProgress);
		// INVISIBLE rather than GONE keeps the spinner's space, so the refresh row does not shift
		// when searching starts.
		searchProgressBar.setVisibility(View.INVISIBLE);

		// wifi名字
		wifiNameTv = (TextView) contetView.findViewById(R.id.wifi_name_tv);
		initWifiSettings(contetView);
		initHelp(contetView);
		initListView(contetView);
		// This first refreshUI runs before popupWindow exists, so the adapter's
		// notifyDataSetChanged skips its height change this time.
		refreshUI();
		// 设置PopupWindow的大小
		popupWindow = new PopupWindow(contetView, ViewGroup.LayoutParams.MATCH_PARENT,
				mContext.getResources().getDimensionPixelSize(
						R.dimen.popup_device_max_height));
		// 响应返回事件，必须要设置background
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 点击外面消失
		popupWindow.setOutsideTouchable(true);
		// 设置可以获得焦点
		popupWindow.setFocusable(true);
	}

	/**
	 * 初始化wifi设定按钮
	 * 
	 * @param root
	 */
	public void initWifiSettings(View root) {

		wifiBtn = (TextView) root.findViewById(R.id.wifi_setting_btn);
		// The button works only after the popup is built. It closes the popup first and then opens
		// the system Wi-Fi settings.
		wifiBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					MobileOS.openWifiSettings(mContext);
				}
			}
		});
	}

	/**
	 * 初始化help
	 * 
	 * @param root
	 */
	public void initHelp(View root) {
		helpRl = (RelativeLayout) root.findViewById(R.id.no_devices_rl);
		helpBtn = (TextView) root.findViewById(R.id.help_btn);
		helpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					// Opens the frequent-question screen with extra "position" set to 0, after the
					// popup has closed.
					Intent intent = new Intent(mContext,FrequentQuestionActivity.class);
					intent.putExtra("position", 0);
					mContext.startActivity(intent);
				}
			}
		});
	}


	/**
	 * 设置wifi名字
	 */
	private void setWifiName() {
		// When Wi-Fi is connected, the text is current_wifi_txt followed by the SSID, or by
		// no_network when the SSID is empty. If NetUtil returns no WifiInfo, the text is left
		// unchanged.
		if (MobileOS.isWifiConnected(mContext)) {
			WifiInfo wifiInfo = NetUtil.getConnectedWifi(mContext);
			if (wifiInfo != null && wifiNameTv != null) {
				String wifiName = wifiInfo.getSSID();
				wifiNameTv.setText(mContext
						.getString(R.string.current_wifi_txt)
						+ (TextUtils.isEmpty(wifiName) ? mContext
								.getString(R.string.no_network) : wifiName));
			}
		} else {
			wifiNameTv.setText(mContext.getString(R.string.search_no_connect_wifi));
		}
	}

	/**
	 * 初始化DeviceListView
	 * 
	 * @param root
	 */
	private void initListView(View root) {
		deviceListView = (ListView) root.findViewById(R.id.list);
		adapter = new DevicesAdapter(mContext);
		// The list is loaded once here for the first display; refreshUI reloads it on every call.
		deviceList = WsJni.GetDevicesList();
		deviceListView.setAdapter(adapter);
		// Tapping a row does nothing; a device connects only through the status button in its row.
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
	}

	/**
	 * 显示搜索不到设备的帮助
	 */
	private void showHelp() {

		helpRl.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏帮助界面
	 */
	private void hidHelp() {

		helpRl.setVisibility(View.GONE);
	}

	/**
	 * 切换设备搜索中进度条显示状态
	 */
	private void toggleLoading() {
		if (baseSearch != null) {
			if (baseSearch.isSearching()) {
				searchProgressBar.setVisibility(View.VISIBLE);
				// loadingTime records when the spinner was last shown.
				loadingTime = System.currentTimeMillis();
			} else {

				searchProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * refreshUI has three outcomes. On Wi-Fi with devices, help is hidden, and if nothing is
	 * connected yet BaseSearch is asked to connect. On Wi-Fi with no devices, help shows only when
	 * no search is running. Without Wi-Fi, the list is cleared and help shows. Every branch ends
	 * with notifyDataSetChanged, which also resizes the popup.
	 */
	public void refreshUI() {
		// 更新搜索状态、wifi名字和设备列表
		toggleLoading();
		setWifiName();
		
		if(MobileOS.isWifiConnected(mContext)) {
			deviceList = WsJni.GetDevicesList();
			if (deviceList != null && deviceList.size() > 0) {

				if (WsJni.GetConnectDevice() == null) {
					// A connection is requested only when the list is non-empty and WsJni reports
					// no connected device.
					baseSearch.connectIfNeccessary(mContext);
				    hidHelp();
					adapter.notifyDataSetChanged();
				} else {
					hidHelp();
					adapter.notifyDataSetChanged();
				}
			} else {
				
				if (baseSearch.isSearching()) {
					// 正在搜索
					hidHelp();
				} else {

					showHelp();
				}
				adapter.notifyDataSetChanged();
			}
			
		} else {
			// Clearing the list makes getCount return 0, so the list shows no rows while help is
			// shown.
			deviceList = null;
			showHelp();
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * 
	 * @Description: 显示弹出面板
	 * @param view 要显示的位置的view操作
	 */
	public void showPopup(View view) {
		if (popupWindow != null) {
			// The popup opens just below the anchor view; without a built popup nothing happens.
			popupWindow.showAsDropDown(view);
		}
	}
	/**
	 * 
	 * @Description: 关闭弹出面板
	 */
	public void dismissPopup(){
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	/**
	 * 
	 * @Description: 判断当前面板是否可见
	 * @return boolean
	 */
	public boolean isVisible() {
		// Reports false when the popup was never built.
		return popupWindow == null ? false : popupWindow.isShowing();
	}

	/**
	 * 
	 * 
	 * @Description: 设备选择ListView适配器
	 */
	private class DevicesAdapter extends BaseAdapter {
		/** 上下文对象 */
		private Context mContext;
		/** 缓存Resources */
		private Resources res;

		/**
		 * Resources are cached once so that getView can read the row height dimension without
		 * looking it up each time.
		 */
		public DevicesAdapter(Context ctx) {
			mContext = ctx;
			res = mContext.getResources();
		}

		/**
		 * 
		 * @Description: 判断指定设备是否当前已链接
		 * @param deviceInfo
		 * @return boolean
		 */
		private boolean isDeviceConnected(DeviceInfo deviceInfo) {
			boolean isConnected = false;
			if (deviceInfo != null) {
				// A device counts as connected when it equals, by DeviceInfo.equals, the device
				// WsJni currently reports; a null argument is never connected.
				DeviceInfo connecteDeviceInfo = WsJni.GetConnectDevice();
				if (deviceInfo.equals(connecteDeviceInfo)) {
					isConnected = true;
				}
			}

			return isConnected;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, which is how refreshUI hides every row when Wi-Fi is
			// off.
			return deviceList == null ? 0 : deviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceList != null ? deviceList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated with a fixed height from device_list_item_height2 and keep
			// their child views in a ViewHolder tag. Recycled rows reuse that holder instead of
			// searching again.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.device_list_item, null);
				convertView
						.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT, res
										.getDimensionPixelSize(R.dimen.device_list_item_height2)));
				holder = new ViewHolder();
				holder.iconIv = (ImageView) convertView.findViewById(R.id.icon);
				holder.deviceNameTv = (TextView) convertView
						.findViewById(R.id.device_tv);
				holder.deviceIpTv = (TextView) convertView
						.findViewById(R.id.ip_tv);
				holder.statusIv = (TextView) convertView
						.findViewById(R.id.status_iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// This is non-null only while the list is non-null. getCount returns 0 otherwise, so
			// getView is not asked for rows then.
			final DeviceInfo deviceInfo = (DeviceInfo) getItem(position);
			holder.deviceNameTv.setText(deviceInfo.getDeviceName());
			holder.deviceIpTv.setText(deviceInfo.getDeviceAddress());
			holder.iconIv.setImageResource(R.drawable.tv);
			
			boolean isDeviceConnected = isDeviceConnected(deviceInfo);
			// Both branches set the text, background, clickable and enabled state, so a recycled
			// row never keeps the look of the device it showed before.
			if (isDeviceConnected) {
				holder.statusIv.setText("已连接");
				holder.statusIv
						.setBackgroundResource(0);
				holder.statusIv.setClickable(false);
				holder.statusIv.setEnabled(false);
			} else {
				holder.statusIv.setEnabled(true);
				holder.statusIv.setText("连接");
				holder.statusIv
						.setBackgroundResource(R.drawable.common_button_selector);
				holder.statusIv.setClickable(true);

			}

			// The listener reads the device from the button's tag, which is reset on every bind,
			// so a recycled button always connects the device it currently shows.
			holder.statusIv.setTag(deviceInfo);
			holder.statusIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DeviceInfo info = (DeviceInfo) v.getTag();
					if (info != null) {
						Log.d(TAG, "connect to deivce:" + info.getDeviceName());
						// On success the device is saved, every row is redrawn so the connected
						// labels move, and BaseSearch refreshes its title. A failed connect
						// changes nothing.
						boolean connected = Util.SetConnectDevice(info, null);
						if (connected) {
							Pref.saveConnectedDeviceInfo(info, mContext);
							adapter.notifyDataSetChanged();
							if (baseSearch != null) {
								baseSearch.refreshTopTitle();
							}
						}
					}
				}
			});

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			if (popupWindow != null) {
				// Three or more devices fix the popup at the maximum height, and fewer let it wrap
				// its content. For example, 2 devices give WRAP_CONTENT and 5 give
				// popup_device_max_height.
				if (getCount() >= 3) {
					popupWindow.setHeight(mContext.getResources().getDimensionPixelSize(
							R.dimen.popup_device_max_height));
				} else {
					popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}
			// The height is set before the list is told to redraw, so the new rows are laid out in
			// the resized popup.
			super.notifyDataSetChanged();
		}

		/**
		 * 设备列表对象缓存类
		 * 
		 * @ClassName: ViewHolder
		 */
		class ViewHolder {
			public ImageView iconIv;
			public TextView deviceNameTv;
			public TextView deviceIpTv;
			public TextView statusIv;
		}
	}
}
