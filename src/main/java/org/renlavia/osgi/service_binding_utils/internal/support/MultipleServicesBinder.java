package org.renlavia.osgi.service_binding_utils.internal.support;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.renlavia.osgi.service_binding_utils.BindingOptions;
import org.renlavia.osgi.service_binding_utils.ServiceBinderException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * This Service Binder implementation will lookup the services matching the criteria specified by the
 * {@link BoundService} annotation of the Service Consumer and set to it these services
 * as an array via the invocation of the Service Setter Method.
 *
 */
public class MultipleServicesBinder extends AbstractServiceBinder implements ServiceListener, ServiceBinder {
	
	/**
	 * The array of ServiceReferences to the services that this ServiceBinder bound to the destination method. This array
	 * is used to decide if the matching services set has changed and needs to be updated.
	 */
	private ServiceReference[] boundServiceRefs;
	
	/**
	 * Instead of keeping on calling Reflection API methods, store the info that is needed for Service Setter Method (i.e. the method
	 * via which we set the updated service(s) to the consumer).
	 */
	private MethodInfo serviceSetterMethodInfo;
	
	/**
	 * This method will be called when this object is added as a ServiceListener and is notified about a service event. It will 
	 * do the re-binding to the service.
	 * 
	 * @see org.renlavia.osgi.service_binding_utils.internal.support.AbstractServiceBinder#checkServices()
	 */
	@Override
	protected void checkServices() {
		
		// ServiceBinderException passes through unchanged; anything else, including
		// InvalidSyntaxException from the lookup, is rethrown as ServiceBinderException.
		try {
		
			//Always lookup the current set of matching ServiceReferences
			ServiceReference[] serviceRefs = getMatchingServiceRefs();
			
			//If the currently bound services have changed, send the updated services set to the Service Consumer via the Service
			//Setter Method, and update our cache with the current set of service REFERENCES
			if (serviceRefsChanged(serviceRefs)) {
				
				// The setter runs before the cache is updated. If the invocation throws, the old
				// references stay cached, so the next event sees a change and retries.
				updateBoundServices(serviceRefs);
				
				// The services set before are released once the consumer holds the new ones.
				ungetServices(getBoundServiceRefs());
				
				// The cached array keeps lookup order, not sorter order, because sorting only
				// reassigns the local in updateBoundServices.
				setBoundServiceRefs(serviceRefs);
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
	 * Called when this object is created and performs initial life cycle (lookup + invoke method)
	 * 
	 * @see org.renlavia.osgi.service_binding_utils.internal.support.AbstractServiceBinder#init()
	 */
	@Override
	protected synchronized void init() {
		
		//Get the Method info of the Service Setter Method before we call the rest of the initialization (lifecycle)
		//so that it is available when the initial service check runs
		setServiceSetterMethodInfo(new MethodInfo(getServiceSetterMethod()));
		
		//Do the main initialization...
		super.init();
		
		//If it is the case that there no matching services present when we called checkService, we are going to
		//call the Service Setter method with an empty array of objects so that clients have a chance to set
		//a default value.
		if (this.getBoundServiceRefs() == null || this.getBoundServiceRefs().length == 0) {
			
			// With no match, checkServices never called the setter, so this call gives the
			// consumer an empty array, for example to set a default. With matches, the setter
			// already ran during super.init.
			updateBoundServices(new ServiceReference[]{});
		}
	}
	
	/**
	 * Lookup the services defined by {@link ServiceReference}[] and send them to the destination method via reflection.
	 *  
	 * @param serviceRefs A set of {@link ServiceReference}s pointing to the services to set to the destination method.
	 */
	protected void updateBoundServices(ServiceReference[] serviceRefs) {
		
		//Sort the services if a Sorter is declared
		if (getBindingOptions().getSorter() != null) {
			// The sorted array replaces only the local reference used to build the services array.
			serviceRefs = getBindingOptions().getSorter().sort(serviceRefs);
		}
		
		//Get Actual Service objects from the ServiceReferences and store them in a newly constructed 
		//array (using a type determined via Reflection)
		Object services = getServiceSetterMethodInfo().newServiceCollection(serviceRefs);
		
		//Update the Service Setter Method of the Service Consumer
		try {
			// If the parameter is not an array, newServiceCollection returns null and null is
			// passed.
			getServiceSetterMethod().invoke(getServiceConsumer(), services);
		}
		catch (Throwable ex) {
			// The services obtained for the failed invocation are released; the next event obtains
			// them again.
			ungetServices(serviceRefs);
			throw new ServiceBinderException(
				String.format("Failed to invoke Service Setter Method of the Service Consmer '%s': %s", 
						getServiceSetterMethod().getName(), ex.getMessage()));
		}		
	}
	
	/**
	 * Releases the services pointed to by the {@link ServiceReference}[] parameter, which were obtained by
	 * {@link MethodInfo#newServiceCollection(ServiceReference[])}.
	 * 
	 * @param serviceRefs The {@link ServiceReference}s of the services to release, or null.
	 */
	protected void ungetServices(ServiceReference[] serviceRefs) {
		
		//Services are only obtained when the method parameter is an array
		if (serviceRefs != null && getServiceSetterMethodInfo().isArray()) {
			for (ServiceReference serviceRef : serviceRefs) {
				getBundleContext().ungetService(serviceRef);
			}
		}
	}
	
	/**
	 * Stops the updates and releases the services that were last set to the Service Consumer.
	 * 
	 * @see org.renlavia.osgi.service_binding_utils.internal.support.AbstractServiceBinder#stop()
	 */
	@Override
	public synchronized void stop() {
		
		super.stop();
		ungetServices(getBoundServiceRefs());
		setBoundServiceRefs(null);
	}
	
	/**
	 * Determines whether the currently found matching services (i.e <code>serviceRefs</code>) are different by comparing
	 * the new set with the set that is currently bound on the service consumer even if the size of the sets is the same 
	 * since it is possible for an existing service to be unregistered and concurrently a new one to be registered, before
	 * we re-check services.
	 * 
	 * @param serviceRefs The new list of matching services.
	 * @return True if the set of matching services is different than the previous one, otherwise false.
	 */
	protected boolean serviceRefsChanged(ServiceReference[] serviceRefs) {
		
		//Treat NULL as an empty set
		if (serviceRefs == null) {
			// A null lookup result and a null cache both count as empty, so two empty states
			// compare as unchanged.
			serviceRefs = new ServiceReference[0];
		}
		
		ServiceReference[] boundServiceRefs = getBoundServiceRefs();
		
		if (boundServiceRefs == null) {
			boundServiceRefs = new ServiceReference[0];
		}
		
		//Check the set sizes
		if (serviceRefs.length == boundServiceRefs.length) {
			
			//Check to see if every element in the argument array is the same object as the one in the 
			//corresponding index of the internal array. If there is a difference then the arrays are
			//different.
			for (int i = 0; i < boundServiceRefs.length; i++) {
				// Compares by identity and by position, so the same references in another order
				// count as a change.
				if (serviceRefs[i] != boundServiceRefs[i]) {
					return true;
				}
			}
			
			// Same length and the same object at every index.
			return false;
		}
		else {
			// A different length is always a change, for example 2 bound and 3 found.
			return true;
		}
	}
	
	/**
	 * Returns See {@link #boundServiceRefs}.
	 * 
	 * @return See {@link #boundServiceRefs}.
	 */
	protected ServiceReference[] getBoundServiceRefs() {
	
		return boundServiceRefs;
	}
	

	/**
	 * Sets See {@link #boundServiceRefs}.
	 * 
	 * @param boundServiceRefs See {@link #boundServiceRefs}.
	 */
	protected void setBoundServiceRefs(ServiceReference[] boundServiceRefs) {
	
		this.boundServiceRefs = boundServiceRefs;
	}
	

	/**
	 * Returns See {@link #serviceSetterMethodInfo}.
	 * 
	 * @return See {@link #serviceSetterMethodInfo}.
	 */
	protected MethodInfo getServiceSetterMethodInfo() {
	
		return serviceSetterMethodInfo;
	}
	

	/**
	 * Sets See {@link #serviceSetterMethodInfo}.
	 * 
	 * @param serviceSetterMethodInfo See {@link #serviceSetterMethodInfo}.
	 */
	protected void setServiceSetterMethodInfo(MethodInfo serviceSetterMethodInfo) {
	
		this.serviceSetterMethodInfo = serviceSetterMethodInfo;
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
	public MultipleServicesBinder(Object serviceConsumer, Method serviceSetterMethod, 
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
	public MultipleServicesBinder(Object serviceConsumer, Method serviceSetterMethod, 
			BundleContext bundleContext, String serviceFilterExpression) {

		super(serviceConsumer, serviceSetterMethod, bundleContext, serviceFilterExpression);
	}
	
	/**
	 * This class contains cached properties of the {@link Method} that is used by this Service Binder for setting the updated
	 * service(s) to the client.
	 */
	protected class MethodInfo {
		
		/**
		 * The element class of the array parameter of the Service Setter Method.
		 */
		private Class<?> serviceClass;
		
		/**
		 * True when the method parameter is an array or multi dimensional array.
		 */
		private boolean isArray;

		/**
		 * Constructs a new array instance containing as elements the services pointed to by the
		 * {@link ServiceReference}[] parameter.
		 * 
		 * @param serviceRefs A list of {@link ServiceReference}s for the services that will be contained by the new array.
		 * @return A new array instance containing the services of the parameter or an empty array if 
		 * {@code serviceRefs.length == 0}; null if the method parameter is not an array. 
		 */
		public Object newServiceCollection(ServiceReference[] serviceRefs) {
			
			// For a non-array parameter, no array is built and the setter receives null.
			if (this.isArray()) {
				
				//Build a new array of the appropriate type and perform a copy
				Object result = Array.newInstance(getServiceClass(), serviceRefs.length);
				
				for (int i = 0; i < serviceRefs.length; i++) {
					
					// Each update calls getService for every reference; the binder releases them
					// when they are replaced or stopped. getService returns null for a service that
					// was unregistered meanwhile, and Array.set then stores that null.
					Array.set(result,  i, MultipleServicesBinder.this.getBundleContext().getService(serviceRefs[i]));
				}
				
				//Return as the generic type (cast it up)
				return result;
			}
			else{
				//The method parameter is not an array
				return null;
			}
		}
		

		/**
		 * Returns See {@link #serviceClass}.
		 * 
		 * @return See {@link #serviceClass}.
		 */
		protected Class<?> getServiceClass() {
		
			return serviceClass;
		}
		

		/**
		 * Sets See {@link #serviceClass}.
		 * 
		 * @param serviceClass See {@link #serviceClass}.
		 */
		protected void setServiceClass(Class<?> serviceClass) {
		
			this.serviceClass = serviceClass;
		}
		

		/**
		 * Returns See {@link #isArray}.
		 * 
		 * @return See {@link #isArray}.
		 */
		protected boolean isArray() {
		
			return isArray;
		}
		

		/**
		 * Sets See {@link #isArray}.
		 * 
		 * @param isArray See {@link #isArray}.
		 */
		protected void setArray(boolean isArray) {
		
			this.isArray = isArray;
		}
		
		/**
		 * Constructor.
		 * 
		 * @param serviceSetterMethod The service setter method.
		 */
		public MethodInfo(Method serviceSetterMethod) {
			
			// Being an inner class, init reads the setter through MultipleServicesBinder.this. The
			// enclosing binder's field is assigned in the AbstractServiceBinder constructor before
			// init creates this object.
			init();
		}
		
		/**
		 * This method will parse the service setter method and cache the results.
		 */
		protected void init() {
			
			//Initialize the MethodInfo object based on the first parameter of the Service Setter Method
			Class<?> parameterClass = MultipleServicesBinder.this.getServiceSetterMethod().getParameterTypes()[0];
			
			//If the parameter is an array or multidimensional array determine the array element class 
			//(which MUST be a class implementing the Service interfaces)
			if (parameterClass.isArray()) {
				
				// For a multidimensional parameter the element class is itself an array type, for
				// example Foo[][] gives Foo[]. A setter with no parameters fails on index 0 just
				// above.
				setServiceClass(parameterClass.getComponentType());
			}
			
			//Set the IsArray property
			setArray(parameterClass.isArray());
		}
	}
}
