// Stand-in for the EDM client library (see README.md, "Stand-ins"): one row of a query result.
package edm.edom3;

import java.util.LinkedHashMap;
import java.util.Map;

public class EDMRow {

	final Map<String, EDMSelect> attributes = new LinkedHashMap<String, EDMSelect>();

	public String[] getAllAttrNames() {
		return attributes.keySet().toArray(new String[0]);
	}

	public EDMSelect getAttrBN(String name) {
		return attributes.get(name);
	}
}
