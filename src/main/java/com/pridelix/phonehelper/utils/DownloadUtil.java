/*
 * Starts an APK download through the system DownloadManager and later reports its status. download
 * saves the download id and target path in preferences, and getDownloadStatus reads that id back,
 * so only the most recent download is tracked.
 */
package com.pridelix.phonehelper.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

public class DownloadUtil {

	/***
	 * 下载apk
	 * @param context
	 * @param apkUrl
	 */
	public static long download(Context context,String apkUrl) {
		// Stays -1 when the URL is null or empty, meaning nothing was queued.
		long downloadId = -1L;
		if(!TextUtils.isEmpty(apkUrl)){
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
			String filename = "phonehelper.apk";
			// The file name is the text after the last '/', so ".../app.apk" saves as "app.apk"; a
			// URL with no slash uses "phonehelper.apk".
			int index = apkUrl.lastIndexOf('/');
	        if(index != -1){
	        	filename = apkUrl.substring(index+1);
	        }
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
	        WS_Log.i("download", "download save:" + Environment.DIRECTORY_DOWNLOADS + "," + filename);
			// The download proceeds only over Wi-Fi.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			request.setTitle(filename);
			request.setDescription("演示应用");
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	    
			downloadId = manager.enqueue(request);
			String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + filename;
			Pref.saveLong(Pref.DOWNLOAD_ID, downloadId, context);
			Pref.saveString(Pref.DOWNLOAD_URI, path, context); //保存下载路径
			WS_Log.i("download","downloadId:"+ downloadId + ",path:" + path);
		}
		return downloadId;
	}
	
	/***
	 * 获取apk下载状态
	 * @param context
	 * @return  返回状态码（DownLoadManager.STATUS_SUCCESS/STATUS_FAILED/PAUSE/PENDING/RUNNING）,若返回-1,表示未下载或其他原因
	 */
	public static int getDownloadStatus(Context context){
		// Stays -1 when no id was saved or the system has no row for it; the cursor is closed in
		// every case.
		int downloadStatus = -1;
		long downloadId = Pref.getLong(Pref.DOWNLOAD_ID, context, -1l);
		WS_Log.i("download","getDownloadStatus downloadId:"+downloadId);
		if(downloadId != -1L){
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);   
		    Cursor c = null;  
		    try {
		    	c = dm.query(query);
		    	if(c!=null && c.moveToFirst()){
		    		downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		    	}
		    } finally {
		  	  if (c != null) {
		  		  c.close();
		  	  	}
		    }
		}
		return downloadStatus;
	}
}
