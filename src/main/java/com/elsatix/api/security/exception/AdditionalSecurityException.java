package com.elsatix.api.security.exception;

import com.elsatix.api.exception.ApiSecurityException;

/**
 * Exception to handle additional security concerns. This may be used e.g. to request additional information
 * or inform the user about specific events.
 * 
 * Caution: Only send this exception to the client if he did not login correctly.
 * Never send this exception, if the client may reach data.
 *
 */
public class AdditionalSecurityException extends ApiSecurityException {

	private static final long serialVersionUID = 6933021496261272513L;

	public AdditionalSecurityException(String reason) {
		super(reason);
	}

}
