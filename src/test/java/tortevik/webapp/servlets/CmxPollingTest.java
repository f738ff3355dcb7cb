/*
 * Checks that tags fetched by polling a location server started by the test reach the EDM query
 * journal without any incoming request. The server answers each path with the matching file under
 * stubs/cmx, and start points tracking.cmx.host at it.
 */
package tortevik.webapp.servlets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: the location server's tags, polled from start-up and delivered to tracking.query. */
public class CmxPollingTest extends WebAppTest {

	@BeforeClass
	public static void startAll() throws Exception {
		// the location-server stand-in: stubs/cmx served as a static file server would
		int port = serve(exchange -> {
			// A path with no file under stubs/cmx makes readAllBytes throw, ending that exchange
			// without a reply.
			byte[] tags = Files.readAllBytes(Paths.get("stubs/cmx" + exchange.getRequestURI().getPath()));
			exchange.sendResponseHeaders(200, tags.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(tags);
			}
		});
		start("tracking.cmx.host=http://localhost:" + port + "/");
	}

	@Test
	public void polledTagsReachTheEdmQueryWithoutARequest() throws Exception {
		// Ids are matched in decimal, the value of these hexadecimal strings.
		String tag1 = "\"id\":" + Long.parseLong("000ccc5a3b01", 16), tag2 = "\"id\":" + Long.parseLong("000ccc5a3b02", 16);
		// Polls up to 60 s for one journal line holding the location and status of tag 1 and the
		// location of tag 2.
		assertTrue(waitFor(60000, () -> {
			for (String line : lines(journal)) {
				if (line.contains("{\"$type\":\"TagLocationData\"," + tag1 + ",\"timestamp\":\"2026-12-01T10:15:30.000+0000\",\"locLat\":59.9127")
					&& line.contains("{\"$type\":\"TagStatusData\"," + tag1 + ",\"timestamp\":\"2026-12-01T10:14:00.000+0000\",\"batPercentRemain\":87")
					&& line.contains("{\"$type\":\"TagLocationData\"," + tag2)) {
					return true;
				}
			}
			return false;
		}));
		// Tag 3 and any status record of tag 2 must never reach the journal.
		String tag3 = "\"id\":" + Long.parseLong("000ccc5a3b03", 16);
		assertFalse(String.join("\n", lines(journal)).contains(tag3));
		assertFalse(String.join("\n", lines(journal)).contains("{\"$type\":\"TagStatusData\"," + tag2));
	}
}
