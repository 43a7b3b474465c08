/*
 * Queues app log entries into a local database and uploads them to a configured URL on a fixed
 * timer. start reads the report cycle and URL from preferences and schedules reportLog. Both
 * addLog overloads and reportLog hand their work to one shared single-thread executor, so inserts
 * and upload rounds run one after another. Each round reads up to twenty stored entries and posts
 * them in batches of three, signed with a hashed timestamp token. A batch is deleted only after
 * the server accepts it; when the server answers with its own time, the clock offset is saved and
 * the batch is sent once more with that time.
 */
package com.pridelix.phonehelper.statistics;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.pridelix.phonehelper.PhoneHelperApplication;
import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.async.FastJsonResponseHandler;
import com.pridelix.phonehelper.db.DBManager;
import com.pridelix.phonehelper.model.ClientInfo;
import com.pridelix.phonehelper.model.ConfigInfo;
import com.pridelix.phonehelper.model.ReturnMessage;
import com.pridelix.phonehelper.net.HttpClientFactory;
import com.pridelix.phonehelper.utils.MobileOS;
import com.pridelix.phonehelper.utils.NetUtil;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.utils.RequestUtil;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class StatisticsReport {

	private static final String TAG = StatisticsReport.class.getName();
	/**
	 * Set by start from preferences and read by every upload; it stays empty until start finds a
	 * non-empty URL.
	 */
	private static String reportURL = "";
	/**
	 * Guards init so the package name, version name and MAC address are read once per process and
	 * reused by every upload.
	 */
	private static boolean init = false;
	private static String PKG_NAME = "";
	private static String APP_VER = "";
	private static String MAC_ADDR = "";
	private static Timer timer = null;
	private static DBManager dbManager = null;
	/**
	 * Number of entries sent per POST; reportLog splits each fetched set into groups of this size.
	 */
	private static final int reportNum = 3;
	private static final int fetchLimit = 20; //每回合最大上报日志条数
	private static final String prefix = "YOUR_TOKEN_PREFIX";
	private static final String safeCode = "1";
	/***日志级别 **/
	public static final String FATAL = "FATAL";
	public static final String ERR = "ERROR";
	public static final String WARN = "WARN";
	public static final String INFO = "INFO";

	private static AsyncHttpClient mHttpClient = new AsyncHttpClient();

	static {
		mHttpClient.setTimeout(7000);
	}
	
	private static final ExecutorService executorService;

	static {
		// One thread runs log inserts and uploads in turn, so an upload round never overlaps the
		// next and each entry is sent once.
		executorService = Executors.newSingleThreadExecutor();
	}

	
	/***
	 * 日志上报线程是否启动
	 * @return
	 */
	public static boolean isStarted() {
		// The timer doubles as the running flag: start sets it only after a non-empty URL is
		// found, and stop clears it.
		return timer != null;
	}

	/***
	 * 重启日志上报线程
	 * @param context
	 */
	public static void restart(Context context) {
		// Stopping first lets start pick up a changed cycle or URL from preferences, since start
		// does nothing while a timer exists.
		stop();
		start(context);
	}
	
	private static void init(Context ctx) {
		PKG_NAME = MobileOS.getPackageName(ctx);
		APP_VER = MobileOS.getCurrentVersionName(ctx);
		MAC_ADDR = NetUtil.getMacAddress(ctx);
		init = true;
	}

	/***
	 * 启动日志上报线程
	 * @param context
	 */
	public static void start(final Context context) {
		if(!init){
			init(context);
		}
		if (!isStarted()) {
			dbManager = DBManager.getInstance(context);
			// The cycle is in seconds, default 60, and is multiplied by 1000 for Timer, which
			// rejects a period of zero or less with IllegalArgumentException.
			int period = Pref.getInt(Pref.LOG_REPORT_CYCLE, context, 60);
			String url = Pref.getString(Pref.LOG_REPORT_URL, context, "");
			if(TextUtils.isEmpty(url)){
				WS_Log.w(TAG,"log report url is empty,return");
				// No timer is made here, so isStarted stays false and a later start call tries
				// again.
				return;
			}
			timer = new Timer();
			reportURL = url;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer's own thread; reportLog only checks the network there and
					// hands the upload to the executor.
					reportLog(context);
				}
			}, period * 1000, period * 1000);
			WS_Log.d(TAG, "start log recycle thread,period:" + period + ",url:" + reportURL);
		}

	}

	/***
	 * 停止日志上报线程
	 */
	public static void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			// addLog and reportLog open the database again when they run after this.
			dbManager.closeDB();
			dbManager = null;
			WS_Log.d(TAG, "stop log recycle thread");
		}
	}

	/***
	 * 记录接口请求日志
	 * @param context
	 * @param logEntity 日志实体类
	 */
	public static void addLog(final Context context, final LogEntity logEntity) {
		// Null entries are dropped; the insert runs later on the executor, after any work already
		// queued.
		if(logEntity!=null){
			executorService.execute(new Runnable() {
	            @Override
	            public void run() {
	            	DBManager.getInstance(context).addLog(logEntity);
	            }
	        });
		}
	}

	/***
	 * 记录接口请求日志
	 * @param context
	 * @param title
	 * @param level 日志级别
	 * @param content
	 */
	public static void addLog(final Context context, final String title, final String level, final String content) {
		// Unlike the other overload, this always queues an entry, even with a null title, level or
		// content.
		final LogEntity logEntity = new LogEntity();
		logEntity.setTitle(title);
		logEntity.setLevel(level);
		logEntity.setContent(content);
		executorService.execute(new Runnable() {
            @Override
            public void run() {
            	WS_Log.d(TAG,logEntity.toString());
            	DBManager.getInstance(context).addLog(logEntity);
            }
        });
	}

	/***
	 * 上报日志
	 * @param context
	 */
	public static void reportLog(final Context context) {
		// Checked on the caller's thread before queuing, so a round with no connection never
		// touches the database and the entries wait for the next tick.
		if (MobileOS.getNetWorkState(context) == MobileOS.NetWorkEnum.NoConnection) {
			WS_Log.d(TAG, "network not available ,stop send log to server");
			return;
		}
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				DBManager dbManager = DBManager.getInstance(context);
				List<LogEntity> logEntities = dbManager.queryLogs(fetchLimit);
				if (logEntities != null && logEntities.size() > 0) {
					List<LogEntity> logs = new ArrayList<LogEntity>();
					// i counts from 1, so i % reportNum marks every third entry, and the last
					// entry closes a short batch; with 7 entries the batches are 3, 3 and 1.
					for (int i = 1; i <= logEntities.size(); i++) {
						logs.add(logEntities.get(i - 1));
						if (i % reportNum == 0 || i == logEntities.size()) {
							WS_Log.d(TAG, "get batch logs to send,size:" + logs.size());
							// Result 0 means accepted. 1 means the request or HTTP call failed or
							// the server gave another error. Any other value is the server's time
							// from a -101 reply.
							long serverTime = sendLogsToServer(logs, 0);
							WS_Log.d(TAG, "send logs to server result:" + serverTime);
							if (serverTime == 0) {
								dbManager.deleteLogs(logs);
							} else if(serverTime == 1){
								//网络请求失败,不对本地日志做任何处理
							} else {
								// A single retry signed with the server's time; if it still is not
								// 0, the batch stays in the database for a later round.
								serverTime = sendLogsToServer(logs, serverTime);
								if(serverTime == 0){
									dbManager.deleteLogs(logs);
								}
							}
							// The same list is reused for the next batch, so it is cleared only
							// after deleteLogs has used it.
							logs.clear();
						}
					}
				}
			}
		});

	}

	/**
	 * Passing 0 signs the request with Util.getAdjustCurrentTime(); a nonzero serverTime is used
	 * as given. Any exception, a non-200 status or an empty body yields 1.
	 */
	private static long sendLogsToServer(List<LogEntity> logEntities, long serverTime) {
		try {
			LogInfo logInfo = new LogInfo();
			logInfo.setProdCode(PKG_NAME);
			logInfo.setAppVer(APP_VER);
			logInfo.setClientCode(MAC_ADDR);
			logInfo.setClientOsVer("android:" + android.os.Build.VERSION.RELEASE);
			logInfo.setClientType(android.os.Build.MODEL);
			logInfo.setLogList(logEntities);
			if(serverTime == 0){
				serverTime = Util.getAdjustCurrentTime();
			}
			// The token is the MD5 of prefix, safeCode and the timestamp joined as text; the v and
			// t form fields carry the same safeCode and timestamp.
			String preMD5 = prefix + safeCode + serverTime;
			String token = Util.getMD5(preMD5);
			String loginfojson = JSON.toJSONString(logInfo);
			WS_Log.d(TAG, "loginfos:" + loginfojson + ",token:" + token);
			List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("logInfos", loginfojson));
			params.add(new BasicNameValuePair("v", safeCode));
			params.add(new BasicNameValuePair("t", String.valueOf(serverTime)));
			params.add(new BasicNameValuePair("token", token));
			WS_Log.d(TAG, "params:" + params.toString());
			HttpClient httpClient = HttpClientFactory.getHttpClient();
			HttpPost httpPost = new HttpPost(reportURL);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String content = EntityUtils.toString(response.getEntity());
				if (!TextUtils.isEmpty(content)) {
					return processResponse(content);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}
	
	/**
	 * Maps the reply to 0 when returnCode is 1, and to 1 for any code other than 1 or -101. For
	 * -101 the content is read as the server time in seconds; a non-numeric value throws
	 * NumberFormatException, which the caller's catch turns into 1.
	 */
	private static long processResponse(String content){
		long result = 0;
		ReturnMessage msg = JSON.parseObject(content, ReturnMessage.class);
		int returnCode = msg.getReturnCode();
		if(returnCode == 1){
			int returnType = msg.getType();
			String returnContent = msg.getContent();
			WS_Log.d(TAG, "returnCode:" + returnCode + ",returnMsg:" + msg.getReturnMsg()
					+ ",content:" + returnContent + ",type:" + returnType);
			if(!TextUtils.isEmpty(returnContent)){
			}
		} else {
			WS_Log.d(TAG, "returnCode:" + returnCode +",returnMsg:" + msg.getReturnMsg() + ",content:" + msg.getContent());
			if(returnCode == -101){
				 result =  Long.valueOf(msg.getContent());
				 //重新设置时间差
				 long localTime = System.currentTimeMillis() / 1000;
				 // Stores the server-minus-local offset in seconds; for example, server 1000 and
				 // local 990 give diffTime 10.
				 PhoneHelperApplication.diffTime = result - localTime;
			} else {
				result = 1;
			}
		}
		return result;
	}
	
	private static void sendToServer(final Context mContext, long currentTime,
			final int retryTime) {
			String url = Util.getVmsUrl(mContext, R.string.config_host_port,
					R.string.get_config);
			WS_Log.i(TAG, "get config url:" + url);
			
			ClientInfo clientInfo = new ClientInfo();
			clientInfo.setVersionCode(String.valueOf(Util.getVersionCode(mContext)));
			clientInfo.setPackageName(mContext.getPackageName());
			clientInfo.setMac(NetUtil.getMacAddress(mContext));
			
			RequestParams mRequestParams;
			try {
				mRequestParams = RequestUtil.getRequestParam(mContext, new Gson().toJson(clientInfo), currentTime);
				mHttpClient.post(url, mRequestParams,
						new FastJsonResponseHandler<ConfigInfo>(
								ConfigInfo.class, mContext) {
							@Override
							public void onJsonSuccess(ConfigInfo response) {
								
							}
							
							@Override
							public void onRetryRequest(long t) {
								sendToServer(mContext, t, 1);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] errorResponse,
									Throwable e) {
								
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
	}
}
