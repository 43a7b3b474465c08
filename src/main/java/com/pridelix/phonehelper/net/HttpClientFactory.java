/*
 * Creates a new DefaultHttpClient on every call, with the same 7000 ms limit for connecting and
 * for waiting on socket data.
 */
package com.pridelix.phonehelper.net;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 创建同步请求用的HttpClient
 */
public class HttpClientFactory {

	/** 连接与读取超时,毫秒 */
	private static final int TIMEOUT = 7000;

	public static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		// The socket timeout limits each wait for data, not the whole request.
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(params);
	}
}
