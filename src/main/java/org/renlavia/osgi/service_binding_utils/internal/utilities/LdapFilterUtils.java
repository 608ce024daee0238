package org.renlavia.osgi.service_binding_utils.internal.utilities;

import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.framework.Constants;

/**
 * Utility methods for converting a Dictionary containing filter parameters into an LDAP filter expression
 * that can be used for performing service queries.
 * 
 */
public abstract class LdapFilterUtils {

/**
 * Builds an LDAP filter expression that will filter services according to service properties that have values that are contained
 * in a {@link java.util.Dictionary}. 
 * <p>For example, suppose we have a Dictionary with two key-values pairs:
 * <ul>
 * 	<li>{{"p1", "v1"}, {"p2", "v2"}}</li>
 * </ul>
 * The generated expression would be:
 * {@code (&(p1=v1)(p2=v2))}
 * <p><b>Range Filter Expressions</b></p>
 * <br>
 * If an element value contains a range indication (see {@link #isRangeValue(String)}) then a range
 * filter expression is formed for that key instead of an equality expression.
 * <br>
 * See {@link #formRangeFilterExpression(String, String)} for more info.
 * 
 * @param filterParameters The filter parameters (i.e. service property key-value pairs).
 * @return An LDAP filter expression or an empty String if there are no valid filter parameters.
 */
public static String createFilterExpression(Dictionary<String, String> filterParameters) {
		
	//Validate input
	Assert.notNull(filterParameters, "Argument 'filterParameters' can not be null");
	
	//Iterate through the keys and add one expression per non-NULL value. Also count the number of key-value pairs.
	StringBuffer filtersCombined = new StringBuffer();
	// Counts only non-null values. The count decides whether the clauses need an AND wrapper.
	int filtersCount = 0;
	Enumeration<String> keys = filterParameters.keys();
	String key = null;
	while (keys.hasMoreElements()) {
		
		key = keys.nextElement();
		
		// Dictionary.get returns null for a key with no entry; such keys add no clause.
		String value = filterParameters.get(key);
		
		if (value != null) {

			//If the value is a range special value (e.g. [value1, value2]) 
			if (isRangeValue(value)) {
				
				filtersCombined.append(formRangeFilterExpression(key, value));
			}
			else{
				// Key and value are written as given. For example, p1 with v1 gives (p1=v1).
				filtersCombined.append(String.format("(%s=%s)", key, value));
			}
			
			filtersCount++;
		}
		//Do not append NULL-valued filters
	}
	
	// Clause order follows the Dictionary's key enumeration order.
	if (filtersCount > 0) {
		//If there is only 1 key-value pair, return the generated expression as it is
		if (filtersCount == 1) {
			return filtersCombined.toString();
		}
		//If there are more than one key value pairs, they must be and-ed
		else{
			// For example, (p1=v1)(p2=v2) becomes (&(p1=v1)(p2=v2)).
			filtersCombined.insert(0, "(&");
			filtersCombined.append(")");
			return filtersCombined.toString();
		}
	}
	else{
		// An empty result means no property filter. The class-filter methods then fall back to the
		// plain objectClass filter.
		return "";
	}
}

/**
 * Builds an LDAP filter expression for filtering services based on their Java interface names.
 * <br>
 * This method simply constructs a filter expression with the {@link Constants#OBJECTCLASS} key and
 * the specified interface String as the value.
 * <br> 
 * <p>For example, for the interface {@code org.example.TestInterface} 
 * the generated expression would be:
 * {@code (objectClass=org.example.TestInterface)}
 * 
 * @param serviceClassName The interface name.
 * @return An LDAP filter expression.
 */
public static String createServiceClassFilterExpression(String serviceClassName) {
	
	// The cast selects the String overload; a bare null would be ambiguous with the Dictionary
	// overload.
	return createServiceClassFilterExpression(serviceClassName, (String)null);
}

/**
 * An overloaded version of {@link #createServiceClassFilterExpression(String, String)} which takes in also
 * service filter parameters that are used for further filtering the service instances filtered by this method.
 * 
 * @param serviceClassName See {@link #createServiceClassFilterExpression(String, String)}.
 * @param filterParameters See {@link #createServiceClassFilterExpression(String, String)}.
 * @return See {@link #createServiceClassFilterExpression(String, String)}.
 */
public static String createServiceClassFilterExpression(String serviceClassName, Dictionary<String, String> filterParameters) {
	
	// A null Dictionary throws IllegalArgumentException. An empty one yields "", giving
	// (objectClass=name).
	return createServiceClassFilterExpression(serviceClassName, createFilterExpression(filterParameters));
}

/**
 * An overloaded version of {@link #createServiceClassFilterExpression(String)} which takes in also a String 
 * containing a filter expression (LDAP) for filtering the service instances filtered by this method.
 * 
 * @param serviceClassName The interface class name.
 * @param serviceFilter An LDAP filter expression that will be combined with the objectClass filter to retrieve only a 
 * subset of the service instance of the given java interface.
 * @return An LDAP filter expression.
 * @throws IllegalArgumentException then the <code>serviceClassName</code> is NULL.
 */
public static String createServiceClassFilterExpression(String serviceClassName, String serviceFilter) {
	
	//Validate input
	Assert.notNull(serviceClassName, "Argument 'serviceClassName' can not be null");
	
	//If no filter is provided, set the filter to the <objectClass>=<serviceClassName> expression
	if (! StringUtils.hasText(serviceFilter)) {
		return String.format("(%s=%s)", Constants.OBJECTCLASS, serviceClassName);
	}
	//If a filter is provided, combine the objectClass filter with the given filter
	else{
		// serviceFilter is inserted as is and must already be parenthesised. For example, (p1=v1)
		// gives (&(objectClass=org.example.TestInterface)(p1=v1)).
		return String.format("(&(%s=%s)%s)", Constants.OBJECTCLASS, serviceClassName, serviceFilter);
	}
}

/**
 * An overloaded version of {@link #createServiceClassFilterExpression(String, String)} which accepts an array of strings 
 * instead of a single string for the service interface names.
 * 
 * @param serviceClassNames A list of objectClass names
 * @return See {@link #createServiceClassFilterExpression(String, String)}.
 */
public static String createServiceClassFilterExpression(String[] serviceClassNames) {
	
	return createServiceClassFilterExpression(serviceClassNames, (String)null);
}


/**
 * An overloaded version of {@link #createServiceClassFilterExpression(String[], String)} which takes in also
 * service filter parameters that are used for further filtering the service instances filtered by this method.
 * 
 * @param serviceClassNames See {@link #createServiceClassFilterExpression(String[], String)}.
 * @param filterParameters See {@link #createServiceClassFilterExpression(String[], String)}.
 * @return See {@link #createServiceClassFilterExpression(String[], String)}.
 */
public static String createServiceClassFilterExpression(String[] serviceClassNames, 
		Dictionary<String, String> filterParameters) {
	
	
	// Same null and empty handling as the single-name Dictionary overload.
	return createServiceClassFilterExpression(serviceClassNames, createFilterExpression(filterParameters));
}

/**
 * An overloaded version of {@link #createServiceClassFilterExpression(String[])} which takes in an argument
 * for further filtering the results of the operation based on the service instance's properties.
 * 
 * @param serviceClassNames See {@link #createServiceClassFilterExpression(String[])}.
 * @param serviceFilter See {@link #createServiceClassFilterExpression(String[])}.
 * @return See {@link #createServiceClassFilterExpression(String[])}.
 */
public static String createServiceClassFilterExpression(String[] serviceClassNames, String serviceFilter) {
	
	//Validate input
	Assert.notNull(serviceClassNames, "Argument 'serviceClass' can not be null");
	
	//Build the services names filter expression
	String classNamesFilter = createServiceInterfaceNamesFilterExpression(serviceClassNames);
	
	//Final expression not specified
	if (! StringUtils.hasText(serviceFilter)) {
		return classNamesFilter;
	}
	else{
		
		// A bare expression such as p1=v1 is wrapped to (p1=v1) so the AND gets a well-formed
		// operand.
		if (!serviceFilter.startsWith("(")){
			
			serviceFilter = 
					String.format("(%s)", serviceFilter);
		}
		
		//& the services names expression with the provided one
		return String.format("(&%s%s)", classNamesFilter, serviceFilter);
	}
}

/**
 * Constructs a simple {@link Constants#OBJECTCLASS} expression including all the service Java interface names.
 * <br>
 * <p>For example, for the interface names {@code org.example.a.ConversionService} and
 * {@code org.example.b.ConversionService} the generated expression would be:
 * {@code (&(objectClass=org.example.a.ConversionService)(objectClass=org.example.b.ConversionService))}
 * 
 * @param serviceClassNames See parent doc.
 * @return See parent doc.
 */
protected static String createServiceInterfaceNamesFilterExpression(String[] serviceClassNames) {
	
	String classNamesFilter = null;
	
	//If there are more than one interface names:
	//Prepare the AND expression containing the interfaces names
	//(&(objectClass=intf1)(objectClass=intf2))
	if (serviceClassNames.length > 1) {
		
		StringBuffer classNamesFilterBuffer = new StringBuffer();
		
		for (String serviceClassName : serviceClassNames) {
			classNamesFilterBuffer.append(String.format("(%s=%s)", Constants.OBJECTCLASS, serviceClassName));
		}

		classNamesFilter = String.format("(&%s)", classNamesFilterBuffer.toString()); 
	}
	//If we have only one interface name, we only need a single expression:
	//(objectClass=org.example.TestInterface)
	else{
		classNamesFilter = String.format("(%s=%s)", Constants.OBJECTCLASS, serviceClassNames[0]);
	}
	
	return classNamesFilter;
}

/**
 * Returns true if the tag value contains a string that starts with '[' or '(' and ends with ']' or ')'.
 * 
 * @param value The value of a service property key value pair which is used to form a Filter expression.
 * @return Returns true if the tag value contains a string that starts with '[' or '(' and ends with ']' or ')'.
 */
static boolean isRangeValue(String value) {
	
	// Only the first and last characters are tested, so a plain value such as (x) is also treated
	// as a range. An empty value throws StringIndexOutOfBoundsException.
	return ((value.charAt(0) == '[' || value.charAt(0) == '(') &&
		(value.charAt(value.length() - 1) == ']' || value.charAt(value.length() - 1) == ')'));
}

/**
 * Helper method for {@link #createFilterExpression(Dictionary)} that
 * generates a sub expression in case where the filter values contain range value expressions.
 * <br>
 * <b>Syntax:</b>
 * 
 * {@code  (<key><range-value-expr>),..}
 * 
 * <br><br>
 * Example: 
 * {@code (os=[10a,50c])} produces: (&(os>=10a)(os<=50c))
 * <br>
 * {@code (os=[10a,])} produces: (os>=10a)
 * <br>
 * {@code (os=[,10a])} produces: (os<=10a)
 * 
 * @param key The property key.
 * @param value The filter value (e.g. [10a,50b]).
 * @return See doc for {@link #createFilterExpression(Dictionary)}.
 */
static String formRangeFilterExpression(String key, String value) {
	
	//Determine if the min value will be included
	boolean minIncluded = (value.charAt(0) == '[');
	
	//Determine if the max value will be included
	boolean maxIncluded = (value.charAt(value.length() - 1) == ']');
	
	//Grab the min and max values
	String values[] = 
			value.split("[,]");
	// Splitting on the comma: [10, 50) gives "[10" and " 50)". Stripping the brackets and trimming
	// yields min 10 and max 50.
	String minValue = 
			values[0].substring(1).trim();
	// A value without a comma has no second part and throws ArrayIndexOutOfBoundsException. Text
	// after a second comma is ignored.
	String maxValue = 
			values[1].substring(0, values[1].length() - 1).trim();
	
	//Check which bounds are given
	boolean minHasValue = StringUtils.hasText(minValue);
	boolean maxHasValue = StringUtils.hasText(maxValue);
	
	StringBuffer result = new StringBuffer();
	
	String expressionPattern = null;
	
	if (minHasValue) {
		
		// LDAP filters have only >= and <=, so an exclusive bound is written as a negation. For
		// example, (10, excludes 10 with (!(os<=10)).
		expressionPattern = (minIncluded ? 
			"(%s>=%s)" : "(!(%s<=%s))");
		
		result.append(String.format(expressionPattern, key, minValue));
	}
	
	if (maxHasValue) {
		
		// For example, [10, 50) on key os ends with (!(os>=50)).
		expressionPattern = (maxIncluded ? 
			"(%s<=%s)" : "(!(%s>=%s))");
		
		result.append(String.format(expressionPattern, key, maxValue));
	}
	
	// Two bounds are ANDed: [10, 50) gives (&(os>=10)(!(os>=50))). With no bounds, as in [,], the
	// result is "".
	if (minHasValue && maxHasValue) {
		result.insert(0, "(&");
		result.append(")");
	}
	
	return result.toString();
}
}
