package com.pridelix.jni;

import android.hardware.SensorEvent;
import android.view.MotionEvent;

import com.pridelix.jni.util.DeviceInfo;
import com.pridelix.phonehelper.utils.WS_Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类主要用于上层调用底层消息传递及响应
 * 
 * */
public class WsJni {
	private static int old_x = 0, old_y = 0;

	/**
	 * 本接口用户获取底层版本
	 * 
	 * @return 底层版本信息
	 */
	public static String GetVersion() {
		return WsJniNative.GetVersion();
	}

	/**
	 * 本接口用户开启WSNET底层搜索功能
	 * 
	 * @return 底层返回的状态值
	 */
	public static int StartDeviceSearch() {
		return WsJniNative.StartDeviceSearch();
	}

	/**
	 * 本接口用户关闭WSNET底层搜索功能
	 * 
	 * @return 底层返回的状态值
	 */
	public static int StopDeviceSearch() {
		return WsJniNative.StopDeviceSearch();
	}

	/**
	 * 本接口用于获取WSNET当前设备ip地址
	 * 
	 * @return 当前WSNET的ip地址
	 */
	public static String GetWifiIp() {
		return WsJniNative.GetWifiIp();
	}

	/**
	 * 本接口用于获取当前WSNET已经连接设备的信息
	 * 本接口内用底层接口 GetConnectDevice() 获取ip,mac等数据，然后进行上层格式处理
	 * <br> 特别注意 当获取数据为空，则表示底层当前并没有连接任何设备
	 * @return 当前连接分设备的信息
	 */
	public static DeviceInfo GetConnectDevice() {
		DeviceInfo device = null;

		String res = WsJniNative.GetConnectDevice();
		
		if (res != null)
		{
			System.out.println("connect: " + res);
			String[] result = res.split(",");
			if (result != null && result.length == 3)
			{
				device = new DeviceInfo();
				device.setDeviceName(result[0]);
				device.setDeviceAddress(result[1]);
				device.setDeviceMac(result[2]);
			}
			else
			{
				WS_Log.e("WsJNI", "result:" + res);
			}
		}

		return device;
	}

	/**
	 * 本接口用于获取底层当前搜索到的设备信息
	 * 本接口内用底层接口 GetDevicesList() 获取ip,mac等数据，然后进行上层格式处理
	 * 
	 * @return 当前搜索的设备的信息
	 */
	public static List<DeviceInfo> GetDevicesList() {
		List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();

		String res = WsJniNative.GetDevicesList();
		if (res != null) {
			String[] result = res.split(";");
			for (int i = 0; i < result.length; i++) {
				DeviceInfo device = new DeviceInfo();
				String dev[] = result[i].split(",");

				if (dev != null && dev.length == 3) {
					device.setDeviceName(dev[0]);
					device.setDeviceAddress(dev[1]);
					device.setDeviceMac(dev[2]);
					deviceInfoList.add(device);
				} else {
					WS_Log.e("WsJNI", "result:" + result[i]);
				}
			}

		}

		return deviceInfoList;
	}

	/**
	 * 本接口用于清空底层搜索到的设备列表
	 * @return true 表示清空设备列表成功，false表示失败
	 * */
	public static boolean ClearDevicesList() {
		return WsJniNative.ClearDevicesList();
	}

	/**
	 * 本接口用于设置底层要连接的设备，传入null时向底层传递空的设备信息
	 * @param dev 要连接的设备信息
	 * @return 底层返回的结果
	 * */
	public static boolean SetConnectDevice(DeviceInfo dev) {
		if (dev == null)
			return WsJniNative.SetConnectDevice("", "", "");
		else
			return WsJniNative.SetConnectDevice(dev.getDeviceName(),
					dev.getDeviceAddress(), dev.getDeviceMac());
	}

	/**
	 * 
	 * Post函数列表
	 * 
	 * */

	/**
	 * 本接口用于把软键盘的 Android 底层按键值传给 WSNET 底层解析
	 * @param action 代表按鍵按下或放開
	 * @param keycode 按鍵的按下的 Android 鍵盤碼
	 */
	public static boolean PostSoftKeyEvent(int action, int keycode) {
		boolean res = WsJniNative.PostSoftKeyEvent(action, keycode);

		
		PostHideMouseEvent();
		
		return res;
	}

	/**
	 * 本接口用于传输 Gsensor 事件消息
	 * @param event 传感器带入对象
	 */
	public static boolean PostGsensorEvent(SensorEvent event) {
		return WsJniNative.PostGsensorEvent(System.nanoTime(),
				event.sensor.getType(), // sensorType
				event.accuracy, // accuracy
				event.values[0], // values[0]
				event.values[1], // values[1]
				event.values[2]);// values[2]
	}

