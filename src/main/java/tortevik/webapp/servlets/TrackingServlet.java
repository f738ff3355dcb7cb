/*
 * Takes tag location and battery notifications, either pushed as XML in POST bodies or polled as a
 * JSON array from a REST endpoint, and turns each into small ASCII JSON records. The records go
 * into a TrackingData queue. Its thread batches them into one JSON array text and hands that to a
 * model query through a logged-in session. `init` starts up to three daemon threads, once per
 * class loader, held in static fields: the primary queue, an optional slave queue, and an optional
 * CmxApiPolling poller. Both the POST handler and the poller feed the same records to the primary
 * queue and, when present, to the slave. GET reports the counters kept on the primary queue, and
 * the nested JsonReader parses the polled JSON into a tree of maps and lists.
 */
package tortevik.webapp.servlets;

import tortevik.ws.model.TORTEVIKSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * HTTP entry point for the tracking feed; the batching and delivery happen in the nested threads
 * and the static fields declared further down.
 */
public class TrackingServlet extends TORTEVIKServlet {

  /**
   * Daemon thread that fetches cmxHost + "api/location/v1/tags" on a timer and decodes the body
   * with DataCMX.decodeFromJSONArray. It pushes the resulting records into the outer class's
   * static trackingData and trackingDataSlave queues.
   */
  public static class CmxApiPolling extends Thread {

    private TrackingServlet trackingServlet = null;
    public String cmxHost = null;
    public String cmxAuth = null;
    /**
     * Milliseconds that must pass since the last poll before the next one. The loop only checks
     * every minTime ms, so with 20000 and 2000 a poll fires between about 20000 and 22000 ms after
     * the previous one.
     */
    public long timeLimit = 20000;
    public long minTime = 2000;
    /**
     * Shorter wait used instead of timeLimit while lastSendFailed is set, so a failed poll is
     * retried after about 10000 ms.
     */
    public long timeLimitAfterFail = 10000;
    public String sessionId = null;
    /**
     * Serialises appends to the failure log file, so messages from concurrent callers are not
     * interleaved.
     */
    public Object logLock = new Object();

    
    /**
     * Path of the append-only failure log; it stays null when no log directory is configured,
     * which turns file logging off.
     */
    public String logFailedNotifications = null;

    public CmxApiPolling(
        TrackingServlet trackingServlet,
        String _cmxHost, String _cmxAuth,
        String _logDir) {
      this.trackingServlet = trackingServlet;
      this.cmxHost = _cmxHost;
      this.cmxAuth = _cmxAuth;
      
      // A null or empty directory leaves logging disabled; a directory "logs" gives the path
      // "logs/CmxPollingFailedData.out".
      if (_logDir != null && !_logDir.equals("")) {
        logFailedNotifications = _logDir+"/CmxPollingFailedData.out";
      }
      
    }

    /**
     * The outer loop catches every non-interrupt Throwable and re-enters the inner loop, so one
     * failing poll does not end the thread. Only an interrupt breaks out for good.
     */
    public void run() {
      for (;;) {
        try {
          for (;;) {
            long now = System.currentTimeMillis();

            // With lastPoll at 0 and timeLimit 20000, the first check where now is greater than
            // 20000 polls. After a failed poll the threshold drops to timeLimitAfterFail.
            if (now - lastPoll > (lastSendFailed ? timeLimitAfterFail : timeLimit)) {
              pollData(true);              
            }

            // interrupted() reports and clears the flag. Raising InterruptedException here routes
            // an interrupt that arrives during polling to the same exit as one that arrives during
            // sleep.
            if (interrupted()) 
              throw new InterruptedException();

            sleep(minTime);
          }
        } catch (InterruptedException ie) {
          System.err.println("TORTEVIKSessionCleaner interrupted.");
          break; // Exit the while loop
        } catch (Throwable t) {
          t.printStackTrace();
        }
       }
    }

    /**
     * Serialises pollData, so a slow request cannot overlap another poll.
     */
    private Object pollLock = new Object();
    /**
     * Start time of the last timer-driven poll. It is set before the request, so a slow or failing
     * request still counts as a poll for timing.
     */
    private long lastPoll = System.currentTimeMillis();
    /**
     * Picks the retry delay in run; it is set only by the outer catch of pollData.
     */
    private boolean lastSendFailed = false;

    /**
     * Only calls with timer true move lastPoll forward; the one call shown, from run, passes true.
     */
    private void pollData(boolean timer) {
      try {
        synchronized(pollLock) {
          // Reset first, so that a decode failure, which is caught internally below, does not
          // count as a failed poll and the next poll waits the full timeLimit.
          lastSendFailed = false;
          long now = System.currentTimeMillis();

          if (timer) {
            lastPoll = now;
          }

          byte[] buf = new byte[4096];
          InputStream is = null;
          HttpURLConnection urlc = null;
          byte[] jsonData = null;
          BaseData[] objData = null;
          try {
            // cmxHost is concatenated as is, so the configured host must end with a slash for the
            // path to join correctly.
            URL url = new URL(cmxHost+"api/location/v1/tags");
            urlc = (HttpURLConnection)url.openConnection();
            urlc.setAllowUserInteraction(false);
            urlc.setInstanceFollowRedirects(false);
            urlc.setUseCaches(false);
            urlc.setRequestProperty("x-allow-any-cert", "");
            urlc.setRequestProperty("Accept", "application/json");            
            
            // cmxAuth selects one of three modes. A value starting with "Basic " is sent unchanged
            // as the Authorization header, and each of the two keywords adds its own marker
            // header. Any other value sends no credentials.
            if (cmxAuth != null) {
              if (cmxAuth.startsWith("Basic ")) {
                urlc.setRequestProperty("Authorization", cmxAuth);
              } else if (cmxAuth.equals("DefaultCredentials")) {
                urlc.setRequestProperty("x-use-default-credentials", "");
              } else if (cmxAuth.equals("DefaultNetworkCredentials")) {
                urlc.setRequestProperty("x-use-default-network-credentials", "");
              }
            }
            
            urlc.setRequestMethod("GET");            
            urlc.connect();

            // The status is read before the body. For error statuses getInputStream throws an
            // IOException, which the catch below handles.
            int respCode = urlc.getResponseCode();
            
            is = urlc.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Copies the body until read returns 0 or -1, using the 4096-byte scratch buffer.
            for (int ret = is.read(buf); ret > 0; ret = is.read(buf)) {
              baos.write(buf, 0, ret);
            }
            
            is.close();
            
            // A plain Exception, not an IOException, so it skips the inner catch and reaches the
            // outer one, which sets lastSendFailed. A 204 or a 3xx status lands here, since
            // redirects are not followed.
            if (respCode != HttpURLConnection.HTTP_OK) {
              throw new Exception("Wrong code: "+respCode);
            }            

            jsonData = baos.toByteArray();
          } catch (IOException httpEx) {
            if (is != null) {
              try { is.close(); } catch (Exception ignored) {}
            }
            
            try {
              InputStream es = urlc.getErrorStream();
              if (es != null) {
                for (int ret = es.read(buf); ret > 0; ret = es.read(buf));
                es.close();
              }
            } catch (Exception ignoredEs) {}
            
            throw httpEx;
          }
          
          try {
            // Each tag in the array can yield a location object and a status object, and each
            // encodes to one record. They are flattened into one byte[][] so both queues receive
            // the same arrays.
            objData = DataCMX.decodeFromJSONArray(jsonData);
            
            ArrayList<byte[]> arr = new ArrayList<byte[]>();            
            for (int i=0; i<objData.length; i++) {
              byte[][] tmpbytes = objData[i].encodeToJSON();
              for (int j=0; j<tmpbytes.length; j++) {
                arr.add(tmpbytes[j]);
              }
            }  
            
            byte[][] bytes = new byte[arr.size()][];
            for (int i=0; i<arr.size(); i++) {
              bytes[i] = arr.get(i);
            }
            
            // The primary queue is filled first. If that throws, the slave gets nothing for this
            // poll, while a failure on the slave alone is printed and ignored.
            trackingData.addData(bytes);
            
            if (trackingDataSlave != null) {
              try {
                trackingDataSlave.addData(bytes);
              }  catch (Exception skip) {
                skip.printStackTrace();
              }
            }
          } catch (Throwable t) {
            t.printStackTrace();
            this.logFailedNotificationsToFile("\n<!-- "+Calendar.getInstance().getTime().toString()+" : "+t.getMessage()+" -->\n"+(new String(jsonData))+"\n");            
          } 
        }
      } catch (Throwable t) {
        System.out.println(Calendar.getInstance().getTime().toString()+" - Polling thread - Exception - \n");
        t.printStackTrace();
        // the next poll is attempted after timeLimitAfterFail
        lastSendFailed = true;
      }
    }

