package org.renlavia.osgi.service_binding_utils;

import org.osgi.framework.ServiceReference;

/**
 * Orders the {@link ServiceReference}s of the matching services before they are set to the Service Consumer
 * as an array. Implementations are supplied by the caller via {@link BindingOptions#setSorter(Sorter)}.
 *
 */
public interface Sorter {
	
	/**
	 * Sorts the given {@link ServiceReference}s.
	 * 
	 * @param serviceRefs The {@link ServiceReference}s of the matching services.
	 * @return The {@link ServiceReference}s in the order in which their services are set to the Service Consumer.
	 */
	public ServiceReference[] sort(ServiceReference[] serviceRefs);
}
