/*
 * Drives the tracking receiver over HTTP: two sample notifications and one malformed body are
 * posted to /TrackingTest, then a GET of the same path shows the counters, and the log file in the
 * webapp folder made by start() is read. The counters are totals after all three posts, so the
 * posts must come first.
 */
package tortevik.webapp.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: the tracking test receiver converts, counts and logs notifications. */
public class TrackingTestReceiverTest extends WebAppTest {

	@BeforeClass
	public static void startAll() throws Exception {
		start();
	}

	@Test
	public void convertsCountsAndLogsNotifications() throws Exception {
		assertEquals(200, request("POST", "/TrackingTest?source=CiscoMSE", resource("mse-notification.xml")).status);
		assertEquals(200, request("POST", "/TrackingTest", resource("cmx-notification.xml")).status);
		// This post counts as received and as failed, which gives the 3 received, 2 converted and
		// 1 failed checked below.
		assertEquals(500, request("POST", "/TrackingTest?source=CiscoCMX", "not a notification").status);

		String status = get("/TrackingTest").body;
		assertTrue(status, status.contains("receivedNotificationsCount: 3,"));
		assertTrue(status, status.contains("convertedNotificationsCount: 2,"));
		assertTrue(status, status.contains("failedNotificationsCount: 1\n"));

		String log = new String(Files.readAllBytes(new File(webappDir, "EDMlogs/TrackingTestNotifications.out").toPath()), "UTF-8");
		assertTrue(log.contains("<!-- CONVERSION_RESULT: \n{\"$type\":\"TagLocationData\",\"id\":54968072969,"));
		assertTrue(log.contains("{\"$type\":\"TagStatusData\",\"id\":54968072969,"));
		assertTrue(log.contains("not a notification\n<!-- EXCEPTION_RISED: "));
	}
}
