/*
 * Checks, against an embedded framework, how MultipleServicesBinder passes the matching Runnable
 * services to setter methods of the test itself, which record every argument in received. Each
 * test registers or unregisters services and then compares the recorded calls, so the order of the
 * list is the order of the setter calls.
 */
package org.renlavia.osgi.service_binding_utils.internal.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.renlavia.osgi.service_binding_utils.BindingOptions;
import org.renlavia.osgi.service_binding_utils.EmbeddedFelix;
import org.renlavia.osgi.service_binding_utils.internal.utilities.LdapFilterUtils;

public class MultipleServicesBinderTest {
	
	/**
	 * Matches every service registered under Runnable, whatever its lang or ranking.
	 */
	private static final String FILTER = LdapFilterUtils.createServiceClassFilterExpression(Runnable.class.getName());
	
	@Rule
	public final EmbeddedFelix felix = new EmbeddedFelix();
	
	private final List<Object> received = new ArrayList<Object>();
	
	public void setServices(Runnable[] services) {
		
		received.add(services);
	}
	
	public void setService(Runnable service) {
		
		received.add(service);
	}

	@Test
	public void bindsAllServicesSortedUntilStopped() throws Exception {
		
		// Sorts by the lang property, descending.
		BindingOptions options = new BindingOptions();
		// Clones first so that the sort reorders a copy and leaves the array passed in unchanged.
		options.setSorter(serviceRefs -> {
			ServiceReference[] sorted = serviceRefs.clone();
			Arrays.sort(sorted, Comparator.comparing(serviceRef -> (String)serviceRef.getProperty("lang")));
			// Arrays.asList is a view backed by sorted, so reversing the list reverses the array
			// itself: the ascending de, fr becomes fr, de.
			Collections.reverse(Arrays.asList(sorted));
			return sorted;
		});
		Runnable de = () -> {};
		Runnable fr = () -> {};
		MultipleServicesBinder binder = new MultipleServicesBinder(
			this, getClass().getMethod("setServices", Runnable[].class), felix.getBundleContext(), FILTER, options);
		
		ServiceRegistration<Runnable> deRegistration = felix.register(Runnable.class, de, "de", 0);
		ServiceRegistration<Runnable> frRegistration = felix.register(Runnable.class, fr, "fr", 0);
		frRegistration.unregister();
		binder.stop();
		felix.register(Runnable.class, () -> {}, "it", 0);
		
		// Construction, two registrations and one unregistration give four calls, and the it
		// service registered after stop adds none. With no service yet, the first call receives an
		// empty array rather than null.
		assertEquals(4, received.size());
		assertArrayEquals(new Runnable[0], (Runnable[])received.get(0));
		assertArrayEquals(new Runnable[] {de}, (Runnable[])received.get(1));
		assertArrayEquals(new Runnable[] {fr, de}, (Runnable[])received.get(2));
		assertArrayEquals(new Runnable[] {de}, (Runnable[])received.get(3));
		// Each update and the stop release the services obtained before.
		assertNull(deRegistration.getReference().getUsingBundles());
	}

	@Test
	public void aSetterWithoutAnArrayParameterReceivesNull() throws Exception {
		
		felix.register(Runnable.class, () -> {}, "fr", 0);
		// Uses the constructor without options. Building the binder makes one call, and because
		// setService takes a single Runnable rather than an array, it receives null even though a
		// service matches.
		new MultipleServicesBinder(this, getClass().getMethod("setService", Runnable.class), felix.getBundleContext(), FILTER);
		
		assertEquals(1, received.size());
		assertNull(received.get(0));
	}
}
