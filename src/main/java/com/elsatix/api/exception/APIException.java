package com.elsatix.api.exception;

/**
 * Unchecked exception for errors of the API layer, e.g. invalid arguments or internal failures.
 *
 */
public class APIException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public APIException(String message)
	{
		super(message);
	}
}
