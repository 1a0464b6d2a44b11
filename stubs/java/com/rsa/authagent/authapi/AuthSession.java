/*
 * Stand-in for RSA's authentication agent API (not served by any registry): one user's
 * authentication, with the status codes the agent returns, computed from the stand-in's
 * properties file (see AuthSessionFactory).
 */
package com.rsa.authagent.authapi;

import java.util.Properties;

public class AuthSession
{
	private final Properties users;
	private String user = null;

	AuthSession(Properties users)
	{
		this.users = users;
	}

	public int lock(String user) throws AuthAgentException
	{
		this.user = user;
		return 0;
	}

	/**
	 * @return 0 passed, 1 denied, 2 next tokencode required, 5 new PIN required
	 */
	public int check(String user, String passcode) throws AuthAgentException
	{
		this.user = user;
		if (passcode == null || !passcode.equals(users.getProperty(user + ".passcode")))
			return 1;
		if (users.getProperty(user + ".nexttokencode") != null)
			return 2;
		if (Boolean.parseBoolean(users.getProperty(user + ".newpinrequired")))
			return 5;
		return 0;
	}

	/**
	 * @return 0 passed, 4 wrong next tokencode
	 */
	public int next(String tokencode) throws AuthAgentException
	{
		return tokencode.equals(users.getProperty(user + ".nexttokencode")) ? 0 : 4;
	}

	/**
	 * @return 6 new PIN accepted, 7 rejected
	 */
	public int pin(String newPin) throws AuthAgentException
	{
		PinData pd = getPinData();
		boolean valid = newPin != null && newPin.length() >= pd.getMinPinLength() && newPin.length() <= pd.getMaxPinLength()
				&& newPin.matches(pd.isAlphanumeric() ? "[A-Za-z0-9]*" : "[0-9]*");
		return valid ? 6 : 7;
	}

	public PinData getPinData() throws AuthAgentException
	{
		return new PinData(Integer.parseInt(users.getProperty("pin.userselectable", "1")),
				Integer.parseInt(users.getProperty("pin.minlength", "4")),
				Integer.parseInt(users.getProperty("pin.maxlength", "8")),
				Boolean.parseBoolean(users.getProperty("pin.alphanumeric", "false")));
	}

	public void close() throws AuthAgentException
	{
		user = null;
	}
}
