/*
 * Stand-in for RSA's authentication agent API (not served by any registry): the failure of an
 * agent call.
 */
package com.rsa.authagent.authapi;

public class AuthAgentException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AuthAgentException(String message)
	{
		super(message);
	}
}
