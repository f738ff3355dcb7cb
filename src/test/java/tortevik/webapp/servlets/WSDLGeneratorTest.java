/*
 * Asks /WSDLGenerator, with credentials in the query string, for the WSDL of the SITE_QUERIES
 * schema or of access control, both in the default rpc style and with option=LITERAL_ENCODING, and
 * checks its error answers. The expected service addresses are built from base, the Jetty URL that
 * start() sets.
 */
package tortevik.webapp.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: the WSDL of a query schema, or of access control. */
public class WSDLGeneratorTest extends WebAppTest {

	/**
	 * Later parameters are appended with &, since this string already holds the start of the query
	 * string.
	 */
	static final String LOGIN = "/WSDLGenerator?user=edmuser&password=edmpassword";

	@BeforeClass
	public static void startAll() throws Exception {
		start();
	}

	@Test
	public void wsdlOfAQuerySchemaEncodedAndLiteral() throws Exception {
		String wsdl = get(LOGIN + "&repository=DataRepository&model=SITES&querySchema=SITE_QUERIES").body;
		assertTrue(wsdl, wsdl.contains("style=\"rpc\""));
		assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"GetSite\">"));
		// The early-binding address is base, then the repository, the model, QEX and the query
		// schema name.
		assertTrue(wsdl, wsdl.contains("<wsdlsoap:address location=\"" + base + "/earlybinding/DataRepository/SITES/QEX/SITE_QUERIES\"/>"));

		wsdl = get(LOGIN + "&repository=DataRepository&model=SITES&querySchema=SITE_QUERIES&option=LITERAL_ENCODING").body;
		assertTrue(wsdl, wsdl.contains("style=\"document\""));
		assertTrue(wsdl, wsdl.contains("use=\"literal\""));
	}

	@Test
	public void accessControlWsdlAddressesTheAccessControlService() throws Exception {
		String wsdl = get(LOGIN + "&accessControl=true").body;
		assertTrue(wsdl, wsdl.contains("<wsdlsoap:address location=\"" + base + "/AccessControl\"/>"));
		assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"login\">"));

		wsdl = get(LOGIN + "&accessControl=true&option=LITERAL_ENCODING").body;
		// The option is carried into the service address as that address's own query string.
		assertTrue(wsdl, wsdl.contains("<wsdlsoap:address location=\"" + base + "/AccessControl?option=LITERAL_ENCODING\"/>"));
	}

	@Test
	public void missingParametersAndUnknownSchemas() throws Exception {
		assertEquals("Wrong parameters in POST message.", get("/WSDLGenerator?user=edmuser&querySchema=SITE_QUERIES").body);
		// A missing password and a missing repository and model both give this exact body.
		assertEquals("Wrong parameters in POST message.", get(LOGIN + "&querySchema=SITE_QUERIES").body);
		assertTrue(get(LOGIN + "&repository=DataRepository&model=SITES&querySchema=NONE").body.contains("Unknown query schema: NONE"));
	}
}
