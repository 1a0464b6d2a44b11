package com.elsatix.api.exception;

/**
 * Checked exception for failed authentication and other security concerns of the API.
 *
 */
public class ApiSecurityException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ApiSecurityException(String message)
	{
		super(message);
	}

	public ApiSecurityException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
