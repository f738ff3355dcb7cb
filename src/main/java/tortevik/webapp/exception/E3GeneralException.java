package tortevik.webapp.exception;

/**
 * An error of a JSON query, with the error code that the caller answers with.
 */
public class E3GeneralException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public E3GeneralException(int errorCode, Throwable cause, String message) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
