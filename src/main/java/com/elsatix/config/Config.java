package com.elsatix.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the application, read from one properties file: the file named by the system
 * property {@code elsatix.config}, else {@code elsatix-config.properties} shipped on the class
 * path.
 *
 */
public class Config
{
	private static Config config = null;

	private final Properties props = new Properties();

	private Config() throws IOException
	{
		String file = System.getProperty("elsatix.config");
		try (InputStream in = file != null ? new FileInputStream(file)
				: Config.class.getResourceAsStream("/elsatix-config.properties"))
		{
			props.load(in);
		}
	}

	/**
	 * @return the one instance
	 */
	public static synchronized Config getConfig()
	{
		if (config == null)
		{
			try {
				config = new Config();
			} catch (IOException e) {
				throw new IllegalStateException("Configuration could not be read: " + e.getMessage(), e);
			}
		}
		return config;
	}

	/**
	 * @return path of the configuration file of the RSA authentication agent
	 */
	public String RSASecurIDServerConfigPath()
	{
		return props.getProperty("RSASecurIDServerConfigPath");
	}

	/**
	 * @return number of invalid new PINs a user may enter
	 */
	public int nrOfRetriesWhilePinChange()
	{
		return Integer.parseInt(props.getProperty("nrOfRetriesWhilePinChange", "3").trim());
	}

	/**
	 * @return name of the local Windows administrators group, empty to look it up through WMI
	 */
	public String windowsAdministratorGroupName()
	{
		return props.getProperty("windowsAdministratorGroupName", "");
	}

	/**
	 * @return true if "net use" logins of users without a domain use the domain LOCAL
	 */
	public boolean useLocalWinNetUseDomainForAuth()
	{
		return Boolean.parseBoolean(props.getProperty("useLocalWinNetUseDomainForAuth", "false").trim());
	}
}
