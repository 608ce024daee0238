/*
 * Checks, with services registered in an embedded framework, how ServiceUtils reads ranking, id
 * and object classes, picks the best candidate and formats properties.
 */
package org.renlavia.osgi.service_binding_utils.internal.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.renlavia.osgi.service_binding_utils.EmbeddedFelix;

public class ServiceUtilsTest {
	
	@Rule
	public final EmbeddedFelix felix = new EmbeddedFelix();
	
	/**
	 * Registers a Runnable and keeps only its reference; the registration itself is not kept, so
	 * the service stays registered until the framework stops.
	 */
	private ServiceReference<?> register(String lang, int ranking) {
		
		return felix.register(Runnable.class, () -> {}, lang, ranking).getReference();
	}

	@Test
	public void getBestCandidateTakesTheHighestRanking() {
		
		ServiceReference<?> low = register("fr", 1);
		ServiceReference<?> high = register("de", 5);
		
		assertEquals(5, ServiceUtils.getServiceRanking(high));
		// Ids grow with registration order, and the tie-break in the next test relies on this.
		assertTrue(ServiceUtils.getServiceId(low) < ServiceUtils.getServiceId(high));
		assertEquals(high, ServiceUtils.getBestCandidate(new ServiceReference[] {low, high}));
	}

	@Test
	public void getBestCandidateBreaksTiesByLowestIdAndAcceptsNoCandidates() {
		
		ServiceReference<?> first = register("fr", 3);
		ServiceReference<?> second = register("de", 3);
		
		// With equal rankings, the lower id wins even though it comes second in the array.
		assertEquals(first, ServiceUtils.getBestCandidate(new ServiceReference[] {second, first}));
		assertNull(ServiceUtils.getBestCandidate(new ServiceReference[0]));
		assertNull(ServiceUtils.getBestCandidate(null));
	}

	@Test
	public void formatServicePropertiesLeavesOutObjectClass() {
		
		ServiceReference<?> reference = register("fr", 2);
		String text = ServiceUtils.formatServiceProperties("[%s]", reference);
		
		// The %s in the format is replaced by the properties, each written as name = "value", with
		// the ranking included as text.
		assertTrue(text, text.startsWith("[") && text.endsWith("]"));
		assertTrue(text, text.contains("lang = \"fr\""));
		assertTrue(text, text.contains("service.ranking = \"2\""));
		assertFalse(text, text.contains("objectClass"));
		assertArrayEquals(new String[] {Runnable.class.getName()}, ServiceUtils.getServiceObjectClasses(reference));
	}
}
