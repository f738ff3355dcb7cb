// Stand-in for the EDM client library (see README.md, "Stand-ins"): the express schema of a model.
package edm.edom3;

import edm.edom3.exception.EdmiException;

public class EDMExpressSchema {

	private final EDMModel model;

	EDMExpressSchema(EDMModel model) {
		this.model = model;
	}

	/** The query schemas of this express schema; the stand-in takes no filter. */
	public EDMApplicationSchema[] getQuerySchemas(String filter) throws EdmiException {
		String[] names = model.context.call("querySchemas", model.repository, model.name);
		EDMApplicationSchema[] schemas = new EDMApplicationSchema[names.length];
		for (int i = 0; i < names.length; i++) {
			schemas[i] = new EDMApplicationSchema(model, names[i]);
		}
		return schemas;
	}
}
