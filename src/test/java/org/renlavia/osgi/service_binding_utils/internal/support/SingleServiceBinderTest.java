/*
 * Checks how SingleServiceBinder passes the best matching Runnable to a setter of the test, which
 * records every argument in received. It also checks that failures during construction surface as
 * ServiceBinderException.
 */
package org.renlavia.osgi.service_binding_utils.internal.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.renlavia.osgi.service_binding_utils.EmbeddedFelix;
import org.renlavia.osgi.service_binding_utils.ServiceBinderException;
import org.renlavia.osgi.service_binding_utils.internal.utilities.LdapFilterUtils;

public class SingleServiceBinderTest {
	
	private static final String FILTER = LdapFilterUtils.createServiceClassFilterExpression(Runnable.class.getName());
	
	@Rule
	public final EmbeddedFelix felix = new EmbeddedFelix();
	
	private final List<Runnable> received = new ArrayList<Runnable>();
	
	public void setService(Runnable service) {
		
		received.add(service);
	}
	
	public void setServiceFailing(Runnable service) {
		
		throw new IllegalStateException("refused");
	}

	@Test
	public void bindsTheBestServiceUntilStopped() throws Exception {
		
		Runnable low = () -> {};
		Runnable high = () -> {};
		// No service matches yet, and the expected list starts with low, so construction makes no
		// call here.
		SingleServiceBinder binder = new SingleServiceBinder(
			this, getClass().getMethod("setService", Runnable.class), felix.getBundleContext(), FILTER);
		
		ServiceRegistration<Runnable> lowRegistration = felix.register(Runnable.class, low, "fr", 0);
		ServiceRegistration<Runnable> highRegistration = felix.register(Runnable.class, high, "de", 5);
		highRegistration.unregister();
		lowRegistration.unregister();
		binder.stop();
		felix.register(Runnable.class, () -> {}, "it", 9);
		
		// Rankings decide the order: high (5) replaces low (0), low returns when high leaves, null
		// follows the last unregistration, and the it service (9), registered after stop, is never
		// delivered.
		assertEquals(Arrays.asList(low, high, low, null), received);
	}

	@Test
	public void failuresOnConstructionThrowServiceBinderException() throws Exception {
		
		felix.register(Runnable.class, () -> {}, "fr", 0);
		
		// The fr service is already registered, so construction calls the setter at once, and the
		// setter's IllegalStateException comes back wrapped.
		assertThrows(ServiceBinderException.class, () -> new SingleServiceBinder(
			this, getClass().getMethod("setServiceFailing", Runnable.class), felix.getBundleContext(), FILTER));
		// This filter lacks its closing parenthesis and is rejected while the binder is being
		// built.
		assertThrows(ServiceBinderException.class, () -> new SingleServiceBinder(
			this, getClass().getMethod("setService", Runnable.class), felix.getBundleContext(), "(lang=fr"));
	}
}
