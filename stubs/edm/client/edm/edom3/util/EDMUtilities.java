// Stand-in for the EDM client library (see README.md, "Stand-ins").
package edm.edom3.util;

public class EDMUtilities {

	/** The value as an int, held to the int range. */
	public static int safetlyCastLongToInt(long value) {
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
	}
}
