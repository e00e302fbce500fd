package sas.com.dfESP.api;

/**
* dfESPexception
* 
* <pre>
* ESP common error logging class.
* 
* All errors encountered within the ESP API will be thrown in this exception. 
* <p>
* 
* </pre>
*/

public class dfESPException extends Exception {

	/**
	 * The serialized form is pinned to this fixed value so recompiling the class doesn't change
	 * it; changing the number makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long	serialVersionUID = 1L;
	/**
	 * Constructs an instance with <code>message</code> detailed message.
	 * @param message  String contains exception message. 
	 */
	public dfESPException(String message) {
		// The message becomes the text returned by getMessage(), and no cause is attached.
		super(message);
	}
	/**
	  * Constructs an instance with <code>message</code> detailed message and <code>exception</code> thowable exception chained. 
	  * @param message  String contains exception message. 
	  * @param exception Throwable contains a parent(upstream) exception with original details.  
	  */
	public dfESPException(String message, Throwable exception) {
		// Chaining keeps the upstream failure and its stack trace reachable through getCause(), so
		// callers can see the original error behind the ESP API message.
		super(message, exception);
	}

}
