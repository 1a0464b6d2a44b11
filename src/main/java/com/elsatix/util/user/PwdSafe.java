package com.elsatix.util.user;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The password safe: a plain text file, named by the system property {@code elsatix.pwdsafe}
 * (default {@code pwdsafe.txt} in the working directory), with one entry a line and its fields
 * separated by tabs: type, host, user, password, provider. Lines starting with # are comments.
 *
 */
public class PwdSafe
{
	/**
	 * An entry of the safe.
	 */
	public static class Credentials
	{
		public String provider;
		private final String password;

		Credentials(String[] fields)
		{
			password = fields[3];
			provider = fields.length > 4 ? fields[4] : "";
		}

		/**
		 * @return the password as it is stored
		 */
		public String getPlainPassword()
		{
			return password;
		}
	}

	/**
	 * @param type the type of the entry
	 * @param host the host of the entry, null for any
	 * @param user the user of the entry
	 * @return the first matching entry, null if there is none
	 */
	public static Credentials getCredentials(String type, String host, String user) throws IOException
	{
		for (String line : Files.readAllLines(Paths.get(System.getProperty("elsatix.pwdsafe", "pwdsafe.txt")),
				StandardCharsets.UTF_8))
		{
			String[] f = line.split("\t", -1);
			if (line.startsWith("#") || f.length < 4)
				continue;
			if (f[0].equals(type) && (host == null || host.equals(f[1])) && f[2].equals(user))
				return new Credentials(f);
		}
		return null;
	}
}
