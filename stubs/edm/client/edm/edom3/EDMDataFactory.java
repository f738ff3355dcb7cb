// Stand-in for the EDM client library (see README.md, "Stand-ins"): makes models, values and results.
package edm.edom3;

import edm.edom3.exception.EdmiException;

import java.io.File;

public class EDMDataFactory {

	private final EDMRemoteContext context;

	EDMDataFactory(EDMRemoteContext context) {
		this.context = context;
	}

	/** The model, once the server knows it. */
	public EDMModel getModel(String repository, String model) throws EdmiException {
		context.call("getModel", repository, model);
		return new EDMModel(context, repository, model);
	}

	public EDMModel[] listModels(String repository) throws EdmiException {
		String[] names = context.call("listModels", repository);
		EDMModel[] models = new EDMModel[names.length];
		for (int i = 0; i < names.length; i++) {
			models[i] = new EDMModel(context, repository, names[i]);
		}
		return models;
	}

	public EDMQueryResult getQueryResult() {
		return new EDMQueryResult();
	}

	public EDMSelect getSelect() {
		return new EDMSelect();
	}

	public EDMFileMapping getInputFileMapping(File file, String name) {
		return new EDMFileMapping(file, name, false);
	}

	public EDMFileMapping getOutputFileMapping(File file, String name) {
		return new EDMFileMapping(file, name, true);
	}
}
