package tortevik.webapp.servlets;

/**
 * Constants shared by the JSON query classes.
 */
public class E3BasicUtils {

	/** error code of a missing, unreadable or unhandled query parameter */
	public static final int ERROR_CODE_PARAMS = -2;

}
