package org.renlavia.osgi.service_binding_utils.internal.utilities;

/**
 * Public class that provides static utility methods for strings.
 * 
 */
public final class StringUtils {
	
	/**
	 * Private constructor (this class can not be instantiated).
	 */
	private StringUtils() {}
	
	/**
	 * Checks if a string has text.
	 * 
	 * @param str The string to be checked.
	 * @return False if <code>str</code> is NULL, empty or blank, otherwise true.
	 */
	public static boolean hasText(String str){
		
		// trim() strips leading and trailing characters up to U+0020, so " \t" counts as having no
		// text.
		return (str != null) && (str.trim().length() > 0);
	}
}
