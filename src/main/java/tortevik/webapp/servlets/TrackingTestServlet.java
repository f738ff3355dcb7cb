/*
 * Acts as a test receiver for tracking notifications: a POST body is read in full, decoded by the
 * TrackingServlet decoder chosen by the source parameter, and re-encoded as JSON. The request, its
 * conversion and any exception are appended as one record to a log file. Static counters are
 * shared by all instances and guarded by countLock; they track received, converted and failed
 * notifications and requests in flight, and GET reports them. init has to run first, because it
 * loads the sender filter and the log path into the shared static fields.
 */
package tortevik.webapp.servlets;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet mimics a dummy server just to receive tracking notifications and check the converters
 */
public class TrackingTestServlet extends TORTEVIKServlet {
	
	  /**
	   * Sentinel that init assigns last, after the other static settings, so the settings written
	   * before it are visible to any thread that reads it as non-null and skips the setup block.
	   */
	  private static volatile Object trackingData = null;
	  private static Object trackingDataLock = new Object();
	  /**
	   * Read once from servlet context init parameters, and each may be absent; a null
	   * trackingHost switches the sender check in doPost off.
	   */
	  private static String trackingHost = null, trackingQuery = null, trackingUser = null, trackingUserPwd = null;	  
	  private static Object logLock = new Object();
	  private static Object countLock = new Object();
	  /**
	   * Full path of the notification log, or null when no log directory is configured; with null
	   * the FileWriter constructor in logNotificationsToFile throws, and the record is dropped.
	   */
	  private static String logNotifications = null;
	  private static volatile int receivedNotificationsCount = 0;
	  private static volatile int convertedNotificationsCount = 0;
	  private static volatile int failedNotificationsCount = 0;
	  private static volatile int runningRequests = 0;
	  /**
	   * Zero means nothing has been received yet; doGet then prints an empty string instead of a
	   * date.
	   */
	  private static volatile int lastReceivedNotificationOn = 0; // in seconds since Epoch (1970)


	  public void init(ServletConfig config) throws ServletException {
		  super.init(config);

		  try {
			  // double check
			  if (trackingData == null) {
				  synchronized(trackingDataLock) {
					  if (trackingData == null) {
				          trackingHost=config.getServletContext().getInitParameter("tracking.host");
				          trackingQuery=config.getServletContext().getInitParameter("tracking.query");
				          trackingUser=config.getServletContext().getInitParameter("tracking.user");
				          trackingUserPwd=config.getServletContext().getInitParameter("tracking.user.pwd");
				          String logDir = getConfiguration().logDirectory;
				          if (logDir!=null && !logDir.equals("")) logNotifications = logDir+"/TrackingTestNotifications.out";
						  trackingData = new Object(); // mark it has done 
					  }
		          } // synch
		      }
		  } catch (Exception ex) {
			  // trackingData may remain null, triggering another attempt
			  ex.printStackTrace();
		  }
	  }
	  

	  public void doOptions(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		  doHead(request, response);
	  }
	  
	  public void doHead(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		  response.setStatus(HttpServletResponse.SC_OK);
	  }
	  
