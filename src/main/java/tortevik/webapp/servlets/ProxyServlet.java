/*
 * Forwards HTTP requests that reach this servlet to a configured target URL and copies the
 * target's status, headers and body back to the client. init reads the target, an auth setting,
 * method and path allow-lists and a log directory from context parameters. Each doXxx handler
 * calls proxy with flags that say whether to send the request body, read the target's reply and
 * apply auth. proxy checks the request against the allow-lists through listed, builds the target
 * URL from the path info and query, copies headers both ways and streams the bodies. It then
 * appends one line per request through logToFile, which all instances serialize on a shared lock.
 */
package tortevik.webapp.servlets;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProxyServlet extends EDMBaseServlet
{

 /**
  * Base that path info and query are appended to; e.g. target T, path info /x and query a=1 give
  * T/x?a=1.
  */
 private String proxyTarget = null; 
 /**
  * Either a full Authorization value starting with "Basic ", or the keyword DefaultCredentials or
  * DefaultNetworkCredentials, which become marker headers instead; any other value adds no header.
  */
 private String proxyAuth = null; 
 /**
  * Allow-lists; null or blank admits everything (see listed).
  */
 private String proxyMethods = null; 
 private String proxyURLs = null; 
 private String logDir= null;
 /**
  * Stays null unless log.directory is non-empty, which turns file logging off.
  */
 private String logFile = null;
 /**
  * Static, so every servlet instance appending to the same file takes the same lock.
  */
 private static Object logLock = new Object();

 public void init(ServletConfig config) throws ServletException 
 {
  super.init(config);
  // Exceptions are printed and swallowed, so a failed read leaves the affected fields null.
  try{ 
   proxyTarget = config.getServletContext().getInitParameter("proxy.target");
   proxyAuth = config.getServletContext().getInitParameter("proxy.auth");
   proxyMethods = config.getServletContext().getInitParameter("proxy.methods");
   proxyURLs = config.getServletContext().getInitParameter("proxy.urls");
   logDir = config.getServletContext().getInitParameter("log.directory");
   if ((logDir!=null) && (!"".equals(logDir)))
    logFile = logDir+"/ProxyLog.log";
  } catch (Exception e) { e.printStackTrace(); }
 }

 // doInput: forward the request body; doOutput: read the target's response; doAuth: apply proxy.auth
 private void proxy(HttpServletRequest request, HttpServletResponse response, boolean doInput, boolean doOutput, boolean doAuth) throws ServletException
 {
  String pathCtx = null;
  String path0 = null;
  String path1 = null;
  String fullPath = null;
  String query = null;
  String urlToInvoke = null;
  InputStream inStream = null;
  int respCode = 0;

  try{
   pathCtx = request.getContextPath(); // the context path
   path0 = request.getServletPath(); //the path of this servlet
   path1 = request.getPathInfo(); // anything after the path route to the servlet
   // getPathInfo is null when the request maps exactly to the servlet path; the empty string keeps
   // the URL concatenation and the prefix check in listed working.
   if (path1 == null) path1 = "";
   fullPath = pathCtx + path0 + path1;
   query = request.getQueryString();

   // invoke the actual method
   urlToInvoke = proxyTarget + path1 + ((query != null) ? "?"+query : "");

   // Methods are matched whole and case-insensitively, paths by prefix; e.g. proxy.urls "/api"
   // admits "/api/x" and also "/apix". Rejected requests get 403 and are logged without contacting
   // the target.
   if (!listed(proxyMethods, request.getMethod(), false) || !listed(proxyURLs, path1, true))
   {
    respCode = HttpServletResponse.SC_FORBIDDEN;
    response.sendError(respCode);
    logToFile(Calendar.getInstance().getTime().toString()+" : "+request.getRequestURL().toString()+" -> "+urlToInvoke+" -> "+respCode+"\n");
    return;
   }

   inStream = (doInput ? request.getInputStream() : null);

       HttpURLConnection urlc = null;

       byte [] buf = null;

       InputStream is = null;

       try {
           URL url = new URL(urlToInvoke);
           urlc = (HttpURLConnection) url.openConnection();
           // Redirects are not followed, so the target's 3xx status and Location header reach the
           // client unchanged.
           urlc.setInstanceFollowRedirects(false);
           urlc.setAllowUserInteraction(false);
           urlc.setUseCaches(false);
           // The flags cross over: connection input means reading the target's reply (doOutput),
           // connection output means sending the request body (doInput).
           urlc.setDoInput(doOutput);
           urlc.setDoOutput(doInput); 

    boolean authUsed = false;

    if (doAuth && proxyAuth!=null)
    {
     System.out.println("DBG setting Authorization");
     if (proxyAuth.startsWith("Basic ") )
     {
      urlc.setRequestProperty ("Authorization", proxyAuth);
      authUsed = true;
     } else if (proxyAuth.equals("DefaultCredentials")) {
      urlc.setRequestProperty ("x-use-default-credentials", "");
     } else if (proxyAuth.equals("DefaultNetworkCredentials")) {
      urlc.setRequestProperty ("x-use-default-network-credentials", "");
     }
    }

    // Debug dump of incoming headers, with credential and cookie values masked by secret.
    Enumeration<String> DBGheaders = request.getHeaderNames();
    System.out.println("DBG headers in:");
    while (DBGheaders.hasMoreElements())
    {
     String hn = DBGheaders.nextElement();
     String hv = secret(hn) ? "***" : request.getHeader(hn);
     System.out.println("  " + hn + " = " + hv);
    }

           Enumeration<String> headers = request.getHeaderNames();
           while (headers.hasMoreElements())
            {
      String hn = headers.nextElement();
      String hv = request.getHeader(hn);
      // Host and Connection describe the hop to this server; the client's Authorization is
      // dropped, so the target sees Authorization only when proxy.auth set it. getHeader yields
      // the first value, so a repeated header passes on only once.
      if ((!"Host".equalsIgnoreCase(hn)) &&
          (!"Connection".equalsIgnoreCase(hn)) &&
          (!"Authorization".equalsIgnoreCase(hn)))
       urlc.setRequestProperty(hn, hv);
            }

           urlc.setRequestMethod(request.getMethod());
           urlc.connect();

           // Body copied in 4096-byte chunks; read returns -1 at end of stream, which ends the
           // loop.
           if (inStream != null) {
               OutputStream os = null;
               try {
                   os = urlc.getOutputStream();

                   if (buf == null)
                       buf = new byte[4096];
                   int ret;

                   ret = inStream.read(buf);
                   while (ret > 0)
                   {
                       os.write(buf, 0, ret);
                       ret = inStream.read(buf);
                   }
               } finally {
                   if (os != null)
                       try {
                           os.close();
                       } catch (Exception e) {}
               }
           }

           System.out.println("DBG invoking : "+urlToInvoke);
           // For 4xx/5xx statuses, getInputStream below throws IOException, which leads into the
           // error-stream branch.
           respCode = urlc.getResponseCode();
           System.out.println("DBG response code = "+respCode);
           response.setStatus(respCode);

     Map<String,List<String>> DBGoutHeaders = urlc.getHeaderFields();
     System.out.println("DBG headers out:");
     for (String outHn : DBGoutHeaders.keySet())
     {
      List<String> outHv = DBGoutHeaders.get(outHn);
      if (outHv.size() > 0)
       System.out.println("  "+outHn+" = "+(secret(outHn) ? "***" : outHv.get(0)));
     }

     // Only the first value of each header is passed on.
     Map<String,List<String>> outHeaders = urlc.getHeaderFields();
           for (String outHn : outHeaders.keySet())
           {
            List<String> outHv = outHeaders.get(outHn);
      // Transfer-Encoding and the status line (null name) are not passed along
      if ( (outHn != null) && (!"Transfer-Encoding".equals(outHn)) &&
           (outHv.size() > 0) )
       response.addHeader(outHn, outHv.get(0));
           }

           is = urlc.getInputStream();
           OutputStream os = response.getOutputStream();

           if (buf == null)
                       buf = new byte[4096];
                   int ret = is.read(buf);
                   while (ret > 0)
                   {
                       os.write(buf, 0, ret);
                       ret = is.read(buf);
                   }
                   is.close();
                   is = null;
                   os.close();
       } catch (IOException x) {
     try{
      if (is != null) is.close();
     } catch (Exception e) {}
           try {
                       InputStream es = urlc.getErrorStream();
       if (es != null)
       {
        // the target's error answer is passed on with its status and headers
        OutputStream os = response.getOutputStream();
        if (buf == null)
         buf = new byte[4096];
        int ret = es.read(buf);
               while (ret > 0)
               {
                   os.write(buf, 0, ret);
                   ret = es.read(buf);
               }
        es.close();
        os.close();
       }
                   } catch (Exception e) { }
           // Below 400, including 0 when no status was received, the failure is rethrown and
           // turned into a 500 by the outer catch.
           if (respCode < 400)
           throw new ServletException(x);   
       }

  } catch (Exception ex) {
   // Any failure, including the rethrow above, answers 500; a failing sendError, e.g. on a
   // committed response, is ignored.
   try{
    respCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    response.sendError(respCode);
   } catch (Exception e) { }
   System.out.println(Calendar.getInstance().getTime().toString()+" Exception - \n"+ex.toString());
  }

  // Logged with the final status, which is 500 after an exception.
  logToFile(Calendar.getInstance().getTime().toString()+" : "+request.getRequestURL().toString()+" -> "+urlToInvoke+" -> "+respCode+"\n");
 }

 // an empty list lets everything through; entries are separated by commas or white space
 private static boolean listed(String list, String value, boolean prefix)
 {
  // Null or blank list means no restriction.
  if (list == null || list.trim().length() == 0) return true;
  // Entries split on commas and white space; e.g. "GET, POST" gives GET and POST.
  for (String entry : list.trim().split("[\\s,]+"))
   if (prefix ? value.startsWith(entry) : value.equalsIgnoreCase(entry)) return true;
  return false;
 }

 // header values kept out of the debug output
 private static boolean secret(String headerName)
 {
  // matches needs the whole name to fit, so Authorization, Proxy-Authorization, Cookie and
  // Set-Cookie in any case are masked, but names that only contain them are not.
  return headerName != null && headerName.matches("(?i)(proxy-)?authorization|(set-)?cookie");
 }

 private void logToFile(String msg)
 {
  if (logFile == null) return; // don't write log file

  // The file is opened in append mode and closed for each message.
  synchronized(logLock)
  {
   FileWriter log = null;
   try{
    log = new FileWriter(logFile, true);
    log.write(msg);
    log.close();
   } catch(Exception ignored) { if (log != null) {try{log.close();}catch(Exception i){}}}
  }
 }

 public void doOptions(HttpServletRequest request, HttpServletResponse response)
  throws java.io.IOException, ServletException
 {
  // OPTIONS reads the reply but applies no configured auth.
  proxy(request, response, false, true, false);  
 }

 public void doHead(HttpServletRequest request, HttpServletResponse response)
  throws java.io.IOException, ServletException
 {
  // HEAD and GET send no request body.
  proxy(request, response, false, true, true);  
 }

 public void doGet(HttpServletRequest request, HttpServletResponse response)
  throws java.io.IOException, ServletException
 {
  proxy(request, response, false, true, true);  
 }

 public void doPost(HttpServletRequest request, HttpServletResponse response)
  throws java.io.IOException, ServletException
 {
  // Only POST forwards the request body.
  proxy(request, response, true, true, true);
 }

}
