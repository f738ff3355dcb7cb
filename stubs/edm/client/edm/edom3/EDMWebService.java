// Stand-in for the EDM client library (see README.md, "Stand-ins"): the web services the server
// defines, and the WSDL of a query schema.
package edm.edom3;

import edm.edom3.exception.EdmiException;

public class EDMWebService {

	private final EDMRemoteContext context;
	private String serverAddress = "";

	EDMWebService(EDMRemoteContext context) {
		this.context = context;
	}

	/** the address the WSDL's service addresses start with */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/** QS_, RE_, MO_ and AC_ entries, one group a web service; the stand-in takes no options */
	public String[] listWebServices(long options) throws EdmiException {
		return context.call("listWebServices");
	}

	/** The WSDL of a query schema; option 2097152 makes it document/literal. */
	public String getWSDL(String repository, String model, String schema, String querySchema, String filter,
			int options) throws EdmiException {
		return context.call("getWSDL", serverAddress, repository, model, schema, querySchema, String.valueOf(options))[0];
	}
}
