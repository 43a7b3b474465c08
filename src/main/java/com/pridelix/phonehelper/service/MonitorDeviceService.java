/*
 * Polls the connected device every three seconds on a background thread and broadcasts a status
 * code on each pass. Each pass compares WsJni.GetConnectDevice() with lastConnectedDevice, which
 * onCreate seeds and the loop keeps updating, so connect, disconnect and switch are found by
 * comparing the previous and current results. Broadcasts are ACTION_CONNECT_DEVICE_CHANGED intents
 * limited to this app's package, with the code in the STATUS extra. The loop keeps running until
 * onDestroy sets the volatile stop flag.
 */
package com.pridelix.phonehelper.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.pridelix.jni.WsJni;
import com.pridelix.jni.util.DeviceInfo;
import com.pridelix.phonehelper.utils.Constant;
import com.pridelix.phonehelper.utils.MobileOS;
import com.pridelix.phonehelper.utils.WS_Log;

public class MonitorDeviceService extends Service {
    private static final String TAG = MonitorDeviceService.class.getName();

    public static final int NONE = 0;// 无状态
    public static final int NO_CONNETED = 1;// 未连接设备
    public static final int CONNECTED = 2;// 连接设备
    public static final int SWITCH_DEVICE = 3;// 切换设备
    public static final int DISCONNECTED = 4;// 断开连接
    public static final int NO_NETWORK = 5;//网络未连接

    public static final String STATUS = "status";

    /**
     * 最大重试次数
     */
    public static final int MAX_CONNECT_FAIL_COUNT = 3;
    /**
     * Compared with MAX_CONNECT_FAIL_COUNT when a disconnect is seen; this class only reads it.
     */
    public static volatile int connectFailCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Seeding from the current device means a device already connected at creation is not
        // reported as CONNECTED on the first pass.
        lastConnectedDevice = WsJni.GetConnectDevice();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private DeviceInfo lastConnectedDevice = null;
    private volatile boolean stop = false;
    /**
     * Created during service construction on the main thread, so runnables posted to it, such as
     * the toast, run on the main thread.
     */
    private Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Each onStartCommand call starts another polling thread, and every such thread shares
        // stop and lastConnectedDevice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without Wi-Fi, NO_NETWORK is sent on every pass and lastConnectedDevice is left
                // unchanged.
                while (!stop) {
                    if (MobileOS.isWifiConnected(MonitorDeviceService.this)) {
                        DeviceInfo deviceInfo = WsJni.GetConnectDevice();
                        if (deviceInfo == null) {//当前没有连接设备
                            // A device that was present and is now gone sends DISCONNECTED while
                            // connectFailCount is below 3; at 3 or more it shows a long toast
                            // instead. Either way lastConnectedDevice becomes null, so the next
                            // pass with no device sends NO_CONNETED.
                            if (lastConnectedDevice != null) {
                                WS_Log.i(TAG, "device " + lastConnectedDevice.getDeviceName() + " disconnected,failCount:" + connectFailCount);
                                if(connectFailCount < MAX_CONNECT_FAIL_COUNT){
                                    sendConnectDeviceChangedBroadcast(DISCONNECTED);
                                }else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MonitorDeviceService.this,
                                                    "您的盒子热点可能出问题啦，请重启", Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                                lastConnectedDevice = deviceInfo;
                            } else {
                                WS_Log.d(TAG, "device not connected");
                                // With no device now and none before, NO_CONNETED repeats every
                                // three seconds.
                                sendConnectDeviceChangedBroadcast(NO_CONNETED);
                            }
                        } else {//当前有连接设备
                            if (lastConnectedDevice == null) {
                                WS_Log.i(TAG, "device " + deviceInfo.getDeviceName() + " connected");
                                sendConnectDeviceChangedBroadcast(CONNECTED);
                            }
                            // CONNECTED and SWITCH_DEVICE cannot both fire on one pass, because
                            // the first needs a null previous device and the second a non-null
                            // one; an equal device sends nothing.
                            if (lastConnectedDevice != null && !lastConnectedDevice.equals(deviceInfo)) {
                                sendConnectDeviceChangedBroadcast(SWITCH_DEVICE);
                            }
                            lastConnectedDevice = deviceInfo;
                        }
                    } else {
                        sendConnectDeviceChangedBroadcast(NO_NETWORK);
                    }
                    try {
                        // An interrupt is only printed and the loop goes on, so only the stop flag
                        // ends it.
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        // START_STICKY asks the system to recreate the service after it is killed, which starts a
        // new polling thread.
        return START_STICKY;
    }

    public void sendConnectDeviceChangedBroadcast(int status) {
        Intent intent = new Intent(Constant.ACTION_CONNECT_DEVICE_CHANGED);
        // Restricting the intent to this package means only receivers inside this app get the
        // status.
        intent.setPackage(getPackageName());
        intent.putExtra(STATUS, status);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        stop = true;
        super.onDestroy();
    }
}