	/**
	 * 本接口用于传输Gyroscope 事件消息
	 * @param event 传感器带入对象
	 */
	public static boolean PostGyroscopeEvent(SensorEvent event) {
		return WsJniNative.PostGyroscopeEvent(System.nanoTime(),
				event.sensor.getType(), // sensorType;
				event.accuracy, // accuracy
				event.values[0], // values[0]
				event.values[1], // values[1]
				event.values[2]);// values[2]
	}

	/**
	 * 本接口用于把游戏图层 Android 底层按键值传给 WSNET 底层解析
	 * @param action 按键是按下还是放开
	 * @param keycode 按鍵的按下的 Android 鍵盤碼
	 */
	public static boolean PostJoyStickKeycodeEvent(int action, int keycode) {
		boolean res = WsJniNative.PostJoyStickKeycodeEvent(action, keycode);

	
		PostHideMouseEvent();
		return res;
	}

	/**
	 * 本接口用于处理游戏图层控制器在屏幕上面的XY轴位移点
	 * @param action 按下，移动和抬起事件
	 * @param x X轴相对位移
	 * @param y Y轴相对位移
	 */
	public static boolean PostJoyStickRockerEvent(int action, float x, float y) {
		return WsJniNative.PostJoyStickRockerEvent(action, x, y);
	}

	/**
	 * 本接口用于转发多点触屏事件，坐标按宽高归一化
	 * @param event 触屏事件
	 * @param width 触摸区域的宽度 pixel
	 * @param height 触摸区域的高度 pixel
	 */
	public static boolean PostTouchEvent(MotionEvent event, int width, int height) {  
		String data="";
		int num=event.getPointerCount();
		for(int i=0;i<num;i++)
		{  
		    data+= event.getPointerId(i)+" "+event.getX(i)/width+" "+event.getY(i)/height+" ";
		} 
		return WsJniNative.PostTouchEvent(event.getAction(),num, data);
	}
	/**
	 * 本接口用于转发鼠标模块按键，双击，右键功能
	 * @param action 按键是按下还是放开
	 * @param keycode 按鍵的按下的 Android 鍵盤碼
	 * */
	public static boolean PostMouseClickEvent(int action, int keycode) {

		return WsJniNative.PostMouseClickEvent(action, keycode);
	}
	/**
	 * 本接口用于通知WSNET底层删除当前的游戏图层控制层
	 * 
	 * */
	public static boolean PostJoyStickDeleteEvent()
	{
		return WsJniNative.PostJoyStickDeleteEvent();
	}
	
	/**
	 * 本接口用于通知底层当上次按下后，默认隐藏鼠标
	 * 注意：
	 * 1.本接口必须在按键事件传递后调用
	 * 2.不建议在游戏图层Rocker接口内使用
	 */
	public static boolean PostHideMouseEvent()
	{
		return WsJniNative.PostHideMouseEvent();
	}
	
	/**
	 * 本接口用于实现鼠标移动事件传递
	 * @param event 屬於 touchscreen 捕獲事件
	 * */
	public static boolean PostSlideMouseEvent(MotionEvent event)
	{
		boolean res = true;
		
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			old_x = (int) event.getX(0);
			old_y = (int) event.getY(0);
		}
		if(event.getAction() == MotionEvent.ACTION_MOVE)	
		{
			int dx = (int) event.getX(0) - old_x ;
			int dy = (int) event.getY(0) - old_y ;
			res = WsJniNative.PostSlideMouseEvent(dx, dy);
			old_x = (int) event.getX(0);
			old_y = (int) event.getY(0);
		}
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			old_x =0 ;
			old_y = 0;
		}
		return res;
	}
	
	/**
	 * 发送截屏指令
	 * */
	public static boolean PostScreenCapEvent() {

		return WsJniNative.PostScreenCapEvent();
	}
	/**
	 * 设置数据监听
	 * */
	public static void setScreenCapListen(IScreenCapCallBack callBack) {
		WsJniNative.setScreenCallBackListen(callBack);
	}

	/**
	 * 发送获取应用列表指令
	 * */
	public static boolean PostAppInfoListEvent() {

		return WsJniNative.PostAppInfoListEvent();
	}	
	
	/**
	 * 发送文本框指令
	 * */
	public static boolean PostTextEvent(String text) {

		return WsJniNative.PostTextEvent(text);
	}
}
