package org.renlavia.osgi.service_binding_utils.internal.support;

import java.lang.reflect.Method;

import org.renlavia.osgi.service_binding_utils.BindingOptions;
import org.renlavia.osgi.service_binding_utils.ServiceBinderException;
import org.renlavia.osgi.service_binding_utils.internal.utilities.Assert;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Base class for all ServiceBinders.
 * 
 * @see {@link ServiceBinder}
 *
 */
public abstract class AbstractServiceBinder implements ServiceListener, ServiceBinder {
	
	/**
	 * Service Consumer instance (user object).
	 */
	private final Object serviceConsumer;
	
	/**
	 * Reference to the target method (Service Setter Method) of the Service Consumer. This method, when invoked, will
	 * receive reference(s) to the service(s) matching the service filter conditions.
	 */
	private final Method serviceSetterMethod;
	
	/**
	 * Valid BundleContext of the bundle defining the Service Consumer.
	 */
	private final BundleContext bundleContext;
	
	/**
	 * The filter expression that will be used to lookup services in the OSGi runtime that are defined by
	 * {@link #serviceSetterMethod} and to filter them according to the service properties ({@link BoundService}). 
	 */
	private final String serviceFilterExpression;
	
	/**
	 * Holds {@link BindingOptions} from the destination method's {@link BoundService} annotation.
	 */
	private final BindingOptions bindingOptions;
	
	/**
	 * Called initially and each time a service event is received for the matching services ({@link #getMatchingServiceRefs()})
	 * and performs the service update if the set has changed.
	 */
	protected abstract void checkServices();

	/**
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
	 */
	@Override
	public synchronized void serviceChanged(ServiceEvent serviceEvent) {
		// Runs under this binder's lock, so concurrent framework events are checked one at a time.
		checkServices();
	}
	
	/**
	 * @see org.renlavia.osgi.service_binding_utils.internal.support.ServiceBinder#stop()
	 */
	public void stop() {
		// Only stops further events; the consumer is not called again. The subclasses release the
		// service or services they obtained.
		getBundleContext().removeServiceListener(this);
	}
	
	/**
	 * Returns the {@link ServiceReference}s to services matching the service filter expression formed according
	 * to the binding criteria found on the Service Binder (e.g. {@link BoundService} annotation).
	 * 
	 * @return The matching {@link ServiceReference}s or an empty array. 
	 * @throws InvalidSyntaxException
	 */
	protected ServiceReference[] getMatchingServiceRefs() throws InvalidSyntaxException {
		
		//Lookup ServiceReferences - can return NULL
		ServiceReference[] serviceRefs = getBundleContext().getServiceReferences(null, getServiceFilterExpression());
		
		//Return the found ServiceReferences or an empty array (to simplify internal code)
		return serviceRefs != null ? serviceRefs : new ServiceReference[0];
	}
	
	/**
	 * Constructor (uses default options).
	 * 
	 * @param serviceConsumer See doc for {@link #serviceConsumer}.
	 * @param serviceSetterMethod See doc for {@link #serviceSetterMethod}.
	 * @param bundleContext See doc for {@link #bundleContext}.
	 * @param serviceFilterExpression See doc for {@link #serviceFilterExpression}.
	 */
	public AbstractServiceBinder(
		Object serviceConsumer, Method serviceSetterMethod, BundleContext bundleContext, String serviceFilterExpression) {
		
		// Passing null makes the main constructor substitute a default BindingOptions.
		this(serviceConsumer, serviceSetterMethod, bundleContext, serviceFilterExpression, null);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param serviceConsumer See doc for {@link #serviceConsumer}.
	 * @param serviceSetterMethod See doc for {@link #serviceSetterMethod}.
	 * @param bundleContext See doc for {@link #bundleContext}.
	 * @param serviceFilterExpression See doc for {@link #serviceFilterExpression}.
	 * @param bindingOptions See doc for {@link #bindingOptions}.
	 */
	public AbstractServiceBinder(Object serviceConsumer, Method serviceSetterMethod, BundleContext bundleContext, 
		String serviceFilterExpression, BindingOptions bindingOptions) {
		
		//Validate input
		Assert.notNull(serviceSetterMethod, "Argument 'serviceSetterMethod' can not be null.");
		// serviceConsumer is not checked; a null consumer works only with a static setter, since
		// Method.invoke ignores the target for static methods.
		Assert.notNull(bundleContext, "Argument 'bundleContext' can not be null.");
		
		//Store input
		this.serviceConsumer = serviceConsumer;
		this.serviceSetterMethod = serviceSetterMethod;
		this.bundleContext = bundleContext;
		this.serviceFilterExpression = serviceFilterExpression;
		this.bindingOptions = bindingOptions != null ? bindingOptions : new BindingOptions();

		// init runs inside the constructor, before any subclass constructor body or subclass field
		// initializer. A subclass field given an initializer would overwrite the state that
		// checkServices set here.
		init();
	}
	
	/**
	 * Initialization method running at the end of construction. It runs under this binder's lock, so a service event
	 * that arrives meanwhile is checked only after the initial check.
	 */
	protected synchronized void init() {
		
		//Add this object as a ServiceListener so that we know when a registered service satisfies our filter
		//and when such a service is de-registered. The filtering is handled by the service filter (LDAP string)
		try {
			// The listener is registered before the first lookup, so a service registered between
			// the two steps still causes a later check. A null filter delivers every service
			// event.
			getBundleContext().addServiceListener(this, getServiceFilterExpression());
		}
		catch (InvalidSyntaxException ex) {
			// Rethrown unchecked, so a malformed filter makes construction fail.
			throw new ServiceBinderException(ex.getMessage(), ex);
		}
		
		//Perform initial update
		checkServices();
	}
	

	/**
	 * Returns See {@link #serviceConsumer}.
	 * 
	 * @return See {@link #serviceConsumer}.
	 */
	protected Object getServiceConsumer() {
	
		return serviceConsumer;
	}
	

	/**
	 * Returns See {@link #serviceSetterMethod}.
	 * 
	 * @return See {@link #serviceSetterMethod}.
	 */
	protected Method getServiceSetterMethod() {
	
		return serviceSetterMethod;
	}
	

	/**
	 * Returns See {@link #bundleContext}.
	 * 
	 * @return See {@link #bundleContext}.
	 */
	protected BundleContext getBundleContext() {
	
		return bundleContext;
	}
	

	/**
	 * Returns See {@link #serviceFilterExpression}.
	 * 
	 * @return See {@link #serviceFilterExpression}.
	 */
	protected String getServiceFilterExpression() {
	
		return serviceFilterExpression;
	}

	/**
	 * Returns See {@link #bindingOptions}.
	 * 
	 * @return See {@link #bindingOptions}.
	 */
	protected BindingOptions getBindingOptions() {
	
		return bindingOptions;
	}
}
