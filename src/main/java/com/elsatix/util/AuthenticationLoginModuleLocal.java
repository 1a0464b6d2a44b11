/*
 * Authenticates a login by asking the callback handler for user name, password and domain,
 * checking the domain against the optional "local.domain" option, then comparing the password with
 * the credentials PwdSafe returns for that user. On a match, the comma separated provider field of
 * those credentials becomes the role list, and each role is added to the subject as a principal
 * named after it. initialize must run before login, because login uses the handler, options and
 * subject it stores.
 */
package com.elsatix.util;

import com.elsatix.util.user.PwdSafe;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Logger;

/**
 * LoginModule definition for eCloudManager, basically uses PwdSafe
 * to check authentication.
 * 
 */
public class AuthenticationLoginModuleLocal implements LoginModule {

	// LOGGER
	private static final Logger logger = Logger.getLogger(AuthenticationLoginModuleLocal.class.getName());

	// state
	CallbackHandler cb;
	Map<String, ?> sharedState;
	Map<String, ?> options;

	Subject subject;

	/**
	 * callback initialization
	 */
	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.cb = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;
	}

	/**
	 * called by the system, if username and password should be authenticated. The
	 * implementation tries to find the given user/password combination in the
	 * password safe. If found and password matches, the roles are assigned to the
	 * user's subject.
	 */
	@Override
	public boolean login() throws LoginException {
		NameCallback usr = new NameCallback("username");
		PasswordCallback pwd = new PasswordCallback("password", false);
		TextInputCallback dom = new TextInputCallback("domain");
		String username, passwd, domain;
		try {
			// The handler must fill all three callbacks; an IOException or
			// UnsupportedCallbackException from it becomes a LoginException, so a handler that
			// cannot supply a domain fails the login.
			cb.handle(new Callback[] { usr, pwd, dom });
		} catch (IOException e) {
			throw new LoginException(e.getMessage());
		} catch (UnsupportedCallbackException e) {
			throw new LoginException(e.getMessage());
		}

		username = usr.getName();
		passwd = new String(pwd.getPassword());
		domain = dom.getText();

		try {
			List<String> roles = localLoginUser(domain, username, passwd);
			// A null result means an unknown user or a wrong password, while a domain mismatch
			// arrives as an IOException and is rethrown with its own message.
			if (roles == null)
				throw new LoginException("Wrong username or password");
			for (final String role : roles) {
				subject.getPrincipals().add(new Principal() {
					@Override
					public String getName() {
						return role;
					}
				});
			}
		} catch (IOException io) {
			throw new LoginException(io.getMessage());
		}

		return true;
	}

	/**
	 * commit, abort and logout only return true and leave the subject as login left it.
	 */
	@Override
	public boolean commit() throws LoginException {
		return true;
	}

	@Override
	public boolean abort() throws LoginException {
		return true;
	}

	@Override
	public boolean logout() throws LoginException {
		return true;
	}

	List<String> localLoginUser(
			String domain,
			String user, 
			String passwd) throws IOException {


		// config options
		String dom = (String)options.get("local.domain");
		// With local.domain set, the given domain must equal it ignoring case, so "CORP" matches
		// "corp" but a null domain never matches; without the option any domain is accepted.
		if (dom != null && !(dom.equalsIgnoreCase(domain)))
		{
			logger.warn("Local domain does not match: " + dom + " expected");
			throw new IOException("Local domain does not match");
		}

		PwdSafe.Credentials cred = PwdSafe.getCredentials("eCloudManagerUser", null, user );
		// The password must match exactly; provider "Admins,Guests" then yields two roles, and
		// parts are not trimmed.
		if (cred != null && cred.getPlainPassword().equals(passwd))
			return Arrays.asList(cred.provider.split(","));

		return null;
	}
}
