/*
 * Checks how a ServerConfigurationFull built from servlet init parameters sets up the service
 * logger and answers conditionalWriteAccessFor. The configuration helper turns name=value strings
 * into init parameters of a Jetty context, so each case runs without a deployed servlet container.
 * The logger tests clear the static ServiceLogger.the_instance before configuring, and each writes
 * into a fresh directory under target, so file names and line counts can be checked exactly.
 */
package tortevik.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.Test;

/** Jobs 11 and 12: the service log and the write-access rules, as the servlets configure them. */
public class ServerConfigurationTest {

	/** The configuration TORTEVIKServlet builds from a servlet context with these init parameters. */
	static ServerConfigurationFull configuration(String... settings) {
		// A bare Jetty ContextHandler supplies a real ServletContext, so the configuration reads
		// its settings through getInitParameter as it would in a deployed servlet.
		ContextHandler handler = new ContextHandler();
		// Each setting is split at its first '=', so a value may itself hold '=' or line breaks; a
		// setting with no '=' makes indexOf return -1 and substring throw.
		for (String setting : settings) {
			int eq = setting.indexOf('=');
			handler.setInitParameter(setting.substring(0, eq), setting.substring(eq + 1));
		}
		ServletContext context = handler.getServletContext();
		return new ServerConfigurationFull(context);
	}

	/**
	 * Reads one rotation file by its number, from the names tortevik_tomcat_log_0.txt upward that
	 * the listing assertion below expects.
	 */
	static List<String> lines(File directory, int rotation) throws Exception {
		return Files.readAllLines(new File(directory, "tortevik_tomcat_log_" + rotation + ".txt").toPath());
	}

	@Test
	public void serviceLogFilesHoldTheLimitOfLinesAndRotate() throws Exception {
		// The logger sits in a static field shared by every test in the JVM; clearing it keeps the
		// counts below from depending on lines another test logged.
		ServiceLogger.the_instance = null;
		// The parent directory target must already exist for createTempDirectory to succeed.
		File directory = Files.createTempDirectory(new File("target").toPath(), "servicelog").toFile();
		// log.to.console=on also prints each line, so System.out is swapped for a buffer;
		// autoflush true makes each println reach it.
		PrintStream console = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			// the configuration itself logs its five miscellaneous parameters
			configuration("log.to.file=on", "log.to.console=on", "log.counter.limit=3", "log.rotation.limit=3",
				"log.directory=" + directory);
			for (int i = 6; i <= 10; i++) {
				ServiceLogger.getLogger().doLog("line " + i);
			}
		} finally {
			// Restored in finally so a failing configuration does not leave later tests printing
			// into the buffer.
			System.setOut(console);
		}
		// TreeSet sorts the names, so the check does not rest on the order File.list returns;
		// three files shows the rotation limit of 3 caps the count.
		assertArrayEquals(new String[] { "tortevik_tomcat_log_0.txt", "tortevik_tomcat_log_1.txt", "tortevik_tomcat_log_2.txt" },
			new TreeSet<String>(Arrays.asList(directory.list())).toArray());
		assertTrue(lines(directory, 2).size() == 3 && lines(directory, 2).get(2).endsWith(" line 6"));
		assertTrue(lines(directory, 0).size() == 3 && lines(directory, 0).get(0).endsWith(" line 7") && lines(directory, 0).get(2).endsWith(" line 9"));
		// the fourth file reuses the first one's number, which started over
		assertTrue(lines(directory, 1).size() < 3);
		// Console output is checked apart from the files: each line logged here must appear there,
		// followed by a newline.
		for (int i = 6; i <= 10; i++) {
			assertTrue(captured.toString().contains(" line " + i + "\n"));
		}
	}

	@Test
	public void anErrorLimitOfZeroKeepsFileLoggingOff() throws Exception {
		ServiceLogger.the_instance = null;
		File directory = Files.createTempDirectory(new File("target").toPath(), "servicelog").toFile();
		// File logging is switched on, yet with log.err.counter.limit=0 the test expects no file
		// to be created, not even an empty one.
		configuration("log.to.file=on", "log.err.counter.limit=0", "log.directory=" + directory);
		ServiceLogger.getLogger().doLog("not written");
		assertArrayEquals(new String[0], directory.list());
	}

	@Test
	public void writeAccessRules() throws Exception {
		// These cases pin the precedence: always.write.access=on beats never, never beats a listed
		// schema, and only lower-case on counts, since ON grants nothing.
		assertTrue(configuration("always.write.access=on", "never.write.access=on").conditionalWriteAccessFor("ANY", "f"));
		assertFalse(configuration("never.write.access=on", "conditional.write.access=SALES").conditionalWriteAccessFor("SALES", "f"));
		assertFalse(configuration("always.write.access=ON").conditionalWriteAccessFor("ANY", "f"));
		// With no setting at all, access is denied.
		assertFalse(configuration().conditionalWriteAccessFor("ANY", "f"));
		// A lone * or *.* grants every schema and function.
		assertTrue(configuration("conditional.write.access=*").conditionalWriteAccessFor("ANY", "f"));
		assertTrue(configuration("conditional.write.access=*.*").conditionalWriteAccessFor("ANY", "f"));

		// A list may mix commas, tabs and spaces and have empty entries; entries are schema or
		// schema.function and match regardless of case, so sales covers every function of SALES
		// while Stock.Report covers that one function only.
		ServerConfiguration listed = configuration("conditional.write.access=sales, Stock.Report\t stock.audit,,orders.*");
		assertTrue(listed.conditionalWriteAccessFor("Sales", "anything"));
		assertTrue(listed.conditionalWriteAccessFor("STOCK", "report"));
		assertTrue(listed.conditionalWriteAccessFor("stock", "AUDIT"));
		// Only report and audit of STOCK are listed, so count is refused.
		assertFalse(listed.conditionalWriteAccessFor("stock", "count"));
		// orders.* acts like the bare schema name.
		assertTrue(listed.conditionalWriteAccessFor("ORDERS", "x"));
		assertFalse(listed.conditionalWriteAccessFor("OTHER", "x"));
		// an indented value
		assertTrue(configuration("conditional.write.access=\n  sales, stock.report").conditionalWriteAccessFor("SALES", "x"));
	}
}
