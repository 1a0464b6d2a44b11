/*
 * Tests Authentication through the JAAS Configuration. useModules writes a temporary configuration
 * file with one entry named Authentication.JAAS_ENTRY, sets the JVM property that points to it and
 * makes Configuration reread it; the other login-module tests in this package use the same helper
 * and assertFails. The local-module test also sets elsatix.pwdsafe to a temporary password safe of
 * whitespace-separated type, host, user, password and roles columns.
 */
package com.elsatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthenticationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Makes the JAAS login configuration list the given modules under the application's entry.
	 */
	static void useModules(TemporaryFolder tmp, String modules) throws IOException {
		File conf = tmp.newFile();
		Files.write(conf.toPath(), (Authentication.JAAS_ENTRY + " {\n" + modules + ";\n};\n").getBytes());
		System.setProperty("java.security.auth.login.config", conf.getPath());
		// Without refresh, a Configuration that is already loaded would keep the previous file's
		// modules.
		Configuration.getConfiguration().refresh();
	}

	static void assertFails(String user, String pass) {
		try {
			new Authentication().authenticateWithPassword(user, pass);
			fail(user + " logged in");
		} catch (LoginException expected) {
		}
	}

	@Test
	public void localModuleGivesTheRolesOfThePasswordSafe() throws Exception {
		File safe = tmp.newFile();
		Files.write(safe.toPath(), "# type host user password roles\neCloudManagerUser\t\tann\tpw\tAdmins,Users\n".getBytes());
		System.setProperty("elsatix.pwdsafe", safe.getPath());
		useModules(tmp, "com.elsatix.util.AuthenticationLoginModuleLocal required local.domain=\"LOCALDOM\"");

		assertEquals(new HashSet<String>(Arrays.asList("Admins", "Users")),
				new HashSet<String>(new Authentication().authenticateWithPassword("localdom\\ann", "pw")));
		assertFails("LOCALDOM\\ann", "wrong");
		assertFails("LOCALDOM\\bob", "pw");
		// A right password under another domain is still refused.
		assertFails("OTHER\\ann", "pw");
		assertEquals("LOCALDOM", Authentication.getAuthConfigOptions().getProperty("local.domain"));
	}
}
