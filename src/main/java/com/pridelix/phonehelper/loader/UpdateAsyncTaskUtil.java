/*
 * Downloads an APK in the background behind a modal progress dialog, then hands the file to the
 * installer. Callers construct the task, optionally call setHandler, then execute it with the URL
 * and the file name. onPreExecute builds the dialog on the UI thread, and doInBackground streams
 * the body into the public Downloads folder while publishing percentages. Exactly one of
 * onPostExecute or onCancelled then closes the dialog, deletes the file unless an install was
 * started, and posts the outcome to the handler.
 */
package com.pridelix.phonehelper.loader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.utils.Constant;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包并打开安装界面。execute(url, apkName)
 * <br>结果通过handler通知:Constant.CANCEL_DOWNLOAD 取消, DOWNLOAD_SUCCESS 成功, DOWNLOAD_FAIL 失败
 */
public class UpdateAsyncTaskUtil extends AsyncTask<String, Integer, Boolean> {
	private static final String TAG = UpdateAsyncTaskUtil.class.getName();
	private static final int TIMEOUT = 10000;

	private Context context;
	private boolean cancelable;
	private Handler handler;
	private Dialog dialog;
	private ProgressBar pbProcessing;
	private TextView tvLoadTip;
	private File apkFile;

	/**
	 * @param cancelable 下载过程中能否按返回键取消
	 */
	public UpdateAsyncTaskUtil(Context context, boolean cancelable) {
		this.context = context;
		this.cancelable = cancelable;
	}

	/**
	 * Optional; without a handler the outcome is not reported to anyone.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_update_processing);
		pbProcessing = (ProgressBar) dialog.findViewById(R.id.pbProcessing);
		tvLoadTip = (TextView) dialog.findViewById(R.id.tvLoadTip);
		pbProcessing.setMax(100);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// Back-key cancel is possible only when cancelable is true. It stops the task, and
				// onCancelled then runs in place of onPostExecute.
				cancel(true);
			}
		});
		// 在Service中弹出时需要系统窗口
		if (!(context instanceof Activity)) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String url = params[0];
		String apkName = params[1];
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		// apkFile is set before any network call, so both completion callbacks can delete it.
		apkFile = new File(dir, apkName);
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				WS_Log.e(TAG, "download fail,code:" + conn.getResponseCode());
				return false;
			}
			// getContentLength returns -1 when the length is unknown; then no progress is
			// published and the bar stays put.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(apkFile);
			byte[] buffer = new byte[8192];
			long count = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				// Checked once per chunk, so a cancel takes effect at the next read; the early
				// return still runs the finally block.
				if (isCancelled()) {
					return false;
				}
				out.write(buffer, 0, len);
				count += len;
				if (total > 0) {
					// count is a long, so count * 100 cannot overflow for large files; for
					// example, 3 MB read of 4 MB gives 75.
					publishProgress((int) (count * 100 / total));
				}
			}
			return true;
		} catch (IOException e) {
			WS_Log.e(TAG, "download fail," + e);
			return false;
		} finally {
			// Streams and the connection are released on every exit path: success, HTTP error,
			// exception or cancel.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		pbProcessing.setProgress(values[0]);
		tvLoadTip.setText(values[0] + "%");
	}

	@Override
	protected void onPostExecute(Boolean success) {
		dismissDialog();
		if (success) {
			Util.installDownloadApk(context, apkFile.getAbsolutePath());
			sendMessage(Constant.DOWNLOAD_SUCCESS);
		} else {
			// Removes whatever partial file a failed download left behind.
			apkFile.delete();
			sendMessage(Constant.DOWNLOAD_FAIL);
		}
	}

	@Override
	protected void onCancelled() {
		dismissDialog();
		// apkFile is null if the task was cancelled before doInBackground set it.
		if (apkFile != null) {
			apkFile.delete();
		}
		sendMessage(Constant.CANCEL_DOWNLOAD);
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void sendMessage(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
}
