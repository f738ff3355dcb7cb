// Stand-in for the EDM client library (see README.md, "Stand-ins"): a context of the stand-in EDM
// server (stubs/edm/server/EDMServer.java). login only keeps the credentials; every call carries
// them and the server checks them then. A call is one line of tab-separated, URL-encoded fields
// over TCP, answered by one line: OK and the results, or ERR, an error code and a detail.
package edm.edom3;

import edm.edom3.exception.EdmiException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

public class EDMRemoteContext implements EDMContext, EDMContextSSO {

	private final String name;
	private final EDMCommunication communication = new EDMCommunication();
	private String user;
	private String password;

	EDMRemoteContext(String name) {
		this.name = name;
	}

	public EDMCommunication communication() {
		return communication;
	}

	public void login(String user, String group, String password) throws EdmiException {
		this.user = user;
		this.password = password;
	}

	public void loginSSO(String user, String group) throws EdmiException {
		login(user, group, null);
	}

	public void logout() throws EdmiException {
		user = null;
		password = null;
	}

	public EDMDataFactory getDataFactory() {
		return new EDMDataFactory(this);
	}

	public EDMWorkerFactory getWorkerFactory() {
		return new EDMWorkerFactory(this);
	}

	/** Sends one call to the server and answers its results. */
	String[] call(String operation, String... args) throws EdmiException {
		if (user == null) {
			throw new EdmiException(EdmiException.NOT_LOGGED_IN, name);
		}
		String host = communication.getAttrBN("host");
		String port = communication.getAttrBN("port");
		EDMInterface.getEDMTrace().trace(name + " " + host + ":" + port + " " + operation + " " + Arrays.toString(args));
		String[] fields = new String[args.length + 3];
		fields[0] = operation;
		fields[1] = user;
		fields[2] = password;
		System.arraycopy(args, 0, fields, 3, args.length);
		String answer;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 10000);
			socket.setSoTimeout(60000);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			out.write(encode(fields) + "\n");
			out.flush();
			answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
		} catch (IOException | RuntimeException e) {
			throw new EdmiException(EdmiException.SERVER_NOT_ANSWERING, host + ":" + port + " " + e);
		}
		if (answer == null) {
			throw new EdmiException(EdmiException.SERVER_NOT_ANSWERING, host + ":" + port);
		}
		String[] results = decode(answer);
		if (results[0].equals("ERR")) {
			throw new EdmiException(Integer.parseInt(results[1]), results[2]);
		}
		return Arrays.copyOfRange(results, 1, results.length);
	}

	static String encode(String[] fields) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			line.append(i == 0 ? "" : "\t").append(URLEncoder.encode(fields[i] == null ? "" : fields[i], "UTF-8"));
		}
		return line.toString();
	}

	static String[] decode(String line) {
		String[] fields = line.split("\t", -1);
		try {
			for (int i = 0; i < fields.length; i++) {
				fields[i] = URLDecoder.decode(fields[i], "UTF-8");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return fields;
	}
}
