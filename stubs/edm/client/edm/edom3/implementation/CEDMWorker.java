// Stand-in for the EDM client library (see README.md, "Stand-ins"): a unit of work on a context.
package edm.edom3.implementation;

import edm.edom3.EDMContext;
import edm.edom3.exception.EdmiException;

public class CEDMWorker {

	private final EDMContext context;

	public CEDMWorker(EDMContext context) throws EdmiException {
		this.context = context;
	}

	public EDMContext getContext() {
		return context;
	}
}
