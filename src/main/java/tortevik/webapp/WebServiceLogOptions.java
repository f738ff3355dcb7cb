package tortevik.webapp;

/**
 * this class is used to handle options needed while logging the web service
 */
public class WebServiceLogOptions {

	// flag values, in the same order as optionNames
	final private static long [] optionNumbers = { 
		262144L, 2097152L, 1073741824L, 67108864L, 4194304L, 268435456L,
		8388608L, 134217728L, 16777216L, 4096L, 512L, 2048L, 1024L,
		131072L, 2147483648L, 16384L };
	
	/**
	 * Both arrays must keep the same length and matching order, since both methods use one index j
	 * for them.
	 */
	private static final String[] optionNames = { 
		"LOG_AGGREGATE_CONTENTS", "LOG_ASSIGNMENTS", "LOG_CONDITIONS",
		"LOG_EXPRESSIONS", "LOG_ERRORS", "LOG_FUNCTIONS",
		"LOG_INSTANCE_CREATION", "LOG_ITERATIONS", "LOG_PREDEF_FUNCTIONS",
		"LOG_QUERY_SCHEMA_ONLY", "LOG_RULE_RESULT", "LOG_RULE_SCHEMA_ONLY",
		"LOG_TIME_USED", "LOG_WARNINGS", "FULL_LOG", "START_LOG" };

	/**
	 * This method calculates the flags (option) as a combination of selected
	 * options
	 * 
	 * @param actualOptionNames
	 *                the names of a logging options for which flags to be
	 *                combined
	 * 
	 * @return the combined flags as a long 
	 * Algorithm: 
	 * the outer cycle is to go through all the names of options to
	 * check: are they in an array optionNames.  the inner loop is to find name
	 * from collection arrays for currentName
	 */
	public static long setOptions(String[] actualOptionNames) {

		// Names match ignoring case; unknown names are ignored, duplicates set the same flag
		// again, and an empty array gives 0. A null element throws NullPointerException.
		long options = 0L;
		for (int i = 0; i < actualOptionNames.length; i++) {
			int j = 0;
			while (j < optionNames.length
					&& !actualOptionNames[i]
							.equalsIgnoreCase(optionNames[j])) {
				j++;
			}
			if (j < optionNames.length) {
				options |= optionNumbers[j];
			}
		}
		return options;
	}

	/**
	 * This method builds HTML checkbox inputs, one per logging option, for
	 * a form
	 * 
	 * @param namesOfCheckedOptions
	 *                the names of logging options which are to be shown
	 *                as checked; may be null
	 * 
	 * @return String with the HTML checkbox inputs
	 */
	public static String printCheckboxesForForm(String[] namesOfCheckedOptions) {
		boolean[] checkedOptions = new boolean[optionNumbers.length];
		int i = 0;
		for (i = 0; i < checkedOptions.length; i++) {
			checkedOptions[i] = false;
		}

		// A null array leaves all boxes unchecked; unknown names are ignored.
		if (namesOfCheckedOptions != null) {
			for (i = 0; i < namesOfCheckedOptions.length; i++) {
				int j = 0;
				while (j < optionNames.length
						&& !namesOfCheckedOptions[i]
								.equalsIgnoreCase(optionNames[j])) {
					j++;
				}
				if (j < optionNames.length) {
					checkedOptions[j] = true;
				}
			}
		}

		StringBuffer chb = new StringBuffer();
		// One box is written per option in table order. All boxes share the name "option", so a
		// submitted form yields names that setOptions accepts.
		for (i = 0; i < optionNumbers.length; i++) {
			chb
			.append("<input type=\"checkbox\" name=\"option\" value=\"");
			chb.append(optionNames[i]);
			chb.append("\"");
			if (checkedOptions[i]) {
				chb.append(" checked");
			}
			chb.append(">");
			chb.append(optionNames[i]);
			chb.append("<br>");
		}

		return chb.toString();
	}
}
