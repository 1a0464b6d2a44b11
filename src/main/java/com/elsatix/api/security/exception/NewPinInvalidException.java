package com.elsatix.api.security.exception;

/**
 * 
 * This exception is thrown if the user inserted a new PIN, which is not doesn't
 * matches the requirements of the RSA Authentication Manager.
 * 
 * In addition this exception is thrown if the user entered a 'new PIN' and 'repeat PIN', which
 * are not equal.
 *
 */
public class NewPinInvalidException extends AdditionalSecurityException {
	
	private static final long serialVersionUID = 573132850716302549L;

	public NewPinInvalidException(String reason) {
		super(reason);
	}
	
}
