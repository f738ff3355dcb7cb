package tortevik.webapp;

import tortevik.webapp.exception.ConfigException;

import java.util.Hashtable;

import javax.servlet.ServletContext;

/**
 * This class represents the server configuration parameters of TORTEVIK which
 * are read from the init parameters of the servlet context.
 * 
 */
public class ServerConfiguration {

	/**
	 * EDM port
	 */
	protected String edmPort = "";

	/**
	 * true if an EDM trace file is configured
	 */
	protected boolean edmTraceOn = false;

	/**
	 * EDM host
	 */
	protected String edmHost = "";

	/**
	 * Webapplication address
	 */
	protected String webApplicationAddress = "";

	/**
	 * trace file name for EDM
	 */
	protected String traceFile = "";

	/**
	 * keystone flag
	 */
	protected boolean keyStone = false;

	/**
	 * Hashtable mapping query schema names (upper case) to the tables of
	 * their functions for which RW access is allowed. An empty function table
	 * means that RW access is allowed for the whole schema.
	 */
	protected Hashtable<String, Hashtable<String, String>> m_rwQuerySchemata = null;
	
	public String inputSoapFile;
	public String outputSoapFile;

	/**
	 * Path to the directory where the files of logging will be placed.
	 */
	public String logDirectory;
	

	/**
	 * Flag specifying to set a RW access mode on all possible schemata
	 * i.e. to write on the server by methods of EDM.
	 * see: {@link ServerConfiguration#alwaysWriteAccess}
	 * see: {@link ServerConfiguration#neverWriteAccess}
	 * see: {@link ServerConfiguration#conditionalWriteAccess}
	 */
	public boolean alwaysWriteAccess = false;
	
	/**
	 * Flag specifying to set a RO access mode on all possible schemata
	 * i.e. to prohibit all the writing on the server by methods of EDM.
	 * see: {@link ServerConfiguration#alwaysWriteAccess}
	 * see: {@link ServerConfiguration#neverWriteAccess}
	 * see: {@link ServerConfiguration#conditionalWriteAccess}
	 */
	public boolean neverWriteAccess = false;
	
	/**
	 * Flag specifying to set a RW access mode only on the schemata and
	 * functions listed in {@link ServerConfiguration#m_rwQuerySchemata}.
	 * see: {@link ServerConfiguration#alwaysWriteAccess}
	 * see: {@link ServerConfiguration#neverWriteAccess}
	 */
	public boolean conditionalWriteAccess = false;
	
	/**
	 * To log events of the service to console
	 */
	protected boolean logToConsole = false;
	/**
	 * To log events of the service to file
	 */
	protected boolean logToFile = false;

	/**
	 * Writes a message to the log; does nothing here, subclasses override it
	 * @param msg
	 */
	protected void doLog(String msg) {
	}
	
	/**
	 * @return - true if service events are logged to console or to file
	 */
	public boolean logService() {
		return logToConsole || logToFile;
	}

	/**
	 * <p>
	 * This method tells whether access in RW mode is permissible for the
	 * named schema and function.
	 * </p>
	 * 
	 * @param schema
	 *                query/schema
	 * @param function
	 *                function
	 * 
	 * @see #m_rwQuerySchemata
	 */

	public boolean conditionalWriteAccessFor(String schema, String function) {
		// Conditional mode is checked first; the always flag counts only when conditional mode is
		// off. neverWriteAccess is not read here, so the result is false whenever neither other
		// flag is set.
		boolean result = false;
		if (conditionalWriteAccess) {
			// special case: access mode is set if query/schema name is stored
			// in Hashtable without any function (hash entry is a Hashtable without
			// entries!)
			Hashtable<String, String> functionTable = m_rwQuerySchemata.get(schema.toUpperCase());
			// Keys were stored upper case by parseQueryFunctions, so the lookup ignores case;
			// schema must not be null.
			if (functionTable != null) {
				// An empty table marks the whole schema as writable, as registered by an element
				// "SALES" or "SALES.*".
				if (functionTable.size() == 0) {
					result = true;
				} else {
					// Only the presence of the key matters; the stored value "rw" is never read.
					// function must not be null here.
					if (null != functionTable.get(function.toUpperCase())) {
						result = true;
					}
				}
			}

		} else if (alwaysWriteAccess) {
			result = true;
		}
		return result;
	}

