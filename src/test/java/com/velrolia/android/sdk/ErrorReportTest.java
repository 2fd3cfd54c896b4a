/*
 * Checks that Log.e reaches the report-server stub only once the report level allows errors, and
 * checks what the report carries. An inline ad is created first so the report can describe it. The
 * first error is logged while reporting is still off, the second after LEVEL_ERRORS.
 */
package com.velrolia.android.sdk;

import static org.junit.Assert.*;

import com.velrolia.android.sdk.stubs.ReportServerStub;
import com.velrolia.android.sdk.util.Log;

import org.json.JSONObject;
import org.junit.Test;

public class ErrorReportTest extends AdTestCase {

	@Test
	public void errorsReachTheReportServerOnlyAtTheirLevel() throws Exception {
		ReportServerStub reportServer = new ReportServerStub();
		// Points reports at the stub before any error is logged.
		Constants.ERROR_REPORTING_URL = reportServer.getUrl();
		inlineAd("1001");

		Log.e(new IllegalStateException("not sent"), "off");
		Log.setReportLevel(Log.LEVEL_ERRORS);
		Log.e(new IllegalStateException("boom"), "extra");
		for (int i = 0; i < 500 && reportServer.reports.isEmpty(); i++) {
			idle();
			sleep(10);
		}
		// After the first report arrives, a further wait lets any extra report come in, so a count
		// of one also proves the first error was not sent.
		sleep(200);
		reportServer.stop();

		assertEquals(1, reportServer.reports.size());
		JSONObject report = reportServer.reports.get(0);
		assertEquals("35", report.getString("APIVERSION"));
		// INTERNET and ACCESS_NETWORK_STATE are bits 0 and 1
		assertEquals("3", report.getString("PERMISSION"));
		assertEquals("class java.lang.IllegalStateException", report.getString("ERROR"));
		assertTrue(report.getString("STACKTRACE").contains("boom"));
		assertEquals("1001", report.getJSONObject("ADVIEW").getString("contentunitID"));
		assertTrue(report.getJSONObject("PROPS").has("java.version"));
		// The extra string passed to Log.e appears as KEY1.
		assertEquals("extra", report.getString("KEY1"));
	}
}
