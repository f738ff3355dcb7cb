// Stand-in for the EDM client library (see README.md, "Stand-ins"): the value and rows of an executed query.
package edm.edom3;

import java.util.ArrayList;
import java.util.List;

public class EDMQueryResult {

	EDMSelect value = new EDMSelect();
	final List<EDMRow> rows = new ArrayList<EDMRow>();

	public EDMSelect getValue() {
		return value;
	}

	public int noOfRows() {
		return rows.size();
	}

	public EDMRow getRow(int index) {
		return rows.get(index);
	}
}
