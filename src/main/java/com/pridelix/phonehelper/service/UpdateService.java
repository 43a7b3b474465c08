/*
 * Checks for a newer app version and drives the update dialog and download. onStartCommand queues
 * a task on ExecutorFactory's pool that reads the download status; a running download posts
 * UPDATE_DOWNLOADING and stops the service, and any other status posts UPDATE_NEEDED to myHandler.
 * On Wi-Fi, myHandler then calls appUpdate, which posts client info to the version-check URL. A
 * result of "1" leads to askUpdate, which shows a system-alert UpdateHintDialog whose buttons
 * start either update with UpdateAsyncTaskUtil for a forced update or DownloadUtil for an optional
 * one. UpdateAsyncTaskUtil gets myHandler through setHandler, so DOWNLOAD_SUCCESS and
 * DOWNLOAD_FAIL come back to it.
 */
package com.pridelix.phonehelper.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.async.FastJsonResponseHandler;
import com.pridelix.phonehelper.loader.UpdateAsyncTaskUtil;
import com.pridelix.phonehelper.model.AppUpdate;
import com.pridelix.phonehelper.model.ClientInfo;
import com.pridelix.phonehelper.net.ExecutorFactory;
import com.pridelix.phonehelper.utils.Constant;
import com.pridelix.phonehelper.utils.DownloadUtil;
import com.pridelix.phonehelper.utils.MobileOS;
import com.pridelix.phonehelper.utils.NetUtil;
import com.pridelix.phonehelper.utils.RequestUtil;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;
import com.pridelix.phonehelper.widget.UpdateHintDialog;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 更新apk Service
 *
 */
public class UpdateService extends Service {
    private final String TAG = UpdateService.class.getName();
    /**
     * True when the last AppUpdate passed to askUpdate had updateType "1"; the back-key listener
     * and update read it later.
     */
    private boolean focusUpdate;
    private Context mContext;
    /**
     * Built on the first askUpdate and reused afterwards; later calls keep the first dialog's type
     * and description but register new listeners on it.
     */
    private UpdateHintDialog dialog;

    /**
     * 最大尝试次数
     */
    private static final int MAX_TRY_TIMES = 3;
    /**
     * HTTP请求
     */
    private static AsyncHttpClient mHttpClient = new AsyncHttpClient();

    static {
        // Five-second timeout on the shared client; a SocketTimeoutException is the only failure
        // appUpdate retries.
        mHttpClient.setTimeout(5000);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself is the Context used by the pool task, myHandler and the dialog.
        mContext = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        checkDownloadStatusOrUpdate();
        // Not recreated by the system if killed, so the check runs again only on the next explicit
        // start.
        return START_NOT_STICKY;
    }

    private void checkDownloadStatusOrUpdate() {
        ExecutorFactory.execute(new Runnable() {
            @Override
            public void run() {
                // Only STATUS_RUNNING skips the check; -1 or any other status leads to
                // UPDATE_NEEDED.
                int status = DownloadUtil.getDownloadStatus(mContext);
                if (status != -1 && status == DownloadManager.STATUS_RUNNING) {
                    // Results go through myHandler because this code runs on a pool thread, while
                    // myHandler is bound to the main looper.
                    myHandler.sendEmptyMessage(Constant.UPDATE_DOWNLOADING);
                    WS_Log.i(TAG, "downloading...return");
                    stopSelf();
                } else {
                    myHandler.sendEmptyMessage(Constant.UPDATE_NEEDED);
                    WS_Log.i(TAG, "need download,req version ");
                }
            }
        });
    }

    /**
     * 测试后台更新
     *
     */
    private void testAppUpdate() {
        // Builds a fixed optional update (updateType "0", result "1") and passes it straight to
        // askUpdate, with no network request.
        AppUpdate app = new AppUpdate();
        app.setResult("1");
        app.setUpdateType("0");
        app.setUpdateUrl("http://app.znds.com/dangbei_market.apk");
        app.setVersionCode("3");
        app.setVersionName("1.3.1");
        app.setVersionDesc("1.曾经未如深刻的 \n2.对事发垃圾分类\n3.来萨菲拉过去");
        askUpdate(mContext, app);
    }

