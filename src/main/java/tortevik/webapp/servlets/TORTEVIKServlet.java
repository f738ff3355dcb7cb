/*
 * Serves SOAP calls over HTTP POST: doPost parses the body into a DOM, and embeddedEdmFunction
 * picks one operation by element name and hands it to a shared EDMFunctions helper. The helper is
 * also used for sessions, logins and SOAP replies. init must run first because it stores a shared
 * session table in the servlet context, builds the server configuration and then starts the EDM
 * library once per class. execValueResultDummyModelQuery runs a "schema.function" query against a
 * model cached in the session and turns the single result into null, a String or a Long.
 * getQuerySignature reports the kind of each formal parameter of such a query.
 */
package tortevik.webapp.servlets;

import edm.edom3.EDMContext;
import edm.edom3.EDMFileMapping;
import edm.edom3.EDMFormalParameter;
import edm.edom3.EDMInterface;
import edm.edom3.EDMLogger;
import edm.edom3.EDMModel;
import edm.edom3.EDMQuery;
import edm.edom3.EDMQueryResult;
import edm.edom3.EDMSelect;
import edm.edom3.implementation.CEDMLogDescription;

import tortevik.webapp.ServerConfiguration;
import tortevik.webapp.ServerConfigurationFull;
import tortevik.webapp.WebServiceLogDescription;
import tortevik.ws.model.TORTEVIKSession;
import tortevik.ws.model.TORTEVIKSessionTable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Each instance holds three pieces of state: the application address rewritten on each dispatch, a
 * lazily built EDMFunctions helper, and the configuration created in init.
 */
public class TORTEVIKServlet extends EDMBaseServlet {

	private static final long serialVersionUID = -1819875767105436072L;

	/**
	 * Overwritten by every call to embeddedEdmFunction, so it holds the address worked out for the
	 * latest request handled.
	 */
	private String m_applicationAddress = "";

	public String getApplicationAddress() {
		return m_applicationAddress;
	}

	public void setApplicationAddress(String applicationAddress) {
		m_applicationAddress = applicationAddress;
	}

	/** each servlet have the same functions helper */
	private EDMFunctions m_edmFunctions;

	/**
	 * The helper is created on the first call, with this servlet passed in, and reused after that;
	 * every delegating method below goes through here.
	 */
	protected EDMFunctions getEDMFunctions() throws ServletException {
		if (m_edmFunctions == null)
			m_edmFunctions = new EDMFunctions(this);
		return m_edmFunctions;
	}

	/**
	 * The first call to this method also creates the EDMFunctions helper.
	 */
	protected SOAPMessages getSoapMessages() throws ServletException {
		return getEDMFunctions().getSOAPMessages();
	}

	/**
	 * Looks up the table under the context attribute "EDMWSsessionTable". Only when the attribute
	 * is absent is the process-wide static table stored there, so servlets sharing the context end
	 * up with the same table, and an existing entry is left untouched.
	 */
	private synchronized void initSessionTable(ServletConfig config) throws ServletException {
		TORTEVIKSessionTable sessionTable;
		sessionTable = (TORTEVIKSessionTable) config.getServletContext().getAttribute
			("EDMWSsessionTable");
		if (sessionTable == null) {
			sessionTable = TORTEVIKSessionTable.getStaticSessionTable();
			config.getServletContext().setAttribute(
				"EDMWSsessionTable", sessionTable);
		}
	}

	/**
	 * This flag is static, so once it is set, init calls on any instance of this class skip both
	 * the library start and the trace setup.
	 */
	private static boolean initEDMConnection = false;

	private synchronized void initEDMConnection(ServletConfig config)
		throws ServletException {
		if (!initEDMConnection) {
			try {
				try {
					// An UnsatisfiedLinkError here is caught and dropped, so the flag is still set
					// and trace setup still runs.
					super.initEDMLibrary();
				} catch (UnsatisfiedLinkError usle) {
				}

				initEDMConnection = true;

				// This reads getConfiguration, which is why init builds serverConfiguration before
				// calling this method; otherwise the call would hit a null configuration.
				if (getConfiguration().isEdmTraceOn()) {
					EDMLogger trace = EDMInterface.getEDMTrace();
					trace.setLogFileName(getConfiguration().getEdmTraceFile());
					trace.setOptions(2216034304L);
					trace.start();
				}
			} catch (Exception ex) {
				// If the failure comes from the trace setup, the flag is already true, so a later
				// init does not retry.
				throw new ServletException(ex);
			}
		}
	}

