package org.renlavia.osgi.service_binding_utils;

/**
 * Options that control how a Service Binder sets the matching service(s) to the Service Consumer.
 *
 */
public class BindingOptions {
	
	/**
	 * The {@link Sorter} that orders the matching services before they are set as an array; null for
	 * the lookup order.
	 */
	private Sorter sorter;
	
	/**
	 * Returns See {@link #sorter}.
	 * 
	 * @return See {@link #sorter}.
	 */
	public Sorter getSorter() {
	
		return sorter;
	}
	

	/**
	 * Sets See {@link #sorter}.
	 * 
	 * @param sorter See {@link #sorter}.
	 */
	public void setSorter(Sorter sorter) {
	
		// Null is accepted and brings back the lookup order of the matching services.
		this.sorter = sorter;
	}
}
