/*
 * Serves WSDL documents built by an EDM web service. A GET or POST supplies login credentials, a
 * query schema, and either a schema or a repository and model; the servlet logs into a fresh EDM
 * context under a new session id, asks its web service for the WSDL and writes it as the response.
 * When an accessControl parameter is present, fixed access-control schemas replace the requested
 * ones and the generated endpoint paths are rewritten to /AccessControl. The context is logged out
 * on both the success and the failure path, and errors are reported through returnSOAPException.
 */
package tortevik.webapp.servlets;

import edm.edom3.EDMContext;
import edm.edom3.EDMWebService;
import edm.edom3.util.EDMUtilities;

import tortevik.webapp.ServerConfiguration;
import tortevik.ws.model.TORTEVIKSessionTable;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet generates any WSDLs from an EDM repository
 */
public class WSDLGenerator extends TORTEVIKServlet {
	  /**
	   * Fixed rpc/encoded WSDL text describing the login, logout, setOption and xpxLogging
	   * operations; the literal token SERVER_ADDRESS stands wherever the server URL appears in the
	   * namespaces and the service location.
	   */
	  private String accessControlWsdl=
		  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
		+ "<wsdl:definitions xmlns:wsdlsoap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:impl=\"SERVER_ADDRESS/earlybinding/AccessControl\" targetNamespace=\"SERVER_ADDRESS/earlybinding/AccessControl\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\">"
		+ "<wsdl:message name=\"login_Response\">"
		+ "<wsdl:part name=\"Response\" type=\"xsd:string\" />"
		+ "</wsdl:message>"
		+ "<wsdl:message name=\"login_Request\">"
		+ "<wsdl:part name=\"user\" type=\"xsd:string\" />"
		+ "<wsdl:part name=\"group\" type=\"xsd:string\" />"
		+ "<wsdl:part name=\"password\" type=\"xsd:string\" />"
		+ "</wsdl:message>"
		+ "<wsdl:message name=\"logout_Response\">"
		+ "<wsdl:part name=\"Response\" type=\"xsd:string\" />"
		+ "</wsdl:message>"
		+ "<wsdl:message name=\"logout_Request\">"
		+ "<wsdl:part name=\"sessionId\" type=\"xsd:string\" />"
		+ "</wsdl:message>"
		+ "<wsdl:message name=\"setOption_Response\">"
		+ "<wsdl:part name=\"Response\" type=\"xsd:string\" />"
		+ "</wsdl:message>"
		+ "<wsdl:message name=\"setOption_Request\">"
		+ "<wsdl:part name=\"EDMsessionId\" type=\"xsd:string\" />"
		+ "<wsdl:part name=\"option\" type=\"xsd:string\" />"
		+ "</wsdl:message>"
		+ "<wsdl:message name=\"xpxLogging_Response\">"
		+ "<wsdl:part name=\"Response\" type=\"xsd:string\" />"
		+ "</wsdl:message>"
		+ "<wsdl:message name=\"xpxLogging_Request\">"
		+ "<wsdl:part name=\"EDMsessionId\" type=\"xsd:string\" />"
		+ "<wsdl:part name=\"action\" type=\"xsd:string\" />"
		+ "<wsdl:part name=\"option\" type=\"xsd:string\" />"
		+ "<wsdl:part name=\"maxsize\" type=\"xsd:string\" />"
		+ "</wsdl:message>"
		+ "<wsdl:portType name=\"accessControl\">"
		+ "<wsdl:operation name=\"login\" parameterOrder=\"user group password\">"
		+ "<wsdl:input name=\"login_Request\" message=\"impl:login_Request\" />"
		+ "<wsdl:output name=\"login_Response\" message=\"impl:login_Response\" />"
		+ "</wsdl:operation>"
		+ "<wsdl:operation name=\"logout\" parameterOrder=\"sessionId\">"
		+ "<wsdl:input name=\"logout_Request\" message=\"impl:logout_Request\" />"
		+ "<wsdl:output name=\"logout_Response\" message=\"impl:logout_Response\" />"
		+ "</wsdl:operation>"
		+ "<wsdl:operation name=\"setOption\" parameterOrder=\"EDMsessionId option\">"
		+ "<wsdl:input name=\"setOption_Request\" message=\"impl:setOption_Request\" />"
		+ "<wsdl:output name=\"setOption_Response\" message=\"impl:setOption_Response\" />"
		+ "</wsdl:operation>"
		+ "<wsdl:operation name=\"xpxLogging\" parameterOrder=\"EDMsessionId action option maxsize\">"
		+ "<wsdl:input name=\"xpxLogging_Request\" message=\"impl:xpxLogging_Request\" />"
		+ "<wsdl:output name=\"xpxLogging_Response\" message=\"impl:xpxLogging_Response\" />"
		+ "</wsdl:operation>"
		+ "</wsdl:portType>"
		+ "<wsdl:binding name=\"TORTEVIKSoapBinding\" type=\"impl:accessControl\">"
		+ "<wsdlsoap:binding transport=\"http://schemas.xmlsoap.org/soap/http\" style=\"rpc\" />"
		+ "<wsdl:operation name=\"login\">"
		+ "<wsdlsoap:operation soapAction=\"\" />"
		+ "<wsdl:input name=\"login_Request\">"
		+ "<wsdlsoap:body use=\"encoded\" namespace=\"SERVER_ADDRESS/earlybinding/AccessControl\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" />"
		+ "</wsdl:input>"
		+ "<wsdl:output name=\"login_Response\">"
		+ "<wsdlsoap:body use=\"encoded\" namespace=\"SERVER_ADDRESS/earlybinding/AccessControl\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" />"
		+ "</wsdl:output>"
		+ "</wsdl:operation>"
		+ "<wsdl:operation name=\"logout\">"
		+ "<wsdlsoap:operation soapAction=\"\" />"
		+ "<wsdl:input name=\"logout_Request\">"
		+ "<wsdlsoap:body use=\"encoded\" namespace=\"SERVER_ADDRESS/earlybinding/AccessControl\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" />"
		+ "</wsdl:input>"
		+ "<wsdl:output name=\"logout_Response\">"
		+ "<wsdlsoap:body use=\"encoded\" namespace=\"SERVER_ADDRESS/earlybinding/AccessControl\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" />"
		+ "</wsdl:output>"
		+ "</wsdl:operation>"
		+ "<wsdl:operation name=\"setOption\">"
		+ "<wsdlsoap:operation soapAction=\"\" />"
		+ "<wsdl:input name=\"setOption_Request\">"
		+ "<wsdlsoap:body use=\"encoded\" namespace=\"SERVER_ADDRESS/earlybinding/AccessControl\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" />"
		+ "</wsdl:input>"
		+ "<wsdl:output name=\"setOption_Response\">"
		+ "<wsdlsoap:body use=\"encoded\" namespace=\"SERVER_ADDRESS/earlybinding/AccessControl\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" />"
		+ "</wsdl:output>"
		+ "</wsdl:operation>"
		+ "<wsdl:operation name=\"xpxLogging\">"
		+ "<wsdlsoap:operation soapAction=\"\" />"
		+ "<wsdl:input name=\"xpxLogging_Request\">"
		+ "<wsdlsoap:body use=\"encoded\" namespace=\"SERVER_ADDRESS/earlybinding/AccessControl\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" />"
		+ "</wsdl:input>"
		+ "<wsdl:output name=\"xpxLogging_Response\">"
		+ "<wsdlsoap:body use=\"encoded\" namespace=\"SERVER_ADDRESS/earlybinding/AccessControl\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" />"
		+ "</wsdl:output>"
		+ "</wsdl:operation>"
		+ "</wsdl:binding>"
		+ "<wsdl:service name=\"EDMAccessControlService\">"
		+ "<wsdl:port name=\"TORTEVIK\" binding=\"impl:TORTEVIKSoapBinding\">"
		+ "<wsdlsoap:address location=\"SERVER_ADDRESS/AccessControl\" />"
		+ "</wsdl:port>"
		+ "</wsdl:service>"
		+ "</wsdl:definitions>";
	  
