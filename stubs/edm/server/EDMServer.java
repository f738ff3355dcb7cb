// Stand-in for the EDM database server (see README.md, "Stand-ins"). It serves the stand-in client
// library in stubs/edm/client from a plain database file (stubs/edm/database.properties): users,
// repositories and models, query schemas with their functions, web services. It does not interpret
// EXPRESS: executing a query function appends one line to the journal file, and answers one row
// holding the arguments under the formal parameter names, and the value INTEGER 0.
// Start: java stubs/edm/server/EDMServer.java <port> [database file] [journal file]
package edm.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Answers one request per connection: the acceptor thread hands each accepted socket to a new
 * thread, which reads a single line of tab-separated, URL-encoded fields (operation, user,
 * password, arguments), replies with one line of OK followed by the result fields, or, when a
 * lookup or argument check fails, with ERR, the error code and a detail, and then closes the
 * socket. Each call first compares the password with the property user.<name>, then resolves names
 * down the chain of repository, model, query schema and function, so the first missing link
 * decides the error code. A repository is known only while some model.<repository>.<model> key
 * names it, and a query schema fits a model when its queryschema.<name> value equals that model's
 * schema. Journal appends are serialized on the server object because calls run on parallel
 * threads.
 */
public class EDMServer {

	// error codes, as edm.edom3.exception.EdmiException explains them
	static final int LOGIN_REFUSED = 2, UNKNOWN_REPOSITORY = 3, UNKNOWN_MODEL = 4, UNKNOWN_QUERY_SCHEMA = 5,
			UNKNOWN_FUNCTION = 6, WRONG_ARGUMENTS = 7, FILE_ERROR = 8;

	static final long LITERAL_ENCODING = 2097152L;

	static class EdmError extends Exception {
		final int code;

		EdmError(int code, String detail) {
			super(detail);
			this.code = code;
		}
	}

	private final Properties database = new Properties();
	private final File journal;
	private final ServerSocket serverSocket;