    /**
     * Opens the file in append mode, writes one message and closes it again, all under logLock.
     * Write errors are dropped, and the call does nothing when the path is null.
     */
    public void logFailedNotificationsToFile(String msg) {
      if (this.logFailedNotifications == null)
        return;

      synchronized(this.logLock) {
        FileWriter log = null;
        try {
          log = new FileWriter(this.logFailedNotifications, true);
          log.write(msg);
          log.close();
        } catch (Exception ignored) {
          if (log != null) {
            try { log.close(); } catch (Exception ignored2) {}
          }
        }
      }
    }
    
  }
  
  /**
   * Queue plus delivery thread. Producers call addData, and run calls sendData. sendData takes a
   * prefix of the queued records up to about maxSendSize bytes, joins them into a JSON array text
   * and runs trackingQuery with it. The prefix is removed only when the query returns 0.
   */
  public static class TrackingData extends Thread {

    /**
     * sendLock keeps sendData single-threaded. dataLock guards the list, size and the flags, and
     * it is released while the query runs, so producers are not blocked by delivery.
     */
    private Object sendLock = new Object();
    private Object dataLock = new Object();
    
    /**
     * Encoded records in arrival order; size is the total byte length of all of them.
     */
    private ArrayList<byte[]> data = new ArrayList<byte[]>();
    private long size = 0;

    /**
     * Time of the last send decision. run compares it against timeLimit, or against
     * timeLimitAfterFail after a failure.
     */
    private long lastSent = System.currentTimeMillis();
    private boolean lastSendFailed = false;
    /**
     * Set by addData when a threshold is crossed, so run sends on its next tick instead of waiting
     * for timeLimit.
     */
    private boolean dataFlood = false;
    
    /**
     * Picking stops once the running total reaches this cap, so a batch can exceed it by its last
     * record. A single record larger than the cap is still sent, on its own.
     */
    private final long maxSendSize = 300000L; // TODO: parametrize
    
    private TrackingServlet trackingServlet = null;
    
    /**
     * Passed to basicLogin; it is null for the primary queue, and the constructor turns an empty
     * value into null.
     */
    public String trackingSlave = null;
    /**
     * doPost accepts notifications only from this address or host name; null accepts any sender.
     */
    public String trackingHost = null;
    public String trackingQuery = null;
    public String trackingUser = null;
    public String trackingUserPwd = null;

    /**
     * More than sizeLimit queued bytes or more than countLimit records marks the queue as flooded
     * and forces an early send.
     */
    public long sizeLimit = 256000; // TODO: parametrize
    public long timeLimit = 10000; // TODO: parametrize
    public long timeLimitAfterFail = 20000; // TODO: parametrize
    public long countLimit = 200; // TODO: parametrize
    public long minTime = 2000;
    
    public String sessionId = null;
    public Object logLock=new Object();
    public Object countLock = new Object();

    public String logFailedNotifications = null;

    /**
     * Status counters reported by doGet. They are volatile for visibility, and updates are made
     * under countLock. The two "On" fields hold seconds since the epoch, with 0 meaning never.
     */
    public volatile int receivedNotificationsCount = 0;
    public volatile int deliveredNotificationsCount = 0;
    public volatile int failedNotificationsCount = 0;
    public volatile int lastReceivedNotificationOn = 0;
    public volatile int lastDeliveredNotificationOn = 0;

    public TrackingData(
        TrackingServlet trackingServlet,
        String _trackingHost,
        String _trackingQuery,
        String _trackingUser,
        String _trackingUserPwd,
        String _logDir,
        String _trackingSlave) {
      this.trackingServlet = trackingServlet;
      this.trackingHost = _trackingHost;
      this.trackingQuery = _trackingQuery;
      this.trackingUser = _trackingUser;
      this.trackingUserPwd = _trackingUserPwd;
      // An empty slave name is normalised to null, so only a real value reaches basicLogin.
      this.trackingSlave = (_trackingSlave == null || "".equals(_trackingSlave)) ? null: _trackingSlave;
      
      if (_logDir != null && !_logDir.equals("")) {
        logFailedNotifications = _logDir+"/TrackingFailedData.out";
      }

      // Logs in eagerly and records sessionId. A failure here is only printed, because every
      // sendData retries the login.
      try {
        this.trackingServlet.getOrCreateSession(this, true);
      } catch (Exception ec) {
        ec.printStackTrace();
      }
    }

    /**
     * Same loop shape as the poller: Throwables restart the inner loop, and only an interrupt ends
     * the thread.
     */
    public void run() {
      for (;;) {
        try {
          for (;;) {
            long now = System.currentTimeMillis();

            // && binds tighter than ||. A flood triggers an immediate send only when the last send
            // did not fail; otherwise the elapsed-time limit applies. After a failure a flood
            // still waits timeLimitAfterFail, 20000 ms by default.
            if (!lastSendFailed && dataFlood 
                || now - lastSent > (lastSendFailed ? timeLimitAfterFail : timeLimit)) {
              sendData(true);
            }
            
            if (interrupted()) 
              throw new InterruptedException();

            sleep(minTime);
          }
        } catch (InterruptedException ie) {
          System.err.println("TORTEVIKSessionCleaner interrupted.");
          break; // Exit the while loop
        } catch (Throwable t) {
          t.printStackTrace();
        }
       }
    }

    /**
     * Appends every record, including duplicates, and adds its bytes to size. With countLimit 200,
     * adding the 201st record sets dataFlood.
     */
    public void addData(byte[][] val) {
      boolean maybeSend = false;
      
      synchronized(dataLock) {
        for (int i=0; i<val.length; i++) {
          data.add(val[i]);
          size += val[i].length;

          if (data.size() > countLimit || size > sizeLimit) {
            maybeSend = true;
          }          
        }
        // dataFlood is only raised here, never cleared; sendData clears it or recomputes it.
        if (maybeSend) dataFlood = true;
      }
    }

    

