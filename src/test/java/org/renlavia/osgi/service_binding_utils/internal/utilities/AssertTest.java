/*
 * Checks that the Assert checks throw IllegalArgumentException for null or empty input and return
 * normally for input with content.
 */
package org.renlavia.osgi.service_binding_utils.internal.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class AssertTest {
	
	private static void assertRejected(ThrowingRunnable check) {
		
		// Requires exactly the message that was given, so each check passes its message through
		// unchanged.
		assertEquals("bad", assertThrows(IllegalArgumentException.class, check).getMessage());
	}

	@Test
	public void checksRejectBadInputWithTheirMessage() {
		
		assertRejected(() -> Assert.notNull(null, "bad"));
		// The casts select the String, array and Hashtable overloads for a null argument.
		assertRejected(() -> Assert.notEmpty((String)null, "bad"));
		assertRejected(() -> Assert.notEmpty("", "bad"));
		// Text made only of whitespace counts as empty.
		assertRejected(() -> Assert.notEmpty(" \t", "bad"));
		assertRejected(() -> Assert.notEmpty((Object[])null, "bad"));
		assertRejected(() -> Assert.notEmpty(new Object[0], "bad"));
		assertRejected(() -> Assert.notEmpty((Hashtable<String, String>)null, "bad"));
		assertRejected(() -> Assert.notEmpty(new Hashtable<String, String>(), "bad"));
	}

	@Test
	public void checksPassGoodInput() {
		
		Hashtable<String, String> dictionary = new Hashtable<String, String>();
		dictionary.put("k", "v");
		
		Assert.notNull("x", "bad");
		Assert.notEmpty("x", "bad");
		Assert.notEmpty(new Object[] {"x"}, "bad");
		Assert.notEmpty(dictionary, "bad");
	}
}
