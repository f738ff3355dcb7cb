/*
 * Serves a connection check for a remote EDM server. Each request passes host, port, user, group
 * and password, and the servlet reuses or creates a logged-in context cached per combination in a
 * static table, then lists models to test it. If the test throws, the cached context is logged out
 * and dropped, and the test runs once more on a fresh context; a second failure becomes a
 * ServletException. Success answers with a fixed HTML page saying OK. sessionKey is an instance
 * field set by emc_poll and read by createNewContext and emc_logout, so emc_poll must run first,
 * and doPost is synchronized.
 */
package tortevik.webapp.servlets;

import edm.edom3.EDMInterface;
import edm.edom3.EDMModel;
import edm.edom3.EDMRemoteContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EDMMonitorServlet extends EDMBaseServlet {

	private static final long serialVersionUID = 1L;
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		doPost(req,res);
	}

	/**
	 * Static flag so that library initialization and creation of the shared table happen only for
	 * the first instance initialized.
	 */
	private static boolean initEDMConnection = false;
	private static Hashtable<String, EDMRemoteContext> contextTable;
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		if (! initEDMConnection) {
			initEDMConnection = true;
			try {
				super.initEDMLibrary();
			} catch (java.lang.UnsatisfiedLinkError ex) {
		}
			contextTable = new Hashtable<String, EDMRemoteContext>();
		}
	}

	private static int s_contextCounter = 0;
	protected String sessionKey;

	/**
	 * Drops any old entry for the current key and names the context from a static counter. The
	 * context is cached only after login succeeds.
	 */
	private EDMRemoteContext createNewContext(String host, String port, String user, String group, String password) throws Exception {
		contextTable.remove( sessionKey);
		s_contextCounter++;
		String contextName = "emc_zyqqy_"+s_contextCounter;
		EDMRemoteContext context = EDMInterface.createRemoteContext(contextName);
		context.communication().setAttrBN("host", host);
		context.communication().setAttrBN("port", port);
		context.communication().setAttrBN("communicationType", "TCP");
		context.login(user, group, password);
		contextTable.put( sessionKey, context);
		return context;
	}

	protected String emc_poll(String host, String port, String user, String group, String password) throws Exception {
		// Contexts are cached per connection/login combination
		sessionKey = "KH_"+host+"_P_"+port+"_U_"+user+"_G_"+group+"_P_"+password;
		EDMRemoteContext context = contextTable.get(sessionKey);

		if (context == null) {
			context = createNewContext(host, port, user, group, password);
		}

		String result = "";
		// Listing models is the actual check; any exception propagates to doPost, which triggers
		// the retry.
		EDMModel[] models = context.getDataFactory().listModels("DataRepository");
		if (models.length < 0) {
			result = "";
		}

		return result;
	}

	protected void emc_logout() throws Exception {
		// Relies on the key set by the preceding emc_poll call.
		EDMRemoteContext context = contextTable.get(sessionKey);
		if (context != null) {
			context.logout();
			contextTable.remove( sessionKey);
		}
	}

	public synchronized void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String host = req.getParameter("host");
		String port = req.getParameter("port");
		String user = req.getParameter("user");
		String group = req.getParameter("group");
		String password = req.getParameter("password");
		boolean retry = false;

		try {
			emc_poll(host, port, user, group, password);
		} catch (Exception ex) {
			retry = true;
		}
		// The first failure may come from a stale cached context, so it is logged out and removed
		// and one fresh attempt is made.
		if (retry) {
			try {
				emc_logout();
				emc_poll(host, port, user, group, password);
			} catch (Exception ex) {
				throw new ServletException(ex);
			}
		}

		PrintWriter out = res.getWriter();

		StringBuffer resBody = new StringBuffer();
		String me = "EDMMonitorServlet response";
		String result = "OK";

		resBody.append("<html><head><title>" + me + "</title></head><body topmargin=0>");
		resBody.append("<h3>" + me + "</h3>");

		resBody.append("<p>" + result + "</p>");
		resBody.append("</body></html>");

		out.print(resBody);
		out.flush();

	}
}