	/**
	 * Registers one list element in m_rwQuerySchemata, which must already exist.
	 */
	protected void parseQueryFunctions(String query) {
		Hashtable<String, String> functionTable = null;

		String schema;
		int ix = query.indexOf('.');
		// A schema is split off only if the dot is not the first character and something follows
		// it; "sales.report" gives schema "SALES" and function "REPORT". Otherwise the whole
		// element becomes the schema name.
		if (ix > 0 && query.length() > ix + 1) {
			schema = query.substring(0, ix).toUpperCase();
			String function = query.substring(ix + 1).toUpperCase();
			functionTable = m_rwQuerySchemata.get(schema);
			// An existing table is reused, so several elements for one schema accumulate their
			// functions.
			if (functionTable == null) {
				functionTable = new Hashtable<String, String>();
			}
			// "*" adds no function, so the schema is fully writable only while no single function
			// has been listed for it.
			if ("*".equals(function)) {
				doLog("Set RW mode for schema: " + schema);
			} else {
				functionTable.put(function, "rw");
				doLog("Set RW mode for function: " + schema + "." + function);
			}
		} else {
			schema = query.toUpperCase();
			doLog("Set RW mode for schema: " + schema);
			functionTable = m_rwQuerySchemata.get(schema);
			if (functionTable == null) {
				functionTable = new Hashtable<String, String>();
			}
		}
		// The schema key is always stored, even when no function was added.
		m_rwQuerySchemata.put(schema, functionTable);
	}

	/**
	 * Parses comma separated list of query/schema names
	 * 
	 * @param commaList
	 *                the value of parameter «conditional.write.access»
	 *                i.e. comma separated list of schemas/functions
	 */
	protected void parseQuerySchemata(String commaList) {
		// All three modes are reset first, so a null or empty list leaves every mode false and no
		// write access is granted.
		neverWriteAccess = false;
		alwaysWriteAccess = false;
		conditionalWriteAccess = false;
		if (!(commaList == null || commaList.isEmpty())) {
			// A bare "*" or "*.*" means unrestricted write access instead of a schema table.
			if (!"*".equals(commaList) && !"*.*".equals(commaList)) {
				// The table is created only in conditional mode, which is the only mode in which
				// conditionalWriteAccessFor reads it.
				m_rwQuerySchemata = new Hashtable<String, Hashtable<String, String>>();
				conditionalWriteAccess = true;
				String wsp_or_comma = "[\\s,]";
				// Whitespace and commas become ';' and runs of ';' collapse, so "a, b.c" becomes
				// "a;b.c".
				commaList = commaList.replaceAll(wsp_or_comma, ";");
				commaList = commaList.replaceAll(";+", ";");
				// a leading separator is dropped, so "\n a, b" gives "a;b"
				if (commaList.startsWith(";")) {
					commaList = commaList.substring(1);
				}
				int ix = commaList.indexOf(';',1);
				// Each pass cuts off the text before the next ';'; the text after the last ';' is
				// handled below.
				while (ix > 0) {
					String element = commaList.substring(0, ix);
					if (!";".equals(element)) {
						parseQueryFunctions(element);
					}
					commaList = commaList.substring(ix + 1);
					ix = commaList.indexOf(';');
				}
				// take the last one
				if (commaList.length() > 0 && !";".equals(commaList)) {
					parseQueryFunctions(commaList);
				}
			} else {
				alwaysWriteAccess = true;
			}
		}
	}

	/**
	 * The four string and boolean values are assigned only by a subclass, and doLog does nothing
	 * in this class.
	 */
	protected void logMiscParams() {
		doLog("  defaultLoginGroup      = " + defaultLoginGroup);
		doLog("  defaultQueryUrl        = " + defaultQueryUrl);
		doLog("  defaultQueryPath       = " + defaultQueryPath);
		doLog("  enforceLiteralEncoding = " + enforceLiteralEncoding);
		doLog("  includeEdmFunctions    = " + includeEdmFunctions);
	}
	
	/**
	 * A missing parameter becomes "" and never null, so callers may call length() without a null
	 * check.
	 */
	protected String readConfigParameter(ServletContext context, String pName) {
		String param = context.getInitParameter(pName);
		return (param == null ? "" : param);
	}
	
