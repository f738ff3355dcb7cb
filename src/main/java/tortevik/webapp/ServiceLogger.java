package tortevik.webapp;

import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * This class adds functionality of logging of service events to file and to
 * console. Log records written to file are flushed every 100 records. The
 * log file characteristics can be configured as follows:<br>
 * - setLogCounterLimit() alias m_logCounterLimit<br>
 * - setErrCounterLimit() alias m_errcountLimit<br>
 * - setRotationLimit() alias m_rotationLimit
 * </p>
 *
 */
public class ServiceLogger {

	/**
	 * This is the singleton instance of the ServiceLogger class
	 */
	static ServiceLogger the_instance = null;

	/**
	 * This function allows creation of a single instance of class
	 * ServiceLogger
	 * 
	 * @param path
	 *                path to directory in which log files will be switched
	 *                in rotating mode; if null, writing in file is disabled
	 * @param console
	 *                indicator of necessity to write in console
	 * @return single instance of the ServiceLogger class
	 */
	public static synchronized ServiceLogger getLogger(String path, boolean console) {
		// The first call fixes path and console; arguments of later calls are ignored.
		if (the_instance == null) {
			the_instance = new ServiceLogger(path, console);
		}
		return the_instance;
	}

	/**
	 * The public method that allows to get the instance of class ServiceLogger
	 * but does not create it if not created already.
	 * 
	 * @return single instance if it exists, otherwise null
	 */
	public static synchronized ServiceLogger getLogger() {
		return the_instance;
	}

	private boolean m_logToConsole;

	private String m_logFilePath;

	private PrintWriter m_writer;

	private int m_logCounter = 0;

	//  below: default maximal number of lines in one log file
	private int m_logCounterLimit = 2000 * 10;

	private int m_rotation = 0;

	//  below: default number of log files used in rotation
	private int m_rotationLimit = 10;

	private int m_errcount = 0;

	private int m_errcountLimit = 10;

	private DateFormat m_format;

	/**
	 * The private constructor to create a single instance of class
	 * ServiceLogger
	 * 
	 * @param path
	 *                path to directory in which log files will be switched
	 *                in rotating mode; if null, writing in file is disabled
	 * @param console
	 *                indicator of necessity to write in console
	 */
	private ServiceLogger(String path, boolean console) {
		m_logToConsole = console;
		m_logFilePath = path;
		// Only the local copy is replaced for the message; m_logFilePath stays null, which
		// disables file logging.
		if (path == null) {
			path = "(null)";
		}
		System.out.println(getClass().toString() + " Init log " + path + " " + console);
		//  configures the date format to provide the time before each
		// event
		m_format = new SimpleDateFormat("HH:mm:ss");
	}

	/**
	 * The method to write every message to the console and/or the log file
	 * 
	 * @param msg -
	 *                message to be written into log file
	 */
	public synchronized void doLog(CharSequence msg) {
		StringBuilder buf = new StringBuilder(m_format.format(new Date()));
		buf.append(' ');
		buf.append(msg);

		if (m_logToConsole) {
			System.out.println(buf);
		}

		// File logging stops for good after m_errcountLimit failed rotations; console output
		// continues.
		if (m_logFilePath != null && m_errcount < m_errcountLimit) {
			// The first file write opens a file; a file that holds the limit of lines, 20000 with
			// the default, is rotated before the next line.
			if ((m_logCounter >= m_logCounterLimit) || (m_writer == null)) {
				m_logCounter = 0;
				boolean ok = rotateLogs();
				if (!ok) {
					m_errcount++;
					if (m_errcount >= m_errcountLimit) {
						System.out.println(getClass().toString() + " max errcount reached - disabling file log");
					}
				}
			}
			// After a failed rotation, a message is written to a file only if a writer is still
			// held.
			if (m_writer != null) {
				m_writer.println(buf);
				m_logCounter++;
				// regular flush to enforce buffer writing
				if (m_logCounter % 100 == 0) {
					m_writer.flush();
				}
			}
		}
	}

	/**
	 * Closes the actual log file if open and opens the next one in rotation.
	 * The rotation number wraps around at m_rotationLimit.
	 * 
	 * @return success status in file log rotation
	 */
	private boolean rotateLogs() {
		boolean result = false;
		try {
			if (m_writer != null) {
				m_writer.close();
				m_writer = null;
			}
			// The first file is number 1. With a limit of 10, files cycle 1 to 9, then 0, and
			// earlier numbers are reused.
			m_rotation = (m_rotation + 1) % m_rotationLimit;
			File directory = new File(m_logFilePath);
			if (!directory.exists()) {
				// mkdir creates only the last directory level, and its result is not checked; a
				// failure shows when the file is opened.
				directory.mkdir();
			}
			String filename = directory.getAbsolutePath() + "/tortevik_tomcat_log_" + m_rotation + ".txt";
			System.out.println(getClass().toString() + " Rotate log " + filename);
			// Opening a PrintWriter on a File truncates an existing file, so a reused rotation
			// number overwrites that log.
			m_writer = new PrintWriter(new File(filename));
			result = true;			
		} catch (Exception ex) {
			System.out.println(getClass().toString() + ex.toString());
		}
		return result;
	}

	/**
	 * The method to get the entries counter number before log file rotation
	 * started
	 * 
	 * @return m_logCounterLimit
	 */
	public int getLogCounterLimit() {
		return m_logCounterLimit;
	}

	/**
	 * The method to set the entries counter number before log file rotation
	 * started
	 * 
	 * @param counterLimit -
	 *                new limit number to fix in m_logCounterLimit
	 */
	public void setLogCounterLimit(int counterLimit) {
		// The value is not checked. With 0, every file holds a single line.
		m_logCounterLimit = counterLimit;
	}

	/**
	 * The method to get the maximal number of log file errors before
	 * disabling of log to a file
	 * 
	 * @return m_errcountLimit
	 */
	public int getErrCounterLimit() {
		return m_errcountLimit;
	}

	/**
	 * The method to set the maximal number of log file errors before
	 * disabling of log to a file
	 * 
	 * @param limit -
	 *                new limit number
	 */
	public void setErrCounterLimit(int limit) {
		// A limit of 0 disables file logging before any file is opened.
		m_errcountLimit = limit;
	}

	/**
	 * The method to get the number of log files used in rotation
	 * 
	 * @return m_rotationLimit
	 */
	public int getRotationLimit() {
		return m_rotationLimit;
	}

	/**
	 * The method to set the number of log files used in rotation; values
	 * below 2 are ignored
	 * 
	 * @param limit -
	 *                new number of log files
	 */
	public void setRotationLimit(int limit) {
		// The guard keeps the modulus in rotateLogs above zero.
		if (limit > 1) {
			m_rotationLimit = limit;
		}
	}

}
