package tortevik.webapp.servlets;

import edm.server.EDMServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;

/**
 * Starts what a job needs as its users start it: the EDM stand-in server with its database, and the
 * web application in Jetty with its own web.xml, in a webapp folder of its own. Settings given to
 * start() are laid over web.xml's, as an override descriptor. Each test class runs in a JVM of its
 * own (see pom.xml), since the servlets keep static state.
 */
public abstract class WebAppTest {

	protected static File webappDir;
	protected static File journal;
	protected static int edmPort;
	protected static String base;
	private static Server jetty;
	private static List<EDMServer> edmServers = new ArrayList<EDMServer>();

	/** Settings are name=value pairs; edm.port is set to the stand-in server started here. */
	protected static void start(String... settings) throws Exception {
		webappDir = Files.createTempDirectory(new File("target").toPath(), "webapp").toFile();
		new File(webappDir, "WEB-INF").mkdirs();
		Files.copy(new File("src/main/webapp/WEB-INF/web.xml").toPath(), new File(webappDir, "WEB-INF/web.xml").toPath(),
			StandardCopyOption.REPLACE_EXISTING);
		journal = new File(webappDir, "edm-journal.txt");
		edmPort = startEdmServer(journal);

		StringBuilder override = new StringBuilder("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">");
		override.append(param("edm.port", String.valueOf(edmPort)));
		for (String setting : settings) {
			int eq = setting.indexOf('=');
			override.append(param(setting.substring(0, eq), setting.substring(eq + 1)));
		}
		File overrideFile = new File(webappDir, "override-web.xml");
		Files.write(overrideFile.toPath(), override.append("</web-app>").toString().getBytes(StandardCharsets.UTF_8));

		jetty = new Server(0);
		WebAppContext context = new WebAppContext(webappDir.getPath(), "/TORTEVIK");
		context.setOverrideDescriptor(overrideFile.getPath());
		context.setThrowUnavailableOnStartupException(true);
		jetty.setHandler(context);
		jetty.start();
		base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/TORTEVIK";
	}

	private static String param(String name, String value) {
		return "<context-param><param-name>" + name + "</param-name><param-value>" + value.replace("&", "&amp;").replace("<", "&lt;")
			+ "</param-value></context-param>";
	}

	/** Starts one more EDM stand-in server, with the stand-in database, on a free port. */
	protected static int startEdmServer(File journal) throws Exception {
		int port = freePort();
		edmServers.add(new EDMServer(port, new File("stubs/edm/database.properties"), journal));
		return port;
	}

	protected static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A local HTTP server on a free port, for the web application to call; answers its port. */
	protected static int serve(HttpHandler handler) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", handler);
		server.start();
		httpServers.add(server);
		return server.getAddress().getPort();
	}

	private static List<HttpServer> httpServers = new ArrayList<HttpServer>();

	/** A test resource's text. */
	protected static String resource(String name) throws Exception {
		return new String(Files.readAllBytes(new File("src/test/resources/" + name).toPath()), StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (jetty != null) {
			jetty.stop();
		}
		for (HttpServer server : httpServers) {
			server.stop(0);
		}
		for (EDMServer server : edmServers) {
			server.close();
		}
	}

	/** An answer of the web application. */
	protected static class Reply {
		public int status;
		public String body;
		public HttpURLConnection connection;
	}

	protected static Reply request(String method, String path, String body, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
		connection.setRequestMethod(method);
		for (int i = 0; i + 1 < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply reply = new Reply();
		reply.connection = connection;
		reply.status = connection.getResponseCode();
		InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		reply.body = in == null ? "" : read(in);
		return reply;
	}

	protected static Reply get(String path) throws Exception {
		return request("GET", path, null);
	}

	protected static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The lines of a file, such as the EDM stand-in server's journal. */
	protected static List<String> lines(File file) throws Exception {
		return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	/** Waits up to the given time for the condition. */
	protected static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(200);
		}
		return true;
	}
}
