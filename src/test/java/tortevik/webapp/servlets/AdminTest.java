/*
 * Exercises the Admin servlet's HTML pages: the menu and its forms, the logging tasks for a user's
 * session, and the web-service and query documentation pages. Tasks are posted as URL-encoded
 * forms with task, user and password fields, and errors are read back from the red font element of
 * the returned page. The logging test posts a tracking notification so the tracker user's session
 * writes a log, then follows that log through listing, opening, stopping and deletion.
 */
package tortevik.webapp.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: the admin pages. */
public class AdminTest extends WebAppTest {

	@BeforeClass
	public static void startAll() throws Exception {
		start();
	}

	/**
	 * Posts a form to /Admin and returns the body only; the status is not checked.
	 */
	static String admin(String form) throws Exception {
		return request("POST", "/Admin", form, "Content-Type", "application/x-www-form-urlencoded").body;
	}

	/**
	 * Returns the first red-font message, or null when the page shows none; entities stay escaped,
	 * as the &quot; in the expected messages shows.
	 */
	static String error(String page) {
		Matcher m = Pattern.compile("<font color=\"red\">([^<]*)</font>").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void menuLinksOpenTheirForms() throws Exception {
		// Links are read from the menu page itself, and each must open a form carrying its task in
		// a hidden field plus a password input.
		Matcher link = Pattern.compile("<a href=\"/TORTEVIK/Admin/(\\w+)\">").matcher(get("/Admin").body);
		int links = 0;
		while (link.find()) {
			String form = get("/Admin/" + link.group(1)).body;
			assertTrue(form, form.contains("<input type=\"hidden\" name=\"task\" value=\"" + link.group(1) + "\">"));
			assertTrue(form, form.contains("<input type=\"password\" name=\"password\">"));
			links++;
		}
		// Adding or removing a menu task changes this count.
		assertEquals(6, links);
		assertEquals("Wrong user name or password", error(admin("task=GetLogFiles&user=tracker&password=wrong")));
	}

	@Test
	public void loggingOfTheTrackingSessionFromDefinitionToDeletion() throws Exception {
		String login = "&user=tracker&password=trackerpassword";
		// DefineLogging needs at least one option, and START_LOG alone is not enough.
		assertEquals("At least one option must be specified", error(admin("task=DefineLogging" + login)));
		assertEquals("At least one option in addition to START_LOG must be specified",
			error(admin("task=DefineLogging" + login + "&option=START_LOG")));
		// Defining logging needs a session of that user already logged on; edmuser has none here,
		// while tracker does.
		assertEquals("No session for user &quot;edmuser&quot; logged on.",
			error(admin("task=DefineLogging&user=edmuser&password=edmpassword&option=LOG_FUNCTIONS")));

		String defined = admin("task=DefineLogging" + login + "&option=LOG_FUNCTIONS&option=LOG_ERRORS&maxLogVolume=1");
		// The session id taken from the page also names the log directory checked below.
		Matcher session = Pattern.compile("sesion id \"(ptracker_[^\"]+)\"").matcher(defined);
		assertTrue(defined, session.find());
		assertTrue(admin("task=StartLogging" + login).contains("Logging started for user"));

		// The tracking request makes the tracker session write its first numbered log file; the
		// wait allows up to 30 s, since the file may appear after the request returns.
		assertEquals(200, request("POST", "/Tracking", resource("cmx-notification.xml")).status);
		File logFile = new File(webappDir, "EDMlogs/" + session.group(1) + "/001_PutTrackingData.edmlog");
		assertTrue(waitFor(30000, () -> logFile.length() > 0));

		// The listing links each log file, and the link is fetched as given to show the file is
		// served.
		Matcher link = Pattern.compile("href=\"([^\"]+)\">001_PutTrackingData.edmlog</a>").matcher(admin("task=GetLogFiles" + login));
		assertTrue(link.find());
		String opened = get("/" + link.group(1)).body;
		assertTrue(opened, opened.contains("TRACKING.PutTrackingData(DATA=[{\"$type\":\"TagLocationData\""));

		assertTrue(admin("task=StopLogging" + login).contains("Logging stopped for user"));
		// A second stop reports that logging is not active.
		assertTrue(error(admin("task=StopLogging" + login)).startsWith("Logging not active for user"));

		// Deletion lists the removed session directories and removes them from disk, after which
		// GetLogFiles finds none.
		assertTrue(admin("task=DeleteLogFiles" + login).contains("<li>" + session.group(1)));
		assertFalse(logFile.getParentFile().exists());
		assertEquals("No log files for user &quot;tracker&quot; found.", error(admin("task=GetLogFiles" + login)));
	}

	@Test
	public void webServicesAndQueryDocumentation() throws Exception {
		// Each query schema is a row spanning the table, followed by one row per repository and
		// model with R or RW access; the access-control schema is left out.
		String services = admin("task=ListWebServices&user=edmuser&password=edmpassword");
		assertTrue(services, services.contains("<tr><td colspan=\"4\">SITE_QUERIES</td></tr><tr><td width=\"100\"></td>"
			+ "<td width=\"200\">DataRepository</td><td width=\"200\">SITES</td><td>RW</td></tr>"));
		assertTrue(services, services.contains("<tr><td colspan=\"4\">TRACKING</td></tr><tr><td width=\"100\"></td>"
			+ "<td width=\"200\">DataRepository</td><td width=\"200\">PLUGINQUERYSCHEMA_DUMMYMODEL</td><td>R</td></tr>"));
		assertFalse(services, services.contains(CQueryPath.EDMACCESSCONTROL_WSDL_QUERYSCHEMA));

		// The documentation lists each function with its parameters and types; an unknown model
		// gives a red error message instead.
		String doc = get("/Admin/QueryDocumentation?user=edmuser&password=edmpassword&repository=DataRepository&model=SITES").body;
		assertTrue(doc, doc.contains("<tr><td colspan=\"3\">SITE_QUERIES</td></tr>"));
		assertTrue(doc, doc.contains("<tr><td colspan=\"3\">GetSite</td></tr><tr><td width=\"15\"></td><td>ID</td><td>INTEGER</td></tr>"
			+ "<tr><td width=\"15\"></td><td>FACTOR</td><td>REAL</td></tr><tr><td width=\"15\"></td><td>NAME</td><td>STRING</td></tr>"));
		assertNotNull(error(get("/Admin/QueryDocumentation?user=edmuser&password=edmpassword&repository=DataRepository&model=NONE").body));
	}
}
