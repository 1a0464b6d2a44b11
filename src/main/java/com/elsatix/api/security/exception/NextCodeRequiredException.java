package com.elsatix.api.security.exception;

/**
 * This Exception is thrown if the next tokencode of the RSA SecurID is required.
 * However, the user credentials were correct.
 * 
 *
 */
public class NextCodeRequiredException extends AdditionalSecurityException {
	
	private static final long serialVersionUID = -1606461133977906265L;

	public NextCodeRequiredException(String reason) {
		super(reason);
	}
	
}
