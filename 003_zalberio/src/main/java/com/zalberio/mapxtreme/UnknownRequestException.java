package com.zalberio.mapxtreme;

/**
 * <p/>
 * Thrown by MapXtremeServlet when a request specifies no request type
 * or a request type it cannot handle.
 */

public class UnknownRequestException extends java.lang.RuntimeException {

	/**
	 * This exception is thrown when an unknown operation is encountered.     
	 */
	public UnknownRequestException() {
	    super();
	}

	/**
	 * This exception is thrown when an unknown operation is encountered.     
	 */
	public UnknownRequestException(java.lang.String details) {
	    // The exception is unchecked, so it leaves handleRequest undeclared. doPost wraps it in a
	    // ServletException with this message.
	    super(details);
	}

}
