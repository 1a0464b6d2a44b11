package com.elsatix.api.security.exception;

/**
 * This Exception is thrown by an {@link Authenticator} if a PIN should be generated.
 * 
 *
 */
public class SystemGeneratedPinException extends AdditionalSecurityException {
	
	private static final long serialVersionUID = -8220668468820432873L;

	public SystemGeneratedPinException(String reason) {
		super(reason);
	}
	
}