	/**
	 * Only "on", "1" or "true", in any letter case, count as true; any other value or a missing
	 * parameter gives false.
	 */
	protected boolean readBooleanConfigParameter(ServletContext context, String pName) {
		String param = context.getInitParameter(pName);
		if (param != null) {
			if (param.equalsIgnoreCase("on")) {
				return true;
			}
			if (param.equalsIgnoreCase("1")) {
				return true;
			}
			if (param.equalsIgnoreCase("true")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The constructor fills the class fields by the init parameters of the
	 * servlet context. Missing parameters are read as an empty string.
	 * 
	 * @param context the context to get configuration parameters from
	 */

	public ServerConfiguration(ServletContext context) {
		// Any exception is printed and swallowed; fields not yet read keep their defaults.
		try {
			edmPort = readConfigParameter(context, "edm.port");
			edmHost = readConfigParameter(context, "edm.host");
			webApplicationAddress = readConfigParameter(context, "web.application.address");
			traceFile = readConfigParameter(context, "edm.trace.file");
			inputSoapFile = readConfigParameter(context, "soap.input.file");
			outputSoapFile = readConfigParameter(context, "soap.output.file");
			keyStone = readBooleanConfigParameter(context, "Keystone");
			restQueryCachePath = readConfigParameter(context, "rest.cache.path");
			restQueryCacheTimeout = readConfigParameter(context, "rest.cache.timeout");
			logDirectory = readConfigParameter(context, "log.directory");
			ssoGuidLookup = readConfigParameter(context, "sso.guid.lookup");
			clientFilesPath = readConfigParameter(context, "client.files.path");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the port of the EDM part
	 */
	public String getEdmPort() {
		return edmPort;
	}

	/**
	 * @return the address of the web-application
	 */
	public String getServerAddress() {
		return webApplicationAddress;
	}

	/** 
	 * @return the trace file name for EDM
	 */
	public String getEdmTraceFile() {
		return traceFile;
	}

	/**
	 * @return true if trace to file was set 
	 */
	public boolean isEdmTraceOn() {
		// Stays false unless a subclass sets it; ServerConfigurationFull derives it from the trace
		// file name.
		return edmTraceOn;
	}

	protected boolean includeEdmFunctions = false;

	/**
	 * The method to get a value of member includeEdmFunctions
	 * @return the flag showing if EDM functions are to be included
	 */
	public boolean edmFunctionsIsIncluded() {
		return includeEdmFunctions;
	}

	protected boolean enforceLiteralEncoding = false;

	/**
	 * The method to get a value of member enforceLiteralEncoding
	 * @return the flag showing if literal encoding is enforced
	 */
	public boolean enforcedLiteralEncoding() {
		return enforceLiteralEncoding;
	}

	/**
	 * <p>
	 * Default login group(name)
	 * </p>
	 */
	protected String defaultLoginGroup = null;

	public String getDefaultLoginGroup() {
		return defaultLoginGroup;
	}

	/**
	 * <p>
	 * Default query URL
	 * </p>
	 */
	protected String defaultQueryUrl = null;

	/**
	 * <p>
	 * Default query path
	 * </p>
	 */
	protected String defaultQueryPath = null;

	public String restQueryCachePath = null;
	
	public String restQueryCacheTimeout = null;
	
	/**
	 * Prepares the value of method getDefaultQueryUrl() or getDefaultQueryPath()
	 * @param s the value member defaultQueryUrl or defaultQueryPath
	 * @return s, or null if either defaultQueryUrl or defaultQueryPath is empty
	 */
	protected String effectiveDefaultQueryUrlOrPath(String s) {
		// Requires both fields to be non-null, as ServerConfigurationFull assigns them; if either
		// is empty, both getters return null.
		if (defaultQueryUrl.length() == 0 || defaultQueryPath.length() == 0) {
			s = null;
		}
		return s;
	}
	
	/**
	 * The method to get a value of member defaultQueryPath (default query path)
	 * @return {@link ServerConfiguration#defaultQueryPath} or null
	 */
	public String getDefaultQueryPath() {
		return effectiveDefaultQueryUrlOrPath(defaultQueryPath);
	}

	/**
	 * The method to get a value of member defaultQueryUrl (default query URL)
	 * @return {@link ServerConfiguration#defaultQueryUrl} or null
	 */
	public String getDefaultQueryUrl() {
		return effectiveDefaultQueryUrlOrPath(defaultQueryUrl);
	}
	
	/**
	 * Hook to validate the configuration; does nothing here
	 * @throws ConfigException
	 */
	public void validateConfiguration() throws ConfigException {
	}
	
	/**
	 * The method to get a value of member edmHost
	 * @return the EDM host
	 */
	public String getEdmHost() {
		return edmHost;
	}

	/**
	 * The method to get a value of member keyStone
	 * @return true if the Keystone flag was set
	 */
	public boolean getKeystone() {
		return keyStone;
	}

	public String ssoGuidLookup = null;
	
	public String clientFilesPath = null;

}
