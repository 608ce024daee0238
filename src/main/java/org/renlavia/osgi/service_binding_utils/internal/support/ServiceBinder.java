package org.renlavia.osgi.service_binding_utils.internal.support;

/**
 * Handles the binding of a service to its consumer via a specific destination method. A ServiceBinder object is responsible for
 * looking-up services matching a criteria specified via the {@link BoundService} annotation and setting the result (after special
 * handling depending on the implementation) to the consumer.
 * 
 */
public interface ServiceBinder {
	
	/**
	 * When this method is called, the {@link ServiceBinder} shall disable all life cycle management (i.e. unregister from the
	 * OSGi Runtime) so that it no longer receives {@link ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)}
	 * calls and no longer updates the reference.
	 */
	public void stop();
}
