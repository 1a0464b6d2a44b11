package com.elsatix.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Authenticates users with the JAAS login modules that the entry {@value #JAAS_ENTRY} of the JAAS
 * login configuration (the file named by the system property
 * {@code java.security.auth.login.config}) lists, or with Kerberos.
 *
 */
public class Authentication {

	/**
	 * Name of the entry of the JAAS login configuration.
	 */
	public static final String JAAS_ENTRY = "ElsatixAuthentication";

	// Kerberos configuration files, one per realm and KDC
	private static final Map<String, File> KRB5_CONFS = new ConcurrentHashMap<String, File>();

	// Kerberos configuration file, null unless configureKerberos was called
	private File krb5Conf = null;

	/**
	 * From now on, users are authenticated with Kerberos instead of the configured login modules.
	 * @param domain the domain, the realm in upper case
	 * @param domainController the KDC, host or host:port
	 * @deprecated points the JVM-wide Kerberos configuration at this realm and KDC on each login
	 */
	@Deprecated
	public void configureKerberos(String domain, String domainController) {
		final String realm = domain.toUpperCase();
		krb5Conf = KRB5_CONFS.computeIfAbsent(realm + " " + domainController, k -> {
			try {
				File f = File.createTempFile("krb5", ".conf");
				f.deleteOnExit();
				Files.write(f.toPath(), ("[libdefaults]\n default_realm = " + realm + "\n[realms]\n " + realm
						+ " = {\n  kdc = " + domainController + "\n }\n").getBytes(StandardCharsets.UTF_8));
				return f;
			} catch (IOException e) {
				throw new IllegalStateException("Kerberos configuration could not be written: " + e.getMessage(), e);
			}
		});
	}

	/**
	 * Runs the login modules for the user.
	 * @param user the user name, "DOMAIN\\user", "user@domain" or a bare name
	 * @param pass the password
	 * @return the names of the principals the login modules gave the user, i.e. the roles
	 * @throws LoginException if the login failed
	 */
	public List<String> authenticateWithPassword(String user, String pass) throws LoginException {
		final String[] domainAndUser = StringUtil.splitDomainAndUser(user);
		CallbackHandler handler = new CallbackHandler() {
			@Override
			public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
				for (Callback cb : callbacks) {
					if (cb instanceof NameCallback)
						((NameCallback) cb).setName(domainAndUser[1]);
					else if (cb instanceof PasswordCallback)
						((PasswordCallback) cb).setPassword(pass.toCharArray());
					else if (cb instanceof TextInputCallback)
						((TextInputCallback) cb).setText(domainAndUser[0]);
					else
						throw new UnsupportedCallbackException(cb);
				}
			}
		};
		Subject subject = new Subject();
		if (krb5Conf == null) {
			new LoginContext(JAAS_ENTRY, subject, handler).login();
		} else {
			synchronized (Authentication.class) {
				System.setProperty("java.security.krb5.conf", krb5Conf.getPath());
				final Map<String, String> options = new HashMap<String, String>();
				options.put("refreshKrb5Config", "true");
				new LoginContext(JAAS_ENTRY, subject, handler, new Configuration() {
					@Override
					public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
						return new AppConfigurationEntry[] { new AppConfigurationEntry(
								"com.sun.security.auth.module.Krb5LoginModule", LoginModuleControlFlag.REQUIRED, options) };
					}
				}).login();
			}
		}
		List<String> roles = new ArrayList<String>();
		for (Principal p : subject.getPrincipals())
			roles.add(p.getName());
		return roles;
	}

	/**
	 * @return the options of all login modules of the entry {@value #JAAS_ENTRY}
	 */
	public static Properties getAuthConfigOptions() {
		Properties res = new Properties();
		AppConfigurationEntry[] entries = Configuration.getConfiguration().getAppConfigurationEntry(JAAS_ENTRY);
		if (entries != null)
			for (AppConfigurationEntry e : entries)
				res.putAll(e.getOptions());
		return res;
	}
}