	  ServerConfiguration serverConfiguration; 

	  /**
	   * GET and POST share one path, so parameters may come from the query string or a form body.
	   */
	  public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		  doPost(request, response);
	  }

	  public void doPost(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {

	    boolean loggedOn = false;
	    EDMContext context = null;
	    
	    try {
	      // accessControl will bring the right schemas and query path by default
	      String[] maccessControl = request.getParameterValues("accessControl");
	      // The camel-case name wins, and the lower-case spelling is read only when the camel-case
	      // one is absent entirely; querySchema follows the same rule.
	      if (maccessControl==null) maccessControl = request.getParameterValues("accesscontrol");
	      // used to logon
	      String[] muser=request.getParameterValues("user");
	      String[] mgroup=request.getParameterValues("group");
	      String[] mpassword=request.getParameterValues("password");
	      // used to find the proper schema
	      String[] mrep=request.getParameterValues("repository");
	      String[] models=request.getParameterValues("model");
	      String[] mquerySchema=request.getParameterValues("querySchema");
	      if (mquerySchema==null) mquerySchema=request.getParameterValues("queryschema");
	      String[] mschema=request.getParameterValues("schema");
	      // used to get the options
	      String[] optionStrings = request.getParameterValues("option");

	      
	      // rehash into a single form
	      String user = null, group = null, password = null, repository = null, model = null, querySchema = null, schema = null;
	      String accessControl = null;

	      // Each parameter counts only when given exactly once; a repeated value such as
	      // user=a&user=b leaves the variable null, so for user, password or querySchema the
	      // request is then rejected below.
	      if (maccessControl!=null && maccessControl.length==1) {
	    	  accessControl = maccessControl[0];
	      }
	        
	      if (muser!=null && muser.length==1) {
	    	  user = muser[0];
	      }
	        
	      if (mgroup!=null && mgroup.length==1) {
	    	  group = mgroup[0];
	      }
	        
	      if (mpassword!=null && mpassword.length==1) {
	    	  password = mpassword[0];
	      }
	        
	      if (mrep!=null && mrep.length==1) {
	    	  repository = mrep[0];
	      }
	        
	      if (models!=null && models.length==1) {
	    	  model = models[0];
	      }
	        
	      if (mschema!=null && mschema.length==1) {
	    	  schema = mschema[0];
	      }
	        
	      if (mquerySchema!=null && mquerySchema.length==1) {
	    	  querySchema = mquerySchema[0];
	      }
	        
	      // check mandatory vars
	      ServerConfiguration serverConfiguration = getConfiguration();

	      // Bit mask built from the option values; each LITERAL_ENCODING ORs in the same flag, so
	      // repeats change nothing, and unrecognised values are ignored.
	      int options = 0;
	        
	      // options
	      if (optionStrings!=null) {
		        for (int i = 0; i < optionStrings.length; i++) {
		          if (optionStrings[i].equalsIgnoreCase("LITERAL_ENCODING")) {
		              options |= EDMUtilities.safetlyCastLongToInt(CQueryPath.LITERAL_ENCODING); // literal encoding option
		          }
		        }
	      }         
	      
	      // for QEX case
	      if (accessControl!=null) {
	    	  // Any accessControl value, even an empty string, overrides the requested query
	    	  // schema and schema, and that schema lets repository and model be absent.
	    	  querySchema = CQueryPath.EDMACCESSCONTROL_WSDL_QUERYSCHEMA;
	    	  schema = CQueryPath.EDMACCESSCONTROL_WSDL_EXPRESSCHEMA; // THIS MUST BE USED FOR EDMACCESSCONTROL (nothing to do with expressions)
	      }
	        
	      // Requires user, password and querySchema, plus either schema or both repository and
	      // model; group is optional. For example, no schema with repository set and model missing
	      // is rejected here.
	      if (user==null || password==null || querySchema==null || (schema==null && (repository==null || model==null))) {
	    	  replyWithError(response, WRONG_PARAMETERS);
	    	  return;
	      }

	      // large numbers, and the login number within one millisecond, keep ids apart during bursting activity
	      String sessionId = "p"+user+System.currentTimeMillis()+"_"+TORTEVIKSessionTable.getNewLoginNumber();
	      // loggedOn is set after the context exists and before login, so a login that throws
	      // still gets a logout in the catch, and the catch never calls logout on a null context.
	      context = buildServerContext(sessionId);
	      loggedOn = true;
	      context.login(user, group, password);
	        
	      EDMWebService tortevik = context.getWorkerFactory().getWebService(null, null);
	      String srvAdr = serverConfiguration.getServerAddress();
	      // Without a configured address the base is cut from the request URL at /WSDLGenerator,
	      // so a URL ending in /app/WSDLGenerator gives one ending in /app. If that segment is not
	      // in the URL, indexOf returns -1, substring throws, and the catch reports a SOAP error.
	      if (srvAdr==null || srvAdr.length()==0) {
	          srvAdr = request.getRequestURL().toString();
		      srvAdr = srvAdr.substring(0, srvAdr.indexOf("/WSDLGenerator"));
	      }
	        
	      tortevik.setServerAddress(srvAdr);
	        
	      // AccessControl will bring the right schemas and query path by default
	      String ret = tortevik.getWSDL(repository, model, schema, querySchema, null, options);
	      // replaceAll reads its first argument as a regular expression. The two rewrites match
	      // different path forms, the plain one and the one with an options segment, so their
	      // order does not matter; the second keeps literal encoding by adding it as an option
	      // query.
	      if (accessControl!=null) {
	    	  // high way!!
	    	  ret = ret.replaceAll("/earlybinding/"+"_repository_"+"/"+"_model_"+"/QEX/"+CQueryPath.EDMACCESSCONTROL_WSDL_QUERYSCHEMA, "/AccessControl");
	    	  ret = ret.replaceAll("/earlybinding/"+"options_2097152"+"/"+"_repository_"+"/"+"_model_"+"/QEX/"+CQueryPath.EDMACCESSCONTROL_WSDL_QUERYSCHEMA, "/AccessControl?option=LITERAL_ENCODING");
	      }

	      // Logout runs only after the WSDL has been written and flushed.
	      PrintWriter replyWriter = response.getWriter();
	      replyWriter.print(ret);
	      replyWriter.flush();
	      context.logout();
	    } catch(Exception ex) {
	    	// If logout or the SOAP error reply itself fails, the failure is wrapped in
	    	// ServletException and passed to the container.
	    	try {
		    	if (loggedOn) context.logout();
	    		returnSOAPException(ex, response);
	    	} catch (Exception exx) {
	    		throw new ServletException(exx);
	    	}
	    }
	  }

	  /**
	   * Writes repository, model and query schema joined by dots, e.g. R, M and Q give R.M.Q; an
	   * IOException is printed and not rethrown.
	   */
	  private void replyWithEDMWSDL(HttpServletResponse response, String repository,
		String model, String querySchema) {
		String reply = repository+"."+model+"."+querySchema;
		try {
			response.getWriter().print(reply);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