	protected static final Object staticLockObj = new Object();

	/**
	 * The order matters: the container setup comes first, then the shared session table, then the
	 * configuration, and last the EDM connection, because the connection step reads the
	 * configuration.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The static lock serializes session-table setup across all instances, since
		// initSessionTable is synchronized only on the single instance.
		synchronized (staticLockObj) {
			initSessionTable(config);
		}
		this.serverConfiguration = new ServerConfigurationFull(getServletContext());
		initEDMConnection(config);
	}

	/**
	 * Get the session id from the SOAP message.
	 * @param soapMessage the text of the whole message
	 * @return the session id
	 */
	protected String getSessionIdFromSoap(String soapMessage)
		throws ServletException {
		return getSoapMessages().getSessionId(soapMessage);
	}

	/**
	 * Create an instance of a remote EDMContext
	 *
	 * @return The EDMContext
	 */
	protected EDMContext buildServerContext(String sessionId) throws Exception {

		ServerConfiguration serverConfiguration = getConfiguration();
		String host = serverConfiguration.getEdmHost();
		String port = serverConfiguration.getEdmPort();

		// The remote context is bound to the given session id and reaches the EDM server over TCP
		// at the host and port taken from the configuration.
		EDMContext context = EDMInterface.createRemoteContext(sessionId);

		context.communication().setAttrBN("host", host);
		context.communication().setAttrBN("port", port);
		context.communication().setAttrBN("communicationType", "TCP");

		return context;
	}

	/**
	 * Stays null until init runs, so getConfiguration returns null before that.
	 */
	private ServerConfiguration serverConfiguration;

	public ServerConfiguration getConfiguration() throws ServletException {
		return serverConfiguration;
	}

	/**
	 * Get the session from the session table
	 *
	 * @return Found session
	 *
	 */
	public TORTEVIKSession getEDMSession(String sessionId)
		throws ServletException {
		return getEDMFunctions().getEDMSession(sessionId);
	}

	/**
	 * Clean up the session and remove it from the session table
	 */
	protected void removeEDMSession(TORTEVIKSession edmSession)
		throws ServletException {
		TORTEVIKSessionTable sessionTable = getEDMFunctions().getSessionTable();
		String sessionId = edmSession.getSessionId();
		// The session is cleaned up before its entry leaves the table, using the id read
		// beforehand.
		edmSession.cleanup();
		sessionTable.removeContext(sessionId);
	}

	protected void changeUserPassword(String user, String pwd, String newpwd) throws Exception {
		getEDMFunctions().changeUserPassword(user, pwd, newpwd);
	}

	protected String basicLogin(String user, String group, String password,
		boolean testServerBeforeCreateSession, HttpServletResponse response) throws Exception {
		return getEDMFunctions().basicLogin
			(user, group, password, testServerBeforeCreateSession, response);
	}

	protected String basicLoginSSO(String user, String group,
		boolean testServerBeforeCreateSession, HttpServletResponse response) throws Exception {
		return getEDMFunctions().basicLoginSSO
			(user, group, testServerBeforeCreateSession, response);
	}

	protected String basicLogin(String user, String group, String password,
		boolean testServerBeforeCreateSession, HttpServletResponse response,
		boolean useSSO, String altEDMHost) throws Exception {
		return getEDMFunctions().basicLogin
			(user, group, password, testServerBeforeCreateSession, response, useSSO, altEDMHost);
	}

	private EDMModel getDummyModel(TORTEVIKSession edmSession) throws Exception {
		EDMContext ctx = edmSession.getContext();
		// The model is loaded once per session ("PLUGINQUERYSCHEMA_DUMMYMODEL" in repository
		// "DataRepository") and kept in the session attribute "DummyModel"; later calls reuse that
		// object.
		EDMModel dummymodel = (EDMModel) edmSession.getAttribute("DummyModel");
		if (dummymodel == null) {
			dummymodel = ctx.getDataFactory().getModel("DataRepository", "PLUGINQUERYSCHEMA_DUMMYMODEL");
			dummymodel.setEDMEncoding(dummymodel.getEDMEncoding());
			edmSession.setAttribute("DummyModel", dummymodel);
		}
		return dummymodel;
	}

