/*
 * Runs JSON queries on the SITE_QUERIES schema of model SITES through JSONQueryServlet, with one
 * session from the SOAP login shared by all tests. GET returns a function's formal parameters and
 * POST runs it with a JSON body and returns its rows. Errors come back as status codes with plain
 * text bodies.
 */
package tortevik.webapp.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: JSON query over a session of the SOAP login. */
public class JSONQueryTest extends WebAppTest {

	/**
	 * The path info gives repository, model and query schema; each request appends the function
	 * name.
	 */
	static final String SITES = "/JSONQuery/DataRepository/SITES/SITE_QUERIES/";
	static String sessionId;

	@BeforeClass
	public static void startAll() throws Exception {
		start();
		sessionId = AccessControlTest.login();
	}

	static Reply post(String function, String arguments) throws Exception {
		return request("POST", SITES + function + "?sessionId=" + sessionId, arguments, "Content-Type", "application/json");
	}

	@Test
	public void parametersAndExecution() throws Exception {
		Reply parameters = get(SITES + "GetSite?sessionId=" + sessionId);
		assertEquals(200, parameters.status);
		// Names are lower case and types are JSON names; _file_input_ and _file_output_ names
		// become input-file and output-file, and similar ignores key order.
		assertTrue(parameters.body, new JSONArray("[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"factor\",\"type\":\"real\"},"
			+ "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"_file_input_plan\",\"type\":\"input-file\"},"
			+ "{\"name\":\"_file_output_report\",\"type\":\"output-file\"}]").similar(new JSONArray(parameters.body)));

		// The report file does not exist before the call; the query writes its call line there,
		// with argument names upper-cased.
		File plan = File.createTempFile("plan", ".txt", new File("target"));
		File report = new File(plan.getPath() + ".report");
		Reply row = post("GetSite", "{\"id\":7,\"factor\":1.5,\"name\":\"North yard\",\"_file_input_plan\":\"" + plan
			+ "\",\"_file_output_report\":\"" + report + "\"}");
		assertEquals(row.body, 200, row.status);
		assertTrue(row.body, new JSONArray("[{\"id\":7,\"factor\":1.5,\"name\":\"North yard\"}]").similar(new JSONArray(row.body)));
		assertEquals("SITE_QUERIES.GetSite(ID=7, FACTOR=1.5, NAME=North yard, _FILE_INPUT_PLAN=" + plan + ", _FILE_OUTPUT_REPORT=" + report + ")\n",
			new String(Files.readAllBytes(report.toPath()), "UTF-8"));
	}

	@Test
	public void errorsAndPreformattedRows() throws Exception {
		// Without id the argument preparation fails with ERROR_CODE_PARAMS, answered 400 as code,
		// colon and message.
		Reply missing = post("CheckSite", "{\"_error_code\":0,\"_error_text\":\"\"}");
		assertEquals(400, missing.status);
		assertEquals(E3BasicUtils.ERROR_CODE_PARAMS + ": JSON Param id retrieval failed", missing.body);

		// A non-zero _error_code fails the query with that code and _error_text, giving 3: site is
		// closed; code 0 returns the row.
		Reply failed = post("CheckSite", "{\"id\":7,\"_error_code\":3,\"_error_text\":\"site is closed\"}");
		assertEquals(400, failed.status);
		assertEquals("3: site is closed", failed.body);
		assertEquals("[{\"id\":7}]", post("CheckSite", "{\"id\":7,\"_error_code\":0,\"_error_text\":\"\"}").body);

		// The _jsonarray string is answered as it stands, not wrapped in rows.
		assertEquals("[{\"site\":1},{\"site\":2}]", post("ListSites", "{\"_jsonarray\":\"[{\\\"site\\\":1},{\\\"site\\\":2}]\"}").body);

		// An unknown session gets 403 before the path is looked at; an unknown function is an
		// EdmiException, answered 500 with its message.
		Reply unknown = request("GET", SITES + "GetSite?sessionId=nobody", null);
		assertEquals(403, unknown.status);
		assertEquals("Invalid sessionid", unknown.body);
		Reply noFunction = get(SITES + "NoSuchFunction?sessionId=" + sessionId);
		assertEquals(500, noFunction.status);
		assertEquals("Unknown query function: SITE_QUERIES.NoSuchFunction", noFunction.body);
	}
}
