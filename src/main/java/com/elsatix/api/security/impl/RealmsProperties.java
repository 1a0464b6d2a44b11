package com.elsatix.api.security.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The users and passwords of a realms file with lines "user:password".
 *
 */
public class RealmsProperties
{
	private static final Map<File, RealmsProperties> instances = new HashMap<File, RealmsProperties>();

	private final File file;
	private volatile Map<String, String> passwords = new HashMap<String, String>();

	private RealmsProperties(File file)
	{
		this.file = file;
	}

	/**
	 * @param file the realms file
	 * @return the one instance for that file
	 */
	public static synchronized RealmsProperties getInstance(File file)
	{
		return instances.computeIfAbsent(file.getAbsoluteFile(), RealmsProperties::new);
	}

	/**
	 * Reads the realms file anew.
	 */
	public void update() throws IOException
	{
		Map<String, String> res = new HashMap<String, String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				// the password may contain colons
				int i = line.indexOf(':');
				if (i > 0)
					res.put(line.substring(0, i).trim(), line.substring(i + 1));
			}
		}
		passwords = res;
	}

	/**
	 * @param user the user name
	 * @return the password, null for an unknown user
	 */
	public String getPass(String user)
	{
		return passwords.get(user);
	}
}