	  public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		  // The seconds are widened by the long literal before scaling to milliseconds; in int
		  // arithmetic 1,000,000,000 s × 1000 would pass the int range. The counters are read
		  // without countLock, as separate volatile reads.
		  String testStatus = "{\n"
				            + " lastReceivedNotificationOn: \""
			                + (lastReceivedNotificationOn==0? "" : new Date(lastReceivedNotificationOn * 1000l).toString())
			                + "\",\n"
				            + " receivedNotificationsCount: "+receivedNotificationsCount+",\n"
				            + " convertedNotificationsCount: "+convertedNotificationsCount+",\n"
				            + " failedNotificationsCount: "+failedNotificationsCount+"\n"
				            + "}";
		  response.getWriter().write(testStatus);
		  response.setStatus(HttpServletResponse.SC_OK);
	  }

	  public void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
      
		  // count parallel calls
		  byte[] xmlData = null;
		  // Sequence number of this request, copied inside countLock so it stays fixed while other
		  // requests raise the shared counter; it tags both the start and the end stamp.
		  int _receivedNotificationsCount = 0;
		  
		  String rAddr = "Unknown";
		  String rHost = "0.0.0.0";
		  String rPort = "0";
		  try {
			    rAddr = request.getRemoteAddr();
			    rHost = request.getRemoteHost();
			    rPort = request.getRemotePort()+"";
		  } catch (Exception ex) {}
		  
		  String logRec = "";
	      try {
	    	  // only accept calls from the configured tracking host
	          if (trackingHost!=null && !trackingHost.equals(request.getRemoteAddr()) && !trackingHost.equals(request.getRemoteHost())) { 
	  	          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	        	  return;
	          }	    	  
			  synchronized(countLock) {
				  lastReceivedNotificationOn = (int)(System.currentTimeMillis()/1000l); // time in seconds
				  _receivedNotificationsCount = ++receivedNotificationsCount;
				  ++runningRequests;
	          }

			  String reqType = request.getHeader("Content-type");
			  // Drops parameters after ';', e.g. 'text/xml; charset=UTF-8' becomes 'text/xml'.
			  if (reqType!=null && reqType.indexOf(';')!=-1) reqType = reqType.substring(0, reqType.indexOf(';'));
			  
			  InputStream inStream = request.getInputStream();
			  String vendor = request.getParameter("source");
			  if (vendor==null || "".equals(vendor)) vendor = "CiscoCMX";
			  // The PARALLEL marker appears only when other requests are in flight, e.g.
			  // runningRequests 3 gives ' [PARALLEL:3]'.
			  String stamp = "\n<!-- START_REQUEST: "+Calendar.getInstance().getTime().toString()+" / "+_receivedNotificationsCount+(runningRequests==1?"":" [PARALLEL:"+runningRequests+"]")+" FROM "+rHost+"("+rAddr+"):"+rPort+" -->\n"; 
			  logRec += stamp;
			  ByteArrayOutputStream os = new ByteArrayOutputStream();			  
			  int nBytesRead = 0;
			  byte[] buffer = new byte[4096];
			  // Loops until read returns -1 at end of stream, so the decoder gets the whole body
			  // and not just the first 4096-byte chunk.
			  while ((nBytesRead  = inStream.read( buffer, 0, buffer.length )) > 0){
				  os.write( buffer, 0, nBytesRead );
			  }
			  xmlData = os.toByteArray(); // finishing reading the input stream for this request
			  // Converted with the platform default charset for the log only; the decoders get the
			  // raw bytes.
			  logRec += new String(xmlData)+"\n";
			  TrackingServlet.BaseData objData = null;
		      // Vendor names match case-insensitively; a missing or empty source already became
		      // CiscoCMX, and any other value throws, which the catch counts as a failure and
		      // answers with 500.
		      if ("CiscoMSE".equalsIgnoreCase(vendor)) objData = TrackingServlet.LocationAndStatusDataMSE.decodeFromXML(xmlData);
		      else if ("CiscoCMX".equalsIgnoreCase(vendor)) objData = TrackingServlet.LocationDataCMX.decodeFromXML(xmlData);
		      else throw new Exception("Vendor parameter ('source') should be CiscoMSE or CiscoCMX");

		      byte[][] jsonData = objData.encodeToJSON();
		      synchronized(countLock) {
		    	  convertedNotificationsCount++;
		      }
			  logRec += "<!-- CONVERSION_RESULT: \n";
		      for (int i=0; i<jsonData.length; i++) {
		    	  logRec += new String(jsonData[i]);
		      }
			  logRec += "\n-->\n";
			  // Done !!!
			  response.setStatus(HttpServletResponse.SC_OK);
	          
	      } catch (Throwable ex) {
			  // Catching Throwable means decoder failures of any kind, runtime errors included,
			  // are counted and answered with 500 instead of leaving the servlet.
			  synchronized(countLock) {
		    	  failedNotificationsCount++;
			  }
			  
			  logRec += "<!-- EXCEPTION_RISED: \n"+ex.toString()+"\n-->\n";
			  response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	      } finally {
			  // Repeats the sequence number and sender of the start stamp so both ends of a record
			  // can be matched in the log.
			  String stamp = "<!-- END_REQUEST: "+Calendar.getInstance().getTime().toString()+" / "+_receivedNotificationsCount+(runningRequests==1?"":" [PARALLEL:"+runningRequests+"]")+" FROM "+rHost+"("+rAddr+"):"+rPort+" -->\n"; 
			  logRec += stamp;
	    	  // log to a file for debug / test purposes
			  logNotificationsToFile(logRec);
			  synchronized(countLock) {
				  --runningRequests;
			  }
	      }
		  
	  }

	  /**
	   * Appends one whole record per call, opening the file in append mode and closing it each
	   * time; logLock serializes writers so records from parallel requests never interleave. Any
	   * failure, a null path included, drops the message after an attempt to close the writer.
	   */
	  private void logNotificationsToFile(String msg) {
		  synchronized(logLock) {
			  FileWriter log = null;
			  try {
		    		log = new FileWriter(logNotifications, true);
		    		log.write(msg);
		    		log.close();
			  } catch (Exception ignored1) {
				  if (log!=null) {
					  try { log.close(); } catch (Exception ignored2) {}
				  }
			  }
		  }
	  }

	  
}
