/*
 * Implements the SOAP request handlers of a servlet. Each handler reads tag values from the parsed
 * request document, looks up a session by its id, and answers through one shared SOAPMessages
 * helper. A login opens a remote EDM context over TCP, optionally probes it by listing models, and
 * registers a TORTEVIKSession in a session table held as a servlet-context attribute. The logout,
 * option, logging and temporary-file calls all expect the id returned by an earlier login. The
 * table must already be stored under "EDMWSsessionTable" before any handler adds or looks up
 * sessions.
 */
package tortevik.webapp.servlets;

import edm.edom3.EDMContext;
import edm.edom3.EDMContextSSO;
import edm.edom3.EDMInterface;

import tortevik.webapp.ServerConfiguration;
import tortevik.webapp.WebServiceLogDescription;
import tortevik.webapp.WebServiceLogOptions;
import tortevik.ws.model.TORTEVIKSession;
import tortevik.ws.model.TORTEVIKSessionTable;
import tortevik.ws.model.FileTransferInfo;

import java.io.File;
import java.util.Calendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Fields are assigned only in the constructor, so handlers carry no per-request state here;
 * sessions live in the shared table instead.
 */
public class EDMFunctions {

	ServletConfig			m_servletConfig;
	ServerConfiguration		m_serverConfiguration;
	SOAPMessages			m_soapMessages;
	


	public EDMFunctions(TORTEVIKServlet mainServlet) throws ServletException {
		m_servletConfig = mainServlet.getServletConfig();
		m_serverConfiguration = mainServlet.getConfiguration();
		// The helper is built from the same servlet, and every reply and tag lookup in this class
		// goes through this one instance.
		m_soapMessages = new SOAPMessages(mainServlet);
	}

	public SOAPMessages getSOAPMessages() {
		return m_soapMessages;
	}
	
	/**
	 * Left-pads a number to two characters: 7 becomes "07", while 12 stays "12". Used for the
	 * HHMMSS part of session ids.
	 */
	private String twoDigits(int value) {
		String str = String.valueOf(value);
		if (str.length() == 1) {
			str = "0"+str;
		}
		return str;
	}
	
	protected void changeUserPassword(String user, String pwd, String newpwd) throws Exception {
		throw new Exception("Not implemented for EDOM3");
	}
	
	/** login
	 * @param user
	 * @param group
	 * @param password
	 * @param testServerBeforeCreateSession if true, the connection is tested by listing models before the session is created
	 */
	protected String basicLogin(String user, String group, String password, boolean testServerBeforeCreateSession,
			HttpServletResponse out) throws Exception {
		// Password login against the configured host: it passes useSSO false and no alternative
		// host.
		return basicLogin(user, group, password, testServerBeforeCreateSession, out, false, null);
	}

	protected String basicLoginSSO(String user, String group, boolean testServerBeforeCreateSession,
			HttpServletResponse out) throws Exception {
		// Passes a null password; the full overload then calls loginSSO instead of login.
		return basicLogin(user, group, null, testServerBeforeCreateSession, out, true, null);
	}

	/**
	 * Returns the new session id once the context is logged in and registered. Returns null only
	 * when the server probe fails and out is non-null, after the exception reply has been sent.
	 */
	protected String basicLogin(String user, String group, String password, boolean testServerBeforeCreateSession,
			HttpServletResponse out, boolean useSSO, String altEDMHost) throws Exception {

		int thisLoginNumber = TORTEVIKSessionTable.getNewLoginNumber();
		Calendar now = Calendar.getInstance();
		String klokkeslett = twoDigits(now.get(Calendar.HOUR_OF_DAY)) + twoDigits(now.get(Calendar.MINUTE))
				+ twoDigits(now.get(Calendar.SECOND));
		// Builds the id from user, login number, local time and epoch millis. For example, user
		// "ann" with login 5 at 09:04:07 gives "pann_5_090407_" followed by the millis. For SSO,
		// slashes in the user name become underscores.
		String sessionid = "p" + (useSSO ? user.replace('/', '_') : user) + "_" + thisLoginNumber +
			 "_" + klokkeslett + "_" + now.getTime().getTime();

		EDMContext context;
		
		ServerConfiguration serverConfiguration = m_serverConfiguration;
		
		// An alternative host must have the form "host:port", so "srv:4950" yields host "srv" and
		// port "4950". Without a colon, indexOf returns -1 and substring throws.
		String host = (altEDMHost == null) ? serverConfiguration.getEdmHost() :
			altEDMHost.substring(0, altEDMHost.indexOf(':'));
		String port = (altEDMHost == null) ? serverConfiguration.getEdmPort() :
			altEDMHost.substring(altEDMHost.indexOf(':')+1);

		// Log on the server
		context = EDMInterface.createRemoteContext( sessionid);
		context.communication().setAttrBN("host", host);
		context.communication().setAttrBN("port", port);
		context.communication().setAttrBN("communicationType", "TCP");
		// SSO login casts the created context to EDMContextSSO, so it only works if the remote
		// context implements that interface.
		if (useSSO)
			((EDMContextSSO)context).loginSSO( user, group);
		else
			context.login( user, group, password);

		// The probe surfaces server problems at login time. On failure the context is logged out,
		// with logout errors ignored, before the error is either sent to out or rethrown.
		if (testServerBeforeCreateSession) {
			try {
				context.getDataFactory().listModels("DataRepository");
			} catch (Exception ex) {
				try {
					context.logout();
				} catch (Exception lex) {
				}
				if (out != null) {
					m_soapMessages.returnSOAPException(ex.toString(), out);
					return null;
				} else {
					throw ex;
				}
			}
		}

		// Create a new session/context object
		TORTEVIKSession sessionCtx = new TORTEVIKSession(sessionid);
		// The session is added to the table only after login and the optional probe succeed, so a
		// failed login never leaves a table entry.
		sessionCtx.loginNumber = thisLoginNumber;
		sessionCtx.setContext(context);

		// Add it to the pool
		addEDMSession(sessionCtx);

		return sessionid;
	}

