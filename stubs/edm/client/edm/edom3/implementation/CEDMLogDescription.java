// Stand-in for the EDM client library (see README.md, "Stand-ins"): the settings of a query's log,
// which the stand-in server writes when the options are not 0 and a log file is named.
package edm.edom3.implementation;

import edm.edom3.EDMLogDescription;

public class CEDMLogDescription implements EDMLogDescription {

	private long options = 0L;
	private String logFileName;
	private String userOutputFileName;
	private int maxLogFileSize = 0;
	private String declarationsToLog;
	private String sourceAreaToLog;
	private String sourceLinesToLog;

	public long getOptions() { return options; }
	public void setOptions(long options) { this.options = options; }

	public String getLogFileName() { return logFileName; }
	public void setLogFileName(String logFileName) { this.logFileName = logFileName; }

	public String getUserOutputFileName() { return userOutputFileName; }
	public void setUserOutputFileName(String userOutputFileName) { this.userOutputFileName = userOutputFileName; }

	/** 0 means no limit; the stand-in does not use the flag */
	public int getMaxLogFileSize() { return maxLogFileSize; }
	public void setMaxLogFileSize(int maxLogFileSize, boolean flag) { this.maxLogFileSize = maxLogFileSize; }

	public String getDeclarationsToLog() { return declarationsToLog; }
	public void setDeclarationsToLog(String declarationsToLog) { this.declarationsToLog = declarationsToLog; }

	public String getSourceAreaToLog() { return sourceAreaToLog; }
	public void setSourceAreaToLog(String sourceAreaToLog) { this.sourceAreaToLog = sourceAreaToLog; }

	public String getSourceLinesToLog() { return sourceLinesToLog; }
	public void setSourceLinesToLog(String sourceLinesToLog) { this.sourceLinesToLog = sourceLinesToLog; }
}