    /**
     * Runs the whole send under sendLock. It gets a session, decides under dataLock whether to
     * send and copies the batch, then queries outside the lock. On success it removes the sent
     * prefix under dataLock again.
     */
    private void sendData(boolean timer) {
      try {
        synchronized(sendLock) {
          lastSendFailed = false;
          // Cleared before anything else so one flood triggers one send. The success path
          // recomputes it when more data remains.
          dataFlood = false;
          long now = System.currentTimeMillis();
          
          // picks items until maxSendSize bytes are reached
          long pickSize = 0;
          int pickCnt = 0;
          
          byte[][] _data = null;
          
          // Reuses or renews the login; with throwException false, any login error comes back as
          // null.
          TORTEVIKSession edmSession = trackingServlet.getOrCreateSession(this, false);
          // Without a session nothing is sent and the queue is kept. A timer call still moves
          // lastSent, so the next try comes after timeLimit and lastSendFailed stays false.
          if (edmSession == null) {
            if (timer) {
              lastSent = now;
            }
            return;
          }
          
          boolean send = false;
          
          synchronized(dataLock) {
            // The send decision is re-checked under the lock: a threshold is exceeded, or there is
            // data and timeLimit has passed. An empty queue never sends, but a timer call still
            // advances lastSent.
            if (data.size() > countLimit || size > sizeLimit) {
              send = true;
            }
          
            if (data.size() > 0 && now - lastSent > timeLimit) {
              send = true;
            }
            
            if (send == false) {
              if (timer) {
                lastSent = now;
              }
              return;
            }
            
            
            // Example: records of 100000, 150000 and 80000 bytes. After two, pickSize is 250000,
            // still under 300000, so the third is taken too and the batch is 330000 bytes. The
            // loop always takes at least one record when the list is not empty.
            while (pickCnt<data.size() && pickSize < maxSendSize) {
              pickSize += data.get(pickCnt).length;
              pickCnt++;
            }
            // Only references are copied, so producers can keep appending while the query runs
            // outside dataLock.
            _data = new byte[pickCnt][];
            for (int j=0; j<pickCnt; j++) {
              _data[j] = data.get(j);
            }
                      
          }
          
          // Joins the records with commas inside brackets into JSON array text. Records built by
          // encodeToJSON are pure ASCII, so the default charset used by new String does not change
          // them.
          StringBuffer sb = new StringBuffer("[");
          for (int i=0; i<_data.length; i++) {
            if (i != 0) {
              sb.append(",");
            }
            sb.append(new String(_data[i]));
          }
          sb.append("]");
          
          Object[] pars = new Object[] {sb.toString()};          

          // The whole array text is passed as the single query parameter. A null result counts as
          // error -1.
          Object rslt = trackingServlet.execValueResultDummyModelQuery(edmSession, this.trackingQuery, pars, null);
          
          // A non-null result must be a Long, and 0 means success. Any other type throws
          // ClassCastException, which the outer catch treats as a failed send.
          long err = rslt == null ? -1 : (Long)rslt;
          if (err == 0) {
            synchronized(countLock) {
              // All picked records count as delivered at once; the timestamp is stored in whole
              // seconds.
              deliveredNotificationsCount += pickCnt;
              lastDeliveredNotificationOn = (int)(System.currentTimeMillis()/1000);
            }
            
            // Removes the first `done` elements: the rest is shifted down, then the tail is
            // trimmed. With 5 queued and 2 sent, items 2 to 4 move to 0 to 2 and two removals
            // leave 3. Records appended during the query sit at the end and survive.
            synchronized(dataLock) {
              int done = _data.length;
              int rest = data.size() - done;
              for (int i=0; i<rest; i++) {
                data.set(i, data.get(i+done));
              }
              
              for (int i=0; i<done; i++) {
                data.remove(data.size()-1);
              }
              // Subtracts exactly the bytes of the removed prefix, so size stays equal to the
              // bytes still queued.
              size -= pickSize;
              
              // If more than maxSendSize bytes remain, the flag makes run send again on its next
              // tick, minTime later, without waiting timeLimit.
              dataFlood = size > maxSendSize;
              
              lastSent = now;
            }
          } else {
            System.out.println(Calendar.getInstance().getTime().toString()+" - Delivery thread - EDM Error \n");
            // the next delivery is attempted after timeLimitAfterFail
            lastSendFailed = true;
            lastSent = now;
          }
        }
      } catch (Throwable t) {
        System.out.println(Calendar.getInstance().getTime().toString()+" - Delivery thread - Exception - \n");
        t.printStackTrace();
        // the next delivery is attempted after timeLimitAfterFail
        lastSendFailed = true;
      }
    }
    
    /**
     * Appends one message to the failure log under logLock and drops write errors. It does nothing
     * when no log path is set, which is the case for the slave queue.
     */
    public void logFailedNotificationsToFile(String msg) {
      if (this.logFailedNotifications == null)
        return;

      synchronized(this.logLock) {
        FileWriter log = null;
        try {
          log = new FileWriter(this.logFailedNotifications, true);
          log.write(msg);
          log.close();
        } catch (Exception ignored) {
          if (log != null) {
            try { log.close(); } catch (Exception ignored2) {}
          }
        }
      }
    }
  }

  /**
   * State shared by every instance of this servlet in the class loader. init fills these fields
   * once, reading them outside trackingDataLock and checking again inside it; being volatile makes
   * the published threads visible to request threads.
   */
  private static volatile TrackingData trackingData = null;
  private static Object trackingDataLock = new Object();
  private static volatile TrackingData trackingDataSlave = null;
  private static volatile CmxApiPolling cmxApiPolling = null;

  
  /**
   * Reuses td.sessionId when getEDMSession returns a session for it; otherwise it logs in with the
   * queue's user, password and slave name and stores the new id on td. With throwException false,
   * exceptions are swallowed and null, or whatever was found so far, is returned.
   */
  private TORTEVIKSession getOrCreateSession(TrackingData td, boolean throwException) throws Exception {
    TORTEVIKSession edmSession = null;
    
    try {
      if (td.sessionId != null && ((edmSession = getEDMSession(td.sessionId)) != null)) {
        // we have active session
      } else {
        td.sessionId = this.basicLogin(td.trackingUser, "", td.trackingUserPwd, 
            true, null, false, td.trackingSlave);        
        edmSession = getEDMSession(td.sessionId);
      }
    } 
    catch (Exception ec) {
      if (throwException) {
        throw ec;
      }
    }    
    
    return edmSession;
  }
  
  
  /**
   * Reads context init parameters. The primary queue starts only when both tracking.query and
   * tracking.user are set. The slave queue starts only when tracking.slave is non-empty, and the
   * poller only when tracking.cmx.host is set. Errors are printed and initialisation still
   * completes.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    
    try {
      String _trackingHost = config.getServletContext().getInitParameter("tracking.host");
      String _trackingQuery = config.getServletContext().getInitParameter("tracking.query");
      String _trackingUser = config.getServletContext().getInitParameter("tracking.user");
      String _trackingUserPwd = config.getServletContext().getInitParameter("tracking.user.pwd");
      String _logDir = getConfiguration().logDirectory;
      String _trackingSlave = config.getServletContext().getInitParameter("tracking.slave");
      
      TrackingData tmp;
      if (_trackingQuery != null && _trackingUser != null && trackingData == null) {
        synchronized(trackingDataLock) {
          if (trackingData == null) {
            // The primary queue gets the log directory and no slave name, so it alone writes
            // TrackingFailedData.out.
            tmp = new TrackingData(this, _trackingHost, 
                _trackingQuery, _trackingUser, _trackingUserPwd, 
                _logDir, null);
            // Daemon threads do not keep the JVM alive on shutdown.
            tmp.setDaemon(true);
            // The static field is assigned before start, so the POST handler can find the queue by
            // the time the thread runs.
            trackingData = tmp;
            tmp.start();
            
            if (!(_trackingSlave == null || "".equals(_trackingSlave))) {
              // The slave uses the same query and credentials with a null log directory, so its
              // failures are never written to a file.
              tmp = new TrackingData(this, _trackingHost, 
                  _trackingQuery, _trackingUser, _trackingUserPwd, 
                  null, _trackingSlave);
              tmp.setDaemon(true);
              trackingDataSlave = tmp;
              tmp.start();
            }
          }
        }
      }
      
      
      String _cmxHost = config.getServletContext().getInitParameter("tracking.cmx.host");      
      String _cmxAuth = config.getServletContext().getInitParameter("tracking.cmx.auth");
      
      CmxApiPolling tmp2;
      // Created once under the same lock as the queues; it needs no tracking query of its own,
      // because it feeds whichever queues exist.
      if (_cmxHost != null && cmxApiPolling == null) {
        synchronized(trackingDataLock) {
          if (cmxApiPolling == null) {
            tmp2 = new CmxApiPolling(this, _cmxHost, _cmxAuth,
                                     _logDir);
            tmp2.setDaemon(true);
            cmxApiPolling = tmp2;
            tmp2.start();
          }
        }
      }
    }
    catch (Exception e) {
     e.printStackTrace();
    }
  }
    
  /**
   * Answers OPTIONS exactly like HEAD: status 200 with no body.
   */
  public void doOptions(HttpServletRequest request, HttpServletResponse response) 
    throws java.io.IOException, javax.servlet.ServletException {
    doHead(request, response);
  }
  
  public void doHead(HttpServletRequest request, HttpServletResponse response) 
    throws java.io.IOException, javax.servlet.ServletException {
    response.setStatus(HttpServletResponse.SC_OK);
  }
  
