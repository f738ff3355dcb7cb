// Stand-in for the EDM client library (see README.md, "Stand-ins"): an error of the EDM server or of the connection to it.
package edm.edom3.exception;

public class EdmiException extends Exception {

	private static final long serialVersionUID = 1L;

	// the codes the stand-in server answers with (stubs/edm/server/EDMServer.java), and the client's own
	public static final int SERVER_NOT_ANSWERING = 1;
	public static final int NOT_LOGGED_IN = 9;

	private static final String[] ERROR_TEXTS = {
		"No error",
		"The EDM server does not answer",
		"Wrong user name or password",
		"Unknown repository",
		"Unknown model",
		"Unknown query schema",
		"Unknown query function",
		"Wrong arguments for the query function",
		"A mapped file cannot be read or written",
		"Not logged in" };

	private final int errorCode;

	public EdmiException(int errorCode, String detail) {
		super(getErrorText(errorCode) + (detail == null || detail.length() == 0 ? "" : ": " + detail));
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public static String getErrorText(int errorCode) {
		return (errorCode >= 0 && errorCode < ERROR_TEXTS.length) ? ERROR_TEXTS[errorCode] : "EDM error " + errorCode;
	}
}