	/**
	 * queryname must hold a dot. Text before the first dot becomes the schema and the rest becomes
	 * the function, so "S.F" gives schema S and function F, while a name with no dot makes
	 * substring(0, -1) throw. pars must not be null, and filesIn may be null or empty.
	 */
	protected Object execValueResultDummyModelQuery
		(TORTEVIKSession edmSession, String queryname, Object[] pars,
		Object[][] filesIn) throws Exception {
		EDMContext ctx = edmSession.getContext();

		EDMModel dummymodel = getDummyModel(edmSession);
		EDMQueryResult result = ctx.getDataFactory().getQueryResult();
		EDMQuery query = ctx.getWorkerFactory().getQuery(dummymodel, result);

		if (filesIn != null && filesIn.length > 0) {
			EDMFileMapping[] maps = new EDMFileMapping[filesIn.length];
			for (int f = 0; f < maps.length; f++) {
				// Each filesIn row is {File, String name, optional direction}. Only a third
				// element equal to "out" gives an output mapping; {file, "a"} or {file, "a", "in"}
				// both map as input.
				if (filesIn[f].length >= 3 && "out".equals(filesIn[f][2]))
					maps[f] = ctx.getDataFactory().getOutputFileMapping((File) filesIn[f][0], (String) filesIn[f][1]);
				else
					maps[f] = ctx.getDataFactory().getInputFileMapping((File) filesIn[f][0], (String) filesIn[f][1]);
			}
			query.setFileMappings(maps);
		}

		query.setQuerySchemaName(queryname.substring(0, queryname.indexOf('.')));
		query.setQueryFunctionName(queryname.substring(queryname.indexOf('.') + 1));
		// Parameters map by their runtime class. A null becomes an empty select, and String and
		// Long become typed selects. Any other class, Integer included, throws, so {"x", 5L} works
		// but {"x", 5} fails.
		EDMSelect[] qpars = new EDMSelect[pars.length];
		for (int i = 0; i < pars.length; i++) {
			if (pars[i] == null)
				qpars[i] = ctx.getDataFactory().getSelect();
			else if (pars[i] instanceof String)
				qpars[i] = ctx.getDataFactory().getSelect().setString((String) pars[i]);
			else if (pars[i] instanceof Long)
				qpars[i] = ctx.getDataFactory().getSelect().setLong((Long) pars[i]);
			else
				throw new Exception("Unsupported param " + pars[i]);
		}
		query.setParameters(qpars);
		query.setResultType(32768L);

		// bit 0x4000 of the log options marks the xpx log as active
		WebServiceLogDescription log = edmSession.getLogDescription();
		if (log != null && (log.getOptions() & 0x4000L) != 0) {
			// The new log files are named after the query function.
			log.setNewLogfiles(query.getQueryFunctionName());
			CEDMLogDescription qlog = (CEDMLogDescription) query.getLogDescription();
			qlog.setSourceLinesToLog(log.getSourceLinesToLog());
			qlog.setDeclarationsToLog(log.getDeclarationsToLog());
			qlog.setMaxLogFileSize(log.getMaxLogFileSize(), false);
			qlog.setUserOutputFileName(log.getUserOutputFileName());
			qlog.setLogFileName(log.getLogFileName());
			// The activation bit is stripped before the options go to the query log, while the
			// other bits pass through unchanged: 0x4001 becomes 0x0001.
			qlog.setOptions((log.getOptions() & ~0x4000L));
			qlog.setSourceAreaToLog(log.getSourceAreaToLog());

			System.out.println("DBG> Log for query " + query.getQueryFunctionName() + " is activated with parameters: ");
			System.out.println("DBG>   Options = " + qlog.getOptions());
			System.out.println("DBG>   LogFileName = " + qlog.getLogFileName());
			System.out.println("DBG>   UserOutputFileName = " + qlog.getUserOutputFileName());
			System.out.println("DBG>   MaxLogFileSize = " + qlog.getMaxLogFileSize());
			System.out.println("DBG>   SourceLinesToLog = " + qlog.getSourceLinesToLog());
			System.out.println("DBG>   DeclarationsToLog = " + qlog.getDeclarationsToLog());
			System.out.println("DBG>   SourceAreaToLog = " + qlog.getSourceAreaToLog());
		}

		query.execute();

		// The log volume is only updated when the log was active for this query and a positive
		// byte limit is set.
		if (log != null && (log.getOptions() & 0x4000L) != 0 && log.maxNofBytesToLog > 0)
			log.updateLogVolume();

		// Only three result type codes are accepted: 21 yields null, 4 a String and 0 an autoboxed
		// Long. Any other code throws with the code in the message.
		EDMSelect rslt = result.getValue();
		if (rslt.getSdaiType() == 21L)
			return null;
		if (rslt.getSdaiType() == 4L)
			return rslt.stringVal();
		if (rslt.getSdaiType() == 0L)
			return rslt.longVal();
		throw new Exception("Unsupported return " + rslt.getSdaiType());
	}

