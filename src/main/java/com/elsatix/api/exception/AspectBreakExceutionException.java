package com.elsatix.api.exception;

/**
 * Thrown by an aspect that prohibits the execution of the invoked API method.
 *
 */
public class AspectBreakExceutionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AspectBreakExceutionException(String message)
	{
		super(message);
	}
}
