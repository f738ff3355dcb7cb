// Stand-in for the EDM client library (see README.md, "Stand-ins"): a connection to an EDM server.
package edm.edom3;

import edm.edom3.exception.EdmiException;

public interface EDMContext {

	/** where the server is: attributes "host", "port" and "communicationType" */
	EDMCommunication communication();

	void login(String user, String group, String password) throws EdmiException;

	void logout() throws EdmiException;

	EDMDataFactory getDataFactory();

	EDMWorkerFactory getWorkerFactory();
}
