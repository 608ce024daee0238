package org.renlavia.osgi.service_binding_utils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.rules.ExternalResource;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * Runs an embedded Apache Felix framework, the OSGi host of the tests (as a JUnit rule) and the example.
 *
 */
public final class EmbeddedFelix extends ExternalResource {
	
	/**
	 * The running framework.
	 */
	private Felix framework;
	
	/**
	 * Starts a framework whose storage is under target/ and cleaned on first init.
	 * 
	 * @throws BundleException if the framework fails to start.
	 */
	public void start() throws BundleException {
		
		Map<String, String> config = new HashMap<String, String>();
		// Relative to the working directory of the JVM.
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		// Clears the cache on the first init, so installed bundles and state from an earlier run
		// never carry over.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// One resolver thread: no pool of resolver threads is left behind after stop().
		config.put("felix.resolver.parallelism", "1");
		framework = new Felix(config);
		framework.start();
	}
	
	/**
	 * Returns the system BundleContext of the framework.
	 * 
	 * @return The system BundleContext.
	 */
	public BundleContext getBundleContext() {
	
		return framework.getBundleContext();
	}
	
	/**
	 * Registers a service with the property <code>lang</code> and a service ranking.
	 * 
	 * @param serviceClass The service interface.
	 * @param service The service object.
	 * @param lang The value of the <code>lang</code> property.
	 * @param ranking The service ranking.
	 * @return The registration of the service.
	 */
	public <S> ServiceRegistration<S> register(Class<S> serviceClass, S service, String lang, int ranking) {
		
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("lang", lang);
		// Per the OSGi rules, a higher ranking is the better service; equal rankings fall to the
		// lower service id.
		properties.put(Constants.SERVICE_RANKING, ranking);
		// Registered through the system bundle's context.
		return getBundleContext().registerService(serviceClass, service, properties);
	}
	
	/**
	 * Stops the framework and waits for it to stop.
	 * 
	 * @throws Exception if the framework fails to stop.
	 */
	public void stop() throws Exception {
		
		framework.stop();
		// Stopping the system bundle returns before the framework has stopped; waiting up to 10000
		// ms keeps the next start from overlapping it.
		framework.waitForStop(10000);
	}
	
	@Override
	protected void before() throws Throwable {
		
		start();
	}
	
	@Override
	protected void after() {
		
		try {
			stop();
		}
		catch (Exception ex) {
			// after() cannot throw checked exceptions, so a failed stop is rethrown unchecked and
			// fails the test.
			throw new IllegalStateException(ex);
		}
	}
}
