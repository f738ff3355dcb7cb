// Stand-in for the EDM client library (see README.md, "Stand-ins"): a file a query reads (input) or
// writes (output); the stand-in server and the web application share one file system.
package edm.edom3;

import java.io.File;

public class EDMFileMapping {

	final File file;
	final String name;
	final boolean output;

	EDMFileMapping(File file, String name, boolean output) {
		this.file = file;
		this.name = name;
		this.output = output;
	}
}
