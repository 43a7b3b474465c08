/*
 * Shows a splash screen that starts a device search and then, after a fixed delay, opens
 * TabsActivity and finishes itself. An update path can run instead: it posts the client's version
 * code, package name and MAC address to a version-check URL, and a result of "1" shows an
 * UpdateHintDialog, while any other answer falls through to the same delayed hand-off. myHandler
 * is the shared channel. Executor threads and the download task post message codes to it, and
 * loadFinish schedules the hand-off Runnable on it, so clearing it in onDestroy cancels a pending
 * launch. focusUpdate, set in askUpdate, decides whether cancelling or failing an update ends the
 * app or goes on to the main screen.
 */
package com.pridelix.phonehelper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.pridelix.phonehelper.async.FastJsonResponseHandler;
import com.pridelix.phonehelper.loader.UpdateAsyncTaskUtil;
import com.pridelix.phonehelper.model.AppUpdate;
import com.pridelix.phonehelper.model.ClientInfo;
import com.pridelix.phonehelper.model.ConfigInfo;
import com.pridelix.phonehelper.net.ExecutorFactory;
import com.pridelix.phonehelper.utils.Constant;
import com.pridelix.phonehelper.utils.DownloadUtil;
import com.pridelix.phonehelper.utils.MobileOS;
import com.pridelix.phonehelper.utils.NetUtil;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.utils.RequestUtil;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;
import com.pridelix.phonehelper.widget.UpdateHintDialog;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class LoadingActivity extends Activity {
	private static final String TAG = LoadingActivity.class.getName();

	/**
	 * Milliseconds between a loadFinish call and the start of TabsActivity.
	 */
	private static final int LAUNCH_DURATION = 2000;
	/**
	 * Used both as the HTTP client's own retry count and as the cap on the manual timeout retries
	 * in appUpdate and queryConfig. Those retries start retryTime at 0, so with 1 a timed-out
	 * request is resent by the callback at most once.
	 */
	private static final int MAX_TRY_TIMES = 1;
	private long launchTime = 0;

	private BaseSearch baseSearch;
	/**
	 * Static, so one client with a one-second connect and response timeout serves every instance
	 * of this activity.
	 */
	private static AsyncHttpClient mHttpClient = new AsyncHttpClient();
	static {
		mHttpClient.setMaxRetriesAndTimeout(MAX_TRY_TIMES, 1 * 1000);
		mHttpClient.setTimeout(1 * 1000);
	}
	Context mContext;

	/**
	 * Created on the thread that builds the activity, so every message sent from executor threads
	 * or the download task is handled on the UI thread, where finish() and Toast may be called.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// With a forced update, cancelling the download ends the app without a main screen; an
			// optional update goes on to the delayed launch.
			case Constant.CANCEL_DOWNLOAD: {
				if (focusUpdate) {
					finish();
				} else {
					loadFinish();
				}
				break;
			}
			case Constant.DOWNLOAD_SUCCESS: {
				// After a successful download only this screen closes; no main screen is
				// scheduled.
				finish();
				break;
			}
			case Constant.DOWNLOAD_FAIL: {
				Toast.makeText(mContext, "安装包下载失败！", Toast.LENGTH_SHORT).show();
				if (focusUpdate) {
					finish();
				} else {
					loadFinish();
				}
				break;
			}

			case Constant.UPDATE_DOWNLOADING:
				loadFinish();
				break;

			// The update check runs only on Wi-Fi, with ignore=false, a fresh adjusted time and
			// retry count 0; any other connection skips straight to the main screen.
			case Constant.UPDATE_NEEDED: {
				if (MobileOS.isWifiConnected(mContext)) {
					appUpdate(mContext, false, Util.getAdjustCurrentTime(), 0);
				} else {
					loadFinish();
				}
				break;
			}

			default:
				break;
			}
		}
	};
	private UpdateHintDialog dialog;
	private boolean focusUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		mContext = LoadingActivity.this;

		// Starts the device search first and passes null for both connect-device arguments before
		// any other screen opens.
		int res = Util.StartDeviceSearch(this);
		Util.SetConnectDevice(null, null);
		WS_Log.i(TAG, "StartDeviceSearch:" + res);

		// Schedules the hand-off right away, so the splash lasts LAUNCH_DURATION however long the
		// display and device logging below take.
		loadFinish();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		WS_Log.i(TAG, "wxh:" + dm.widthPixels+"x"+dm. heightPixels+",density:"+dm. density+",dpi:"+dm.densityDpi);
		WS_Log.i(TAG, "--->" + Util.getDeviceInfo(this));
	}

	@SuppressWarnings("unused")
	private void checkDownloadStatusOrUpdate() {
		ExecutorFactory.execute(new Runnable() {

			@Override
			public void run() {
				int result = DownloadUtil.getDownloadStatus(mContext);
				if (result != -1) {
					if (result == DownloadManager.STATUS_RUNNING) {
						myHandler.sendEmptyMessage(Constant.UPDATE_DOWNLOADING);
						return;
					}
				}
				myHandler.sendEmptyMessage(Constant.UPDATE_NEEDED);
			}
		});
	}

	@SuppressWarnings("unused")
	private void testAppUpdate() {
		AppUpdate update = new AppUpdate();
		update.setResult("1");

		update.setUpdateType("1");
		update.setUpdateUrl("http://app.znds.com/dangbei_market.apk");
		update.setVersionCode("3");
		update.setVersionName("1.3.1");
		String dec = "1.曾经未如深刻的 \n2.对事发垃圾分类\n3.来萨菲拉过去";
		update.setVersionDesc(dec);

		askUpdate(mContext, update);
	}

	@Override
	public void onDestroy() {
		// Dismissing the dialog before the window goes away keeps Android from reporting a leaked
		// window.
		if (dialog != null) {
			dialog.dismiss();
		}
		// Leaving before the two seconds are up opens no main screen.
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Each call posts its own delayed Runnable. An earlier one is not replaced, and only onDestroy
	 * removes pending ones.
	 */
	private void loadFinish() {
		long delay = LAUNCH_DURATION;
		Log.d(TAG, "delay:" + delay);
		myHandler.postDelayed(new Runnable() {
			public void run() {
				Intent mainIntent = new Intent(LoadingActivity.this,
						TabsActivity.class);
				LoadingActivity.this.startActivity(mainIntent);

				System.gc();
				LoadingActivity.this.finish();
			}
		}, delay);
	}

	/**
	 * Serialises ClientInfo with Gson and wraps it via RequestUtil.getRequestParam together with
	 * currentTime. It then POSTs to the version-check URL. If the reply parses with result "1",
	 * askUpdate runs; a null reply or any other result goes to loadFinish.
	 */
	public void appUpdate(final Context mContext, boolean ignore,
			long currentTime, final int retryTime) {
		String versionCheckUrl = Util.getVmsUrl(mContext,
				R.string.config_host_port, R.string.check_version);
		WS_Log.i(TAG, "versionCheckUrl:" + versionCheckUrl);

		ClientInfo clientInfo = new ClientInfo();
		clientInfo
				.setVersionCode(String.valueOf(Util.getVersionCode(mContext)));
		clientInfo.setPackageName(mContext.getPackageName());
		clientInfo.setMac(NetUtil.getMacAddress(mContext));

		try {
			Gson gson = new Gson();
			String clientStr = gson.toJson(clientInfo);
			RequestParams mRequestParams;

			mRequestParams = RequestUtil.getRequestParam(mContext, clientStr,
					currentTime);
			mHttpClient.post(versionCheckUrl, mRequestParams,
					new FastJsonResponseHandler<AppUpdate>(AppUpdate.class,
							mContext) {
						@Override
						public void onJsonSuccess(AppUpdate data) {
							WS_Log.i(TAG, "cost req update ,onJsonSuccess,"
									+ data);
							if (data != null) {
								if ("1".equals(data.getResult())) {
									askUpdate(mContext, data);
								} else {
									loadFinish();
								}
							} else {
								loadFinish();
							}
						}

						@Override
						public void onRetryRequest(long time) {
							Log.d(TAG, "cost onRetryRequest");
							// Resends with the time the response handler supplies and retryTime 1,
							// so with MAX_TRY_TIMES 1 a later timeout on this request is not
							// retried again.
							appUpdate(mContext, true, time, 1);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] errorResponse, Throwable e) {

							WS_Log.e(TAG, "cost onFailure,"
									+ errorResponse
									+ ","
									+ ((e == null) ? statusCode : e.toString()));
							// Only a socket timeout is retried. With retryTime 0 the first timeout
							// resends with retryTime 1, and a second timeout finds 1 < 1 false and
							// calls loadFinish. Any other failure goes straight on to loadFinish.
							if ((e != null)
									&& (e instanceof java.net.SocketTimeoutException)) {
								if (retryTime < MAX_TRY_TIMES) {
									appUpdate(mContext, true,
											Util.getAdjustCurrentTime(),
											retryTime + 1);
								} else {
									loadFinish();
								}
							} else {
								loadFinish();
							}
						}
					});
		} catch (Exception e) {
			// An exception while building or posting the request is only printed; no loadFinish is
			// scheduled from here.
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same ClientInfo payload as appUpdate, but to the config URL. On success it stores
	 * the log report cycle and URL in Pref, then calls loadFinish even when the data is null.
	 * Timeouts retry the same way as in appUpdate.
	 */
	public void queryConfig(final Context mContext, long currentTime,
			final int retryTime) {
		String url = Util.getVmsUrl(mContext, R.string.config_host_port,
				R.string.get_config);
		WS_Log.i(TAG, "get config url:" + url);
		ClientInfo clientInfo = new ClientInfo();
		clientInfo
				.setVersionCode(String.valueOf(Util.getVersionCode(mContext)));
		clientInfo.setPackageName(mContext.getPackageName());
		clientInfo.setMac(NetUtil.getMacAddress(mContext));

		try {
			Gson gson = new Gson();
			String clientStr = gson.toJson(clientInfo);
			RequestParams mRequestParams = RequestUtil.getRequestParam(
					mContext, clientStr, currentTime);
			mHttpClient.post(url, mRequestParams,
					new FastJsonResponseHandler<ConfigInfo>(ConfigInfo.class,
							mContext) {
						@Override
						public void onJsonSuccess(ConfigInfo data) {
							WS_Log.i(TAG, "config return:" + data);
							if (data != null) {
								// Integer.parseInt throws on a null or non-numeric cycle, which
								// skips the URL save and the loadFinish call after it.
								Pref.saveInt("log_report_cycle",
										Integer.parseInt(data.getLog_report_cycle()), mContext);
								Pref.saveString("log_report_url",
										data.getLog_report_url(), mContext);
							}
							loadFinish();
						}

						@Override
						public void onRetryRequest(long time) {
							queryConfig(mContext, time, 1);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] errorResponse, Throwable e) {
							if ((e != null)
									&& (e instanceof java.net.SocketTimeoutException)) {
								if (retryTime < MAX_TRY_TIMES) {
									queryConfig(mContext,
											Util.getAdjustCurrentTime(),
											retryTime + 1);
								} else {
									loadFinish();
								}
							} else {
								loadFinish();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void askUpdate(final Context mContext, final AppUpdate data) {

		// Does nothing once the activity is finishing, so no dialog is attached to a closing
		// window.
		if (isFinishing() || data == null) {
			return;
		}
		focusUpdate = "1".equals(data.getUpdateType());

		// The dialog is built once and reused. Its force or optional type is fixed at creation,
		// while focusUpdate and the listeners below are reset on every call.
		if (dialog == null) {
			dialog = new UpdateHintDialog(mContext, focusUpdate
					? UpdateHintDialog.TYPE_FORCE_UPDATE
					: UpdateHintDialog.TYPE_OPTIONAL_UPDATE,
					data.getVersionDesc());
		}
		// Not cancelable, so Back reaches only the key listener below.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Acts on the key release only. For a forced update it dismisses, finishes and
				// consumes the key. For an optional update it schedules the launch and returns
				// false, leaving the event unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					if (focusUpdate) {
						dialog.dismiss();
						finish();
						return true;
					} else {
						loadFinish();
					}
				}
				return false;
			}
		});
		if (focusUpdate) {
			// Forced update: the APK is fetched by update() as "phonehelper.apk", and the outcome
			// comes back as myHandler messages.
			dialog.setConfirmButtonClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					String filepathString = data.getUpdateUrl();
					update(mContext, filepathString, "phonehelper.apk");
				}
			});
		} else {
			// Optional update: DownloadUtil.download returns -1 when no download was queued. The
			// main screen follows in either case, so the download runs behind the app.
			dialog.setUpdateButtonClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					long id = DownloadUtil.download(mContext,
							data.getUpdateUrl());
					if (id != -1) {
						Toast.makeText(mContext, "开始下载安装包", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(mContext, "安装包下载失败", Toast.LENGTH_SHORT)
								.show();
					}
					loadFinish();

				}
			});

			dialog.setCancelButtonClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					loadFinish();
				}
			});
		}
		if (mContext != null)
			dialog.show();
	}

	/**
	 * Needs mounted external storage. UpdateAsyncTaskUtil gets !focusUpdate (true for optional
	 * updates) and myHandler for its result codes. Without storage, DOWNLOAD_FAIL is posted at
	 * once, which shows the toast and then ends or continues according to focusUpdate.
	 */
	public void update(Context mContext, final String url, final String apkName) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			UpdateAsyncTaskUtil updateTask = new UpdateAsyncTaskUtil(mContext,
					!focusUpdate);
			updateTask.setHandler(myHandler);
			updateTask.execute(new String[] { url, apkName });
		} else {
			myHandler.sendEmptyMessage(Constant.DOWNLOAD_FAIL);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Its name does not match the Activity lifecycle callback, so it runs only when called
	 * directly; it calls super.onDestroy() and then stops baseSearch's connection if baseSearch is
	 * set.
	 */
	public void onDestory() {
		super.onDestroy();
		if (baseSearch != null) {
			baseSearch.stopConnectDevice();
		}
	}

}
