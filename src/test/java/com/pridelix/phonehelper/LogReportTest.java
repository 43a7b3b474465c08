/*
 * Runs log reporting end to end against a local MakerServer on port 18765 that keeps its files in
 * target/server-store-logs. LoadingActivity.queryConfig fetches the report URL and cycle into
 * Pref, then StatisticsReport uploads the stored logs in batches and removes them from the
 * database once they are accepted. The second test covers a server whose salt differs, where the
 * logs stay stored, and a server clock 600 s ahead, after which PhoneHelperApplication.diffTime
 * follows that clock and the upload goes through. setUp and tearDown both stop StatisticsReport,
 * and setUp nulls DBHelper.instance between tests.
 */
package com.pridelix.phonehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonParser;
import com.pridelix.phonehelper.db.DBHelper;
import com.pridelix.phonehelper.db.DBManager;
import com.pridelix.phonehelper.statistics.StatisticsReport;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.server.MakerServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J28: the config from LoadingActivity.queryConfig, then StatisticsReport's batches of 3 to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogReportTest {
	private static final File STORE = new File("target/server-store-logs");

	private MakerServer server;
	private final Context context = Host.context();

	@Before
	public void setUp() throws Exception {
		Host.reset();
		StatisticsReport.stop();
		DBHelper.instance = null;
		// The store folder is reused across runs, so its logs.txt is removed before the server
		// starts.
		new File(STORE, "logs.txt").delete();
		server = MakerServer.start(18765, STORE);
		// queryConfig is expected to copy this cycle of 1 into Pref.LOG_REPORT_CYCLE; the
		// assertion below reads it with a default of 60, so it cannot pass by accident.
		server.set("log_report_cycle", "1");
	}

	@After
	public void tearDown() {
		StatisticsReport.stop();
		server.stop();
	}

	@Test
	public void configThenBatchesOfThreeAreUploadedAndDeleted() throws Exception {
		addLogs(4); // kept before reporting starts
		StatisticsReport.start(context); // no report URL yet: nothing to start
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		loading.queryConfig(loading, Util.getAdjustCurrentTime(), 0);
		Host.waitFor(() -> !Pref.getString(Pref.LOG_REPORT_URL, context, "").isEmpty());
		assertEquals("http://127.0.0.1:18765/api/reportLog", Pref.getString(Pref.LOG_REPORT_URL, context, ""));
		assertEquals(1, Pref.getInt(Pref.LOG_REPORT_CYCLE, context, 60));

		StatisticsReport.start(context);
		// Four logs in batches of three give two uploads, one of 3 logs and then one of 1, and the
		// table must end empty.
		Host.waitFor(() -> server.logs().size() == 2 && stored() == 0);
		assertEquals(3, JsonParser.parseString(server.logs().get(0)).getAsJsonObject().getAsJsonArray("logList").size());
		assertEquals(1, JsonParser.parseString(server.logs().get(1)).getAsJsonObject().getAsJsonArray("logList").size());
	}

	@Test
	public void refusedBatchesStayAndAStaleClockIsResigned() throws Exception {
		Pref.saveString(Pref.LOG_REPORT_URL, "http://127.0.0.1:18765/api/reportLog", context);
		Pref.saveInt(Pref.LOG_REPORT_CYCLE, 1, context);
		server.set("log_salt", "another salt");
		StatisticsReport.start(context);
		addLogs(2);
		// 1500 ms spans more than one 1 s cycle; with the salt mismatched, the server keeps
		// nothing and both logs stay stored.
		Host.runFor(1500);
		assertEquals(0, server.logs().size());
		assertEquals(2, stored());

		// The new server has no salt override and a clock 600 s ahead. A single upload carrying
		// both logs shows that the request was re-signed once the app took over the offset, which
		// must land within 2 s of 600.
		server.stop();
		server = MakerServer.start(18765, STORE);
		server.clockOffsetSeconds = 600;
		Host.waitFor(() -> server.logs().size() == 1 && stored() == 0);
		assertTrue(Math.abs(PhoneHelperApplication.diffTime - 600) <= 2);
	}

	private void addLogs(int n) {
		for (int i = 0; i < n; i++) {
			StatisticsReport.addLog(context, "title" + i, StatisticsReport.INFO, "content" + i);
		}
		Host.waitFor(() -> stored() == n);
	}

	private int stored() {
		// A limit of 20 is well above the at most four logs these tests store, so the size is the
		// full count.
		return DBManager.getInstance(context).queryLogs(20).size();
	}
}