	protected StringBuffer logout(Document xmlReq, CQueryPath queryPath, HttpServletResponse out)
			throws Exception {

		// Both spellings of the session tag are accepted, and the upper-case one takes precedence.
		String sessionCtx = getSoapTagValue(xmlReq, "EDMSESSIONID");
		if (sessionCtx == null) {
			sessionCtx = getSoapTagValue(xmlReq, "EDMsessionId");
		}

		if (sessionCtx == null) {
			return m_soapMessages.returnSOAPException("Missing Parameters", out);
		}
		TORTEVIKSession ctx = getEDMSession(sessionCtx);
		if (ctx == null) {
			return m_soapMessages.returnSOAPException("Invalid sessionid", out);
		}

		// Remove the session/context object
		TORTEVIKSessionTable pool = getSessionTable();

		// Cleanup runs before removal, and removal uses the session's stored id rather than the
		// string taken from the request.
		ctx.cleanup();
		pool.removeContext(ctx.getSessionId());

		return m_soapMessages.sendStringReturnValue("OK", "logout", queryPath, out);
	}

	protected StringBuffer setOption(Document xmlReq, CQueryPath queryPath, HttpServletResponse out)
			throws Exception {

		String sessionId = getSoapTagValue(xmlReq, "EDMSESSIONID");
		String option = getSoapTagValue(xmlReq, "OPTION");

		if (sessionId == null) {
			return m_soapMessages.replyWithError(out, TORTEVIKServlet.WRONG_PARAMETERS);
		}
		if (option == null) {
			return m_soapMessages.replyWithError(out, TORTEVIKServlet.WRONG_PARAMETERS);
		}

		TORTEVIKSession ctx = getEDMSession(sessionId);
		if (ctx == null) {
			return m_soapMessages.returnSOAPException("Invalid sessionid", out);
		}

		// Only this option name is recognized, compared case-insensitively; it passes 1024L to the
		// session, and resetAllOptions passes 0L.
		if (option.equalsIgnoreCase("OPEN_MODEL_FOR_WRITE_ACCESS")) {
			ctx.setOption(1024L);
			return m_soapMessages.sendStringReturnValue("OK", "setOption", queryPath, out);
		}
		return m_soapMessages.returnSOAPException("Illegal option", out);
	}

	protected StringBuffer resetAllOptions(Document xmlReq, CQueryPath queryPath, HttpServletResponse out)
			throws Exception {

		String sessionid = getSoapTagValue(xmlReq, "EDMSESSIONID");
		// A missing session id gives a parameter error, while an unknown id gives an "Invalid
		// sessionid" exception.
		if (sessionid != null) {
			TORTEVIKSession ctx = getEDMSession(sessionid);
			if (ctx == null) {
				return m_soapMessages.returnSOAPException("Invalid sessionid", out);
			}
			ctx.setOption(0L);
			return m_soapMessages.sendStringReturnValue("OK", "resetAllOptions", queryPath, out);
		}
		return m_soapMessages.replyWithError(out, TORTEVIKServlet.WRONG_PARAMETERS);
	}

