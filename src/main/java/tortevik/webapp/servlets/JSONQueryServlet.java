package tortevik.webapp.servlets;

import edm.edom3.exception.EdmiException;

import tortevik.webapp.exception.E3GeneralException;
import tortevik.ws.model.TORTEVIKSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON access to the query function named by the path info
 * /<repository>/<model>/<query schema>/<function>, in the EDM context of the SOAP login session
 * named by the parameter sessionId: GET answers its formal parameters, POST runs it with the JSON
 * object of the body as arguments and answers the rows.
 */
public class JSONQueryServlet extends TORTEVIKServlet {

	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		query(request, response, null);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		// the body is read first, before any parameter lookup can take it as a form
		query(request, response, new JSONObject(new JSONTokener(request.getReader())));
	}

	private void query(HttpServletRequest request, HttpServletResponse response, JSONObject arguments)
		throws IOException, ServletException {
		String sessionId = request.getParameter("sessionId");
		TORTEVIKSession session = (sessionId == null) ? null : getEDMSession(sessionId);
		if (session == null) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			response.getWriter().print("Invalid sessionid");
			return;
		}
		try {
			E3JSONQuery2 query = new E3JSONQuery2(session.getContext());
			query.setQueryPath(new CQueryPath(request, response));
			String answer = (arguments != null)
				? query.executeJSONQuery2(query.prepareJSONArgs2(arguments)).toString()
				: query.getFormalParametersAsJSON().toString();
			response.setContentType("application/json");
			response.getWriter().print(answer);
		} catch (E3GeneralException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().print(e.getErrorCode() + ": " + e.getMessage());
		} catch (EdmiException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().print(e.getMessage());
		}
	}
}
