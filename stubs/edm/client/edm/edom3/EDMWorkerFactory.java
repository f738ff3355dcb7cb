// Stand-in for the EDM client library (see README.md, "Stand-ins"): makes queries and web services.
package edm.edom3;

import edm.edom3.exception.EdmiException;

public class EDMWorkerFactory {

	private final EDMRemoteContext context;

	EDMWorkerFactory(EDMRemoteContext context) {
		this.context = context;
	}

	public EDMQuery getQuery(EDMModel model, EDMQueryResult result) throws EdmiException {
		return new EDMQuery(context, model, result);
	}

	/** The stand-in serves every web service of the server, whatever the arguments. */
	public EDMWebService getWebService(String repository, String model) {
		return new EDMWebService(context);
	}
}
