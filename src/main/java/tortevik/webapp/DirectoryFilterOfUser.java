package tortevik.webapp;

import java.io.File;
import java.io.FileFilter;

/**
 * This class represents a filter for files selection in a working directory
 * (directory of user). It contains just one method accept() which is obligatory
 * implementation for the interface FileFilter.
 * 
 */
public class DirectoryFilterOfUser implements FileFilter {

	/**
	 * <p>
	 * A part of the directory name in which user's files are. The
	 * firstPartOfDirName = "p" + user name + "_";
	 * </p>
	 */
	private String firstPartOfDirName;

	/**
	 * <p>
	 * The full name of the directory (the whole existing directory name) to
	 * get for one time.
	 * </p>
	 */
	private String fullDirName;

	/**
	 * <p>
	 * The length of firstPartOfDirName.
	 * </p>
	 */
	private int partNameLength;

	/**
	 * This constructor fills fields of class by the received parameters
	 * @param user
	 *                a part of the directory name in which user's files are
	 *                (see here the description of field firstPartOfDirName)
	 * @param fullDirName
	 *                the full directory name to match exactly, or null
	 */
	public DirectoryFilterOfUser(String user, String fullDirName) {
		// The prefix for user "ann" is "pann_", so partNameLength is 5; a null user gives the
		// prefix "pnull_".
		firstPartOfDirName = "p" + user + "_";
		partNameLength = firstPartOfDirName.length();
		this.fullDirName = fullDirName;
	}

	/**
	 * This is just one method of interface FileFilter. If a full directory
	 * name was given, only that name is accepted; otherwise all names
	 * beginning with the generated "p" + user + "_" are accepted.
	 */
	public boolean accept(File pathname) {
		// A given full name takes priority, and the user prefix is then not consulted at all.
		if (this.fullDirName != null) {
			return pathname.getName().equals(fullDirName);
		}

		// Only the last path element is compared, and plain files with the prefix are accepted as
		// well as directories.
		return pathname.getName().startsWith(firstPartOfDirName);
	}

}
