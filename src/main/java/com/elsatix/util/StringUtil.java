package com.elsatix.util;

/**
 * String helpers.
 *
 */
public class StringUtil
{
	/**
	 * Splits "DOMAIN\\user" and "user@domain" into domain and user.
	 * 
	 * @param user the user name, with or without domain
	 * @return {domain, user}; the domain is null for a bare user name
	 */
	public static String[] splitDomainAndUser(String user)
	{
		int i = user.indexOf('\\');
		if (i >= 0)
			return new String[] { user.substring(0, i), user.substring(i + 1) };
		i = user.lastIndexOf('@');
		if (i >= 0)
			return new String[] { user.substring(i + 1), user.substring(0, i) };
		return new String[] { null, user };
	}

	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	public static boolean isNotNullNorEmpty(String s)
	{
		return !isNullOrEmpty(s);
	}
}
