// Stand-in for the EDM client library (see README.md, "Stand-ins"): the EDM trace, one line per
// server call in the log file, once started.
package edm.edom3;

import edm.edom3.implementation.CEDMLogDescription;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class EDMLogger extends CEDMLogDescription {

	private volatile boolean started = false;

	public void start() {
		started = true;
	}

	synchronized void trace(String line) {
		if (!started || getLogFileName() == null || getLogFileName().length() == 0) {
			return;
		}
		try (FileWriter out = new FileWriter(getLogFileName(), true)) {
			out.write(new Date() + " " + line + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