	public EDMServer(int port, File databaseFile, File journal) throws IOException {
		try (InputStream in = new FileInputStream(databaseFile)) {
			database.load(in);
		}
		this.journal = journal;
		journal.getAbsoluteFile().getParentFile().mkdirs();
		serverSocket = new ServerSocket(port);
		Thread acceptor = new Thread(this::accept, "EDMServer " + port);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: EDMServer <port> [database file] [journal file]");
			System.exit(2);
		}
		File databaseFile = new File(args.length > 1 ? args[1] : "stubs/edm/database.properties");
		File journal = new File(args.length > 2 ? args[2] : "target/edm-journal.txt");
		new EDMServer(Integer.parseInt(args[0]), databaseFile, journal);
		System.out.println("EDM stand-in server on port " + args[0] + ", database " + databaseFile + ", journal " + journal);
		Thread.currentThread().join();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line = in.readLine();
			if (line == null) {
				return;
			}
			List<String> answer;
			try {
				answer = new ArrayList<>(Arrays.asList("OK"));
				answer.addAll(answer(decode(line)));
			} catch (EdmError e) {
				answer = Arrays.asList("ERR", String.valueOf(e.code), e.getMessage());
			}
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			out.write(encode(answer) + "\n");
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String encode(List<String> fields) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			line.append(i == 0 ? "" : "\t").append(URLEncoder.encode(fields.get(i) == null ? "" : fields.get(i), "UTF-8"));
		}
		return line.toString();
	}

	static String[] decode(String line) throws IOException {
		String[] fields = line.split("\t", -1);
		for (int i = 0; i < fields.length; i++) {
			fields[i] = URLDecoder.decode(fields[i], "UTF-8");
		}
		return fields;
	}

	/** Answers one call: operation, user, password, arguments. */
	List<String> answer(String[] call) throws Exception {
		String password = database.getProperty("user." + call[1]);
		if (password == null || !password.equals(call[2])) {
			throw new EdmError(LOGIN_REFUSED, call[1]);
		}
		String[] a = Arrays.copyOfRange(call, 3, call.length);
		switch (call[0]) {
		case "listModels":
			return names("model." + repository(a[0]) + ".", null);
		case "getModel":
			schemaOf(a[0], a[1]);
			return new ArrayList<>();
		case "querySchemas":
			return names("queryschema.", schemaOf(a[0], a[1]));
		case "functions":
			return names("function." + querySchema(a[0], a[1], a[2]) + ".", null);
		case "parameters":
			List<String> pairs = new ArrayList<>();
			for (String[] parameter : parameters(a[0], a[1], a[2], a[3])) {
				pairs.addAll(Arrays.asList(parameter));
			}
			return pairs;
		case "execute":
			return execute(a);
		case "listWebServices":
			List<String> entries = new ArrayList<>();
			for (String key : names("webservice.", null)) {
				String[] service = database.getProperty("webservice." + key).split(",");
				entries.addAll(Arrays.asList("QS_" + service[0], "RE_" + service[1], "MO_" + service[2], "AC_" + service[3]));
			}
			return entries;
		case "getWSDL":
			return Arrays.asList(wsdl(a[0], a[1], a[2], a[3], a[4], Long.parseLong(a[5])));
		default:
			throw new IOException("unknown operation " + call[0]);
		}
	}

	/** The names after the prefix of the keys that start with it (and, if given, have the value). */
	private List<String> names(String prefix, String value) {
		TreeSet<String> names = new TreeSet<>();
		for (String key : database.stringPropertyNames()) {
			if (key.startsWith(prefix) && (value == null || value.equals(database.getProperty(key)))) {
				names.add(key.substring(prefix.length()));
			}
		}
		return new ArrayList<>(names);
	}

	private String repository(String repository) throws EdmError {
		if (names("model." + repository + ".", null).isEmpty()) {
			throw new EdmError(UNKNOWN_REPOSITORY, repository);
		}
		return repository;
	}

	/** the express schema of a model */
	private String schemaOf(String repository, String model) throws EdmError {
		String schema = database.getProperty("model." + repository(repository) + "." + model);
		if (schema == null) {
			throw new EdmError(UNKNOWN_MODEL, repository + "." + model);
		}
		return schema;
	}

	/** a query schema of the model's express schema */
	private String querySchema(String repository, String model, String querySchema) throws EdmError {
		if (!schemaOf(repository, model).equals(database.getProperty("queryschema." + querySchema))) {
			throw new EdmError(UNKNOWN_QUERY_SCHEMA, querySchema);
		}
		return querySchema;
	}

	/** name and type code of each formal parameter of a function of the model's query schema */
	private List<String[]> parameters(String repository, String model, String querySchema, String function) throws EdmError {
		return parameters(querySchema(repository, model, querySchema), function);
	}

	private List<String[]> parameters(String querySchema, String function) throws EdmError {
		String list = database.getProperty("function." + querySchema + "." + function);
		if (list == null) {
			throw new EdmError(UNKNOWN_FUNCTION, querySchema + "." + function);
		}
		List<String[]> parameters = new ArrayList<>();
		for (String parameter : list.split(",")) {
			if (parameter.trim().length() > 0) {
				parameters.add(parameter.trim().split(":"));
			}
		}
		return parameters;
	}

	/**
	 * repository, model, query schema, function, log options, log file, maximum log size, number
	 * of file mappings, (in|out, path) per mapping, (type, value) per argument
	 */
	private List<String> execute(String[] a) throws Exception {
		List<String[]> parameters = parameters(a[0], a[1], a[2], a[3]);
		int mappings = Integer.parseInt(a[7]);
		int first = 8 + 2 * mappings;
		if ((a.length - first) / 2 != parameters.size()) {
			throw new EdmError(WRONG_ARGUMENTS, (a.length - first) / 2 + " arguments for " + parameters.size() + " parameters");
		}
		List<String> answer = new ArrayList<>(Arrays.asList("0", "0"));
		StringBuilder call = new StringBuilder(a[2] + "." + a[3] + "(");
		for (int i = 0; i < parameters.size(); i++) {
			String type = a[first + 2 * i], value = a[first + 2 * i + 1];
			if (!type.equals("21")) {
				type = parameters.get(i)[1];
				try {
					if (type.equals("0")) Long.parseLong(value);
					if (type.equals("1")) Double.parseDouble(value);
				} catch (NumberFormatException e) {
					throw new EdmError(WRONG_ARGUMENTS, parameters.get(i)[0] + "=" + value);
				}
			}
			answer.addAll(Arrays.asList(parameters.get(i)[0], type, value));
			call.append(i == 0 ? "" : ", ").append(parameters.get(i)[0]).append('=').append(value);
		}
		String line = call.append(")\n").toString();
		for (int m = 0; m < mappings; m++) {
			File file = new File(a[9 + 2 * m]);
			try {
				if (a[8 + 2 * m].equals("in")) {
					Files.readAllBytes(file.toPath());
				} else {
					Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				throw new EdmError(FILE_ERROR, file.getPath());
			}
		}
		synchronized (this) {
			try (FileWriter out = new FileWriter(journal, true)) {
				out.write(line);
			}
		}
		long options = Long.parseLong(a[4]);
		int maxLogSize = Integer.parseInt(a[6]);
		if (options != 0 && a[5].length() > 0) {
			byte[] log = ("EDM stand-in query log\noptions: " + options + "\ncall: " + line).getBytes(StandardCharsets.UTF_8);
			try (OutputStream out = new FileOutputStream(a[5])) {
				out.write(log, 0, maxLogSize > 0 ? Math.min(maxLogSize, log.length) : log.length);
			}
		}
		return answer;
	}

	private static String xsdType(String type) {
		return type.equals("0") ? "xsd:int" : type.equals("1") ? "xsd:double" : "xsd:string";
	}

	/**
	 * A WSDL 1.1 text of the query schema's functions: rpc/encoded, or document/literal with
	 * option 2097152. The service address is
	 * <server address>/earlybinding/[options_<n>/]<repository or _repository_>/<model or _model_>/QEX/<query schema>;
	 * the target namespace is the same address without the options.
	 */
	private String wsdl(String serverAddress, String repository, String model, String schema, String querySchema,
			long options) throws EdmError {
		if (repository.length() > 0 || model.length() > 0) {
			querySchema(repository, model, querySchema);
		} else if (!schema.equals(database.getProperty("queryschema." + querySchema))) {
			throw new EdmError(UNKNOWN_QUERY_SCHEMA, querySchema);
		}
		String path = (repository.length() > 0 ? repository : "_repository_") + "/"
				+ (model.length() > 0 ? model : "_model_") + "/QEX/" + querySchema;
		String namespace = serverAddress + "/earlybinding/" + path;
		String address = serverAddress + "/earlybinding/" + (options != 0 ? "options_" + options + "/" : "") + path;
		boolean literal = (options & LITERAL_ENCODING) != 0;
		String body = literal ? "<wsdlsoap:body use=\"literal\"/>"
				: "<wsdlsoap:body use=\"encoded\" namespace=\"" + namespace + "\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/>";
		StringBuilder types = new StringBuilder(), messages = new StringBuilder(), ports = new StringBuilder(),
				bindings = new StringBuilder();
		for (String function : names("function." + querySchema + ".", null)) {
			StringBuilder parts = new StringBuilder();
			for (String[] parameter : parameters(querySchema, function)) {
				parts.append(literal ? "<xsd:element name=\"" : "<wsdl:part name=\"").append(parameter[0])
						.append("\" type=\"").append(xsdType(parameter[1])).append("\"/>");
			}
			if (literal) {
				types.append("<xsd:element name=\"").append(function).append("\"><xsd:complexType><xsd:sequence>")
						.append(parts).append("</xsd:sequence></xsd:complexType></xsd:element>")
						.append("<xsd:element name=\"").append(function).append("Response\"><xsd:complexType><xsd:sequence>")
						.append("<xsd:element name=\"Response\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>");
				messages.append("<wsdl:message name=\"").append(function).append("_Request\"><wsdl:part name=\"parameters\" element=\"impl:")
						.append(function).append("\"/></wsdl:message><wsdl:message name=\"").append(function)
						.append("_Response\"><wsdl:part name=\"parameters\" element=\"impl:").append(function).append("Response\"/></wsdl:message>");
			} else {
				messages.append("<wsdl:message name=\"").append(function).append("_Request\">").append(parts)
						.append("</wsdl:message><wsdl:message name=\"").append(function)
						.append("_Response\"><wsdl:part name=\"Response\" type=\"xsd:string\"/></wsdl:message>");
			}
			ports.append("<wsdl:operation name=\"").append(function).append("\"><wsdl:input name=\"").append(function)
					.append("_Request\" message=\"impl:").append(function).append("_Request\"/><wsdl:output name=\"")
					.append(function).append("_Response\" message=\"impl:").append(function).append("_Response\"/></wsdl:operation>");
			bindings.append("<wsdl:operation name=\"").append(function).append("\"><wsdlsoap:operation soapAction=\"\"/><wsdl:input name=\"")
					.append(function).append("_Request\">").append(body).append("</wsdl:input><wsdl:output name=\"")
					.append(function).append("_Response\">").append(body).append("</wsdl:output></wsdl:operation>");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:wsdlsoap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:impl=\"" + namespace + "\" targetNamespace=\"" + namespace + "\">"
				+ (literal ? "<wsdl:types><xsd:schema targetNamespace=\"" + namespace + "\">" + types + "</xsd:schema></wsdl:types>" : "")
				+ messages + "<wsdl:portType name=\"" + querySchema + "\">" + ports + "</wsdl:portType>"
				+ "<wsdl:binding name=\"" + querySchema + "SoapBinding\" type=\"impl:" + querySchema + "\">"
				+ "<wsdlsoap:binding style=\"" + (literal ? "document" : "rpc") + "\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
				+ bindings + "</wsdl:binding>"
				+ "<wsdl:service name=\"" + querySchema + "Service\"><wsdl:port name=\"" + querySchema + "\" binding=\"impl:"
				+ querySchema + "SoapBinding\"><wsdlsoap:address location=\"" + address + "\"/></wsdl:port></wsdl:service>"
				+ "</wsdl:definitions>";
	}
}
