/*
 * Drives the AccessControl SOAP service end to end: login, session options, xpx logging, temporary
 * files and logout, then the fault each call gives on bad input, and the namespace of literal
 * replies. Requests are built as raw SOAP envelopes and replies are read with a regular expression
 * rather than an XML parser. Session state is checked directly in the static TORTEVIKSessionTable
 * as well as through replies. Other test classes reuse login, call and value to get sessions and
 * temporary files.
 */
package tortevik.webapp.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import tortevik.ws.model.TORTEVIKSessionTable;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class AccessControlTest extends WebAppTest {

	/**
	 * Runs once for the class, so all its tests share the server started here.
	 */
	@BeforeClass
	public static void startAll() throws Exception {
		start();
	}

	/**
	 * Wraps body in a SOAP 1.1 envelope and posts it as text/xml; query is appended to the path,
	 * which the literal tests use for ?option=LITERAL_ENCODING.
	 */
	static String soap(String query, String body) throws Exception {
		return request("POST", "/AccessControl" + query, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>", "Content-Type", "text/xml").body;
	}

	/**
	 * Sends EDMSESSIONID as the first element of the operation; the reply binds ns1 to the
	 * service's own address, not to the urn:test used here, as the first test checks.
	 */
	static String call(String operation, String sessionId, String parameters) throws Exception {
		return soap("", "<ns1:" + operation + " xmlns:ns1=\"urn:test\"><EDMSESSIONID>" + sessionId + "</EDMSESSIONID>" + parameters
			+ "</ns1:" + operation + ">");
	}

	/**
	 * Returns the text of the first element named tag, with or without a prefix and attributes, or
	 * null when none is found; an element holding child elements is not matched.
	 */
	static String value(String reply, String tag) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "[^>]*>([^<]*)</").matcher(reply);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Logs in with the test user and returns the session id from the Response element.
	 */
	static String login() throws Exception {
		return value(soap("", "<login><USER>edmuser</USER><PASSWORD>edmpassword</PASSWORD></login>"), "Response");
	}

	@Test
	public void aSessionFromLoginToLogout() throws Exception {
		String sessionId = login();
		assertTrue(sessionId, sessionId.startsWith("pedmuser_"));

		assertEquals("OK", value(call("setOption", sessionId, "<OPTION>OPEN_MODEL_FOR_WRITE_ACCESS</OPTION>"), "Response"));
		// Read straight from the session table: OPEN_MODEL_FOR_WRITE_ACCESS is expected as 1024 in
		// the context's options, and resetAllOptions brings them back to 0.
		assertEquals(1024L, TORTEVIKSessionTable.getStaticSessionTable().getContext(sessionId).getOptions());
		assertEquals("OK", value(call("resetAllOptions", sessionId, ""), "Response"));
		assertEquals(0L, TORTEVIKSessionTable.getStaticSessionTable().getContext(sessionId).getOptions());

		// Two comma-separated options and MAXSIZE 2; stop succeeds here only because logging was
		// started, as refusedCalls shows with Logging not active.
		assertEquals("start OK", value(call("xpxLogging", sessionId,
			"<ACTION>start</ACTION><OPTION>LOG_FUNCTIONS,LOG_ERRORS</OPTION><MAXSIZE>2</MAXSIZE>"), "Response"));
		assertEquals("stop OK", value(call("xpxLogging", sessionId, "<ACTION>stop</ACTION>"), "Response"));

		// UPLOAD true makes the reply name the upload operation and its URLs; the file already
		// exists on the server before any upload.
		String created = call("createTemporaryFile", sessionId, "<FILENAME>up</FILENAME><FILETYPE>.ifc</FILETYPE><UPLOAD>true</UPLOAD>");
		File file = new File(value(created, "fileNameOnServer"));
		assertTrue(file.exists());
		assertEquals("upload", value(created, "operation"));
		assertTrue(created, created.contains("xmlns:ns1=\"" + base + "/AccessControl\""));
		assertTrue(value(created, "uploadOrDownloadUrl").contains("operation=upload"));
		assertTrue(value(created, "progressInfoUrl").contains("operation=getProgressInfo"));
		// Deletion takes the full server path that createTemporaryFile returned.
		assertEquals("OK", value(call("deleteTemporaryFile", sessionId, "<fileNameOnServer>" + file + "</fileNameOnServer>"), "Response"));
		assertFalse(file.exists());

		// With no FILENAME or FILETYPE the file gets a .txt name; it is left in place to show that
		// logout deletes the session's files.
		File kept = new File(value(call("createTemporaryFile", sessionId, ""), "fileNameOnServer"));
		assertTrue(kept.getName().endsWith(".txt"));
		assertEquals("OK", value(call("logout", sessionId, ""), "Response"));
		assertFalse(kept.exists());
		// After logout the session is gone from the table, and any further call with its id is a
		// fault.
		assertNull(TORTEVIKSessionTable.getStaticSessionTable().getContext(sessionId));
		assertEquals("Invalid sessionid", value(call("setOption", sessionId, "<OPTION>OPEN_MODEL_FOR_WRITE_ACCESS</OPTION>"), "faultstring"));
	}

	@Test
	public void refusedCalls() throws Exception {
		assertTrue(value(soap("", "<login><USER>edmuser</USER><PASSWORD>wrong</PASSWORD></login>"), "faultstring")
			.contains("Wrong user name or password"));
		// A login without PASSWORD and an unknown operation are answered with plain text, not a
		// SOAP fault, so the whole body is compared.
		assertEquals("Wrong parameters in POST message.", soap("", "<login><USER>edmuser</USER></login>"));
		assertEquals("The specified service does not exists.", soap("", "<unknownOperation/>"));

		String sessionId = login();
		assertEquals("Illegal option", value(call("setOption", sessionId, "<OPTION>NO_SUCH_OPTION</OPTION>"), "faultstring"));
		assertEquals("Invalid sessionid", value(call("resetAllOptions", "nobody", ""), "faultstring"));
		assertEquals("Logging not active", value(call("xpxLogging", sessionId, "<ACTION>stop</ACTION>"), "faultstring"));
		// The action is echoed in quotes; US$ shows that a $ in it comes through unchanged.
		assertEquals("Invalid action \"pause\"", value(call("xpxLogging", sessionId, "<ACTION>pause</ACTION>"), "faultstring"));
		assertEquals("Invalid action \"US$\"", value(call("xpxLogging", sessionId, "<ACTION>US$</ACTION>"), "faultstring"));
		// The file is made by the test rather than the service, so no session links to it and
		// deletion is refused; the test removes it afterwards.
		File other = File.createTempFile("other", ".txt");
		assertEquals("File \"" + other + "\" is not linked to this session",
			value(call("deleteTemporaryFile", sessionId, "<fileNameOnServer>" + other + "</fileNameOnServer>"), "faultstring"));
		assertTrue(other.delete());
	}

	@Test
	public void literalRepliesAreInTheNamespaceOfTheLiteralWsdl() throws Exception {
		// The WSDL is fetched with the same LITERAL_ENCODING option; its targetNamespace is the
		// one literal replies must use.
		String wsdl = get("/WSDLGenerator?user=edmuser&password=edmpassword&accessControl=true&option=LITERAL_ENCODING").body;
		Matcher ns = Pattern.compile("targetNamespace=\"([^\"]+)\"").matcher(wsdl);
		assertTrue(wsdl, ns.find());

		String sessionId = login();
		String reply = soap("?option=LITERAL_ENCODING", "<setOption><EDMSESSIONID>" + sessionId
			+ "</EDMSESSIONID><OPTION>OPEN_MODEL_FOR_WRITE_ACCESS</OPTION></setOption>");
		// In literal form the response element takes the default namespace and its part is
		// unqualified, marked by the empty xmlns.
		assertTrue(reply, reply.contains("<setOptionResponse xmlns=\"" + ns.group(1) + "\"><Response xmlns=\"\">OK</Response>"));
		reply = soap("?option=LITERAL_ENCODING", "<createTemporaryFile><EDMSESSIONID>" + sessionId + "</EDMSESSIONID></createTemporaryFile>");
		assertTrue(reply, reply.contains("<createTemporaryFileResponse xmlns=\"" + ns.group(1) + "\">"));
		// Literal replies carry no xsi:type attributes.
		assertFalse(reply, reply.contains("xsi:type=\"xsd:string\""));
	}
}
