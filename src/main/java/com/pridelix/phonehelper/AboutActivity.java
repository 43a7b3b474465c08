/*
 * Shows the app name and installed version, and a tap on the check row posts the client's version
 * code and package name to a version-check endpoint. The JSON reply is parsed into an AppUpdate.
 * Result "1" opens an UpdateHintDialog, and any other result shows a toast saying the app is
 * current. Socket timeouts are resent with a fresh time, and isRefreshing and the rotating icon
 * are reset when a check ends. A forced update downloads through UpdateAsyncTaskUtil, whose
 * handler kills the process on success; an optional update hands the URL to DownloadUtil.
 */
package com.pridelix.phonehelper;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelix.phonehelper.async.FastJsonResponseHandler;
import com.pridelix.phonehelper.loader.UpdateAsyncTaskUtil;
import com.pridelix.phonehelper.model.AppUpdate;
import com.pridelix.phonehelper.model.ClientInfo;
import com.pridelix.phonehelper.utils.Constant;
import com.pridelix.phonehelper.utils.DownloadUtil;
import com.pridelix.phonehelper.utils.MobileOS;
import com.pridelix.phonehelper.utils.RequestUtil;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.widget.CommonHeaderView;
import com.pridelix.phonehelper.widget.UpdateHintDialog;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class AboutActivity extends BaseActivity {

	private static final String TAG = SettingActivity.class.getName();
	/**
	 * The static block creates this client once with a 7000 ms timeout, and every instance and
	 * every check request shares it.
	 */
	private static AsyncHttpClient mHttpClient;

	private CommonHeaderView headerView;

	private TextView versionTv;
	private ImageView refreshIv;
	private LinearLayout checkLl;
	private UpdateHintDialog dialog;

	/**
	 * Blocks overlapping checks: a click sets it, and it is cleared on success, on final failure,
	 * or when building the request throws.
	 */
	private boolean isRefreshing = false;
	private Context context;

	static {
		mHttpClient = new AsyncHttpClient();
		mHttpClient.setTimeout(7000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		context = this;
		initHeaderView();
		initViews();
	}

	public void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.header);
		headerView.setArrowVisible(View.GONE);
		headerView.setOnHeaderClickListener(new CommonHeaderView.onHeaderClickListener() {

			public void onTitleClick(View v) {
			}

			public void onToolViewClick(View v, int tool) {
			}

			public void onIconClick(View v) {
				AboutActivity.this.finish();
			}
		});
	}

	public void initViews() {
		versionTv = (TextView) findViewById(R.id.ver_tv);
		versionTv.setText(getString(R.string.app_name) + "\n" + "v"
				+ MobileOS.getCurrentVersionName(this));

		refreshIv = (ImageView) findViewById(R.id.check_refresh);

		checkLl = (LinearLayout) findViewById(R.id.check_new_ll);
		checkLl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps made while a check runs are ignored, so the animation and the request start
				// only once; retryTime 1 marks the first attempt.
				if (!isRefreshing) {
					Util.rotate(context, refreshIv);
					isRefreshing = true;
					appUpdate(context, false, Util.getAdjustCurrentTime(), 1);
				}
			}
		});

	}

	@SuppressWarnings("unused")
	private void testAppUpdate() {
		AppUpdate appUpdate = new AppUpdate();
		appUpdate.setResult("1");
		appUpdate.setUpdateType("1");
		appUpdate.setUpdateUrl("http://app.znds.com/dangbei_market.apk");
		appUpdate.setVersionCode("3");
		appUpdate.setVersionName("1.3.1");
		appUpdate
				.setVersionDesc("1.曾经未如深刻的 \n2.对事发垃圾分类\n3.来萨菲拉过去afdfsafsafsafsafsafsafs");
		askUpdate(this, appUpdate);
	}

	/**
	 * Builds request params from the client info and currentTime, then handles the reply
	 * asynchronously. A socket timeout resends with retryTime + 1 while retryTime is below 3, so a
	 * chain of timeouts gives at most three posts (1 -> 2 -> 3) before the failure toast.
	 */
	public void appUpdate(final Context mContext, boolean ignore,
			long currentTime, final int retryTime) {
		// 查看更新的url拼接
		String versionCheckUrl = Util.getVmsUrl(mContext,
				R.string.config_host_port, R.string.check_version);
		Log.d(TAG, "versionCheckUrl:" + versionCheckUrl);
		ClientInfo clientInfo = new ClientInfo();
		clientInfo.setVersionCode(String.valueOf(Util.getVersionCode(mContext)));
		clientInfo.setPackageName(mContext.getPackageName());

		RequestParams mRequestParams = null;
		try {
			mRequestParams = RequestUtil.getRequestParam(mContext, new Gson()
					.toJson(clientInfo), currentTime);
			mHttpClient.post(versionCheckUrl, mRequestParams,
					new FastJsonResponseHandler<AppUpdate>(AppUpdate.class,
							mContext) {

						@Override
						public void onJsonSuccess(AppUpdate appUpdate) {
							refreshIv.clearAnimation();
							isRefreshing = false;
							Log.d(TAG, "onJsonSuccess," + appUpdate);
							if ("1".equals(appUpdate.getResult())) {
								askUpdate(mContext, appUpdate);
							} else {
								Toast.makeText(mContext,
										getString(R.string.is_newest_ver),
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onRetryRequest(long time) {
							Log.d(TAG, "onRetryRequest");
							appUpdate(mContext, true, time, 1);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] errorResponse, Throwable e) {
							// 判断是超时的话就重试
							if (e != null
									&& e instanceof java.net.SocketTimeoutException
									// 判断是否已经超过重试的次数了
									&& retryTime < 3) {
								appUpdate(mContext, true,
										Util.getAdjustCurrentTime(),
										retryTime + 1);
							} else {
								// Any error other than a timeout, or a timeout on the third
								// attempt, ends the check: stop the icon, allow new taps and tell
								// the user.
								refreshIv.clearAnimation();
								isRefreshing = false;
								Toast.makeText(context, "检查更新失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			// Building the params failed, so no request was sent and no callback will reset the
			// busy state; without this reset, later taps would be ignored.
			refreshIv.clearAnimation();
			isRefreshing = false;
		}
	}

	/**
	 * Does nothing for a null appUpdate. UpdateType "1" marks a forced update: the back key is
	 * swallowed and only the confirm button is wired, which leads to update(). Any other type lets
	 * back dismiss the dialog and wires the update and cancel buttons. The dialog is built once
	 * and reused, so its type and description come from the first reply; later calls only rebind
	 * the listeners.
	 */
	public void askUpdate(final Context mContext, final AppUpdate appUpdate) {
		if (appUpdate != null) {
			final boolean focusUpdate = "1".equals(appUpdate.getUpdateType());
			if (dialog == null) {
				dialog = new UpdateHintDialog(mContext,
						focusUpdate ? UpdateHintDialog.TYPE_FORCE_UPDATE
							: UpdateHintDialog.TYPE_OPTIONAL_UPDATE,
						appUpdate.getVersionDesc());
			}
			dialog.setCancelable(false);

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {
						Log.d(TAG, "focusUpdate:" + focusUpdate);
						if (focusUpdate) {
							// Consuming the back key keeps a forced-update dialog open, and
							// setCancelable(false) above blocks the default cancel.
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
						update(mContext, appUpdate.getUpdateUrl(),
								"phonehelper.apk",
								focusUpdate);
					}
				});

			} else {
				dialog.setUpdateButtonClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (DownloadUtil
								.download(mContext, appUpdate.getUpdateUrl()) != -1) {
							Toast.makeText(mContext, "开始下载安装包", Toast.LENGTH_SHORT)
									.show();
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
			}
		}
	}

	/**
	 * Starts the apk download only when external storage is mounted, passing !focusUpdate as the
	 * task's flag and myHandler for results. If storage is not mounted, it posts DOWNLOAD_FAIL to
	 * the same handler, which shows a toast.
	 */
	public void update(Context mContext, String url, String apkName,
			boolean focusUpdate) {
		/* 判断是否安装了SD 卡，并且可读可写 */
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			UpdateAsyncTaskUtil updateAsyncTaskUtil = new UpdateAsyncTaskUtil(
					mContext, !focusUpdate);
			updateAsyncTaskUtil.setHandler(myHandler);
			updateAsyncTaskUtil.execute(new String[] { url, apkName });
		} else {
			myHandler.sendEmptyMessage(Constant.DOWNLOAD_FAIL);
		}
	}

	Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.CANCEL_DOWNLOAD:
			case Constant.DOWNLOAD_FAIL:
				Toast.makeText(context, "安装包下载失败！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Gets download results from update(): DOWNLOAD_SUCCESS reports the process end to analytics
	 * and then kills the app process, and DOWNLOAD_FAIL shows a toast.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.DOWNLOAD_SUCCESS:
				MobclickAgent.onKillProcess(AboutActivity.this);
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			case Constant.DOWNLOAD_FAIL:
				Toast.makeText(AboutActivity.this, "安装包下载失败！", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

}
