/*
 * Checks the Proxy servlet against a target server that echoes method, URI, Authorization header
 * and body. Settings limit the proxied methods and URL prefixes, add a fixed Authorization header
 * and write one ProxyLog.log line per request. The test sends each allowed method, then a path
 * outside proxy.urls.
 */
package tortevik.webapp.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: the HTTP proxy to proxy.target. */
public class ProxyTest extends WebAppTest {

	static File logDirectory;

	@BeforeClass
	public static void startAll() throws Exception {
		// the target echoes what reached it
		int target = serve(exchange -> {
			// The echo shows what the proxy forwarded: the path without /Proxy, the query string
			// and the Authorization value.
			byte[] echo = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " auth=" + exchange.getRequestHeaders().getFirst("Authorization")
				+ " body=" + read(exchange.getRequestBody())).getBytes("UTF-8");
			exchange.getResponseHeaders().add("X-Target", "yes");
			// Paths under /missing answer 404 so passing on an error status can be checked; HEAD
			// gets length -1, which means no body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 201, exchange.getRequestMethod().equals("HEAD") ? -1 : echo.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!exchange.getRequestMethod().equals("HEAD")) {
					out.write(echo);
				}
			}
		});
		logDirectory = Files.createTempDirectory(new File("target").toPath(), "logs").toFile();
		// proxy.auth becomes the forwarded Authorization header; proxy.methods may have spaces
		// after its commas.
		start("proxy.target=http://localhost:" + target, "proxy.auth=Basic dXNlcjpwYXNz", "log.directory=" + logDirectory,
			"proxy.methods=GET, POST, HEAD, OPTIONS", "proxy.urls=/items,/missing");
	}

	@Test
	public void passesEachMethodOnWithStatusHeadersAndBody() throws Exception {
		// Output is captured during the first request to check that the Cookie value is never
		// printed.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Reply reply = request("GET", "/Proxy/items/1?x=2", null, "Cookie", "SESSION=s3cr3t");
		System.setOut(console);
		assertFalse(printed.toString(), printed.toString().contains("s3cr3t"));
		assertEquals(201, reply.status);
		assertEquals("yes", reply.connection.getHeaderField("X-Target"));
		assertEquals("GET /items/1?x=2 auth=Basic dXNlcjpwYXNz body=", reply.body);

		reply = request("POST", "/Proxy/items", "name=a", "Content-Type", "text/plain");
		assertEquals(201, reply.status);
		assertEquals("POST /items auth=Basic dXNlcjpwYXNz body=name=a", reply.body);

		reply = request("HEAD", "/Proxy/items/1", null);
		assertEquals(201, reply.status);
		assertEquals("yes", reply.connection.getHeaderField("X-Target"));

		reply = request("OPTIONS", "/Proxy/items", null);
		assertEquals(201, reply.status);
		assertEquals("yes", reply.connection.getHeaderField("X-Target"));
		// OPTIONS reaches the target without the Authorization header, hence auth=null.
		assertEquals("OPTIONS /items auth=null body=", reply.body);

		reply = request("GET", "/Proxy/missing/2", null);
		assertEquals(404, reply.status);
		// Both the 404 and its body pass through to the caller.
		assertEquals("GET /missing/2 auth=Basic dXNlcjpwYXNz body=", reply.body);

		File log = new File(logDirectory, "ProxyLog.log");
		// Log lines may be written after the reply, hence the wait; each line holds the incoming
		// URL, the target URL and the status.
		assertTrue(waitFor(5000, () -> lines(log).size() == 5));
		assertTrue(lines(log).get(0), lines(log).get(0).matches(".* : http://localhost:\\d+/TORTEVIK/Proxy/items/1 -> http://localhost:\\d+/items/1\\?x=2 -> 201"));

		// proxy.methods and proxy.urls: what is not listed does not reach the target
		assertEquals(403, request("GET", "/Proxy/other", null).status);
		// The refused path is logged as the sixth line, with status 403.
		assertTrue(waitFor(5000, () -> lines(log).size() == 6 && lines(log).get(5).endsWith("/other -> 403")));
	}
}
