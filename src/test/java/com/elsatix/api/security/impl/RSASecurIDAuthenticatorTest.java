/*
 * Drives RSASecurIDAuthenticator through passcode checks, the next-tokencode step and the new-PIN
 * step, with users and PIN rules read from rsa-agent.properties. The helper login turns each
 * attempt into null on success or the thrown ApiSecurityException, so one assertion can cover the
 * outcome. The tests also read EndpointDescription.loginControl, the shared map of failed-login
 * counts. The next-tokencode and new-PIN calls work on the same authenticator right after the
 * login that asked for them.
 */
package com.elsatix.api.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatix.api.endpoint.EndpointDescription;
import com.elsatix.api.exception.ApiSecurityException;
import com.elsatix.api.security.Authenticator;
import com.elsatix.api.security.exception.NewPinAcceptedException;
import com.elsatix.api.security.exception.NewPinRequiredException;
import com.elsatix.api.security.exception.NextCodeRequiredException;

import org.junit.Test;

/**
 * Runs against the stand-in for RSA's agent API, over src/test/resources/rsa-agent.properties.
 */
public class RSASecurIDAuthenticatorTest {

	/**
	 * Builds a fresh session context for each call, so no earlier session can affect the result.
	 */
	static ApiSecurityException login(Authenticator auth, String user, String pass) {
		RMISessionContext ctx = new RMISessionContext(null);
		ctx.updateSessionData(user, pass);
		try {
			auth.authenticate(ctx);
			return null;
		} catch (ApiSecurityException e) {
			return e;
		}
	}

	@Test
	public void passcodeIsCheckedAndCounted() {
		RSASecurIDAuthenticator auth = new RSASecurIDAuthenticator();
		// The password holds the passcode, a space, then the Windows password; a wrong passcode
		// fails and counts one failure for that name.
		assertEquals(Authenticator.LOGIN_FAILED, login(auth, "DOM\\rsa1", "999999 winpw").getMessage());
		assertEquals(1, EndpointDescription.loginControl.get("DOM\\rsa1").failedLogins);
		assertEquals(Authenticator.LOGIN_FAILED, login(auth, "DOM\\alice", "999999 winpw").getMessage());
		// A right passcode succeeds and resets the failure count that the previous line raised to
		// 1.
		assertEquals(null, login(auth, "DOM\\alice", "111111 winpw"));
		assertEquals(0, EndpointDescription.loginControl.get("DOM\\alice").failedLogins);
		// Without the space-separated second part the attempt ends in LOGIN_ERROR, not
		// LOGIN_FAILED.
		assertEquals(Authenticator.LOGIN_ERROR, login(auth, "alice", "111111").getMessage());
		auth.closeAll();
	}

	@Test
	public void nextTokencodeIsAskedFor() throws Exception {
		RSASecurIDAuthenticator auth = new RSASecurIDAuthenticator();
		assertTrue(login(auth, "bob", "222222 x") instanceof NextCodeRequiredException);
		// Being asked for the next tokencode is not counted as a failed login.
		assertEquals(0, EndpointDescription.loginControl.get("bob").failedLogins);
		try {
			auth.checkNextTokencode("000000");
			fail();
		} catch (ApiSecurityException e) {
			assertEquals(Authenticator.NEXT_TOKEN_ERROR, e.getMessage());
		}
		auth.checkNextTokencode("333333");
	}

	@Test
	public void newPinIsCheckedUpToTheRetriesLimit() throws Exception {
		RSASecurIDAuthenticator auth = new RSASecurIDAuthenticator();
		assertTrue(login(auth, "carol", "444444 x") instanceof NewPinRequiredException);
		// The 4 and 8 match the pin.minlength and pin.maxlength defaults of
		// AuthSession.getPinData.
		assertEquals("Pin should be between 4 and 8 numbers.", auth.getPinRequirements());
		assertTrue(auth.getSystemPin().matches("[0-9]{4}"));
		assertFalse(auth.isNewPinValid("12a4", "12a4"));
		// One invalid PIN ("12a4" holds a letter) does not yet reach the limit; a second
		// (mismatched confirmation) does.
		assertFalse(auth.maxPinChangeRetriesReached());
		assertFalse(auth.isNewPinValid("1234", "1235"));
		assertTrue(auth.maxPinChangeRetriesReached());
		assertTrue(auth.isNewPinValid("123456", "123456"));
		try {
			// Acceptance is reported by throwing NewPinAcceptedException, so a normal return
			// counts as a failure here.
			auth.setNewPin("123456");
			fail();
		} catch (NewPinAcceptedException expected) {
		}
		try {
			// "12" is shorter than the minimum of 4, so the agent's pin() returns 7 and this
			// surfaces as NEW_PIN_REJECTED.
			auth.setNewPin("12");
			fail();
		} catch (ApiSecurityException e) {
			assertEquals(Authenticator.NEW_PIN_REJECTED, e.getMessage());
		}
	}
}
