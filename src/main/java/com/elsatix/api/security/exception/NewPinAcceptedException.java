package com.elsatix.api.security.exception;

/**
 * 
 * This exception is thrown if the user already collected the initial PIN 
 * from the {@link RSASecurIDAuthenticator#getSystemPin()} and changed his
 * PIN successfully after the 'New Pin accepted' message.
 *
 */
public class NewPinAcceptedException extends AdditionalSecurityException {
	
	private static final long serialVersionUID = -3401512972290695634L;

	public NewPinAcceptedException(String reason) {
		super(reason);
	}

}
