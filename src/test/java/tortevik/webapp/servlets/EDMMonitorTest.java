/*
 * Checks the EDMMonitor page: 200 with OK when it reaches the EDM server, and 500 when nothing
 * listens on the port or the password is wrong.
 */
package tortevik.webapp.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class EDMMonitorTest extends WebAppTest {

	@BeforeClass
	public static void startAll() throws Exception {
		start();
	}

	@Test
	public void answersOkForTheServerAndAnErrorForAPortWhereNothingListens() throws Exception {
		Reply ok = get("/EDMMonitor?host=localhost&port=" + edmPort + "&user=edmuser&group=&password=edmpassword");
		assertEquals(200, ok.status);
		assertTrue(ok.body, ok.body.contains("<p>OK</p>"));

		// freePort gives a port where no server is expected to listen.
		Reply down = get("/EDMMonitor?host=localhost&port=" + freePort() + "&user=edmuser&group=&password=edmpassword");
		assertEquals(500, down.status);

		Reply refused = get("/EDMMonitor?host=localhost&port=" + edmPort + "&user=edmuser&group=&password=wrong");
		assertEquals(500, refused.status);
	}
}
