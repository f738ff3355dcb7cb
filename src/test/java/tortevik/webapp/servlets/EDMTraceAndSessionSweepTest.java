/*
 * Checks the EDM trace file named by edm.trace.file, which gains one line per server call, and
 * that cleanup of the session table removes an idle session with its temporary files while keeping
 * an active one.
 */
package tortevik.webapp.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import tortevik.ws.model.TORTEVIKSessionTable;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10 and 13: the EDM trace from start-up, and the sweep of idle sessions. */
public class EDMTraceAndSessionSweepTest extends WebAppTest {

	static File trace;

	@BeforeClass
	public static void startAll() throws Exception {
		// nanoTime gives each run a new trace file, so lines from an earlier run are not counted.
		trace = new File("target", "edm-trace-" + System.nanoTime() + ".txt");
		// tracking.cmx.host points at a free port, so polling reaches no server.
		start("edm.trace.file=" + trace, "tracking.cmx.host=http://localhost:" + freePort() + "/");
	}

	@Test
	public void theTraceHasOneLinePerServerCall() throws Exception {
		// The trace already holds start-up lines; one monitor request must add exactly one, a
		// listModels call.
		int before = lines(trace).size();
		assertTrue(before > 0);
		assertEquals(200, get("/EDMMonitor?host=localhost&port=" + edmPort + "&user=edmuser&group=&password=edmpassword").status);
		List<String> after = lines(trace);
		assertEquals(before + 1, after.size());
		assertTrue(after.get(before), after.get(before).contains(" listModels [DataRepository]"));
	}

	@Test
	public void anIdleSessionIsSweptWithItsTemporaryFiles() throws Exception {
		String idle = AccessControlTest.login(), active = AccessControlTest.login();
		File file = new File(AccessControlTest.value(AccessControlTest.call("createTemporaryFile", idle, ""), "fileNameOnServer"));
		assertTrue(file.exists());

		TORTEVIKSessionTable table = TORTEVIKSessionTable.getStaticSessionTable();
		// Backdating lastTouched by 13 hours, in milliseconds, makes this session idle for
		// cleanup, while the other keeps its recent time.
		table.getContext(idle).setLastTouched(System.currentTimeMillis() - 13 * 60 * 60 * 1000L);
		table.cleanup();
		assertNull(table.getContext(idle));
		assertFalse(file.exists());
		assertNotNull(table.getContext(active));
		assertEquals("Invalid sessionid", AccessControlTest.value(AccessControlTest.call("logout", idle, ""), "faultstring"));
	}
}
