/*
 * Serves an HTML administration page, with GET passed on to POST, where a user who logs in with
 * their own credentials can define, start and stop logging on their active sessions, list or
 * delete their log directories, list web services and view query schema documentation. doPost
 * takes the task from the "task" parameter or the path info and checks it against taskNames to
 * choose a title. It then builds the whole reply in one StringBuffer through the helper methods,
 * and each helper ends with a "Main menu" form from menuButton. Credentials accepted during a
 * request are kept in fields and written back as hidden inputs, so follow-up forms submit them
 * again.
 */
package tortevik.webapp.servlets;

import edm.edom3.EDMApplicationSchema;
import edm.edom3.EDMContext;
import edm.edom3.EDMExpressSchema;
import edm.edom3.EDMFormalParameter;
import edm.edom3.EDMModel;
import edm.edom3.EDMQuery;
import edm.edom3.exception.EdmiException;

import tortevik.webapp.DirectoryFilterOfUser;
import tortevik.webapp.WebServiceLogDescription;
import tortevik.webapp.WebServiceLogOptions;
import tortevik.ws.model.TORTEVIKSession;
import tortevik.ws.model.TORTEVIKSessionTable;
import tortevik.ws.model.SessionComparator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminServlet extends TORTEVIKServlet {
    /**
     * Holds the description most recently built by DefineLogging; the session it was attached to
     * keeps its own reference.
     */
    private WebServiceLogDescription logDescription  = null;
    /**
     * These three are filled in once, from the first request, and reused for every form action and
     * menu link after that.
     */
    private String contextName = "";
    private String servletName = "";
    private String adminServletAddress = "";
    /**
     * Task of the current request; printBasicForm writes it into the form, and printForm uses it
     * to decide whether to add the logging fields.
     */
    private String task = "";
    /**
     * Reset to null at the start of each doPost and set only after the credential check succeeds;
     * while it is null, forms ask for a user and password instead of carrying them as hidden
     * fields.
     */
    private String acceptedPassword = null;
    private String loggedOnUser = null;
    
    /**
     * Parallel to fullTaskNames by index. Empty entries, at 0 and 6, mark menu section headings
     * and are never matched as tasks.
     */
    private final static String taskNames[]= {
	"",
	"DefineLogging",
	"StartLogging",
	"StopLogging",
	"GetLogFiles",
	"DeleteLogFiles",
	"",
	"ListWebServices"
    };

    private final static String fullTaskNames[]= {
	"Functions for log administration:",
	"Define Log Expressions for EDM Web Service Application",
        "Start logging of EDM Web Service Application",
        "Stop logging of EDM Web Service Application",
        "Get Log Files of EDM Web Service Application",
        "Delete Log Files of EDM Web Service Application",
	"Documentation of web services:",
	"List Web Services"
    };
    
    /**
     * Menu links are plain GET requests to adminServletAddress/TaskName, so doPost reads the task
     * from the path info.
     */
    public void doGet (HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
	doPost(request, response);
    }
    

    // Escapes text for use in HTML content and attribute values
    private static String escapeHtml(String text) {
      if (text == null) {
        return null;
      }
      // The ampersand is replaced first so that the entities added by the later replacements are
      // not escaped a second time.
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }


    /**
     * Wraps the rows in middleOfForm (null is allowed) in a form that posts back to this servlet
     * with the current task, places a separate Main menu form after it, and returns a new buffer.
     */
    protected StringBuffer printBasicForm(String errorMsg, String user, StringBuffer middleOfForm) {
      StringBuffer res = new StringBuffer();
      // A null or empty user gives no value attribute, so the User box starts blank.
      String userVal =  (user == null  || user.length() == 0) ? "" : (" value=\"" + escapeHtml(user) + "\"");
      res.append("<form method=\"POST\" action=\"" + contextName + "" + servletName
		 + "\"><input type=\"hidden\" name=\"task\" value=\"" + task + "\"><table>");
      if (errorMsg != null) {
	res.append("<tr><td colspan=\"2\"><font color=\"red\">" + escapeHtml(errorMsg) + "</font></td></tr>");
      }
      if (acceptedPassword == null) {
	res.append("<tr><td>User:</td><td><input type=\"text\" name=\"user\""
		   + userVal + "></td></tr>");
	res.append("<tr><td>Password:</td><td><input type=\"password\" name=\"password\"></td></tr>");
      }
      else {
	res.append("<input type=\"hidden\" name=\"password\" value=\"" + escapeHtml(acceptedPassword) + "\">");
	res.append("<input type=\"hidden\" name=\"user\" value=\"" + escapeHtml(loggedOnUser) + "\">");
      }
      if (middleOfForm != null) {
	res.append(middleOfForm);
      }
      res.append("</table><br><input class=\"button\" type=submit value=\"Submit\"><input class=\"button\" type=reset value=\"Reset\"></form>");
      menuButton(res);
      return res;
    }


    /**
     * Builds one label and text-box table row, for example textInputLine("Max log volume (MB):",
     * "maxLogVolume", "5") gives a box preset to 5; a null value leaves the box empty.
     */
    private String textInputLine(String txt, String name, String value) {
      return "<tr><td>" + txt + "</td><td><input size=\"60\" type=\"text\" name=\""
	+ name + "\"" + (value == null ? "" : (" value=\"" + escapeHtml(value) + "\"")) + "></td></tr>";
    }


    /**
     * This is a separate form because nested forms are not valid HTML. It posts the AdminMenu
     * task, and it carries credentials only once they have been accepted.
     */
    private void menuButton(StringBuffer res) {
      res.append("<p><form method=\"POST\" action=\"" + contextName + "" + servletName
		 + "\"><input type=\"hidden\" name=\"task\" value=\"AdminMenu\">");
      if (acceptedPassword != null) {
	res.append("<input type=\"hidden\" name=\"password\" value=\"" + escapeHtml(acceptedPassword) + "\">");
	res.append("<input type=\"hidden\" name=\"user\" value=\"" + escapeHtml(loggedOnUser) + "\">");
      }
      res.append("<input class=\"button\" type=submit value=\"Main menu\"></form>");
    }
    

    /**
     * Builds the middle rows for printBasicForm: a session drop-down when sessions are given, plus
     * option checkboxes and four text boxes for DefineLogging. request is read only in the
     * DefineLogging branch, so the log-file paths can pass null.
     */
    private StringBuffer printForm(String errorMsg,  String[] sessionsToSelectAmong, 
				   String[] options, String user, HttpServletRequest request) {
	StringBuffer res = new StringBuffer();
	if (sessionsToSelectAmong != null)  {
	    res.append("<tr><td colspan=\"2\">Select one of the sessions below:</td></tr>"
		       + "<tr><td></td><td><select name=\"sessionIdToLOg\"><option value=\"\"></option>");
	    for (int i = 0;  i < sessionsToSelectAmong.length;  i++) {
		res.append("<option value=\"" + escapeHtml(sessionsToSelectAmong[i]) + "\">"
			   + escapeHtml(sessionsToSelectAmong[i]) + "</option>");
	    }
	    res.append("</select></td></tr>");
	}
	if (task.equals("DefineLogging")) {
	  res.append("<tr><td valign=\"top\">Options:</td><td>");
          res.append(WebServiceLogOptions.printCheckboxesForForm(options));
          res.append("</td></tr>");
          res.append(textInputLine("Max log volume (MB):", "maxLogVolume", request.getParameter("maxLogVolume")));
          res.append(textInputLine("Declarations to log:", "DeclarationsToLog", request.getParameter("DeclarationsToLog")));
          res.append(textInputLine("Source area to log:", "SourceAreaToLog", request.getParameter("SourceAreaToLog")));
          res.append(textInputLine("Source lines to log:", "SourceLinesToLog", request.getParameter("SourceLinesToLog")));
       }
       return printBasicForm(errorMsg, user, res);
    }
  
  /**
   * File.listFiles returns null when the configured log directory is missing or cannot be read, so
   * callers check for null as well as for empty.
   */
  private File[] getLogDirectoriesOfUser(String user, String fullDirectoryName) throws Exception {
    File mainLogDir = new File (getConfiguration().logDirectory);
    DirectoryFilterOfUser filter = new DirectoryFilterOfUser(user, fullDirectoryName);
    return mainLogDir.listFiles(filter);
  }
  
  /**
   * Removes every log directory that DirectoryFilterOfUser accepts for this user, with no name
   * restriction, and lists each one on the page.
   */
  private void deleteLogFilesOfUser(String user, StringBuffer form) throws Exception {
    File[] logDirectoriesOfUser = getLogDirectoriesOfUser(user, null);
    if (logDirectoriesOfUser != null && logDirectoriesOfUser.length != 0) {
      form.append("The following log directories is deleted.<ul>");
      for (int i = 0; i < logDirectoriesOfUser.length; i++) {
        form.append("<li>" + escapeHtml(logDirectoriesOfUser[i].getName()));
        File[] logFiles = logDirectoriesOfUser[i].listFiles();
        for (int j =0; j < logFiles.length; j++) {
          // The files are deleted first because File.delete does not remove a directory that still
          // has contents.
          logFiles[j].delete();
        }
        logDirectoriesOfUser[i].delete();
      }
      form.append("</ul>");
    }
    else  {
      // request is null here, which is fine because task is DeleteLogFiles and printForm reads
      // request only for DefineLogging.
      form.append(printForm("No log files for user \"" + user + "\" found.", null, null, user, null ));
    }
    menuButton(form);
  }
  
  /**
   * The service returns one flat array of entries with prefixes: QS_ (query schema), RE_
   * (repository), MO_ (model) and AC_ (access). Each loop pass takes whichever of these appear, in
   * that order, and the query schema carries over until the next QS_. For example, QS_A, RE_r,
   * MO_m, AC_sdaiRW, RE_r2, MO_m2, AC_x gives a heading A, then rows r/m/RW and r2/m2/R.
   */
  private void listWebServices(EDMContext context, StringBuffer form) throws Exception {
    String[] webServiceData = context.getWorkerFactory().getWebService(null, null).listWebServices(4194304L);
    if (webServiceData != null) {
      form.append("<table>");
      int i = 0;
      String prevQuerySchema = "";
      String thisQuerySchema = "";
      while (i < webServiceData.length) {
        int x = i;
        // substring(0, 3) needs every entry to have at least three characters.
        if (webServiceData[i].substring(0, 3).equals("QS_")) {
          thisQuerySchema  = webServiceData[i++].substring(3);
        }
        String repository = "";
        String model = "";
        String access = "";
        if (webServiceData[i].substring(0, 3).equals("RE_")) {
          repository  = webServiceData[i++].substring(3);
        }
        if (webServiceData[i].substring(0, 3).equals("MO_")) {
          model  = webServiceData[i++].substring(3);
        }
        if (webServiceData[i].substring(0, 3).equals("AC_")) {
          // Any access value other than sdaiRW is shown as R.
          access = webServiceData[i++].substring(3).equals("sdaiRW") ? "RW" : "R";
        }
        // Entries under the access-control query schema are read but never shown.
        if (!thisQuerySchema.equals(CQueryPath.EDMACCESSCONTROL_WSDL_QUERYSCHEMA)) {
          // The schema heading is written only when the schema changes, so consecutive entries
          // under one schema share a single heading.
          if (!thisQuerySchema.equals(prevQuerySchema)) {
            form.append("<tr><td colspan=\"4\">" + thisQuerySchema + "</td></tr>");
            prevQuerySchema = thisQuerySchema;
          }
          if (repository.length() > 0) {
            form.append("<tr><td width=\"100\"></td><td width=\"200\">"
              + repository + "</td><td width=\"200\">" + model + "</td><td>" + access + "</td></tr>");
          }
        }
        // When no prefix matched, the index moves on by one so the loop cannot stall on an entry
        // it does not recognise.
        if (x == i) {
          i++;
        }
      }
      form.append("</table>");
    }
    else {
      form.append("<p>No Web Services defined.<p>");
    }
    menuButton(form);
  }

  /**
   * When several directories match, their names are offered in the drop-down, and the chosen name
   * comes back as selectedDirectory to narrow the filter. When exactly one matches, its files are
   * listed with links under the EDMlogs/ path.
   */
  private void getLogFilesOfUser(String user, String selectedDirectory, StringBuffer form) throws Exception {
    File[] logDirectoriesOfUser = getLogDirectoriesOfUser(user, selectedDirectory);
    if (logDirectoriesOfUser != null && logDirectoriesOfUser.length != 0) {
      if (logDirectoriesOfUser.length > 1) {
        String[] sessions = new String[logDirectoriesOfUser.length];
        for (int i = 0; i < logDirectoriesOfUser.length ; i++) {
          sessions[i] = logDirectoriesOfUser[i].getName();
        }
        form.append(printForm("More than one session for user \"" + user + "\" has log files.", sessions, null, user, null));
      }
      else {
        File[] logFilesOfSession = logDirectoriesOfUser[0].listFiles();
        String dirName = "EDMlogs/" + logDirectoriesOfUser[0].getName();
        for (int i = 0;  i < logFilesOfSession.length; i++) {
          // The table header is written once, just before the first file.
          if (i == 0) {
            form.append("<table><tr><td width=\"300\">File name</td><td>File size</td><td>Last written</td></tr>");
          }
          String fileName = logFilesOfSession[i].getName();
          Date lastWritten = new Date(logFilesOfSession[i].lastModified());
          long fileLength  = logFilesOfSession[i].length();
          // Empty files are skipped. If every file is empty, the table contains only its header.
          if (fileLength > 0) {
            form.append("<tr><td><a target=\"_blank\" href=\"" 
              + escapeHtml(dirName + "/" + fileName) + "\">" + escapeHtml(fileName) + "</a></td>");
            form.append("<td align=\"right\">" + fileLength + "</td><td>" + lastWritten.toString() + "</td></tr>");
          }
        }
        if (logFilesOfSession.length == 0) {
          form.append("<p>No log file in log directory.<p>");
        }
        else {
          form.append("</table>");
        }
      }
    }
    else  {
      form.append(printForm("No log files for user \"" + user + "\" found.", null, null, user, null ));
    }
    menuButton(form);
  }
  
  /**
   * The repository and model come from request parameters. The method walks query schemas, then
   * their query functions, then each function's formal parameters, and writes one row for each.
   */
  private void showQueryDocumentation(EDMContext context, HttpServletRequest request, StringBuffer form) 
      throws Exception {
    String rep = request.getParameter("repository");
    String modelName = request.getParameter("model");
    EDMModel model = context.getDataFactory().getModel(rep, modelName);
    EDMExpressSchema expressSchema = model.getUnderlyingSchema();
    EDMApplicationSchema[] querySchemas = expressSchema.getQuerySchemas(null);
    form.append("<table>");
    for (int i = 0; i < querySchemas.length; i++) {
      form.append("<tr><td colspan=\"3\">"+ querySchemas[i].getName() + "</td></tr>");
      EDMQuery[]  queries = querySchemas[i].getQueryFunctions();
      for (int j = 0; j < queries.length; j++) {
        form.append("<tr><td colspan=\"3\">"+ queries[j].getQueryFunctionName() + "</td></tr>");
        EDMFormalParameter[] params = queries[j].getFormalParameters();
        for (int k = 0; k < params.length; k++) {
          form.append("<tr><td width=\"15\"></td><td>" + params[k].getName() 
            + "</td><td>" + params[k].toString() + "</td></tr>");
        }
      }
    }
    form.append("</table>");
    menuButton(form);
  }
    
  
  public synchronized void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // Cleared first so that credentials from an earlier request, held on this shared instance,
    // never appear in this request's forms.
    acceptedPassword = null;
    loggedOnUser = null;
    if (contextName.length() == 0) {
      contextName = request.getContextPath();
    }
    if (servletName.length() == 0) {
      servletName = request.getServletPath();
    }
    if (adminServletAddress.length() == 0) {
      adminServletAddress = contextName + servletName;
    }
    boolean loggedOn = false;
    EDMContext context = null;
    StringBuffer form = new StringBuffer();
    String[] optionNames = request.getParameterValues("option");
    task = request.getParameter("task");
    if (task == null) {
      task = request.getPathInfo();
      if (task == null) {
	task="AdminMenu";
      }
      else {
	// Drops the leading slash of the path info, so "/GetLogFiles" becomes "GetLogFiles".
	task = task.substring(1);
      }
    }
    
    String title;
    // QueryDocumentation is not in taskNames, so it skips the lookup. Any other name not found,
    // including an empty one from a path of "/", falls back to AdminMenu.
    if (!task.equals("QueryDocumentation")) {
      int taskNo = 0;
      while (taskNo < taskNames.length) {
	if (taskNames[taskNo].length() != 0 && task.equals(taskNames[taskNo])) {
	  break;
	}
	taskNo++;
      }
      if (taskNo < taskNames.length) {
	title = fullTaskNames[taskNo];
      }
      else {
	title = "Administration menu for EDM Web Service Application";
	task = "AdminMenu";
      }
    }
    else {
      title = "Query schema documentation.";
    }

    try {
      form.append("<html><head><title>" + title + "</title></head><body topmargin=0>");
      form.append("<h3>" + title + "</h3><p>");
    
      String user = request.getParameter("user");
      String group = request.getParameter("group");
      String password = request.getParameter("password");
      String maxLogVolume = request.getParameter("maxLogVolume");
      if (maxLogVolume == null) {
        maxLogVolume = "0";
      }
      String sessionIdToLOg = request.getParameter("sessionIdToLOg");


      if (task.equals("AdminMenu")) {
	// Each empty taskNames entry closes the previous list, if there is one, and opens a new list
	// headed by its fullTaskNames text. Every other entry becomes a link.
	for (int i = 0; i < taskNames.length; i++) {
	    if (taskNames[i].length() == 0) {
	      if (i > 0) {
		form.append("</ul>");
	      }
	      form.append("<p>" + fullTaskNames[i] + "<br><ul>");
	    }
	    else {
	      form.append("<li><a href=\"" 
			  + adminServletAddress 
			  + "/" + taskNames[i] + "\">" + fullTaskNames[i] + "</a></li>");
	    }
	}
	form.append("</ul>");
      }
      else if (user != null && password != null) {
        // The session id joins "p", the user name, the current milliseconds, "_" and a login
        // number from the session table.
        String sessionId = ("p" + user + System.currentTimeMillis() + "_" + TORTEVIKSessionTable.getNewLoginNumber()); 
        context = buildServerContext(sessionId);
        // If login throws, loggedOn is still false, so the outer catch does not try to log out.
        context.login(user, group, password);
        loggedOn = true;
        try {
	  // The credentials are stored for the forms only after this call returns without throwing.
	  context.getDataFactory().listModels("DataRepository");
          acceptedPassword = password;
          loggedOnUser = user;	
          if (task.equals("DeleteLogFiles")){
            deleteLogFilesOfUser(user, form);
          }
          else if (task.equals("ListWebServices")){
            listWebServices(context, form);
          }
          else if (task.equals("GetLogFiles")) {
            getLogFilesOfUser(user, sessionIdToLOg, form);
          }
          else if (task.equals("QueryDocumentation")) {
            showQueryDocumentation(context, request, form);
          }
          else {
            // Define Logging, Start Logging or Stop Logging
	    TORTEVIKSessionTable sessionTable = 
	      (TORTEVIKSessionTable)getServletConfig().getServletContext().getAttribute("EDMWSsessionTable");
	    // The second argument is true only for DefineLogging.
	    ArrayList<TORTEVIKSession> sessionsOfThisUser = sessionTable.getUserSessions(user, task.equals("DefineLogging"));
        
	    // The sessions are sorted so the drop-down lists them in SessionComparator order.
	    Collections.sort(sessionsOfThisUser, new SessionComparator());
	    if (sessionsOfThisUser.size() == 0) {
	      form.append(printForm("No session for user \"" + user + "\" logged on.", null, optionNames, user, request ));
	    }
	    else {
	      TORTEVIKSession sessionToLog = null;
	      // With one session it is used directly. With several and no choice made, a drop-down is
	      // shown. A chosen id is matched against the list; an id not found leaves sessionToLog
	      // null, and nothing more is added to the page.
	      if (sessionsOfThisUser.size() == 1) {
		sessionToLog = sessionsOfThisUser.get(0);
	      }
	      else if (sessionIdToLOg == null) {
		String[] sessions = new String[sessionsOfThisUser.size()];
		for (int i = 0; i < sessionsOfThisUser.size() ; i++) {
		  sessions[i] = sessionsOfThisUser.get(i).getSessionId();
		}
		form.append(printForm("More than one session for user \"" + user + "\" logged on.", sessions, optionNames, user, request));
	      }
	      else {
		int i = 0;
		while (i < sessionsOfThisUser.size()) {
		  if (sessionIdToLOg.equals(sessionsOfThisUser.get(i).getSessionId())) {
		    break;
		  }
		  i++;
		}
		if (i < sessionsOfThisUser.size()) {
		  sessionToLog = sessionsOfThisUser.get(i);
		}
	      }
          if (sessionToLog != null) {
            if (task.equals("DefineLogging")) {
              if (optionNames == null) {
                form.append(printForm("At least one option must be specified", null, null, user, request));
              }
              else if (optionNames.length == 1 && optionNames[0].equalsIgnoreCase("START_LOG")) {
                form.append(printForm("At least one option in addition to START_LOG must be specified" , null , null , user, request  ));
              }
              else {
                long options = WebServiceLogOptions.setOptions(optionNames);
                logDescription = new WebServiceLogDescription(sessionToLog.getSessionId(), getConfiguration());
                logDescription.setOptions(options);
                logDescription.setDeclarationsToLog(request.getParameter("DeclarationsToLog"));
                Integer maxLog = 0;
                try {
                  // A missing or non-numeric value throws and is ignored, which leaves 0.
                  maxLog = new Integer(request.getParameter("maxLogVolume"));
                } catch (Exception e) {};
                // The cast makes the multiplication use long arithmetic. For example, 3000 MB
                // gives 3,000,000,000 bytes, which would overflow an int; 5 gives 5,000,000.
                logDescription.maxNofBytesToLog = (long) maxLog * 1000000;
                logDescription.setSourceAreaToLog(request.getParameter("SourceAreaToLog"));
                logDescription.setSourceLinesToLog(request.getParameter("SourceLinesToLog"));
                sessionToLog.setLogDescription(logDescription);
                form.append("The following log expression are defined for user \""
                  + escapeHtml(user) + "\" logged on with sesion id \"" + escapeHtml(sessionToLog.getSessionId()) + "\"<br>");
                for (int i = 0; i < optionNames.length; i++) {
                  form.append(escapeHtml(optionNames[i]) + "<br>");
                }
                menuButton(form);
              }
            }
            else if (task.equals("StopLogging") || task.equals("StartLogging")) {
              String userSession = "user \"" + user + "\" in session \"" + sessionToLog.getSessionId() + "\"";
              // The session is looked up again by id, and the 0x4000 bit of its log options is
              // what these two tasks test, set and clear.
              TORTEVIKSession edmSession = getEDMSession(sessionToLog.getSessionId());
              WebServiceLogDescription logDesc = edmSession.getLogDescription();
              if (logDesc != null) {
                // Starting while the bit is set, or stopping while it is clear, shows the form
                // again with an error instead of changing anything.
                if ((logDesc.getOptions() & 0x4000L) != 0) {
                  if (task.equals("StopLogging")) {
                    logDesc.setOptions(logDesc.getOptions() & ~0x4000L);
                    form.append("Logging stopped for " + escapeHtml(userSession) + "\"<br>");
                  }
                  else {
                    form.append(printForm("Logging already started for " + userSession, null, optionNames, user, request));
                  }
                }
                else {
                  if (task.equals("StopLogging")) {
                    form.append(printForm("Logging not active for " + userSession, null, optionNames, user, request ));
                  }
                  else {
                    logDesc.setOptions(logDesc.getOptions() | 0x4000L);
                    form.append("Logging started for " + escapeHtml(userSession) + "\"<br>");
                  }
                }
              }
              else {
                form.append(printForm("Log expressions not defined for " + userSession, null, optionNames, user, request));
              }
            }
          }
	    }
          }
        }
        catch (EdmiException e) {
          // If the credential check failed, acceptedPassword is still null, so the re-shown form
          // asks for the user and password again.
          form.append(printForm(EdmiException.getErrorText(e.getErrorCode()), null, optionNames, user, request));
        }
        catch (Exception e) {
          form.append(printForm(e.toString(), null, optionNames, user, request));
        }
      }
      else {
	// Without both user and password, only the login form with the task fields is shown.
	form.append(printForm(null, null, optionNames, user, request));
      }
      PrintWriter replyWriter = response.getWriter();
      form.append("</body></html>");
      replyWriter.print(form);
      replyWriter.flush();
      // Logout happens after the reply has been written and flushed.
      if (context != null) {
	  context.logout();
      }
    }
    catch (Exception e) {
      // Errors outside the inner handlers, such as a failed login, are sent as a SOAP fault.
      // Logout is attempted only if login succeeded.
      try {
	if (loggedOn) {
	    context.logout();
	}
	returnSOAPException(e, response);
      }
      catch (Exception e1) {
	throw new ServletException(e1);
      }
    }
  }
}
