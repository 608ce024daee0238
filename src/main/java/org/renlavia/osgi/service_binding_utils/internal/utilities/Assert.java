package org.renlavia.osgi.service_binding_utils.internal.utilities;

import java.util.Dictionary;

/**
 * Public class that provides static utility methods for argument validation.
 * 
 * 
 */
public final class Assert {
	
	/**
	 * Private constructor (this class can not be instantiated).
	 */
	private Assert() {}
	
	/**
	 * Checks if a parameter is not null.
	 * 
	 * @param value The parameter to be checked.
	 * @param errorMessage The error message thrown if <code>value</code> is NULL.
	 * @throws IllegalArgumentException if <code>value</code> is NULL.
	 */
	public static void notNull(Object value, String errorMessage){
		
		if(value == null){
			throw new IllegalArgumentException(errorMessage);
		}
	}
	
	/**
	 * Checks if a string is empty or blank or null.
	 * 
	 * @param str The parameter to be checked.
	 * @param errorMessage The error message thrown if <code>str</code> is empty.
	 * @throws IllegalArgumentException if <code>str</code> is NULL or blank or empty.
	 */
	public static void notEmpty(String str, String errorMessage){
		
		// Blank strings are rejected as well as null and empty ones.
		if(!StringUtils.hasText(str)){
			throw new IllegalArgumentException(errorMessage);
		}
	}
	
	/**
	 * Checks if an array is empty or null.
	 * 
	 * @param array The parameter to be checked.
	 * @param errorMessage The error message thrown if <code>array</code> is null or empty.
	 * @throws IllegalArgumentException if <code>array</code> is NULL or empty.
	 */
	public static void notEmpty(Object[] array, String errorMessage){
		
		// A null check comes first so that length is never read on null.
		if((array == null) || (array.length == 0)){
			throw new IllegalArgumentException(errorMessage);
		}
	}
	
	/**
	 * Checks if a dictionary is empty or null.
	 * 
	 * @param dictionary The parameter to be checked.
	 * @param errorMessage The error message thrown if <code>dictionary</code> is null or empty.
	 * @throws IllegalArgumentException if <code>dictionary</code> is NULL or empty.
	 */
	public static void notEmpty(Dictionary<String, String> dictionary, String errorMessage){
		
		// Only the entry count is checked; individual values are not inspected.
		if((dictionary == null) || (dictionary.size() == 0)){
			throw new IllegalArgumentException(errorMessage);
		}
	}
}