  /**
   * Builds an object-like status text with unquoted keys from the primary queue's counters. Second
   * counts are multiplied by 1000 into milliseconds for Date.toString, which uses the server's
   * time zone, and 0 is shown as an empty string.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) 
      throws java.io.IOException, javax.servlet.ServletException {
    
    String testStatus = "{\n lastReceivedNotificationOn: \"" + 
          (trackingData.lastReceivedNotificationOn == 0 ? "" 
            : new Date(((long)trackingData.lastReceivedNotificationOn) * 1000).toString()
          ) + "\",\n" +
        " receivedNotificationsCount: " + trackingData.receivedNotificationsCount + ",\n" + 
        " lastDeliveredNotificationOn: \"" + 
          (trackingData.lastDeliveredNotificationOn == 0 ? ""  
            : new Date(((long)trackingData.lastDeliveredNotificationOn) * 1000).toString()
          ) + "\",\n" + 
        " deliveredNotificationsCount: " + trackingData.deliveredNotificationsCount + ",\n" + 
        " failedNotificationsCount: " + trackingData.failedNotificationsCount + "\n}";
    
    response.getWriter().write(testStatus);
    response.setStatus(HttpServletResponse.SC_OK);
  }
  
  /**
   * Checks the sender, reads the whole body and counts it as received, then decodes it according
   * to the source parameter. It queues the resulting records on the primary queue and, if present,
   * the slave. Any failure is counted, logged with the body, and answered with 500.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) 
      throws java.io.IOException, javax.servlet.ServletException {
    
    byte[] xmlData = null;
    try {
      // The sender passes when no host is configured, or when either its address or its resolved
      // host name equals the configured value. Any other sender gets 404 with no body.
      if (trackingData.trackingHost == null 
          || trackingData.trackingHost.equals(request.getRemoteAddr())
          || trackingData.trackingHost.equals(request.getRemoteHost())) {
        // request from the configured tracking host (or any host if none configured)
      } else {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      
      String reqType = request.getHeader("Content-type");
      if (reqType != null && reqType.indexOf(';') != -1) {
        reqType = reqType.substring(0, reqType.indexOf(';'));
      }
      
      InputStream inStream = request.getInputStream();
      
      // The source parameter picks the decoder, compared case-insensitively, and an absent or
      // empty value selects the CMX location decoder.
      String vendor = request.getParameter("source");
      if (vendor == null || "".equals(vendor)) {
        vendor = "CiscoCMX";
      }
      
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int nBytesRead = 0;
      while ((nBytesRead = inStream.read(buffer, 0, buffer.length)) > 0) {
        os.write(buffer, 0, nBytesRead);
      }
      
      xmlData = os.toByteArray();
      // The notification counts as received before decoding, so a failed one shows in both
      // receivedNotificationsCount and failedNotificationsCount.
      synchronized(trackingData.countLock) {
        trackingData.receivedNotificationsCount++;
        trackingData.lastReceivedNotificationOn = (int) (System.currentTimeMillis() / 1000);
      }
      
      BaseData objData = null;
      // The MSE decoder yields two records per notification, location then status; the CMX decoder
      // yields only the location record.
      if ("CiscoMSE".equalsIgnoreCase(vendor)) {
        objData = LocationAndStatusDataMSE.decodeFromXML(xmlData);
      } else if ("CiscoCMX".equalsIgnoreCase(vendor)) {
        objData = LocationDataCMX.decodeFromXML(xmlData);              
      } else {
        throw new Exception("Vendor parameter ('source') should be CiscoMSE or CiscoCMX");
      } 
      
      byte[][] jsonData = objData.encodeToJSON();
      trackingData.addData(jsonData);
      
      if (trackingDataSlave != null) {
        try {
          trackingDataSlave.addData(jsonData);
        }  catch (Exception skip) {
          skip.printStackTrace();
        }
      }
            
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (Throwable t) {
      t.printStackTrace();
      synchronized(trackingData.countLock) {
        trackingData.failedNotificationsCount++;
      }
      
      trackingData.logFailedNotificationsToFile("\n<!-- "+Calendar.getInstance().getTime().toString()+" : "+t.getMessage()+" -->\n"+(xmlData == null ? "" : new String(xmlData))+"\n");
      
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
  
  
  /**
   * Shared helpers for writing records as JSON and reading values from DOM trees. The base
   * encodeToJSON returns null, and each subclass replaces it with its own encoding.
   */
  public static class BaseData {
    protected static String jsonRemoveNonASCII(String json) {
      if (json == null)
        return null;
      
      int i = 0;
      int l = json.length();
      for (i = 0; i < l && json.charAt(i) <= 127; i++);
      
      if (i >= l)
        return json;
      
      StringBuffer sb = new StringBuffer(l + 256);
      sb.append(json.substring(0, i));
      for (; i < l; i++) {
        char c = json.charAt(i);
        
        if (c <= 127) {
          sb.append(c);
        } else {
          sb.append("\\u");
          
          String hex = Integer.toHexString(c).toUpperCase();
          
          sb.append("0000".substring(0, 4 - hex.length()));
          sb.append(hex);
        }
      }
      
      return sb.toString();
    }
    
    /**
     * Wraps the value in double quotes and escapes only backslash and double quote; a null value
     * becomes the bare literal null. For example a"b becomes "a\"b".
     */
    protected static String jsonStringHalfEncode(String s) {
      if (s == null)
        return "null";
    
      if (s.indexOf('"') == -1 && s.indexOf('\\') == -1)
        return '"'+s+'"';
      
      StringBuffer sb = new StringBuffer(s.length()+16);
      sb.append('"');
      
      int l = s.length();
      for (int i = 0; i < l; i++) {

        char c = s.charAt(i);
        if (c == '\\' || c == '"') 
          sb.append('\\');

        sb.append(c);
      }
      
      sb.append('"');
      
      return sb.toString();
    }
    
    /**
     * Formats the low 48 bits as six lowercase hex pairs, most significant first; 0x0012ABCDEF01L
     * becomes 00:12:ab:cd:ef:01. Higher bits are ignored.
     */
    public static String mac2String(long id) {
      StringBuffer mac = new StringBuffer();
      
      for (int i=5; i>=0; i--) {
        long l1 = (id >> (i*8+4)) & 0xF;
        long l2 = (id >> (i*8)) & 0xF;
        
        mac.append((char)(l1 < 10 ? '0' + l1 : 'a' + (l1-10)));
        mac.append((char)(l2 < 10 ? '0' + l2 : 'a' + (l2-10)));
        if (i != 0) {
          mac.append(':');
        }
      }
      
      return mac.toString();
    }
    
    /**
     * Reverses mac2String. Colons are skipped and each other char shifts in one hex digit, so
     * "00:12:ab:cd:ef:01" gives 0x12ABCDEF01. Input is lower-cased first, so upper-case hex works
     * too.
     */
    protected static long parseMAC(String mac) {
      long l = 0;
      
      mac = mac.toLowerCase();
      for (int i=0; i<mac.length(); i++) {
        char c = mac.charAt(i);
        if (c != ':') {
          l = (l << 4) | (c < 'a' ? c - '0' : (c - 'a' + 10));
        }
      }
      
      return l;
    }
    
    /**
     * Searches all descendants, not only direct children, and returns the first element with that
     * tag name, or null when there is none.
     */
    protected static Element singleOrDefault(Element el, String name) {
      NodeList nl = el.getElementsByTagName(name);
      return nl.getLength() == 0 ? null : (Element)nl.item(0);
    }
    
    /**
     * Text content of the first descendant with that tag name; it is null when no such element
     * exists, and empty text gives "".
     */
    protected static String contentOrDefault(Element el, String name) {
      NodeList nl = el.getElementsByTagName(name);
      return nl.getLength() == 0 ? null : ((Element)nl.item(0)).getTextContent();
    }
    
    public byte[][] encodeToJSON() throws Exception {
      return null;
    }
  }
  /**
   * One XML notification decoded into a location record and a status record that share the same id
   * and timestamp.
   */
  public static class LocationAndStatusDataMSE extends BaseData {
    public long id;
    public Object timestamp; // String or Long, depending on the source format
    
    //Location data
    public double locLat;
    public double locLon;
    public double locConfidence;
    public String floorName;
    public String floorId;
    
    // Status data
    public int batPercentRemain;
    public int batDaysRemain;
    public int batAge;
  
    public String vendorId;
    public String vendorData;
    
