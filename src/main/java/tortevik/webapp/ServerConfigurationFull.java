/*
 * Extends the base configuration: after the base constructor has read the common parameters, it
 * reads the logging, encoding and default query settings, settles the log directory, gets the
 * shared ServiceLogger and tunes its limits, then sets the write-access mode. doLog forwards only
 * once the logger exists, so messages sent while no logger is set are dropped. Any exception
 * during construction is printed, and fields not yet read keep their defaults.
 */
package tortevik.webapp;

import javax.servlet.ServletContext;

public class ServerConfigurationFull extends ServerConfiguration {

	private ServiceLogger m_logger; 
	
	protected void doLog(String msg) {
		if (m_logger != null) {
			m_logger.doLog(getClass().toString() + " " + msg);
		}
	}

	public ServerConfigurationFull(ServletContext context) {
		super(context);
		try {
			logToConsole = readBooleanConfigParameter(context, "log.to.console");
			enforceLiteralEncoding = readBooleanConfigParameter(context, "enforce.literal.encoding");
			includeEdmFunctions = readBooleanConfigParameter(context, "include.edm.functions");
			defaultLoginGroup = readConfigParameter(context, "default.login.group");
			defaultQueryUrl = readConfigParameter(context, "default.query.url");
			defaultQueryPath = readConfigParameter(context, "default.query.path");
			logToFile = readBooleanConfigParameter(context, "log.to.file");
			// An empty log.directory falls back to "EDMlogs" below the real path of the web
			// application, where it has one.
			if ((logDirectory == null || logDirectory.length() == 0) && context.getRealPath("") != null) {
				logDirectory = context.getRealPath("") + "/EDMlogs";
			}
			if (logDirectory == null || logDirectory.length() == 0) {
				// assign a global directory (e.g. /tmp for Linux (POSIX OS)
				logDirectory = System.getProperty("java.io.tmpdir");
			}
			if (logService()) {
				if (logToFile) {
					// getLogger returns the already created singleton when there is one, so a
					// later configuration's directory and console flag are ignored.
					m_logger = ServiceLogger.getLogger(logDirectory, logToConsole);
				} else {
					m_logger = ServiceLogger.getLogger(null, logToConsole);
				}
			}
			if (m_logger != null) {
				// service log to file/console control: assign specific values
				long lVal = -1;
				String sval = readConfigParameter(context, "log.counter.limit");
				if (sval.length() > 0) {
					try {
						lVal = Long.parseLong(sval);
					} catch (Exception e) {
					}
				}
				// A missing, negative or unparsable value leaves lVal at -1, so the logger keeps
				// its default; for example, "abc" or "-5" sets nothing.
				if (lVal >= 0) {
					m_logger.setLogCounterLimit((int) lVal);
				}
				lVal = -1;
				sval = readConfigParameter(context, "log.err.counter.limit");
				if (sval.length() > 0) {
					try {
						lVal = Long.parseLong(sval);
					} catch (Exception e) {
					}
				}
				if (lVal >= 0) {
					m_logger.setErrCounterLimit((int) lVal);
				}
				lVal = -1;
				sval = readConfigParameter(context, "log.rotation.limit");
				if (sval.length() > 0) {
					try {
						lVal = Long.parseLong(sval);
					} catch (Exception e) {
					}
				}
				if (lVal >= 0) {
					m_logger.setRotationLimit((int) lVal);
				}
			}
			
			// always.write.access wins over never.write.access, and each must be exactly "on".
			// Otherwise the conditional list is parsed, which first clears all three flags and
			// turns "*" or "*.*" into always-write.
			if (readConfigParameter(context, "always.write.access").equals("on")) {
				alwaysWriteAccess = true;
			} else if (readConfigParameter(context, "never.write.access").equals("on")) {
				neverWriteAccess = true;
			} else {
				parseQuerySchemata(readConfigParameter(context, "conditional.write.access"));
			}
			edmTraceOn = (traceFile.length() > 0);
			logMiscParams();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
