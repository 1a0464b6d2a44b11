package com.elsatix.api.security.impl;

import com.elsatix.api.exception.ApiSecurityException;
import com.elsatix.api.security.Authenticator;
import com.elsatix.api.security.SessionContext;
import com.elsatix.util.Authentication;

import javax.security.auth.login.LoginException;

/**
 * LDAPAuthentication implementation of @link{Authenticator}.
 * 
 * 
 *
 */
public class LDAPAuthenticator extends Authenticator {

	private String domain = null;
	private String domainController = null;
	
	/**
	 * Creates an authenticator for the given domain and domain controller.
	 * @param domain - the domain used for Kerberos
	 * @param domainController - the domain controller used for Kerberos
	 */
	public LDAPAuthenticator(String domain, String domainController){
		super();
		this.domain = domain;
		this.domainController = domainController;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void doAuth(SessionContext sessionContext)throws ApiSecurityException {
		Authentication auth = new Authentication();
		auth.configureKerberos( domain, domainController);
		try {
			auth.authenticateWithPassword(sessionContext.getUser(), sessionContext.getPass());
			
		} catch (LoginException ex) {
			throw new ApiSecurityException( "User '" + sessionContext.getUser() + "' could not be authenticated using LDAP. Error: " + ex.getMessage());
		}
	}
}
