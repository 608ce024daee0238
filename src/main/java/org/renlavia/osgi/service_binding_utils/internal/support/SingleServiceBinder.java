package org.renlavia.osgi.service_binding_utils.internal.support;

import java.lang.reflect.Method;

import org.renlavia.osgi.service_binding_utils.BindingOptions;
import org.renlavia.osgi.service_binding_utils.ServiceBinderException;
import org.renlavia.osgi.service_binding_utils.internal.utilities.ServiceUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * This Service Binder implementation will lookup the best service matching the criteria specified by the {@link BoundService}
 * annotation of the Service Consumer and set to it the best service as an object via
 * the invocation of the Service Setter Method via reflection.
 *
 */
public class SingleServiceBinder extends AbstractServiceBinder implements ServiceListener, ServiceBinder {
	
	/**
	 * The ServiceReference to the service that this ServiceBinder bound to the destination method. This reference
	 * is used to decide if the matching services set has changed and needs to be updated.
	 */
	private ServiceReference boundServiceRef;
	
	/**
	 * This method will be called when this object is added as a ServiceListener and is notified about a service event. It will 
	 * do the re-binding to the service.
	 * 
	 * @see org.renlavia.osgi.service_binding_utils.internal.support.AbstractServiceBinder#checkServices()
	 */
	@Override
	protected void checkServices() {
		
		try {
		
			// Null when nothing matches.
			ServiceReference serviceRef = getBestCandidateServiceRef();
			
			// Identity comparison: a different best reference, or a change between some and none,
			// triggers an update. When nothing matches at startup, null equals null and the setter
			// is never called.
			if (serviceRef != getBoundServiceRef()) {
				
				// Null is passed when nothing matches, so the consumer can drop the previous
				// service.
				try {
					updateBoundService(serviceRef != null ? getBundleContext().getService(serviceRef) : null);
				}
				catch (ServiceBinderException ex) {
					// The service obtained for the failed invocation is released; the next event
					// obtains it again.
					ungetService(serviceRef);
					throw ex;
				}
				
				// The service set before is released once the consumer holds the new one.
				ungetService(getBoundServiceRef());
				
				// Cached only after a successful invocation, so a failed invocation is retried on
				// the next event.
				setBoundServiceRef(serviceRef);
			}
		}
		catch (ServiceBinderException ex) {
			throw ex;
		}
		catch (Throwable ex) {
			throw new ServiceBinderException(String.format(
				"An Error occured while updating the service: %s", ex.getMessage()));
		}
	}
	
	
	/**
	 * Lookup the services matching the service lookup criteria and return the {@link ServiceReference} to the best amongst
	 * them. If no service matches the criteria then null is returned.
	 * 
	 * @return The {@link ServiceReference} of the best matching service found.
	 * @throws InvalidSyntaxException
	 */
	protected ServiceReference getBestCandidateServiceRef() throws InvalidSyntaxException {
		
		// Highest ranking wins; ties go to the lowest service ID. Null for an empty lookup.
		return ServiceUtils.getBestCandidate(getMatchingServiceRefs());
	}
	
	/**
	 * Sends the service object to the service consumer by invoking the Service Setter Method. Any failure of the invocation
	 * is reported as a {@link ServiceBinderException}.
	 * 
	 * @param service The service object.
	 */
	protected void updateBoundService(Object service) {
		
		//Update the Service Setter Method of the Service Consumer
		try {
			// The single service object is passed directly, without array wrapping.
			getServiceSetterMethod().invoke(getServiceConsumer(), service);
		}
		catch (Throwable ex) {
			throw new ServiceBinderException(
				String.format("Failed to invoke Service Setter Method of the Service Consmer '%s': %s", 
						getServiceSetterMethod().getName(), ex.getMessage()));
		}		
	}
	
	/**
	 * Releases the service pointed to by the {@link ServiceReference} parameter, which was obtained by
	 * {@link #checkServices()}.
	 * 
	 * @param serviceRef The {@link ServiceReference} of the service to release, or null.
	 */
	protected void ungetService(ServiceReference serviceRef) {
		
		if (serviceRef != null) {
			getBundleContext().ungetService(serviceRef);
		}
	}
	
	/**
	 * Stops the updates and releases the service that was last set to the Service Consumer.
	 * 
	 * @see org.renlavia.osgi.service_binding_utils.internal.support.AbstractServiceBinder#stop()
	 */
	@Override
	public synchronized void stop() {
		
		super.stop();
		ungetService(getBoundServiceRef());
		setBoundServiceRef(null);
	}
	
	/**
	 * Returns See {@link #boundServiceRef}.
	 * 
	 * @return See {@link #boundServiceRef}.
	 */
	protected ServiceReference getBoundServiceRef() {
	
		return boundServiceRef;
	}
	

	/**
	 * Sets See {@link #boundServiceRef}.
	 * 
	 * @param boundServiceRef See {@link #boundServiceRef}.
	 */
	protected void setBoundServiceRef(ServiceReference boundServiceRef) {
	
		this.boundServiceRef = boundServiceRef;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param serviceConsumer See parent doc.
	 * @param serviceSetterMethod See parent doc.
	 * @param bundleContext See parent doc.
	 * @param serviceFilterExpression See parent doc.
	 * @param bindingOptions See parent doc.
	 */
	public SingleServiceBinder(Object serviceConsumer, Method serviceSetterMethod, 
			BundleContext bundleContext, String serviceFilterExpression, BindingOptions bindingOptions) {
		
		super(serviceConsumer, serviceSetterMethod, bundleContext, serviceFilterExpression, bindingOptions);
	}
	
	/**
	 * Constructor (uses default options).
	 * 
	 * @param serviceConsumer See parent doc.
	 * @param serviceSetterMethod See parent doc.
	 * @param bundleContext See parent doc.
	 * @param serviceFilterExpression See parent doc.
	 */
	public SingleServiceBinder(Object serviceConsumer, Method serviceSetterMethod, 
		BundleContext bundleContext, String serviceFilterExpression) {
	
		super(serviceConsumer, serviceSetterMethod, bundleContext, serviceFilterExpression);
	}
}
