/*
 * Maps a session's user to roles by querying LDAP with that user's own credentials on each call.
 * Nothing is cached, so updateCachedValues does nothing.
 */
package com.elsatix.api.security.impl;

import com.elsatix.api.exception.APIException;
import com.elsatix.api.exception.ApiSecurityException;
import com.elsatix.api.security.RoleMapper;
import com.elsatix.api.security.SessionContext;
import com.elsatix.api.utils.LDAPAuthentication;

import java.util.List;

/**
 * LDAPRoleMapper to map roles according to a given LDAP server and domain.
 *
 *
 */
public class LDAPRoleMapper implements RoleMapper {

	private LDAPAuthentication ldapAuth = null;
	
	/**
	 * The LDAPAuthentication is built once and reused for every lookup.
	 */
	public LDAPRoleMapper(String ldapUrl, String domain){
		ldapAuth = new LDAPAuthentication(ldapUrl, domain);
	}

	@Override
	public List<String> getUserRoles(SessionContext sessionContext) throws APIException, ApiSecurityException {
		return ldapAuth.getUserRoles(sessionContext.getUser(), sessionContext.getPass());
	}

	@Override
	public boolean isInRole(SessionContext sessionContext, String role) throws APIException, ApiSecurityException {
		// Each check makes a fresh LDAP lookup; a null role list counts as being in no role.
		List<String> userRoles = getUserRoles(sessionContext);
		if(userRoles==null)
			return false;
		if(userRoles.contains(role))
			return true;
		return false;
	}
	
	@Override
	public void updateCachedValues() throws Exception {
	}

}
