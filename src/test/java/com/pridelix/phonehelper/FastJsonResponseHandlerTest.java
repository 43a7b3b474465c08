/*
 * Robolectric tests that post to a local MakerServer with AsyncHttpClient and record what a
 * FastJsonResponseHandler subclass passes to its callbacks. Each test starts the server on port
 * 18765 with its own store folder and stops it afterwards. post() waits until the shared results
 * list grows, so each call's outcome lands at the next index. Requests are built by
 * RequestUtil.getRequestParam with Util.getAdjustCurrentTime as the request time.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pridelix.phonehelper.async.FastJsonResponseHandler;
import com.pridelix.phonehelper.model.AppUpdate;
import com.pridelix.phonehelper.model.ReplyList;
import com.pridelix.phonehelper.utils.RequestUtil;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.server.MakerServer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29: the server envelope, as the stand-in answers it. (-101 and its re-send: FeedBackActivityTest.) */
@RunWith(RobolectricTestRunner.class)
public class FastJsonResponseHandlerTest {
	/**
	 * Must match the port passed to MakerServer.start in setUp.
	 */
	private static final String HOST = "http://127.0.0.1:18765/";
	private MakerServer server;
	/** What reached the handler: the parsed result, or the failure's status code. */
	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		Host.reset();
		server = MakerServer.start(18765, new File("target/server-store-fastjson"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void codeOneParsesTheDecryptedContent() throws Exception {
		// A versionCode of "1" gets an update reply, which the handler decrypts and parses into
		// AppUpdate. The second call repeats this through the constructor that takes only the
		// type.
		post("api/checkVersion", params("{\"versionCode\":\"1\"}"), new Recorder(AppUpdate.class, Host.context()));
		AppUpdate update = (AppUpdate) results.get(0);
		assertEquals("1", update.getResult());
		assertEquals("1.1.0", update.getVersionName());
		post("api/checkVersion", params("{\"versionCode\":\"1\"}"), new Recorder(AppUpdate.class)); // built with no context
		assertEquals("1.1.0", ((AppUpdate) results.get(1)).getVersionName());
	}

	@Test
	public void badTokenAndUnparsableBodyReachOnFailure() throws Exception {
		// The token is replaced after the request is built, so only its value differs from a
		// normal request.
		RequestParams badToken = params(null);
		badToken.put("token", "0123456789abcdef0123456789abcdef");
		post("api/getReply", badToken, new Recorder(ReplyList.class, Host.context()));
		post("download/phonehelper.apk", params(null), new Recorder(ReplyList.class, Host.context()));
		// Both a rejected token and an unparsable body must reach onFailure, with 201 and 203 as
		// the status codes. Neither may add a parsed result or "retry".
		assertEquals(Arrays.<Object>asList(201, 203), results);
	}

	private static RequestParams params(String clientInfo) throws Exception {
		return RequestUtil.getRequestParam(Host.context(), clientInfo, Util.getAdjustCurrentTime());
	}

	private void post(String path, RequestParams params, Recorder handler) {
		int before = results.size();
		// The request completes asynchronously, so post polls with Host.waitFor for one new entry
		// instead of returning right away.
		new AsyncHttpClient().post(HOST + path, params, handler);
		Host.waitFor(() -> results.size() > before);
	}

	/** Adds what reaches it to results. */
	private class Recorder extends FastJsonResponseHandler<Object> {
		Recorder(Type type) {
			super(type);
		}

		Recorder(Type type, Context context) {
			super(type, context);
		}

		public void onJsonSuccess(Object result) {
			results.add(result);
		}

		/**
		 * A retry is recorded as the string "retry", so it shows up in results apart from parsed
		 * objects and status codes.
		 */
		public void onRetryRequest(long sysTime) {
			results.add("retry");
		}

		/**
		 * Only the status code is kept, which is all the failure test compares.
		 */
		public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
			results.add(statusCode);
		}
	}
}