	/**
	 * A null modelname uses the session's cached dummy model; otherwise modelname is split at its
	 * first dot into repository and model name. Both names need a dot, or substring throws.
	 */
	protected HashMap<String, String> getQuerySignature
		(TORTEVIKSession edmSession, String queryname, String modelname) throws Exception {
		EDMContext ctx = edmSession.getContext();

		HashMap<String, String> signature = new HashMap<String, String>();

		EDMQueryResult fpresult = ctx.getDataFactory().getQueryResult();
		EDMModel model = (modelname == null) ? getDummyModel(edmSession) :
			ctx.getDataFactory().getModel
				(modelname.substring(0, modelname.indexOf('.')),
				modelname.substring(modelname.indexOf('.') + 1));
		EDMQuery fpquery = ctx.getWorkerFactory().getQuery(model, fpresult);
		fpquery.setQuerySchemaName(queryname.substring(0, queryname.indexOf('.')));
		fpquery.setQueryFunctionName(queryname.substring(queryname.indexOf('.') + 1));
		EDMFormalParameter[] formalParameters = fpquery.getFormalParameters();
		for (int p = 0; p < formalParameters.length; p++) {
			// The type attribute is parsed as a number, so a non-numeric value throws
			// NumberFormatException. Codes not listed below are reported as "UNKNOWN".
			long dtype = Long.parseLong(formalParameters[p].getTypeAttr());
			String styp = "UNKNOWN";
			if (dtype == 8L)
				styp = "INSTANCE";
			else if (dtype == 9L)
				styp = "AGGR";
			else if (dtype == 4L)
				styp = "STRING";
			else if (dtype == 5L)
				styp = "BINARY";
			else if (dtype == 6L)
				styp = "ENUMERATION";
			// Keys are upper-cased parameter names, so two names differing only in case collapse
			// into one entry, and the later one wins.
			signature.put(formalParameters[p].getName().toUpperCase(), styp);
		}

		return signature;
	}

	protected void replyWithError(HttpServletResponse response, String errorCode)
		throws ServletException {
		getSoapMessages().replyWithError(response, errorCode);
	}

	protected void returnSOAPException(Exception e, HttpServletResponse response)
		throws Exception {
		// The message sent is e.toString(), which is the exception class name followed by its
		// message.
		returnSOAPException(e.toString(), response);
	}

	protected void returnSOAPException(String message, HttpServletResponse response)
		throws Exception {
		getSoapMessages().returnSOAPException(message, response);
	}

	protected void sendSoapException(HttpServletResponse response, String errorMessage)
		throws Exception {
		getSoapMessages().sendSoapException(response, errorMessage);
	}

	protected void sendStringReturnValue
		(String value, String responseName, CQueryPath queryPath, HttpServletResponse response)
		throws IOException, ServletException {
		getSoapMessages().sendStringReturnValue(value, responseName, queryPath, response);
	}

