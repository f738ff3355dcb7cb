// Stand-in for the EDM client library (see README.md, "Stand-ins"): the entry point that makes
// contexts of the stand-in EDM server (stubs/edm/server/EDMServer.java).
package edm.edom3;

public class EDMInterface {

	private static final EDMLogger trace = new EDMLogger();

	/** The real library loads its native part here; the stand-in has none. */
	public static void initMultiThread() {
	}

	public static EDMLogger getEDMTrace() {
		return trace;
	}

	/** A context of a server whose "host" and "port" are set through communication(). */
	public static EDMRemoteContext createRemoteContext(String name) {
		return new EDMRemoteContext(name);
	}
}