	protected StringBuffer login(Document xmlReq, CQueryPath queryPath, HttpServletResponse out)
			throws Exception {

		StringBuffer res = null;
		String user = getSoapTagValue(xmlReq, "USER");
		String password = getSoapTagValue(xmlReq, "PASSWORD");
		String group = getSoapTagValue(xmlReq, "GROUP");

		// User and password are required; group may be null. The probe is always on, so "login
		// failed" is returned only after basicLogin has already sent the exception reply.
		if ((user != null) && (password != null)) {
			String sessionid = basicLogin(user, group, password, true, out);
			if (sessionid != null) {
				res = m_soapMessages.sendStringReturnValue(sessionid, "login", queryPath, out);
			} else {
				res = new StringBuffer("login failed");
			}
		} else {
			res = m_soapMessages.replyWithError(out, TORTEVIKServlet.WRONG_PARAMETERS);
		}

		return res;
	}

	protected StringBuffer xpxLogging(Document xmlReq, CQueryPath queryPath, HttpServletResponse out)
			throws Exception {

		String sessionid = getSoapTagValue(xmlReq, "EDMSESSIONID");
		String action = getSoapTagValue(xmlReq, "ACTION");
		String option = getSoapTagValue(xmlReq, "OPTION");
		String maxFileSize = getSoapTagValue(xmlReq, "MAXSIZE");

		if (sessionid == null) {
			return m_soapMessages.returnSOAPException("Invalid sessionid", out);
		}

		String errMsg = null;

		TORTEVIKSession ctx = getEDMSession(sessionid);
		if (ctx == null) {
			errMsg = "Invalid sessionid";
		} else {
			// Actions match "start" and "stop" case-sensitively. Every failure is collected as a
			// string and sent as one SOAP exception, while success replies with, for example,
			// "start OK".
			if (action == null) {
				errMsg = "Invalid action";
			} else if (action.equals("start")) {
				errMsg = xpxLoggingStart(ctx, option, maxFileSize);
			} else if (action.equals("stop")) {
				errMsg = xpxLoggingStop(ctx);
			} else {
				errMsg = "Invalid action \"" + action + "\"";
			}
		}

		if (errMsg != null) {
			return m_soapMessages.returnSOAPException(errMsg, out);
		} else {
			return m_soapMessages.sendStringReturnValue(action + " OK", "xpxLogging", queryPath, out);
		}
	}

	/**
	 * Returns null on success or an error message. A session can hold only one log description at
	 * a time.
	 */
	protected String xpxLoggingStart(TORTEVIKSession ctx, String option, String maxFileSize) {

		WebServiceLogDescription logDescription = ctx.getLogDescription();
		if (logDescription != null) {
			return "Logging already started";
		}
		if (option == null) {
			return "Options must be specified";
		}
		// OPTION is a comma-separated list, for example "a,b", combined by WebServiceLogOptions
		// into one long value.
		String[] options = option.split(",");
		long options2Make = WebServiceLogOptions.setOptions(options);

		try {
			logDescription = new WebServiceLogDescription(ctx.getSessionId(), m_serverConfiguration);
		} catch (Exception ex) {
			return ex.toString();
		}

		logDescription.setOptions(options2Make);
		// A missing or non-numeric MAXSIZE leaves the limit at 0. "5" gives 5 * 1000000 = 5000000
		// bytes.
		Integer nMb = Integer.valueOf(0);
		try {
			nMb = new Integer(maxFileSize);
		} catch (Exception ex) {
		}

		// Size is given in megabytes
		logDescription.maxNofBytesToLog = nMb.longValue() * 1000000L;

		ctx.setLogDescription(logDescription);

		// The 0x4000 flag is added only after the description is attached to the session;
		// xpxLoggingStop clears the same flag.
		logDescription.setOptions(logDescription.getOptions() | 0x4000L);

		return null;
	}

