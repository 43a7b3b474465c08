/*
 * Handles DownloadManager completion broadcasts for just the download whose id was stored under
 * "download_id". Its saved path goes to Util.installDownloadApk when non-empty, and both stored
 * values are then reset so that id is never handled again.
 */
package com.pridelix.phonehelper;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;

/** 
 * 监听下载事件 
 */  
public class DownloadCompleteReceiver extends BroadcastReceiver {
	
	@Override  
	public void onReceive(Context context, Intent intent) {
	    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
	    long downloadId = Pref.getLong("download_id", context, -1);
	    
	    // Both lookups default to -1, so the id check stops a broadcast with no id from matching
	    // an unset preference.
	    if (id != -1 && id == downloadId) {
	    	String savePath = Pref.getString("download_uri", context, "");
	    	WS_Log.i("downloadComplete", "download save path:" + savePath);
	    	if (!TextUtils.isEmpty(savePath)) {
	    		// 下载完毕后提示用户去安装
	    		Util.installDownloadApk(context, savePath);
			}
	    	// 清除下载id数据
	    	Pref.saveLong("download_id", -1, context);
	    	Pref.saveString("download_uri", "", context);
	    }
	}
}
