/*
 * Stand-in for RSA's authentication agent API (not served by any registry). Instead of talking to
 * an RSA Authentication Manager, it reads the users and PIN rules from a properties file:
 *   USER.passcode=...         the passcode (PIN and tokencode) of USER
 *   USER.nexttokencode=...    if set, a right passcode asks for this next tokencode
 *   USER.newpinrequired=true  a right passcode asks for a new PIN
 *   pin.userselectable, pin.minlength, pin.maxlength, pin.alphanumeric   the PIN rules
 */
package com.rsa.authagent.authapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AuthSessionFactory
{
	private final Properties users = new Properties();

	private AuthSessionFactory(String configPath) throws AuthAgentException
	{
		try (InputStream in = new FileInputStream(configPath))
		{
			users.load(in);
		} catch (IOException e) {
			throw new AuthAgentException("Agent configuration " + configPath + " could not be read: " + e.getMessage());
		}
	}

	/**
	 * @param configPath the properties file of this stand-in
	 */
	public static AuthSessionFactory getInstance(String configPath) throws AuthAgentException
	{
		return new AuthSessionFactory(configPath);
	}

	public AuthSession createUserSession() throws AuthAgentException
	{
		return new AuthSession(users);
	}

	public void shutdown() throws AuthAgentException
	{
	}
}
