package tortevik.webapp.exception;

/**
 * Thrown when the server configuration is not valid.
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 1L;

}
