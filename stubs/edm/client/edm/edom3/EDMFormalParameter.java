// Stand-in for the EDM client library (see README.md, "Stand-ins"): a formal parameter of a query
// function, with its type code (0 integer, 1 real, 4 string).
package edm.edom3;

public class EDMFormalParameter {

	private final String name;
	private final String typeAttr;

	EDMFormalParameter(String name, String typeAttr) {
		this.name = name;
		this.typeAttr = typeAttr;
	}

	public String getName() { return name; }

	public String getTypeAttr() { return typeAttr; }

	/** the type's name */
	public String toString() {
		return "0".equals(typeAttr) ? "INTEGER" : "1".equals(typeAttr) ? "REAL" : "4".equals(typeAttr) ? "STRING" : "TYPE " + typeAttr;
	}
}
