/*
 * Posts location notifications to the Tracking servlet and checks that they reach the
 * PutTrackingData query in the journal of the main EDM server and of a second server named by
 * tracking.slave, and that bad ones are refused, counted and kept. Counters are read from the GET
 * page of /Tracking, and each test compares them with values taken at its start, since all tests
 * share one server. The last test relies on a delivery having just been made.
 */
package tortevik.webapp.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: tracking notifications delivered to tracking.query on the EDM server and on tracking.slave. */
public class TrackingDeliveryTest extends WebAppTest {

	/**
	 * The tag ids of the two resources as they appear in delivered records.
	 */
	static final String MSE_ID = "\"id\":54968072969", CMX_ID = "\"id\":54968072970";
	static File slaveJournal;

	@BeforeClass
	public static void startAll() throws Exception {
		// A second EDM server with its own journal serves as tracking.slave.
		slaveJournal = File.createTempFile("slave-journal", ".txt", new File("target"));
		start("tracking.slave=localhost:" + startEdmServer(slaveJournal));
	}

	/**
	 * Reads a named counter from the status page; the assertion fails when the counter is not
	 * listed.
	 */
	static int count(String name) throws Exception {
		Matcher m = Pattern.compile(name + ": (\\d+)").matcher(get("/Tracking").body);
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	/**
	 * True when one journal line is a PutTrackingData call holding every part; parts spread over
	 * different lines do not count.
	 */
	static boolean delivered(File journal, String... parts) throws Exception {
		for (String line : lines(journal)) {
			boolean all = line.startsWith("TRACKING.PutTrackingData(DATA=[");
			for (String part : parts) {
				all &= line.contains(part);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void notificationsReachTheEdmQueryAndTheSlave() throws Exception {
		int received = count("receivedNotificationsCount"), deliveredBefore = count("deliveredNotificationsCount");
		assertEquals(200, request("POST", "/Tracking?source=CiscoMSE", resource("mse-notification.xml")).status);
		assertEquals(200, request("POST", "/Tracking?source=CiscoCMX", resource("cmx-notification.xml")).status);
		// A request without source is accepted too.
		assertEquals(200, request("POST", "/Tracking", resource("cmx-notification.xml")).status);
		assertEquals(received + 3, count("receivedNotificationsCount"));

		// The MSE notification gives a location and a status record with ISO timestamps; the CMX
		// one gives a location with a millisecond timestamp.
		String[] records = { "{\"$type\":\"TagLocationData\"," + MSE_ID + ",\"timestamp\":\"2026-12-17T10:00:00.000+01:00\",\"locLat\":59.9135,"
			+ "\"locLon\":10.7449,\"locConfidence\":24.0,\"floorName\":\"Campus>Building A>Floor 3\",\"floorId\":\"723413320329068593\"}",
			"{\"$type\":\"TagStatusData\"," + MSE_ID + ",\"timestamp\":\"2026-12-17T10:00:00.000+01:00\",\"batPercentRemain\":64,"
			+ "\"batDaysRemain\":210,\"batAge\":300}",
			"{\"$type\":\"TagLocationData\"," + CMX_ID + ",\"timestamp\":1797500000000,\"locLat\":59.914,\"locLon\":10.744,"
			+ "\"locConfidence\":40.0,\"floorName\":\"Campus>Building B>Floor 2\",\"floorId\":\"723413320329068594\"}" };
		assertTrue(waitFor(30000, () -> delivered(journal, records) && delivered(slaveJournal, records)));
		// The delivered counter is polled on its own, since it may change after the journal lines
		// appear.
		assertTrue(waitFor(5000, () -> count("deliveredNotificationsCount") >= deliveredBefore + 4));
	}

	@Test
	public void badNotificationsAreRefusedCountedAndKept() throws Exception {
		int failed = count("failedNotificationsCount");
		// Malformed XML, an unknown source and a unit other than DEGREES each give 500 and raise
		// the failed counter by one.
		assertEquals(500, request("POST", "/Tracking?source=CiscoCMX", "<NotificationMessage><broken>").status);
		assertEquals(500, request("POST", "/Tracking?source=Aruba", resource("cmx-notification.xml")).status);
		assertEquals(500, request("POST", "/Tracking", resource("cmx-notification.xml").replace("DEGREES", "FEET")).status);
		assertEquals(failed + 3, count("failedNotificationsCount"));

		// Failed bodies are kept with their error messages in TrackingFailedData.out under
		// EDMlogs.
		String kept = new String(Files.readAllBytes(new File(webappDir, "EDMlogs/TrackingFailedData.out").toPath()), "UTF-8");
		assertTrue(kept.contains("<NotificationMessage><broken>"));
		assertTrue(kept.contains("Vendor parameter ('source') should be CiscoMSE or CiscoCMX"));
		assertTrue(kept.contains("Location Unit expected to be DEGREES, but found FEET"));
	}

	@Test
	public void aFloodIsSentBeforeTheTimeLimit() throws Exception {
		// a delivery has just been made, so the time limit (10 s) has just begun anew
		request("POST", "/Tracking", resource("cmx-notification.xml").replace("Floor 2", "Floor 7"));
		assertTrue(waitFor(30000, () -> delivered(journal, "Floor 7")));

		// A floor name over 260000 characters makes one notification large enough to be sent at
		// once, within 6 s, well before the time limit runs out.
		StringBuilder floor = new StringBuilder();
		while (floor.length() < 260000) {
			floor.append("Wing ");
		}
		request("POST", "/Tracking", resource("cmx-notification.xml").replace("Floor 2", floor));
		assertTrue(waitFor(6000, () -> delivered(journal, floor.toString())));
	}
}
