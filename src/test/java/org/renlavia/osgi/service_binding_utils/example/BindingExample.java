package org.renlavia.osgi.service_binding_utils.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.renlavia.osgi.service_binding_utils.BindingOptions;
import org.renlavia.osgi.service_binding_utils.EmbeddedFelix;
import org.renlavia.osgi.service_binding_utils.ServiceBinderException;
import org.renlavia.osgi.service_binding_utils.internal.support.MultipleServicesBinder;
import org.renlavia.osgi.service_binding_utils.internal.support.SingleServiceBinder;
import org.renlavia.osgi.service_binding_utils.internal.utilities.LdapFilterUtils;
import org.renlavia.osgi.service_binding_utils.internal.utilities.ServiceUtils;

/**
 * Binds Greeter services, registered in an embedded Apache Felix framework, to a consumer.
 * <p>Arguments: a value for the service property <code>lang</code> (e.g. <code>fr</code> or <code>[a,m]</code>),
 * then one <code>lang:ranking</code> per service to register (e.g. <code>fr:0 de:5</code>).
 *
 */
public class BindingExample {
	
	/**
	 * The service interface: a greeter in its own language.
	 */
	public interface Greeter {
		
		/**
		 * Returns the language of this greeter.
		 * 
		 * @return The language.
		 */
		String getLang();
	}
	
	/**
	 * The Service Consumer: prints the service(s) it receives.
	 */
	public static class Consumer {
		
		/**
		 * Service Setter Method of the best greeter.
		 * 
		 * @param greeter The best greeter or null.
		 */
		public void setGreeter(Greeter greeter) {
			
			System.out.println("single:   " + (greeter != null ? greeter.getLang() : null));
		}
		
		/**
		 * Service Setter Method of all the greeters.
		 * 
		 * @param greeters The greeters, ordered by lang.
		 */
		public void setGreeters(Greeter[] greeters) {
			
			List<String> langs = new ArrayList<String>();
			for (Greeter greeter : greeters) {
				langs.add(greeter.getLang());
			}
			System.out.println("multiple: " + langs);
		}
	}

	public static void main(String[] args) throws Exception {
		
		if (args.length == 0) {
			System.out.println("Arguments: <lang filter value> [lang:ranking ...]");
			return;
		}
		
		EmbeddedFelix felix = new EmbeddedFelix();
		felix.start();
		try {
			BundleContext context = felix.getBundleContext();
			
			Hashtable<String, String> filterParameters = new Hashtable<String, String>();
			filterParameters.put("lang", args[0]);
			// A value like "[a,m]" becomes a range, (&(lang>=a)(lang<=m)), next to the objectClass
			// clause.
			String filter = LdapFilterUtils.createServiceClassFilterExpression(Greeter.class.getName(), filterParameters);
			System.out.println("filter: " + filter);
			
			// Orders the greeters by their lang property
			BindingOptions options = new BindingOptions();
			options.setSorter(serviceRefs -> {
				// Sorts a copy, so the array handed to the sorter is not reordered in place.
				ServiceReference[] sorted = serviceRefs.clone();
				// Every Greeter registered here has a String lang property; one without it would
				// make the comparison throw NullPointerException.
				Arrays.sort(sorted, Comparator.comparing(serviceRef -> (String)serviceRef.getProperty("lang")));
				return sorted;
			});
			
			Consumer consumer = new Consumer();
			// Both binders exist before any registration, so they see every later register and
			// unregister.
			SingleServiceBinder singleBinder = new SingleServiceBinder(
				consumer, Consumer.class.getMethod("setGreeter", Greeter.class), context, filter);
			MultipleServicesBinder multipleBinder = new MultipleServicesBinder(
				consumer, Consumer.class.getMethod("setGreeters", Greeter[].class), context, filter, options);
			
			List<ServiceRegistration<Greeter>> registrations = new ArrayList<ServiceRegistration<Greeter>>();
			for (int i = 1; i < args.length; i++) {
				// Each argument must be lang:ranking; without a ranking this throws
				// ArrayIndexOutOfBoundsException, with a non-number NumberFormatException.
				String[] langAndRanking = args[i].split(":");
				String lang = langAndRanking[0];
				int ranking = Integer.parseInt(langAndRanking[1]);
				System.out.println("register " + lang + " (ranking " + ranking + ")");
				// The lambda is the Greeter: getLang() returns this argument's lang.
				registrations.add(felix.register(Greeter.class, () -> lang, lang, ranking));
			}
			
			// The filter already restricts objectClass, so no class name is given; null from the
			// lookup yields null here.
			ServiceReference<?> best = ServiceUtils.getBestCandidate(context.getServiceReferences((String)null, filter));
			if (best != null) {
				System.out.println(ServiceUtils.formatServiceProperties("best: %s", best));
				for (ServiceRegistration<Greeter> registration : registrations) {
					// Unregistering the best one makes the binders set the next best and the
					// shortened array.
					if (registration.getReference().equals(best)) {
						System.out.println("unregister " + best.getProperty("lang"));
						registration.unregister();
					}
				}
			}
			
			// Binders are stopped before the framework so they stop listening while it still runs.
			singleBinder.stop();
			multipleBinder.stop();
		}
		catch (ServiceBinderException ex) {
			// An invalid lang argument, e.g. an unbalanced parenthesis, makes the filter invalid
			// and the binder construction fails here.
			System.out.println("error: " + ex.getMessage());
		}
		finally {
			felix.stop();
		}
	}
}
