/*
 * Asks the server whether a newer app build exists and guides the user through updating.
 * checkDownloadStatusOrUpdate reads the download status on a background executor and posts to
 * myHandler, which starts appUpdate on its own thread only while Wi-Fi is connected. appUpdate
 * posts signed client info and, when the result is "1", passes the reply to askUpdate, which shows
 * a forced or an optional dialog. Forced updates download through UpdateAsyncTaskUtil, which is
 * given the same handler, and optional ones through DownloadUtil. focusUpdate and dialog are
 * instance state shared by these steps.
 */
package com.pridelix.phonehelper.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.async.FastJsonResponseHandler;
import com.pridelix.phonehelper.loader.UpdateAsyncTaskUtil;
import com.pridelix.phonehelper.model.AppUpdate;
import com.pridelix.phonehelper.model.ClientInfo;
import com.pridelix.phonehelper.net.ExecutorFactory;
import com.pridelix.phonehelper.widget.UpdateHintDialog;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class UpdateUtil {

	private final String TAG = UpdateUtil.class.getName();

	private Context mContext;

	private boolean focusUpdate;

	private UpdateHintDialog dialog;

	/**
	 * One client shared by all instances, with its 5-second timeout set once in the static block
	 * below.
	 */
	private static AsyncHttpClient mHttpClient = new AsyncHttpClient();

	/**
	 * Cap on the retries made after socket timeouts in appUpdate.
	 */
	private static final int MAX_TRY_TIMES = 3;

	static {
		mHttpClient.setTimeout(5000);
	}

	public UpdateUtil(Context c) {
		mContext = c;
	}

	public void checkDownloadStatusOrUpdate() {

		ExecutorFactory.execute(new Runnable() {

			@Override
			public void run() {
				int status = DownloadUtil.getDownloadStatus(mContext);

				// When a download is already running no version check is made; otherwise the
				// handler is asked to start one.
				if (status != -1 && status == DownloadManager.STATUS_RUNNING) {

					myHandler.sendEmptyMessage(MSG_CLOSE_UPDATE);

					WS_Log.i(TAG, "downloading...return");

				} else {
					myHandler.sendEmptyMessage(MSG_APP_UPDATE);
					WS_Log.i(TAG, "need download,req version ");
				}
			}
		});
	};

	private static final int MSG_CLOSE_APP = 2;
	private static final int MSG_CLOSE_UPDATE = 100;
	private static final int MSG_APP_UPDATE = 101;
	private static final int MSG_NETWORK_CON_FAILS = 3;

	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that constructs UpdateUtil, and that thread must have one.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_APP_UPDATE:// 检测版本更新
				if (MobileOS.isWifiConnected(mContext)) {
					// The first attempt uses a fresh adjusted time and a retry count of 0.
					appUpdate(mContext, false, Util.getAdjustCurrentTime(), 0);
				}
				break;
			// Ends the app process after notifying MobclickAgent.
			case MSG_CLOSE_APP:
				MobclickAgent.onKillProcess(mContext);
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			case MSG_NETWORK_CON_FAILS:
				Toast.makeText(mContext, "安装包下载失败！", Toast.LENGTH_SHORT).show();
				break;
			case MSG_CLOSE_UPDATE:
				break;
			}
		}
	};

	/**
	 * Builds a fixed forced-update AppUpdate and shows the dialog with no network request.
	 */
	private void testAppUpdate() {

		AppUpdate appUpdate = new AppUpdate();
		appUpdate.setResult("1");
		appUpdate.setUpdateType("1");
		appUpdate.setUpdateUrl("http://app.znds.com/dangbei_market.apk");
		appUpdate.setVersionCode("3");
		appUpdate.setVersionName("1.3.1");
		appUpdate
				.setVersionDesc("1.曾经未如深刻的 \n2.对事发垃圾分类\n3.来萨菲拉过去");
		askUpdate(mContext, appUpdate);

	}

	/**
	 * 应用更新
	 * 
	 * @param retryTime 已重试次数
	 */
	public void appUpdate(final Context mContext,
			final boolean sleepOneSecondFlag, final long currentTime,
			final int retryTime) {
		// The check URL is built from two string resources through Util.getVmsUrl.
		String versionCheckUrl = Util.getVmsUrl(mContext,
				R.string.config_host_port, R.string.check_version);

		WS_Log.i(TAG, "versionCheckUrl:" + versionCheckUrl);
		ClientInfo clientInfo = new ClientInfo();
		int appVersionCode = Util.getVersionCode(mContext);
		clientInfo.setVersionCode(String.valueOf(appVersionCode));
		clientInfo.setPackageName(mContext.getPackageName());
		clientInfo.setMac(NetUtil.getMacAddress(mContext));

		try {
			// The client info is serialized as JSON into the clientInfo field and signed with
			// currentTime.
			RequestParams mRequestParams = RequestUtil.getRequestParam(
					mContext, new Gson().toJson(clientInfo), currentTime);
			mHttpClient.post(versionCheckUrl, mRequestParams,
					new FastJsonResponseHandler<AppUpdate>(AppUpdate.class,
							mContext) {

						@Override
						public void onJsonSuccess(AppUpdate appUpdate) {

							WS_Log.i(TAG, "cost req update ,onJsonSuccess,"
									+ appUpdate);
							// Only result "1" means an update is available; a null reply or any
							// other result ends quietly.
							if (appUpdate == null
									|| !"1".equals(appUpdate.getResult())) {
								return;

							}

							WS_Log.d(TAG, "download result:" + appUpdate.getResult());
							askUpdate(mContext, appUpdate);
						}

						@Override
						public void onRetryRequest(long time) {
							Log.d(TAG, "cost onRetryRequest");

							// Asks again with the time supplied by the handler and a retry count
							// of 1.
							appUpdate(mContext, true, time, 1);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] errorResponse, Throwable e) {
							WS_Log.e(TAG, "cost onFailure," + errorResponse
									+ ","
									+ (e == null ? statusCode : e.toString()));

							// Only socket timeouts are retried, each with a fresh time: retryTime
							// goes 0, 1, 2, 3, so at most three retries follow the first call.
							if (e != null
									&& e instanceof java.net.SocketTimeoutException) {

								if (retryTime < MAX_TRY_TIMES)
									appUpdate(mContext, true,
											Util.getAdjustCurrentTime(),
											retryTime + 1);
							}
						}
					});
		} catch (Exception e) {

			// Any exception while building the parameters or posting is only printed, and no retry
			// follows.
			e.printStackTrace();
		}

	}

	public void askUpdate(final Context mContext, final AppUpdate appUpdate) {

		if (appUpdate != null) {
			WS_Log.d(TAG, "download xxxx");
			// Update type "1" marks a forced update.
			focusUpdate = "1".equals(appUpdate.getUpdateType());
			// The dialog is created once and reused, so its type and description come from the
			// first AppUpdate; later calls only rebind its listeners.
			if (dialog == null)
				dialog = new UpdateHintDialog(mContext,
						focusUpdate ? UpdateHintDialog.TYPE_FORCE_UPDATE : UpdateHintDialog.TYPE_OPTIONAL_UPDATE,
						appUpdate.getVersionDesc());
			// Not cancelable, so the Back key is handled only by the key listener below.
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// When Back is released, a forced update closes the dialog and ends the app,
					// while an optional one just dismisses it; returning false lets other keys
					// through.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {
						if (focusUpdate) {
							dialog.dismiss();
							MobclickAgent.onKillProcess(mContext);
							android.os.Process.killProcess(android.os.Process.myPid());
							return true;
						} else {
							dialog.dismiss();
						}
					}
					return false;
				}
			});

			if (focusUpdate) {
				dialog.setConfirmButtonClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// A forced update always downloads under the fixed name phonehelper.apk.
						update(mContext, appUpdate.getUpdateUrl(), "phonehelper.apk");
					}
				});
			} else {
				dialog.setUpdateButtonClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

						// A return of -1 from DownloadUtil.download is treated as failure to
						// start.
						if (DownloadUtil.download(mContext,
								appUpdate.getUpdateUrl()) != -1) {
							Toast.makeText(mContext, "开始下载安装包",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext, "安装包下载失败",
									Toast.LENGTH_SHORT).show();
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

		String storageState = Environment.getExternalStorageState();
		// Needs mounted external storage; without it the handler shows the download-failure toast.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			UpdateAsyncTaskUtil updateAsyncTaskUtil = new UpdateAsyncTaskUtil(
					mContext, !focusUpdate);
			updateAsyncTaskUtil.setHandler(myHandler);
			updateAsyncTaskUtil.execute(new String[] { url, apkName });
		} else {// Toast
			myHandler.sendEmptyMessage(MSG_NETWORK_CON_FAILS);
		}
	}

}
