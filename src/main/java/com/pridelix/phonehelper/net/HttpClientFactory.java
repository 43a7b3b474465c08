package com.pridelix.phonehelper.net;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;

/**
 * 创建同步请求用的HttpClient
 */
public class HttpClientFactory {

	/** 连接与读取超时,毫秒 */
	private static final int TIMEOUT = 7000;

	public static HttpClient getHttpClient() {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT)
				.setConnectionRequestTimeout(TIMEOUT).build();
		return HttpClients.custom().setDefaultRequestConfig(config).build();
	}
}
