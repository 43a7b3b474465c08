/*
 * Builds the signed parameter set sent with server requests, once as loopj RequestParams and once
 * as an Apache name-value list. Both methods hash prefix, safeCode and the caller's timestamp with
 * Util.getMD5 into a token, then attach the version, that timestamp, the device MAC and an
 * optional clientInfo string.
 */
package com.pridelix.phonehelper.utils;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestUtil {
	
	public static final String prefix="TOKEN_SALT_PLACEHOLDER";
	private static final int safeCode=1;
	
	
	public static RequestParams getRequestParam(Context mContext,String requestStr,long currentTime)throws Exception{
		
		Log.d("clientInfo", "requestStr:"+requestStr);
		
		RequestParams params = new RequestParams();
		
		// Example: with safeCode 1 and currentTime 1000 the hashed string is prefix followed by
		// "11000"; the same currentTime goes out in t, so token and t stay paired.
		String preMD5=prefix+safeCode+currentTime;
		String token=Util.getMD5(preMD5);
		// clientInfo is left out entirely when requestStr is null, while v, t, mac and token are
		// always added.
		if(requestStr!=null){
			params.put("clientInfo", requestStr);
		}
		params.put("v", String.valueOf(safeCode));
		params.put("t", String.valueOf(currentTime));
		params.put("mac", NetUtil.getMacAddress(mContext));
		params.put("token", token);
		
		return params;
	}
	
	public static List<NameValuePair> getHttpRequestParam(Context mContext,String requestStr,long currentTime)throws Exception{
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String preMD5=prefix+safeCode+currentTime;
		String token=Util.getMD5(preMD5);
		if(requestStr!=null){
			params.add(new BasicNameValuePair("clientInfo", requestStr));
		}
		params.add(new BasicNameValuePair("v", String.valueOf(safeCode)));
		params.add(new BasicNameValuePair("t", String.valueOf(currentTime)));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("mac", NetUtil.getMacAddress(mContext)));
		
		return params;
	}

}
