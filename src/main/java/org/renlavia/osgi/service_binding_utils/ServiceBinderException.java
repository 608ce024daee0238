package org.renlavia.osgi.service_binding_utils;

/**
 * Unchecked exception thrown when a Service Binder fails to look up services or to set them to the Service
 * Consumer via the Service Setter Method.
 *
 */
public class ServiceBinderException extends RuntimeException {

	/**
	 * Fixed at 1 so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * 
	 * @param message The error message.
	 */
	public ServiceBinderException(String message) {
		
		super(message);
	}

	/**
	 * Constructor.
	 * 
	 * @param message The error message.
	 * @param cause The exception that caused this one.
	 */
	public ServiceBinderException(String message, Throwable cause) {
		
		// Keeps the underlying failure as the cause, so it stays in the stack trace.
		super(message, cause);
	}
}
