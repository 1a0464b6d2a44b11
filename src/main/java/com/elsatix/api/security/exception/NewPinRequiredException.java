package com.elsatix.api.security.exception;

/**
 * 
 * This exception is thrown if the user collected the initial PIN from the
 * {@link RSASecurIDAuthenticator#getSystemPin()} and must set his first PIN.
 * 
 *
 */
public class NewPinRequiredException extends AdditionalSecurityException {
	
	private static final long serialVersionUID = -4203076711223791060L;

	public NewPinRequiredException(String reason) {
		super(reason);
	}
	
}
