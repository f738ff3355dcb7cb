// Stand-in for the EDM client library (see README.md, "Stand-ins"): the attributes of a context's connection.
package edm.edom3;

import java.util.HashMap;
import java.util.Map;

public class EDMCommunication {

	private final Map<String, String> attributes = new HashMap<String, String>();

	public void setAttrBN(String name, String value) {
		attributes.put(name, value);
	}

	String getAttrBN(String name) {
		return attributes.get(name);
	}
}
