/*
 * Turns each HTTP response body into a typed result or a failure and hands it to the UI thread.
 * onSuccess decodes the body as UTF-8, then parses it on the shared single-thread executor as a
 * ReturnMessage envelope. Code 1 content is optionally AES-decrypted and deserialized into T with
 * Gson. The outcome travels as a Message whose what field is the server return code itself, or
 * PARSE_FAIL on any exception. The main-looper Handler built in the constructor then calls
 * onJsonSuccess, onRetryRequest or onFailure.
 */
package com.pridelix.phonehelper.async;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pridelix.phonehelper.PhoneHelperApplication;
import com.pridelix.phonehelper.model.ReturnMessage;
import com.pridelix.phonehelper.utils.AesUtils;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public abstract class FastJsonResponseHandler<T> extends AsyncHttpResponseHandler {

	private static final String TAG = FastJsonResponseHandler.class.getName();

	Handler myHandler;

	private static final int PARSE_SUCCESS = 1;
	private static final int PARSE_FAIL = 2;

    /**
     * Static, so parsing for every handler instance is serialized on one thread in submission
     * order.
     */
    public static ExecutorService threadPool = Executors.newSingleThreadExecutor();

	/**
	 * Gson target type for the decoded payload, so generic types such as lists can be given.
	 */
	Type type;
	
	Context mContext;

	/**
	 * Runs on the main thread with the payload deserialized from a return code 1 response.
	 */
	public abstract void onJsonSuccess(T jsonResult);
	
	//重新请求接口
	public abstract void onRetryRequest(long sysTime);
	
	public FastJsonResponseHandler(Type type){
		this(type, null);
	}
	
	public FastJsonResponseHandler(Type type,Context context){
		this.type = type;
		this.mContext = context;
		
		// Bound to the main looper, so onJsonSuccess, onFailure and onRetryRequest all run on the
		// UI thread.
		myHandler = new Handler(Looper.getMainLooper()) {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// Server return code 1 equals PARSE_SUCCESS, which is how decoded payloads reach
				// this branch.
				if(msg.what == PARSE_SUCCESS) {
					T result = (T) msg.obj;
					onJsonSuccess(result);
				}else if(PARSE_FAIL == msg.what){
					//解析失败
					onFailure(203, null, null, new Exception("parse_fail"));
				}else if(msg.what == -101){//服务器抛出时间不一致时间
					// For -101 the content is the server time as a string, and diffTime stores
					// server minus local. For example, server 1000 and local 990 gives 10.
					try {
						String sysTimeString = (String) msg.obj;
						long sysTime = Long.parseLong(sysTimeString);
						// Divided by 1000 to get seconds, so the subtraction treats the server
						// time as seconds.
						long timeNow =System.currentTimeMillis()/1000; 
						PhoneHelperApplication.diffTime = (sysTime - timeNow);
						
						/**
						 * 重新请求接口
						 */
						onRetryRequest(sysTime);
					} catch (Exception e) {
						// A bad time string is only logged; neither onRetryRequest nor onFailure
						// is called.
						Log.i(TAG, "parse fail");
					}
				}
				else {
					// Codes 0 and -100, and any code outside 1, 2 and -101, end here as failure
					// 201.
					onFailure(201, null, null, new Exception("unknown_fail"));
				}
			}
		};
	}

	@SuppressLint("NewApi")
	@Override
	public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
		// Only the decoding happens on the calling thread; JSON work is deferred to threadPool.
		final String content = new String(responseBody, Charset.forName("Utf-8"));
		Log.d(TAG, "response:" + content);
		
		Runnable runable = new Runnable() {
			@Override
			public void run() {
				int returnCode = 0;
				try {
					Gson gson = new Gson();
					// If the trimmed body is empty, Gson returns null and the next line throws, so
					// the catch reports PARSE_FAIL.
					ReturnMessage returnMessage = gson.fromJson(content.trim(), ReturnMessage.class);
					returnCode = returnMessage.getReturnCode();
					Message msg = Message.obtain();
					msg.what = returnCode;
					
					String result = returnMessage.getContent();
					Log.d(TAG, "response returnCode:" + returnCode);
					// For 0, -100 and -101 the raw content string is passed on, and for -101 it is
					// the server time.
					switch (returnCode) {
					case 0:
					case -100:
					case -101:
						msg.obj = result;
						break;
					// 有返回内容
					case 1:
						Log.d(TAG, "response returnCode:" + returnCode);
						// Type 1 marks the content as Base64 AES ciphertext, which must be
						// decrypted before Gson can read it.
						if(returnMessage.getType() == 1){
							result = AesUtils.decryptBase64(result, "AES_KEY_PLACEHOLDER");
						}
						Log.d(TAG, "response result:" + result);
						T jsonObject = gson.fromJson(result, type);
						msg.obj = jsonObject;
						break;
					// Other codes send a message with null obj. A code of 2 collides with
					// PARSE_FAIL and is reported as 203.
					default:
						break;
					}
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = Message.obtain();
					msg.what = PARSE_FAIL;
					msg.obj = e.toString();
					myHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		};
		
		threadPool.execute(runable);
	}

	/**
	 * Empty here; subclasses override it to receive HTTP failures and the 201 and 203 codes posted
	 * above.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	}


}
