// Stand-in for the EDM client library (see README.md, "Stand-ins"): a query schema.
package edm.edom3;

import edm.edom3.exception.EdmiException;

public class EDMApplicationSchema {

	private final EDMModel model;
	private final String name;

	EDMApplicationSchema(EDMModel model, String name) {
		this.model = model;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public EDMQuery[] getQueryFunctions() throws EdmiException {
		String[] names = model.context.call("functions", model.repository, model.name, name);
		EDMQuery[] queries = new EDMQuery[names.length];
		for (int i = 0; i < names.length; i++) {
			queries[i] = new EDMQuery(model.context, model, new EDMQueryResult());
			queries[i].setQuerySchemaName(name);
			queries[i].setQueryFunctionName(names[i]);
		}
		return queries;
	}
}
