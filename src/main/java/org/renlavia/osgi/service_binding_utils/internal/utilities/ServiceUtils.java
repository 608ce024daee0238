package org.renlavia.osgi.service_binding_utils.internal.utilities;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/***
 * Public utility methods for retrieving service information from an OSGi ServiceReferences.
 * 
 */
public final class ServiceUtils {

	/**
	 * Convenience method for retrieving the service ranking property value for a given Service Reference.
	 * @param reference The reference must be not null. Otherwise an exception will be thrown.
	 * @return The value of the service ranking of the service referenced by the ServiceReference parameter. If 
	 * there is no ranking value defined then zero is returned (the default value: {@link Constants#SERVICE_RANKING}). 
	 */
	public static int getServiceRanking(ServiceReference reference){
		
		//Validate input
		Assert.notNull(reference, "Argument 'reference' can not be null");
		
		// Get service ranking property from the ServiceReference
		Object ranking = reference.getProperty(Constants.SERVICE_RANKING);

		// If a service ranking is set and is an Integer return its value
		if (ranking != null && (ranking instanceof Integer))
			return ((Integer) ranking).intValue();
		// Else return the default value. Runtime expects us to default to zero.
		else
			return 0;
	}
	
	/**
	 * Convenience method for retrieving the service number property value for a given Service Reference.
	 * 
	 * @param reference The reference must be not null. Otherwise an exception will be thrown.
	 * @return The unique value which is assigned to this Service on registration.
	 * Services are assigned a service ID value upon registration. The service ID are defined (see {@link Constants#SERVICE_ID}
	 * by a particular increasing number. That is when a service is registered its service ID shall be assigned a number
	 * that is higher that the numbers that have been assigned to the pre-existing services.
	 * <br>
	 * <p>This value is useful when considering two services with equal {@link Constants#SERVICE_RANKING} values.
	 * In this case the service with the the smallest {@link Constants#SERVICE_ID} value, shall have a higher precedence
	 * than the other.
	 * 
	 * @see #getBestCandidate(ServiceReference[]) 
	 */
	public static long getServiceId(ServiceReference reference){
		
		//Validate input
		Assert.notNull(reference, "Argument 'reference' can not be null");
		
		//Return the service id (the ServiceReference)
		return (Long)reference.getProperty(Constants.SERVICE_ID);
	}
	
	/**
	 * Convenience method for retrieving the objectClass property value for a given Service Reference.
	 * 
	 * @param reference The reference must be not null. Otherwise an exception will be thrown.
	 * @return The values of the objectClass property ({@link Constants#OBJECTCLASS}) containing a collection of the
	 * service classes. This property is automatically set when a bundle registers a service and is used to find
	 * a service by class name.
	 */
	public static String[] getServiceObjectClasses(ServiceReference reference){
		
		//Validate input
		Assert.notNull(reference, "Argument 'reference' can not be null");
		
		//Return the service object classes
		return (String[])reference.getProperty(Constants.OBJECTCLASS);
	}
	
	
	
	/**
	 * This method is used to retrieve a {@link ServiceReference} from a set of references (including none) for accessing the best matching service.
	 * Services are superseded according to their service ranking value, and in case of
	 * multiple services sharing the same ranking value, are superseded according to their service ID value also, where 
	 * the service that was first registered has a higher precedence.
	 * @param serviceRefs See {@link #getServiceRanking(ServiceReference)} and {@link #getServiceId(ServiceReference)} on a 
	 * description of the {@link Constants#SERVICE_RANKING} and {@link Constants#SERVICE_ID} values respectively.
	 * @return The {@link ServiceReference} of the best matching service or null.
	 */
	public static ServiceReference getBestCandidate(ServiceReference[] serviceRefs) {
		
		/*
		* Initialize the bestCandidate assuming that the first element is the best candidate. It is safe to
		* do because if the service reference at index 0 is not the best one the algorithm will pick 
		* another one as the best candidate if its ranking is better or if it has equal ranking but a 
		* better service ID value.
		*/
		ServiceReference bestCandidateRef = ((serviceRefs != null && serviceRefs.length > 0) ? serviceRefs[0] : null);
			
		//If the list is empty then return null immediately
		if (bestCandidateRef == null) {
			// Covers both a null array and an empty array.
			return null;
		}
		
		//Grab the service id of the best candidate
		long bestCandidateId = getServiceId(bestCandidateRef);
		//Grab the ranking of the best candidate
		int bestCandidateRanking = getServiceRanking(bestCandidateRef);
		
		//Start at index 1
		for (int i = 1; i < serviceRefs.length; i++) {
			
			ServiceReference reference = serviceRefs[i];
			
			int serviceRanking = getServiceRanking(reference);
			// The framework sets service.id as a Long on every registration, so the unboxing cast
			// has a value.
			long serviceId = getServiceId(reference);
			
			// If the "next" reference has a better ranking OR the service rankings are equal and
			//the bestCandidateId is larger (i.e. more recent), set the reference in the array as the best candidate.
			if ((serviceRanking > bestCandidateRanking)
					|| (serviceRanking == bestCandidateRanking && bestCandidateId > serviceId)) { 
				
				//Set the best candidate + update its id and ranking
				bestCandidateRef = reference;
				// Example: ranking 0 with ID 5, then ranking 0 with ID 3, then ranking 10 with ID
				// 9. ID 3 replaces 5 on the tie, then ID 9 wins on ranking. A non-Integer ranking
				// counts as 0.
				bestCandidateId = serviceId;
				bestCandidateRanking = serviceRanking;
			}
		}
		
		//Return the best candidate
		return bestCandidateRef;
	}
	
	/**
	 * Creates a string version of the properties of a ServiceReference that can be used for logging.
	 * 
	 * @param format The format of the generated string. It must contain a single '%s' placeholder for
	 * the properties string that is generated.
	 * @param serviceRef A valid ServiceReference.
	 * @return The string version of the ServiceReference, or an empty string if there are no properties to show.
	 */
	public static String formatServiceProperties(String format, ServiceReference serviceRef) {
		
		/*
		 * Build a "key = "value", ..." string from the service properties, leaving out the objectClass property
		 */
		StringBuffer propertiesStringBuffer = new StringBuffer();
		
		for (String propertyKey : serviceRef.getPropertyKeys()) {
			// objectClass is skipped; its String[] value would print as an array's default
			// toString.
			if (!Constants.OBJECTCLASS.equals(propertyKey))
			{
				propertiesStringBuffer.append(String.format("%s = \"%s\"", propertyKey, serviceRef.getProperty(propertyKey)));
				propertiesStringBuffer.append(", ");
			}
		}
		
		if (propertiesStringBuffer.length() > 0) {
			// Drops the trailing ", ". For example, a=1 and b=2 give a = "1", b = "2" inserted at
			// format's %s.
			return 
					String.format(format, propertiesStringBuffer.substring(0, propertiesStringBuffer.length() - 2)); 
		}
		else{ 
			// Reached when objectClass is the only property, so format is not used.
			return ""; 
		}
	}
	
	/**
	 * private constructor - this class can not be instantiated.
	 */
	private ServiceUtils()
	{
	
	}
}
