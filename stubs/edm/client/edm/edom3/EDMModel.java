// Stand-in for the EDM client library (see README.md, "Stand-ins"): a model of a repository.
package edm.edom3;

public class EDMModel {

	final EDMRemoteContext context;
	final String repository;
	final String name;
	private String edmEncoding = "UTF-8";

	EDMModel(EDMRemoteContext context, String repository, String name) {
		this.context = context;
		this.repository = repository;
		this.name = name;
	}

	public String getEDMEncoding() {
		return edmEncoding;
	}

	public void setEDMEncoding(String edmEncoding) {
		this.edmEncoding = edmEncoding;
	}

	public EDMExpressSchema getUnderlyingSchema() {
		return new EDMExpressSchema(this);
	}
}