    /**
     * Numbers come from Double.toString, so 52.5 is written as 52.5 and tiny values in exponent
     * form such as 1.0E-5, both valid JSON. String fields go through jsonStringHalfEncode, and a
     * null floor becomes null.
     */
    public byte[][] encodeToJSON() throws Exception {
      StringBuffer sb = new StringBuffer();
      
      sb.append ("{");
      sb.append ("\"$type\":");
      sb.append (jsonStringHalfEncode("TagLocationData"));
      sb.append (",\"id\":");
      sb.append (id);
      sb.append (",\"timestamp\":");
      // A String timestamp is written quoted and any other object through toString unquoted, so a
      // Long from CMX XML appears as a bare number.
      sb.append (timestamp instanceof String ? 
                  jsonStringHalfEncode((String)timestamp) : timestamp.toString());
      sb.append (",\"locLat\":");
      sb.append (("" + locLat).replace(',', '.'));
      sb.append (",\"locLon\":");
      sb.append (("" + locLon).replace(',', '.'));
      sb.append (",\"locConfidence\":");
      sb.append (("" + locConfidence).replace(',', '.'));
      sb.append (",\"floorName\":");
      sb.append (jsonStringHalfEncode(floorName));
      sb.append (",\"floorId\":");
      sb.append (jsonStringHalfEncode(floorId));
      sb.append ("}");
      
      
      // After escaping the text is pure ASCII, so its UTF-8 byte count equals its length; that
      // byte count is what the queue sums into size.
      byte[] data1 = jsonRemoveNonASCII(sb.toString()).getBytes("UTF-8");
      
      
      sb = new StringBuffer();
      
      sb.append ("{");
      sb.append ("\"$type\":");
      sb.append (jsonStringHalfEncode("TagStatusData"));
      sb.append (",\"id\":");
      sb.append (id);
      sb.append (",\"timestamp\":");
      sb.append (timestamp instanceof String ? 
                  jsonStringHalfEncode((String)timestamp) : timestamp.toString());
      sb.append (",\"batPercentRemain\":");
      sb.append (batPercentRemain);
      sb.append (",\"batDaysRemain\":");
      sb.append (batDaysRemain);
      sb.append (",\"batAge\":");
      sb.append (batAge);
      sb.append ("}");
      
      byte[] data2 = jsonRemoveNonASCII(sb.toString()).getBytes("UTF-8");
      
      return new byte[][] { data1, data2 };
    }
  
    /**
     * The root element is the notification, and the nested elements are looked up anywhere below
     * TagLocation. A missing element leaves null and fails with an exception on first use. A
     * missing attribute reads as "", which the number parsers reject, so any gap fails the whole
     * notification.
     */
    public static LocationAndStatusDataMSE decodeFromXML(byte[] data) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating (false);
      // no external entities or DTDs are loaded
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
  
      DocumentBuilder docBuilder = factory.newDocumentBuilder();
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      Document doc = docBuilder.parse(bais);
      
      Element streamingNotification = doc.getDocumentElement();
      Element tagLocation = singleOrDefault(streamingNotification, "TagLocation");
      Element geoCoordinate = singleOrDefault(tagLocation, "GeoCoordinate");
      Element batteryInfo = singleOrDefault(tagLocation, "BatteryInfo");
      Element vendorData = singleOrDefault(tagLocation, "VendorData");
      Element mapInfo = singleOrDefault(tagLocation, "MapInfo");
      
      // TODO: MapPosition element...
      
      LocationAndStatusDataMSE d = new LocationAndStatusDataMSE();
      d.id = parseMAC(tagLocation.getAttribute("macAddress"));
      // Kept as the raw attribute string, so it is encoded as a quoted JSON string.
      d.timestamp = streamingNotification.getAttribute("timeStamp");
      
      // location
      d.locLat = Double.parseDouble(geoCoordinate.getAttribute("lattitude"));
      d.locLon = Double.parseDouble(geoCoordinate.getAttribute("longitude"));
      // TODO: confidence/factor ? 
      d.locConfidence = Double.parseDouble(tagLocation.getAttribute("confidenceFactor"));
      
      // battery status
      d.batPercentRemain = Integer.parseInt(batteryInfo.getAttribute("percentRemaining"));
      d.batDaysRemain = Integer.parseInt(batteryInfo.getAttribute("daysRemaining"));
      d.batAge = Integer.parseInt(batteryInfo.getAttribute("batteryAge"));
      
      // floor name/id
      d.floorName = mapInfo.getAttribute("mapHierarchyString");
      d.floorId = mapInfo.getAttribute("floorRefId"); 
      
      //vendor data
      d.vendorId = vendorData.getAttribute("vendorId");
      d.vendorData = vendorData.getAttribute("data");
      
