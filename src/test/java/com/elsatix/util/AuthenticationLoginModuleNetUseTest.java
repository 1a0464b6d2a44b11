/*
 * Checks the Windows login module through the local net and wmic commands, with accounts read from
 * accounts.txt. Each login goes through a fresh Authentication, and the resulting roles are
 * compared as sets, so their order does not matter.
 */
package com.elsatix.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the stand-ins for net and wmic in stubs/bin, over src/test/resources/accounts.txt.
 */
public class AuthenticationLoginModuleNetUseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Set<String> roles(String user, String pass) throws Exception {
		return new HashSet<String>(new Authentication().authenticateWithPassword(user, pass));
	}

	@Test
	public void windowsLoginGivesTheLocalGroupsAsRoles() throws Exception {
		AuthenticationTest.useModules(tmp, "com.elsatix.util.AuthenticationLoginModuleNetUse required");

		assertEquals(new HashSet<String>(Arrays.asList("Users")), roles("alice", "secret"));
		assertEquals(new HashSet<String>(Arrays.asList("Users", "Dev Team")), roles("CORP\\bob", "pw2"));
		// The password holds a double quote, which must reach the command intact for the login to
		// succeed.
		assertEquals(new HashSet<String>(Arrays.asList("S-1-5-32-544", "Users")), roles("carol", "adm\"in"));
		AuthenticationTest.assertFails("alice", "wrong");
		// An empty password must be refused rather than treated as a blank login.
		AuthenticationTest.assertFails("alice", "");
	}
}
