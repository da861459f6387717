package eu.elnovel.abeona;

/**
 * Represents an exception that can be thrown by the Abeona components.
 */
public class LicenseException extends Exception {

	/**
	 * Creates new Abeona Exception with the given message.
	 *         
	 * @param message exception message
	 */
    public LicenseException(String message) {
        super(message);
    }
    
	/**
     * Creates new Abeona Exception with the given message and
     * Throwable as a cause.
	 *         
	 * @param message exception message
	 * @param cause cause
	 */
    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
