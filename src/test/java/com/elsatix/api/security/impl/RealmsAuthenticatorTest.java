/*
 * Tests RealmsAuthenticator against a realms file of "user:password" lines. An anonymous subclass
 * counts calls to doAuth, which shows whether authenticate actually checked the password or reused
 * the session already held by the context. Failed attempts are read back from the shared
 * EndpointDescription.loginControl map, which the second test also seeds to exercise the delay
 * after many failures.
 */
package com.elsatix.api.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatix.api.endpoint.EndpointDescription;
import com.elsatix.api.exception.ApiSecurityException;
import com.elsatix.api.security.Authenticator;
import com.elsatix.api.security.LoginInformation;
import com.elsatix.api.security.SessionContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RealmsAuthenticatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Asserts the outcome given by ok; when a failure was not expected, the exception message
	 * becomes the assertion message.
	 */
	static void login(Authenticator auth, RMISessionContext ctx, String user, String pass, boolean ok) {
		ctx.updateSessionData(user, pass);
		try {
			auth.authenticate(ctx);
			assertTrue("login should fail", ok);
		} catch (ApiSecurityException e) {
			assertTrue(e.getMessage(), !ok);
		}
	}

	@Test
	public void authenticateCountsFailuresAndKeepsTheSession() throws Exception {
		File realms = tmp.newFile();
		// "ann:s3:cret" shows that only the first colon separates user from password.
		Files.write(realms.toPath(), "ann:s3:cret\nben:pw\n".getBytes());
		final int[] doAuthCalls = { 0 };
		Authenticator auth = new RealmsAuthenticator(realms) {
			@Override
			protected void doAuth(SessionContext ctx) throws ApiSecurityException {
				doAuthCalls[0]++;
				super.doAuth(ctx);
			}
		};
		RMISessionContext ctx = new RMISessionContext(null);

		login(auth, ctx, "ann", "wrong", false);
		login(auth, ctx, "ann", "wrong", false);
		assertEquals(2, EndpointDescription.loginControl.get("ann").failedLogins);
		// An unknown user also fails and still goes through doAuth.
		login(auth, ctx, "nobody", "pw", false);
		login(auth, ctx, "ann", "s3:cret", true);
		assertEquals(0, EndpointDescription.loginControl.get("ann").failedLogins);

		// a valid session skips doAuth
		login(auth, ctx, "ann", "s3:cret", true);
		// Two wrong, one unknown and one right attempt make four doAuth calls; the repeated right
		// login adds none.
		assertEquals(4, doAuthCalls[0]);
		// a changed password clears it
		login(auth, ctx, "ann", "other", false);
		// The changed password forces a fifth doAuth call, which fails.
		assertEquals(5, doAuthCalls[0]);
		// no context, and a context without credentials
		for (SessionContext none : new SessionContext[] { null, new RMISessionContext(null) })
			try {
				auth.authenticate(none);
				fail();
			} catch (ApiSecurityException expected) {
			}
	}

	/**
	 * With 100 earlier failures the login is still slowed down, and the 15 second timeout requires
	 * that delay to stay bounded.
	 */
	@Test(timeout = 15000)
	public void delayAfterManyFailuresIsCapped() throws Exception {
		File realms = tmp.newFile();
		Files.write(realms.toPath(), "cid:pw\n".getBytes());
		LoginInformation l = new LoginInformation("cid");
		l.failedLogins = 100;
		EndpointDescription.loginControl.put("cid", l);
		login(new RealmsAuthenticator(realms), new RMISessionContext(null), "cid", "wrong", false);
		// The LoginInformation put in the map is the very object that gets updated, so the count
		// goes from 100 to 101.
		assertEquals(101, l.failedLogins);
	}
}