	/**
	 * A SOAP call of the access-control service: the body names one of the operations that
	 * embeddedEdmFunction handles.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		try {
			// Namespace awareness lets the getElementsByTagNameNS("*", ...) lookups match
			// operation elements in any namespace.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(request.getInputStream());
			// A null result means the body named no handled operation, and the client gets the
			// SERVICE_NOT_EXIST error reply.
			if (embeddedEdmFunction(new CQueryPath(request, response), doc) == null)
				replyWithError(response, SERVICE_NOT_EXIST);
		} catch (Exception e) {
			try {
				// Any failure, parsing included, goes back as a SOAP exception; only a failure
				// while sending that reply escapes as a ServletException.
				returnSOAPException(e, response);
			} catch (Exception e1) {
				throw new ServletException(e1);
			}
		}
	}

	protected StringBuffer embeddedEdmFunction
		(CQueryPath queryPath, Document doc) throws Exception {
		StringBuffer result = null;
		// A login can arrive as "login", "loginWithGroup" or "loginWithoutGroup". The names are
		// tried in that order and the first one with matches is used.
		NodeList loginList = doc.getElementsByTagNameNS("*", "login");
		if (loginList.getLength() <= 0)
			loginList = doc.getElementsByTagNameNS("*", "loginWithGroup");
		if (loginList.getLength() <= 0)
			loginList = doc.getElementsByTagNameNS("*", "loginWithoutGroup");
		NodeList logoutList = doc.getElementsByTagNameNS("*", "logout");
		NodeList setOptionList = doc.getElementsByTagNameNS("*", "setOption");
		NodeList xpxLoggingList = doc.getElementsByTagNameNS("*", "xpxLogging");
		NodeList resetAllOptionsList = doc.getElementsByTagNameNS("*", "resetAllOptions");

		ServerConfiguration srvConfig = getConfiguration();
		String applicationAddress = srvConfig.getServerAddress();
		// When the configuration gives no server address, it is cut from the request URL at the
		// servlet path: ".../app/ws/call" with servlet path "/ws" gives ".../app".
		if (applicationAddress == null || applicationAddress.length() == 0) {
			applicationAddress = queryPath.request.getRequestURL().toString();
			applicationAddress = applicationAddress.substring(0, applicationAddress
				.indexOf(queryPath.request.getServletPath()));
		}
		setApplicationAddress(applicationAddress);

		String[] options = queryPath.request.getParameterValues("option");
		// Literal encoding is switched on only when exactly one "option" parameter is present and
		// equals LITERAL_ENCODING in any case; sending two option parameters leaves it off.
		if (options != null && options.length == 1 && options[0].equalsIgnoreCase("LITERAL_ENCODING"))
			queryPath.setLiteralEncoding(true);

		// Only the first matching operation runs, in this order: login, logout, setOption,
		// xpxLogging, resetAllOptions, then the temporary-file operations. When nothing matches,
		// result stays null.
		if (loginList.getLength() > 0) {
			result = getEDMFunctions()
				.login(doc, queryPath, queryPath.response);
		} else if (logoutList.getLength() > 0) {
			result = getEDMFunctions()
				.logout(doc, queryPath, queryPath.response);
		} else if (setOptionList.getLength() > 0) {
			result = getEDMFunctions()
				.setOption(doc, queryPath, queryPath.response);
		} else if (xpxLoggingList.getLength() > 0) {
			result = getEDMFunctions()
				.xpxLogging(doc, queryPath, queryPath.response);
		} else if (resetAllOptionsList.getLength() > 0) {
			result = getEDMFunctions()
				.resetAllOptions(doc, queryPath, queryPath.response);
		} else {
			NodeList createTemporaryFileList = doc.getElementsByTagNameNS("*", "createTemporaryFile");
			if (createTemporaryFileList.getLength() > 0) {
				result = getEDMFunctions().createTemporaryFile
					(doc, queryPath, queryPath.request, queryPath.response);
			} else {
				NodeList deleteTemporaryFileList = doc.getElementsByTagNameNS("*", "deleteTemporaryFile");
				if (deleteTemporaryFileList.getLength() > 0) {
					result = getEDMFunctions().deleteTemporaryFile
						(doc, queryPath, queryPath.request, queryPath.response);
				}
			}
		}

		return result;
	}

	/** error constants */
	public static final String WRONG_PARAMETERS = "30001";

	/**
	 * doPost sends this code when the body names none of the handled operations.
	 */
	public static final String SERVICE_NOT_EXIST = "30002";

	public static final String UNDEFINED_ERROR = "30003";

}
