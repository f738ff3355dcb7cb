package tortevik.webapp.servlets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The query a request addresses: repository, model, query schema and function, read from the
 * request's path info /<repository>/<model>/<query schema>/<function> (parts may be absent), and
 * the query options of the call.
 */
public class CQueryPath {

	/** query schema of the access-control service */
	public static final String EDMACCESSCONTROL_WSDL_QUERYSCHEMA = "EDMAccessControl";

	/** schema the access-control WSDL is generated from */
	public static final String EDMACCESSCONTROL_WSDL_EXPRESSCHEMA = "EDMACCESSCONTROL";

	/** namespace of the access-control types, such as fileTransferInfo */
	public static final String EDMACCESSCONTROL_WSDL_URL = "urn:EDMAccessControl";

	/** query option for literal (document/literal) encoding */
	static final long LITERAL_ENCODING = 2097152L;

	public HttpServletRequest request;
	public HttpServletResponse response;

	private String[] names = new String[4];
	private long queryOptions = 0L;

	public CQueryPath(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
		String pathInfo = request.getPathInfo();
		if (pathInfo != null) {
			String[] parts = pathInfo.substring(1).split("/");
			for (int i = 0; i < parts.length && i < names.length; i++) {
				if (parts[i].length() > 0) {
					names[i] = parts[i];
				}
			}
		}
	}

	public String getRepositoryName() { return names[0]; }
	public String getModelName() { return names[1]; }
	public String getQuerySchemaName() { return names[2]; }
	public String getQueryFunctionName() { return names[3]; }

	public long getQueryOptions() { return queryOptions; }

	public void setLiteralEncoding(boolean literal) {
		queryOptions = literal ? (queryOptions | LITERAL_ENCODING) : (queryOptions & ~LITERAL_ENCODING);
	}

	public boolean hasLiteralEncoding() {
		return (queryOptions & LITERAL_ENCODING) != 0;
	}

	/**
	 * The namespace of literal replies: the address the service was called at, which the WSDL of
	 * the same service names as its targetNamespace.
	 */
	public String getWsdlUrl() {
		return request.getRequestURL().toString();
	}
}
