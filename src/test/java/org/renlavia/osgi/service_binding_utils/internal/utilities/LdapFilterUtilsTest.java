/*
 * Checks the LDAP filter strings that LdapFilterUtils builds from property dictionaries, from
 * range values and around service class names, by comparing them with exact expected text.
 */
package org.renlavia.osgi.service_binding_utils.internal.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class LdapFilterUtilsTest {
	
	/**
	 * Takes alternating keys and values. An odd count would read past the end of the array.
	 */
	private static Hashtable<String, String> dictionary(String... keysAndValues) {
		
		Hashtable<String, String> dictionary = new Hashtable<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			dictionary.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return dictionary;
	}

	@Test
	public void createFilterExpressionAndsOneClausePerEntry() {
		
		// The clause order follows the Hashtable's enumeration order.
		String filter = LdapFilterUtils.createFilterExpression(dictionary("p1", "v1", "p2", "v2"));
		assertTrue(filter, Arrays.asList("(&(p1=v1)(p2=v2))", "(&(p2=v2)(p1=v1))").contains(filter));
		
		// A bracketed pair is a range: [10, 50] gives one inclusive clause per bound, joined with
		// &, and the space after the comma is accepted.
		assertEquals("(&(os>=10)(os<=50))", LdapFilterUtils.createFilterExpression(dictionary("os", "[10, 50]")));
		// An empty dictionary yields the empty string rather than an empty (&) clause.
		assertEquals("", LdapFilterUtils.createFilterExpression(dictionary()));
	}

	@Test
	public void rangeValuesWithExclusiveAndOpenBounds() {
		
		// A round opening bracket makes the lower bound exclusive, written as the negation of
		// os<=10.
		assertEquals("(&(!(os<=10))(os<=50))", LdapFilterUtils.createFilterExpression(dictionary("os", "(10,50]")));
		// An empty bound adds no clause, and a single remaining clause is not wrapped in &.
		assertEquals("(os>=10)", LdapFilterUtils.createFilterExpression(dictionary("os", "[10,]")));
		assertEquals("(!(os>=50))", LdapFilterUtils.createFilterExpression(dictionary("os", "[,50)")));
	}

	@Test
	public void createServiceClassFilterExpressionOverloads() {
		
		String[] names = {"a.A", "b.B"};
		String namesFilter = "(&(objectClass=a.A)(objectClass=b.B))";
		
		assertEquals("(objectClass=a.A)", LdapFilterUtils.createServiceClassFilterExpression("a.A"));
		assertEquals("(&(objectClass=a.A)(p=v))", LdapFilterUtils.createServiceClassFilterExpression("a.A", dictionary("p", "v")));
		// A filter argument is ANDed after the objectClass clause.
		assertEquals("(&(objectClass=a.A)(p=v))", LdapFilterUtils.createServiceClassFilterExpression("a.A", "(p=v)"));
		// Several class names give one objectClass clause each, all of them required by &.
		assertEquals(namesFilter, LdapFilterUtils.createServiceClassFilterExpression(names));
		assertEquals("(&" + namesFilter + "(p=v))", LdapFilterUtils.createServiceClassFilterExpression(names, dictionary("p", "v")));
		// A bare filter is wrapped in parentheses.
		assertEquals("(&" + namesFilter + "(p=v))", LdapFilterUtils.createServiceClassFilterExpression(names, "p=v"));
	}

	@Test
	public void nullArgumentsAreRejected() {
		
		assertThrows(IllegalArgumentException.class,
			() -> LdapFilterUtils.createServiceClassFilterExpression("a.A", (Hashtable<String, String>)null));
		assertThrows(IllegalArgumentException.class,
			() -> LdapFilterUtils.createServiceClassFilterExpression((String)null));
	}
}