    /**
     * 请求升级app
     *
     */
    public void appUpdate(final Context mContext, final boolean ignore, final long currentTime, final int retryTime) {
        // Sends this app's version code, package name and MAC address as JSON, put into
        // RequestParams by RequestUtil together with currentTime, to a URL built from two string
        // resources.
        String versionCheckUrl = Util.getVmsUrl(mContext, R.string.config_host_port, R.string.check_version);
        WS_Log.i(TAG, "versionCheckUrl:" + versionCheckUrl);
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setVersionCode(String
                .valueOf(Util.getVersionCode(mContext)));
        clientInfo.setPackageName(mContext.getPackageName());
        clientInfo.setMac(NetUtil.getMacAddress(mContext));
        RequestParams mRequestParams = null;
        try {
            mRequestParams = RequestUtil.getRequestParam(mContext, new Gson().toJson(clientInfo), currentTime);
            mHttpClient.post(versionCheckUrl, mRequestParams,
                    new FastJsonResponseHandler<AppUpdate>(AppUpdate.class, mContext) {

                        @Override
                        public void onJsonSuccess(AppUpdate appUpdate) {
                            WS_Log.i(TAG, "cost req update ,onJsonSuccess," + appUpdate);
                            // A null response does nothing, and any result other than "1" stops
                            // the service.
                            if (appUpdate != null) {
                                if ("1".equals(appUpdate.getResult())) {
                                    WS_Log.d(TAG, "download result:" + appUpdate.getResult());
                                    askUpdate(mContext, appUpdate);
                                } else {
                                    stopSelf();
                                }
                            }
                        }

                        @Override
                        public void onRetryRequest(long currentDate) {
                            Log.d(TAG, "cost onRetryRequest");
                            // Re-sends with the date the handler supplies and a retry count of 1,
                            // so later timeout retries count on from 1.
                            appUpdate(mContext, true, currentDate, 1);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] errorResponse, Throwable e) {
                            // When there is no Throwable, the HTTP status code is logged in its
                            // place.
                            WS_Log.e(TAG, "cost onFailure," + errorResponse + "," + (e == null ? statusCode : e.toString()));
                            if (e != null
                                    && e instanceof java.net.SocketTimeoutException) {
                                // Only timeouts retry, each with a fresh adjusted time; starting
                                // from 0, timeouts retry with counts 1, 2 and 3, and a timeout at
                                // count 3 stops the service. Any other failure stops it at once.
                                if (retryTime < MAX_TRY_TIMES) {
                                    appUpdate(mContext, true, Util.getAdjustCurrentTime(), retryTime + 1);
                                }else{
                                    stopSelf();
                                }
                            } else {
                                stopSelf();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 有更新
     *
     */
    public void askUpdate(final Context mContext, final AppUpdate appUpdate) {
        if (appUpdate != null) {
            WS_Log.d(TAG, "download xxxx");
            // updateType "1" means a forced update; any other value, including null, gives an
            // optional one.
            focusUpdate = "1".equals(appUpdate.getUpdateType());
            if (dialog == null) {
                // 2: 强制更新, 1: 提示更新
                dialog = new UpdateHintDialog(mContext, focusUpdate ? UpdateHintDialog.TYPE_FORCE_UPDATE : UpdateHintDialog.TYPE_OPTIONAL_UPDATE, appUpdate.getVersionDesc());
            }
            // A system-alert window lets the dialog show from a Service, which has no activity
            // window; on Android this window type needs the overlay permission.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // Not cancelable, so only the key listener and the buttons close it.
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // On back-key release a forced update dismisses the dialog and kills the whole
                    // process, so it cannot be skipped; an optional update only dismisses, and
                    // returning false still lets default key handling run.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        if (focusUpdate) {
                            dialog.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            return true;
                        } else {
                            dialog.dismiss();
                        }
                    }
                    return false;
                }
            });
            // A forced update sets only the confirm button, which goes through update; an optional
            // one sets update and cancel buttons, and its update button uses DownloadUtil instead.
            if (focusUpdate) {
                dialog.setConfirmButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        update(mContext, appUpdate.getUpdateUrl(), "phonehelper.apk");
                    }
                });
            } else {
                dialog.setUpdateButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        long id = DownloadUtil.download(mContext, appUpdate.getUpdateUrl());
                        // DownloadUtil returns -1 on failure; any other id is reported as a
                        // started download.
                        if (id != -1L) {
                            Toast.makeText(mContext, "开始下载安装包", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, "安装包下载失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.setCancelButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
            if (mContext != null) {
                dialog.show();
                WS_Log.d(TAG, "download show," + dialog.isShowing());
            }
        }

    }

    public void update(Context mContext, String url, String apkName) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // The second argument is the inverse of focusUpdate, so a forced update passes false.
            UpdateAsyncTaskUtil updateAsyncTaskUtil = new UpdateAsyncTaskUtil(mContext, !focusUpdate);
            updateAsyncTaskUtil.setHandler(myHandler);
            updateAsyncTaskUtil.execute(url, apkName);
        } else {
            // Without mounted external storage no download starts, and the DOWNLOAD_FAIL message
            // shows the failure toast.
            myHandler.sendEmptyMessage(Constant.DOWNLOAD_FAIL);
        }
    }

    /**
     * Created while the service object is constructed on the main thread, so every message is
     * handled on the main thread, where toasts and the dialog can be shown.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.DOWNLOAD_SUCCESS:
                    // A successful download kills this app's process.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case Constant.DOWNLOAD_FAIL:
                    Toast.makeText(mContext, "安装包下载失败！", Toast.LENGTH_SHORT).show();
                    break;
                case Constant.UPDATE_NEEDED:
                    // The version request runs only on Wi-Fi and starts with a retry count of 0;
                    // otherwise the service stops.
                    if (MobileOS.isWifiConnected(mContext)) {
                        appUpdate(mContext, false, Util.getAdjustCurrentTime(), 0);
                    } else {
                        stopSelf();
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
