/*
 * Names each query's log files inside a per-session directory and caps their size by a shared byte
 * budget. Each setNewLogfiles call numbers a new pair of files. updateLogVolume, called once they
 * are written, adds their sizes to the running total that the next call's cap is cut by.
 */
package tortevik.webapp;

import edm.edom3.implementation.CEDMLogDescription;
import edm.edom3.util.EDMUtilities;

import java.io.File;

/**
 * This class is used to define the service log artifacts
 *
 */
public class WebServiceLogDescription extends CEDMLogDescription {

	public long maxNofBytesToLog = 0;
	public long nOfBytesLogged = 0;

	public long logNumber = 0;
	private File logDir;

	public WebServiceLogDescription(String sessionId,
			ServerConfiguration serverConfiguration) {
		// one log directory per session below the configured log directory
		logDir = new File(serverConfiguration.logDirectory + "/" + sessionId);
		logDir.mkdirs();
	}

	public void setNewLogfiles(String QueryName) {
		// Numbers are padded to three digits: 7 gives "007", 42 gives "042", 1000 stays "1000".
		String fileName = String.valueOf( ++logNumber );
		if (fileName.length() == 1) {
			fileName = "00" + fileName;
		} else if (fileName.length() == 2) {
			fileName = "0" + fileName;
		}
		fileName = logDir.getAbsolutePath() + "/" + fileName
				+ "_" + QueryName;
		setUserOutputFileName( fileName + "_userOutput.edmlog");
		setLogFileName( fileName	+ ".edmlog");
		// A zero budget sets no cap. With a budget of 1000 and 1200 bytes already logged, the cap
		// becomes 1.
		if (maxNofBytesToLog > 0) {
			long logFileSize =  (maxNofBytesToLog > nOfBytesLogged ?
					maxNofBytesToLog - nOfBytesLogged : 1l);
			
			setMaxLogFileSize( EDMUtilities.safetlyCastLongToInt( logFileSize ), false);
		}
	}

	public void updateLogVolume() {
		File uof = new File(getUserOutputFileName());
		File lf = new File(getLogFileName());
		nOfBytesLogged += uof.length() + lf.length();
	}
	
	public File getLogDir() {
		return logDir;
	}
}
