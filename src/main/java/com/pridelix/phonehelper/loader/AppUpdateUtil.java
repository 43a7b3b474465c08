/*
 * Starts an app package download through UpdateAsyncTaskUtil, but only when external storage is
 * mounted and MobileOS.isWifiConnected reports true; otherwise it shows a short toast for
 * whichever check failed, with storage checked first.
 */
package com.pridelix.phonehelper.loader;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.pridelix.phonehelper.utils.MobileOS;

public class AppUpdateUtil {

    public static void update(Context mContext, String url, String apkName) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (MobileOS.isWifiConnected(mContext)) {
                // Passes true as the second constructor argument, whereas UpdateService passes the
                // negation of its forced-update flag.
                UpdateAsyncTaskUtil updateAsyncTaskUtil = new UpdateAsyncTaskUtil(mContext, true);
                updateAsyncTaskUtil.execute(url, apkName);
            } else {
                Toast.makeText(mContext, "当前网络不可用，请连接网络！！", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(mContext, "没有存储卡，不能下载安装！", Toast.LENGTH_SHORT).show();
        }
    }
}