      return d;
    }
    
    
  }
  
  /**
   * Location-only record. It comes from the CMX XML push with a numeric timestamp, or from the
   * JSON poll with a string timestamp.
   */
  public static class LocationDataCMX extends BaseData {
    public long id;
    public Object timestamp; // Long if from xml, String if from HashMap (parsed JSON)
    
    //Location data
    public double locLat;
    public double locLon;
    public double locConfidence;
    public String floorName;
    public String floorId;
    
    
    public byte[][] encodeToJSON() throws Exception {
      StringBuffer sb = new StringBuffer();
      
      sb.append ("{");
      sb.append ("\"$type\":");
      sb.append (jsonStringHalfEncode("TagLocationData"));
      sb.append (",\"id\":");
      sb.append (id);
      sb.append (",\"timestamp\":");
      sb.append (timestamp instanceof String ? 
                  jsonStringHalfEncode((String)timestamp) : timestamp.toString());
      sb.append (",\"locLat\":");
      sb.append (("" + locLat).replace(',', '.'));
      sb.append (",\"locLon\":");
      sb.append (("" + locLon).replace(',', '.'));
      sb.append (",\"locConfidence\":");
      sb.append (("" + locConfidence).replace(',', '.'));
      sb.append (",\"floorName\":");
      sb.append (jsonStringHalfEncode(floorName));
      sb.append (",\"floorId\":");
      sb.append (jsonStringHalfEncode(floorId));
      sb.append ("}");
      
      
      byte[] data = jsonRemoveNonASCII(sb.toString()).getBytes("UTF-8");
    
      return new byte[][] { data };      
    }
    
    /**
     * Accepts only notificationType "locationupdate", unit DEGREES, latitude in -90..90, longitude
     * in -180..360 and a non-blank locationMapHierarchy. Every other case throws, which doPost
     * answers with 500.
     */
    public static LocationDataCMX decodeFromXML(byte[] data) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating (false);
      // no external entities or DTDs are loaded
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
  
      DocumentBuilder docBuilder = factory.newDocumentBuilder();
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      Document doc = docBuilder.parse(bais);
      
      Element notificationMessage = doc.getDocumentElement(); // NotificationMessage
      Element notifications = singleOrDefault(notificationMessage, "notifications");     
      String notType = contentOrDefault(notifications, "notificationType");
      if (! "locationupdate".equals(notType))
        throw new Exception("Unknown CMX notification type: "+notType);
      
      Element geoCoordinate = singleOrDefault(notifications, "geoCoordinate");
            
      LocationDataCMX d = new LocationDataCMX();
      d.id = parseMAC(contentOrDefault(notifications, "deviceId")); // note: MAC address in the deviceId !!!
      // Parsed to a Long, so this record's timestamp is encoded unquoted.
      d.timestamp = Long.parseLong(contentOrDefault(notifications, "timestamp"));
      
      // location
      String locUnit =  contentOrDefault(geoCoordinate, "unit") ;
      
      if (!"DEGREES".equals(locUnit)) {
        throw new Exception("Location Unit expected to be DEGREES, but found "+locUnit);
      }
      
      d.locLat = Double.parseDouble(contentOrDefault(geoCoordinate, "latitude"));
      // The bounds are inclusive: 90.0 passes, 90.1 throws.
      if (d.locLat < -90 || d.locLat > 90) {
        throw new Exception("Value of <latitude> beyound valid range");
      }
      
      d.locLon = Double.parseDouble(contentOrDefault(geoCoordinate, "longitude"));
      if (d.locLon < -180 || d.locLon > 360) {
        throw new Exception("Value of <longitude> beyound valid range");
      }
      
      
      d.locConfidence = Double.parseDouble(contentOrDefault(notifications, "confidenceFactor"));
      
      // floor name/id
      d.floorName = contentOrDefault(notifications, "locationMapHierarchy");

      if (d.floorName == null || "".equals(d.floorName.trim())) {
        throw new Exception("Unset <locationMapHierarchy> value");
      }
      
      d.floorId = contentOrDefault(notifications, "floorId"); 
      
      return d;
    }
    
    
  }
  
  /**
   * Battery-only record, written with the same TagStatusData shape that the MSE record's second
   * element uses.
   */
  public static class StatusDataCMX extends BaseData {
    public long id;
    public Object timestamp; // Long if from xml, String if from HashMap (parsed JSON)
    
    // Status data
    public int batPercentRemain;
    public int batDaysRemain;
    public int batAge;
  
    
    
    public byte[][] encodeToJSON() throws Exception {
      StringBuffer sb = new StringBuffer();
            
      sb.append ("{");
      sb.append ("\"$type\":");
      sb.append (jsonStringHalfEncode("TagStatusData"));
      sb.append (",\"id\":");
      sb.append (id);
      sb.append (",\"timestamp\":");
      sb.append (timestamp instanceof String ? 
                  jsonStringHalfEncode((String)timestamp) : timestamp.toString());
      sb.append (",\"batPercentRemain\":");
      sb.append (batPercentRemain);
      sb.append (",\"batDaysRemain\":");
      sb.append (batDaysRemain);
      sb.append (",\"batAge\":");
      sb.append (batAge);
      sb.append ("}");
      
      byte[] data = jsonRemoveNonASCII(sb.toString()).getBytes("UTF-8");
      
      return new byte[][] { data };
    }
  
    /**
     * Reads the MAC from the text of a macAddress descendant of the root. The timestamp and
     * battery values come from attributes of the first descendant named notifications, and a
     * missing attribute makes the parse throw.
     */
    public static StatusDataCMX decodeFromXML(byte[] data) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating (false);
      // no external entities or DTDs are loaded
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
  
      DocumentBuilder docBuilder = factory.newDocumentBuilder();
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      Document doc = docBuilder.parse(bais);
      
      Element tagInfo = doc.getDocumentElement(); // TagInfo
      Element batteryInfo = singleOrDefault(tagInfo, "notifications");
      
      StatusDataCMX d = new StatusDataCMX();
      
      // id and timestamp
      d.id = parseMAC(contentOrDefault(tagInfo, "macAddress"));
      d.timestamp = Long.parseLong(batteryInfo.getAttribute("lastReceivedTime"));
      
      // battery status
      d.batPercentRemain = Integer.parseInt(batteryInfo.getAttribute("percentRemaining"));
      d.batDaysRemain = Integer.parseInt(batteryInfo.getAttribute("daysRemaining"));
      d.batAge = Integer.parseInt(batteryInfo.getAttribute("batteryAge"));
      
      return d;
    }
    
    
  }
  
  /**
   * Converts the polled JSON array of tags into location and status objects.
   */
  public static class DataCMX extends BaseData {
    
    /**
     * Each tag gets two separate try blocks, so a bad location does not stop the status record.
     * The result order per tag is location first, then status.
     */
    public static BaseData[] decodeFromJSONArray(byte[] data) throws Exception {
      // The top level must be a JSON array, or the cast throws and the whole poll fails. Empty
      // input also throws, because the reader hits end of stream.
      ArrayList lst = (ArrayList) JsonReader.Json2Object(new ByteArrayInputStream(data));

      ArrayList result = new ArrayList();
      
      for (int i=0; i<lst.size(); i++) {
        HashMap root = (HashMap)lst.get(i);
        
        try {
          LocationDataCMX d1 = new LocationDataCMX();
          d1.id = parseMAC((String)root.get("macAddress"));
          
          HashMap statistics = (HashMap)root.get("statistics");
          HashMap geoCoordinate = (HashMap)root.get("geoCoordinate");
          HashMap mapInfo = (HashMap)root.get("mapInfo");

          // A location is attempted only when statistics, geoCoordinate and mapInfo are all
          // present; otherwise the tag gets no location record and no error.
          if (statistics != null && geoCoordinate != null && mapInfo != null) {
            d1.timestamp = (String)statistics.get("lastLocatedTime");
            
            // A time text starting with "1970-" is rejected like a missing one.
            if (d1.timestamp == null 
                || ((String)d1.timestamp).startsWith("1970-")) {
              // no location, but the tag's battery status below is still taken
              throw new Exception("No valid <lastLocatedTime>");
            }
            
            String locUnit =  (String)geoCoordinate.get("unit") ;          
            if (!"DEGREES".equals(locUnit)) {
              throw new Exception("Location Unit expected to be DEGREES, but found "+locUnit);
            }
            
            Object _lat = geoCoordinate.get("latitude");
            // JsonReader yields Long for numbers without a dot and Double otherwise, so 48 becomes
            // 48.0 and 48.5 stays 48.5. A missing or non-numeric value throws here, and the
            // location is dropped.
            d1.locLat = _lat instanceof Double ? ((Double)_lat).doubleValue() : ((Long)_lat).longValue();
            if (d1.locLat < -90 || d1.locLat > 90) {            
              throw new Exception("Value of <latitude> beyound valid range");
            }
            
            Object _lon = geoCoordinate.get("longitude");
            d1.locLon = _lon instanceof Double ? ((Double)_lon).doubleValue() : ((Long)_lon).longValue();
            if (d1.locLon < -180 || d1.locLon > 360) {
              throw new Exception("Value of <longitude> beyound valid range");
            }
            
            
            // Read from the tag's top level, not from geoCoordinate; a missing value throws and
            // drops the location.
            Object _conf = root.get("confidenceFactor");
            d1.locConfidence = _conf instanceof Double ? ((Double)_conf).doubleValue() : ((Long)_conf).longValue();
            
            d1.floorName = (String)mapInfo.get("mapHierarchyString");

            if (d1.floorName == null || "".equals(d1.floorName.trim())) {
              throw new Exception("Unset <mapHierarchyString> value");
            }

            d1.floorId = (String)mapInfo.get("floorRefId"); 
            
            result.add(d1);
          }
          
        } catch (Exception e) {
          // silently skip
        }
        
        try {
          StatusDataCMX d2 = new StatusDataCMX();        
          
          d2.id = parseMAC((String)root.get("macAddress"));
          
          HashMap batteryInfo = (HashMap)root.get("batteryInfo");

          if (batteryInfo != null) {          
            d2.timestamp = (String)batteryInfo.get("lastReceivedTime");
            // if have no status data assume no status data at all
            if (d2.timestamp == null 
                || ((String)d2.timestamp).startsWith("1970-")) {
              // continue only skips this tag's status record; a location record already added for
              // the tag stays in the result.
              continue;
            }
            // battery status            
            d2.batPercentRemain = (int)(long)((Long)batteryInfo.get("percentRemaining"));
            d2.batDaysRemain = (int)(long)((Long)batteryInfo.get("daysRemaining"));
            d2.batAge = (int)(long)((Long)batteryInfo.get("batteryAge"));
            
            result.add(d2);          
          }
        }catch (Exception e) {
          // silently skip
        }
        
      }
      
      // Copied into a typed array for the caller; the array is empty when no tag produced a
      // record.
      BaseData[] res = new BaseData[result.size()];
      for (int i=0; i<result.size(); i++) {
        res[i] = (BaseData)result.get(i);
      }
      
      return res;
    }
  }
  
  /**
   * Pull parser over a byte stream with one byte of lookahead: b is the current byte and bb the
   * next. PosType classifies the token that starts at b. Each Read method checks that
   * classification, consumes the token and one separator, and classifies the next token. selOC is
   * a stack of open objects and arrays, used to tell property names from string values.
   */
  public static class JsonReader {
    
    /**
     * Token kinds; End covers both closing brackets, and EOF is reached only after a top-level
     * close or a repeated SkipToData.
     */
    public static enum JsonS {
      Start, ObjectStart, CollectionStart, PropName, NullValue, BoolValue, NumValue, StringValue, End, EOF
    }
    
    protected static enum SelOC {
      Obj, Coll
    }
    
    protected InputStream sr;

    /**
     * Scratch text of the last name, string or number read; it is reused by every read, and
     * callers receive a fresh copy through toString.
     */
    protected StringBuffer sb = new StringBuffer(1024*16);
    protected ArrayList<SelOC> selOC = new ArrayList<SelOC>(256);
    /**
     * b holds 0 to 255, or -1 at end of stream. basePos counts bytes from earlier buffer fills so
     * that Pos can report an absolute offset.
     */
    protected int b = 0;
    protected int bb = -1;
    protected int basePos = 0;
    protected byte[] buf = new byte[1024*16];
    protected int bufLen = 0;
    protected int bufPos = 0; 

    /**
     * Prefetches the first buffer and loads only the lookahead bb; b stays 0 until the first
     * ReadByte.
     */
    public JsonReader(InputStream sr) throws Exception {
      this.sr = sr;
      PosType(JsonS.Start);
      
      bufLen = sr.read(buf, 0, buf.length);
      bb  = bufLen <= 0 ? -1 : buf[bufPos++] & 0x000000FF;
    }
    
    private JsonS _PosType = JsonS.Start;    

    public JsonS PosType() {
      return _PosType;
    }

    protected void PosType(JsonS val) {
      _PosType = val;
    }
    

    /**
     * bufPos already points past bb, and b is one byte before bb, hence minus 2. After the first
     * ReadByte, bufPos is 2 and Pos is 0.
     */
    public int Pos() {
      return basePos + bufPos - 2;
    }

    /**
     * The type depends only on whether a dot is present: "12" is long and "1.5" is double.
     */
    public static Class detectPrimitiveType(String value) {
      return value.indexOf('.') == -1 ? long.class : double.class;
    }

    /**
     * Valid only as the first call on a fresh reader; any later call marks EOF and returns false.
     * It moves to the first non-blank byte and classifies it.
     */
    public boolean SkipToData() throws Exception {
      if (PosType() != JsonS.Start) {
        PosType(JsonS.EOF);
        return false;
      }

      SkipUntilNonBlank();

      DetectPosType(false);
      return true;
    }

    /**
     * After the closing quote, blanks are already skipped, so b is the separator. A comma is
     * stepped over before the next token is classified.
     */
    public String ReadStringValue() throws Exception {
      Assert(JsonS.StringValue);

      ReadUntilStr();
      if (b == ',') SkipUntilNonBlank();
      
      DetectPosType();
      return sb.toString();
    }
    
    /**
     * The number text is every byte from b up to the next comma or closing bracket, trimmed at the
     * end; "12 ," reads as "12".
     */
    public String ReadNumValue() throws Exception {
      Assert(JsonS.NumValue);
      
      ReadUntil(',', '}', ']', false);
      if (b == ',') SkipUntilNonBlank();
      
      DetectPosType();
      return sb.toString();
    }

    /**
     * Only the first letter decides the value. It then steps 3 bytes for true or 4 for false and
     * reads on to the separator; the remaining letters are not checked.
     */
    public boolean ReadBoolValue() throws Exception {
      Assert(JsonS.BoolValue);
      
      boolean v = b == 't';
      
      SkipUntil(v ? 3 : 4, ',', '}', ']');
      if (b == ',') SkipUntilNonBlank();
      
      DetectPosType();
      return v;
    }
    
    public void ReadNullValue() throws Exception {
      Assert(JsonS.NullValue);
      
      SkipUntil(3, ',', '}', ']');
      if (b == ',') SkipUntilNonBlank();
      
      DetectPosType();
    }

    /**
     * Same consumption as ReadNumValue but leaves the text in sb, for ReadValueAsLong to parse.
     */
    protected void _ReadValue(JsonS val) throws Exception {
      Assert(val);

      ReadUntil(',', '}', ']', false);
      if (b == ',') SkipUntilNonBlank();
      
      DetectPosType();
    }

    /**
     * Steps past the bracket and pushes an array marker; an immediately following ] classifies as
     * End, which gives an empty list.
     */
    public void ReadCollection() throws Exception {
      Assert(JsonS.CollectionStart);

      SkipUntilNonBlank();
      
      selOC.add(SelOC.Coll);
      DetectPosType();
    }

    public void ReadObject() throws Exception {
      Assert(JsonS.ObjectStart);

      SkipUntilNonBlank();

      selOC.add(SelOC.Obj);
      DetectPosType();
    }

    /**
     * After the name it steps past the colon and classifies the value with forceStrVal. A quoted
     * value inside an object is then read as a string rather than as another name.
     */
    public String ReadPropName() throws Exception {
      Assert(JsonS.PropName);

      ReadUntilStr();      
      if (b == ':') SkipUntilNonBlank();
      
      DetectPosType(true);
      return sb.toString();
    }

    /**
     * Pops one nesting level and reads past the closing bracket, allowing end of stream. A stream
     * ending after the top-level close gives EOF; otherwise a comma is skipped before the next
     * token is classified.
     */
    public boolean ReadEnd() throws Exception {
      Assert(JsonS.End);
      
      selOC.remove(selOC.size()-1);
      
      SkipUntilNonBlank(true);
      
      if (PosType() == JsonS.EOF) return true;
        
      if (b == ',') SkipUntilNonBlank();
      
      DetectPosType();
      return true;
    }

    protected void DetectPosType() throws Exception {
      
      DetectPosType(false);      
    }
    
    /**
     * The first byte decides the token kind. A quote inside an object is a property name unless
     * forceStrVal is set; at top level or inside an array it is a string value. Any other byte
     * throws with its offset.
     */
    protected void DetectPosType(boolean forceStrVal) throws Exception {
        
      if (b == '[') PosType(JsonS.CollectionStart);
      else if (b == '{') PosType(JsonS.ObjectStart);
      else if (b == ']' || b == '}') PosType(JsonS.End);
      else if (b == 'n') PosType(JsonS.NullValue);
      else if (b == 't' || b == 'f') PosType(JsonS.BoolValue);
      else if (b == '"') {
        PosType(forceStrVal || selOC.size() == 0 || selOC.get(selOC.size()-1) == SelOC.Coll ? 
                  JsonS.StringValue : JsonS.PropName);
      }
      else if (Character.isDigit((char)b) || b == '.' || b == '-') PosType(JsonS.NumValue);
      else throw new Exception("Unexpected symbol #" + b + " at " + Pos());
    }
    

    protected void Assert(JsonS state) {
      if (state != PosType())
        throw new RuntimeException("Wrong current: " + PosType().toString() + " != " + state.toString());
    }
    
    /**
     * Reads forcedCnt bytes unconditionally, then at least one more, and keeps reading until b is
     * one of the three stop bytes.
     */
    protected void SkipUntil(int forcedCnt, int chr, int chr2, int chr3) throws Exception {
      for (int i=0; i<forcedCnt; i++)
        ReadByte();
      
      do
      {
        ReadByte();
      }while (b != chr && b != chr2 && b != chr3);
    }

    protected void SkipUntilNonBlank() throws Exception {
      SkipUntilNonBlank(false);
    }
    
    /**
     * Always advances at least one byte, then passes whitespace. With allowEOF, end of stream
     * marks EOF instead of throwing.
     */
    protected void SkipUntilNonBlank(boolean allowEOF) throws Exception {
      if (allowEOF) {
        do
        {
          ReadByteAllowEOF();
        } while (b != -1 && Character.isWhitespace((char) b));
        
        if (b == -1)
          PosType(JsonS.EOF);
        
      } else {
        do
        {
          ReadByte();
        } while (Character.isWhitespace((char) b));
      }      
    }

    /**
     * The outer while(true) runs only once. Every byte is appended as its own char, so only ASCII
     * text such as numbers comes out intact.
     */
    protected void ReadUntil(int chr, int chr2, int chr3, boolean skipB) throws Exception {
      sb.setLength(0);
      if (!skipB){
        sb.append((char) b);
      }

      while (true) {
        do {
          ReadByte();
          if (b == chr || b == chr2 || b == chr3) break;
          sb.append((char) b);
        } while (true);

        int l = sb.length();

        while (l > 0 && Character.isWhitespace(sb.charAt(l - 1))) l--;

        sb.setLength(l);
        break;
      }
    }

    /**
     * On entry b is the opening quote. Escapes and two- or three-byte UTF-8 sequences are decoded
     * into chars until an unescaped quote, and four-byte sequences are rejected. Blanks after the
     * closing quote are skipped, so b ends on the next separator.
     */
    protected void ReadUntilStr() throws Exception {
      sb.setLength(0);

      ReadByte();

      while (b != '"') {
        if (b == '\\') {
          ReadByte();
          if (b == '\\') { sb.append("\\"); ReadByte(); continue; }
          if (b == 'r') { sb.append("\r"); ReadByte(); continue; }
          if (b == 'n') { sb.append("\n"); ReadByte(); continue; }
          if (b == 't') { sb.append("\t"); ReadByte(); continue; }
          if (b == '"') { sb.append("\""); ReadByte(); continue; }
          if (b == 'f') { sb.append("\f"); ReadByte(); continue; }
          if (b == 'b') { sb.append("\b"); ReadByte(); continue; }
          if (b == '/') { sb.append("/"); ReadByte(); continue; }

          if (b == 'u') {
            ReadByte();

            // Reads two pairs of hex digits as one 16-bit value, so "00e9" gives 0xE9. b is then
            // left on the byte after the fourth digit.
            char c = (char) ReadIntAsHex(2);
            sb.append(c);

            if (Character.isHighSurrogate(c)) {
              // skip the "\\u" of the low surrogate escape
              ReadByte();
              ReadByte();
              c = (char) ReadIntAsHex(2);
              sb.append(c);
            }
            
            continue;
          }
          
          throw new Exception("Unexpected code after \\ : "+b+" (so far read: "+sb.toString()+")");
        }else
        if ((b & 0x80) != 0) {
          // Two-byte form: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9. Continuation bytes are not
          // checked.
          if ((b & 0xE0) == 0xC0) {
            int code = (b & 0x1F) << 6;
            ReadByte();

            code |= b & 0x3F;

            sb.append((char) code);
            
            ReadByte();
            continue;
          } else if ((b & 0xF0) == 0xE0) {
            int code = (b & 0x0F) << 12;
            ReadByte();

            code |= (b & 0x3F) << 6;

            ReadByte();
            code |= b & 0x3F;

            sb.append((char) code);
            
            ReadByte();
            continue;
          } else
            throw new Exception("Usupported (4 bytes ?) utf : " + b + " (so far read: " + sb.toString()+")");
        } else {
          
          sb.append((char) b);
          ReadByte();
        } 
      }

      SkipUntilNonBlank();
    }

    /**
     * Moves the lookahead into b and loads the next byte into bb, refilling the buffer when it is
     * used up. End of stream sets bb to -1, and the following call throws.
     */
    private void ReadByte() throws Exception {
      b = bb;
      
      if (b == -1) throw new Exception("Unexpected EOF");
      
      if (bufPos >= bufLen) {

        basePos += bufLen;
        bufPos = 0;
        
        bufLen = sr.read(buf, 0, buf.length);        

        if (bufLen <= 0) {
          bb = -1;
          return;          
        }          
      }
      
      bb = buf[bufPos++] & 0x000000FF;
    }
    
    /**
     * Same step without throwing; returns whether b is a real byte rather than -1.
     */
    private boolean ReadByteAllowEOF() throws Exception {
      b = bb;
      
      if (bufPos >= bufLen) {

        basePos += bufLen;
        bufPos = 0;
        
        bufLen = sr.read(buf, 0, buf.length);
        if (bufLen <= 0) {
          bb = -1;
          return b != -1;          
        }          
      }
      
      bb = buf[bufPos++] & 0x000000FF;
      return b != -1;
    }

    /**
     * Combines cnt bytes, each written as two hex digits, most significant first: shift starts at
     * 8 for cnt 2, then 0.
     */
    private int ReadIntAsHex(int cnt) throws Exception {
      int val = 0;

      for (int shift = (cnt - 1) << 3; shift >= 0; shift -= 8) {
        val |= ReadByteAsHex() << shift;
      }

      return val;
    }

    /**
     * Maps one digit, upper-case letter or lower-case letter to its value for each nibble, and
     * advances b past both chars.
     */
    private int ReadByteAsHex() throws Exception {
      int val = (b < 'A' ? b - '0' : b < 'a' ? (b - 'A' + 10) : (b - 'a' + 10)) << 4;

      ReadByte();

      val |= b < 'A' ? b - '0' : b < 'a' ? (b - 'A' + 10) : (b - 'a' + 10);

      ReadByte();

      return val;
    }

    private long ParseLong() throws Exception {
      return ParseLong(true);
    }

    /**
     * Parses sb as a decimal integer. A negative value is built by subtracting digits, so "-12"
     * runs -1, then -1*10-2 = -12. With check false, digit validation is skipped.
     */
    private long ParseLong(boolean check) throws Exception {
      int l = sb.length();
      long ll;

      char c1 = 0;
      char c2 = 0;

      int i;

      c1 = sb.charAt(0);
      if (c1 == '-') {
        c1 = sb.charAt(1);
        
        if (check && (c1 < '0' || c1 > '9'))
          throw new Exception("Wrong format: " + sb);

        ll = -(c1 - '0');

        for (i = 2; i < l; i++) {
          c2 = sb.charAt(i);

          if (check && (c2 < '0' || c2 > '9'))
            throw new Exception("Wrong format: " + sb);

          ll = ll * 10 - (c2 - '0');
        }
      } else {        
        if (check && (c1 < '0' || c1 > '9'))
          throw new Exception("Wrong format: " + sb);

        ll = c1 - '0';
        
        for (i = 1; i < l; i++) {          
          c2 = sb.charAt(i);

          if (check && (c2 < '0' || c2 > '9') )
            throw new Exception("Wrong format: " + sb);

          ll = ll * 10 + (c2 - '0');         
        }
      }
      return ll;
    }
    
    /**
     * Consumes a number token and parses its text with ParseLong, so any dot or exponent throws.
     */
    public long ReadValueAsLong() throws Exception {
      _ReadValue(JsonS.NumValue);
      return ParseLong();
    }
    
    /**
     * Builds a tree in which objects become HashMap, arrays ArrayList, integers Long, decimals
     * Double, true and false Boolean, and JSON null Java null. A fresh reader always passes
     * SkipToData, so the tree is returned.
     */
    public static Object Json2Object(InputStream sr) throws Exception {
      JsonReader jr = new JsonReader(sr);
      
      return jr.SkipToData() ? jr._Json2Object(null) : null;
    }
    
    /**
     * Recursive descent on the current token. For a property, parent is the map being filled, and
     * the property's return value is ignored by the object loop; for a value, the local parent is
     * simply overwritten.
     */
    private Object _Json2Object(Object parent) throws Exception {
      switch (PosType()) {
        case ObjectStart:
          ReadObject();
          parent = new HashMap();
          while (PosType() != JsonS.End) {
            _Json2Object(parent);
          }
          ReadEnd();
          break;

        case CollectionStart:
          ReadCollection();
          parent = new ArrayList();
          while (PosType() != JsonS.End) {
            ((ArrayList)parent).add(_Json2Object(null));
          }
          ReadEnd();
          break;

        case PropName: 
          ((HashMap)parent).put(ReadPropName(), _Json2Object(parent));
          break;
          
        case NullValue : 
          parent = null;
          ReadNullValue();
          break;
          
        case BoolValue : 
          parent = ReadBoolValue();
          break;
          
        case NumValue: 
          String s = ReadNumValue();
          // "-3" becomes Long -3 and "2.50" becomes Double 2.5.
          if (detectPrimitiveType(s).equals(long.class)) {
            parent = Long.parseLong(s);
          } else {
            parent = Double.parseDouble(s);
          }
          
          break;
          
        case StringValue: 
          parent = ReadStringValue();
          break;

        default:
          throw new Exception("Unexpected "+PosType());
      }

      return parent;
    }
    
  }
}
