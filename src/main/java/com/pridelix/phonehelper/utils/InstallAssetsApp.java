/*
 * Checks whether a package is installed and can copy its bundled APK out of assets on a worker
 * thread, then start the installer. Failures are reported through the listener with a negative
 * code. Success reports nothing; the installer screen just opens.
 */
package com.pridelix.phonehelper.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 安装assets目录下自带的apk
 */
public class InstallAssetsApp {

	/** assets中没有该apk */
	private static final int RESULT_FILE_MISSING = -1;
	/** apk复制失败 */
	private static final int RESULT_COPY_FAILED = -2;

	private Context context;
	private String packageName;
	private String apkName;

	public InstallAssetsApp(Context context, String packageName, String apkName) {
		this.context = context;
		this.packageName = packageName;
		this.apkName = apkName;
	}

	public boolean isAppInstalled() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, and that is
			// the only case that returns false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 在子线程中把apk复制出来并打开安装界面;失败时回调onResult
	 */
	public void install(final onInstallResultListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream in;
				try {
					in = context.getAssets().open(apkName);
				} catch (IOException e) {
					WS_Log.e("InstallAssetsApp", "asset not found:" + apkName);
					if (listener != null) {
						// The listener runs on the worker thread, so any UI update it makes must
						// be posted back to the main thread.
						listener.onResult(RESULT_FILE_MISSING);
					}
					return;
				}
				File dir = context.getExternalFilesDir(null);
				// getExternalFilesDir returns null when external storage is unavailable, so the
				// app's private files directory is used instead.
				if (dir == null) {
					dir = context.getFilesDir();
				}
				File apk = new File(dir, apkName);
				OutputStream out = null;
				try {
					out = new FileOutputStream(apk);
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onResult(RESULT_COPY_FAILED);
					}
					return;
				} finally {
					try {
						in.close();
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The file is made readable by everyone so the installer, a separate process, can
				// read it even from the private directory.
				apk.setReadable(true, false);
				Util.installDownloadApk(context, apk.getAbsolutePath());
			}
		}).start();
	}

	public interface onInstallResultListener {
		void onResult(int code);
	}
}