	protected StringBuffer createTemporaryFile(Document xmlReq, CQueryPath queryPath,
			HttpServletRequest in, HttpServletResponse out) throws Exception {

		String sessionId = getSoapTagValue(xmlReq, "EDMSESSIONID");
		TORTEVIKSession ctx = (sessionId == null) ? null : getEDMSession(sessionId);

		if (ctx == null) {
			return m_soapMessages.sendSoapException(out, "Invalid session id");
		}

		String fileName = getSoapTagValue(xmlReq, "FILENAME");
		// A missing or empty name falls back to "temp".
		if ((fileName == null) || (fileName.length() == 0)) {
			fileName = "temp";
		}
		// File.createTempFile requires a prefix of at least three characters
		for (int l = fileName.length(); l < 3; l++) {
			// For example, "ab" is padded to "ab_".
			fileName += "_";
		}

		String fileType = getSoapTagValue(xmlReq, "FILETYPE");
		if ((fileType == null) || (fileType.length() == 0)) {
			// The default type is used as the createTempFile suffix.
			fileType = ".txt";
		}

		final String url = in.getRequestURL().toString();
		int webAppPos = url.indexOf(in.getServletPath());

		String[] fieldNames = new String[4];
		String[] fieldValues = new String[4];
		fieldNames[0] = "uploadOrDownloadUrl";
		fieldNames[1] = "progressInfoUrl";
		fieldNames[2] = "fileNameOnServer";
		fieldNames[3] = "operation";

		try {
			String upload = getSoapTagValue(xmlReq, "UPLOAD");

			// Anything other than UPLOAD=TRUE, compared case-insensitively, means download.
			String operation = ((upload != null) && upload.equalsIgnoreCase("TRUE")) ? "upload" : "download";

			FileTransferInfo transferInfo = new FileTransferInfo();
			String td = System.getProperty("java.io.tmpdir");
			// Creates an empty, uniquely named file in the JVM temp directory. Its full path is
			// what callers later send back as fileNameOnServer.
			File tempfile = File.createTempFile(fileName, fileType, new File(td));
			String filePath = tempfile.getPath();
			transferInfo.fileName = filePath;
			transferInfo.nBytesTransferred = 0;

			// Recording the transfer info on the session is what lets deleteTemporaryFile find
			// this path later.
			ctx.setFileTransferInfo(transferInfo);

			fieldValues[0] =
					url.substring(0, webAppPos) + "/HttpFileTransfer" + "?operation=" + operation + "&fileName="
							+ filePath + "&sessionId=" + "";

			fieldValues[1] =
					url.substring(0, webAppPos) + "/HttpFileTransfer" + "?operation=getProgressInfo" + "&fileName="
							+ filePath + "&sessionId=" + "";
			fieldValues[2] = filePath;
			fieldValues[3] = operation;

			// Names and values pair up by index to form one fileTransferInfo return value.
			return m_soapMessages.sendInstanceReturnValue("createTemporaryFile", "fileTransferInfo", fieldNames, fieldValues,
					queryPath, out);

		} catch (Exception ex) {
			// Any failure while creating the file or building the reply becomes a SOAP exception
			// carrying the exception message.
			return m_soapMessages.sendSoapException(out, ex.getMessage());
		}

	}

	protected StringBuffer deleteTemporaryFile(Document xmlReq, CQueryPath queryPath,
			HttpServletRequest in, HttpServletResponse out) throws Exception {

		try {
			String sessionId = getSoapTagValue(xmlReq, "EDMSESSIONID");
			TORTEVIKSession ctx = (sessionId == null) ? null : getEDMSession(sessionId);

			if (ctx == null) {
				return m_soapMessages.sendSoapException(out, "Invalid session id");
			}

			String fileName = getSoapTagValue(xmlReq, "fileNameOnServer");
			if ((fileName == null) || (fileName.length() == 0)) {
				return m_soapMessages.sendSoapException(out, "Invalid parameter fileNameOnServer");
			}

			// A null lookup result gives an error naming the file, so a path the session does not
			// know is never deleted.
			FileTransferInfo transferInfo = ctx.getFileTransferInfo(fileName);

			if (transferInfo == null) {
				return m_soapMessages.sendSoapException(out, "File \"" + fileName + "\" is not linked to this session");
			}

			File f = new File(transferInfo.fileName);
			// The result of delete is not checked, so OK follows even if the file no longer
			// exists.
			f.delete();

			return m_soapMessages.sendStringReturnValue("OK", "deleteTemporaryFile", queryPath, out);

		} catch (Exception ex) {
			return m_soapMessages.sendSoapException(out, ex.getMessage());
		}
	}

	protected String xpxLoggingStop(TORTEVIKSession ctx) {

		WebServiceLogDescription logDescription = ctx.getLogDescription();
		if (logDescription == null) {
			return "Logging not active";
		}
		// Clears the flag set at start before detaching the description from the session.
		logDescription.setOptions(logDescription.getOptions() & (~0x4000L));

		ctx.setLogDescription(null);

		return null;
	}

	public TORTEVIKSessionTable getSessionTable() {
		// The cast returns null if the attribute is absent, and the add and get helpers below
		// would then throw NullPointerException.
		return (TORTEVIKSessionTable) m_servletConfig.getServletContext().getAttribute("EDMWSsessionTable");
	}

	public void addEDMSession(TORTEVIKSession ctx) {
		TORTEVIKSessionTable pool = getSessionTable();
		pool.addContext(ctx.getSessionId(), ctx);
	}

	public TORTEVIKSession getEDMSession(String sessionid) {
		TORTEVIKSessionTable pool = getSessionTable();
		// Callers treat a null result as an invalid session id.
		return pool.getContext(sessionid);
	}

	protected String getSoapTagValue(Document xmlReq, String tagName) {
		return m_soapMessages.getSoapTagValue(xmlReq, tagName);
	}

}
