/*
 * Looks up a user's attributes on LDAP servers listed in the auth configuration, binding with the
 * user's own password. The unnumbered ldap.url and ldap.domain pair is tried first, then ldap0,
 * ldap1 and so on until an index has no url. The first server that returns a non-null map wins,
 * and null is returned if none does.
 */
package com.elsatix.api.security.impl;

import com.elsatix.api.security.AttributeMapper;
import com.elsatix.api.security.SessionContext;
import com.elsatix.api.utils.LDAPAuthentication;
import com.elsatix.util.Authentication;
import com.elsatix.util.StringUtil;

import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * LDAPAttributeMapper to map LDAP attributes to a corresponding user from an LDAP.
 *
 *
 */
public class LDAPAttribtueMapper implements AttributeMapper {
	
	private static final Logger logger = Logger.getLogger(LDAPAttribtueMapper.class.getName());

	@Override
	public Map<String, String> getUserAttributes(SessionContext sessionContext) throws Exception {
		// The second element from splitDomainAndUser serves as both login name and lookup name.
		String username = StringUtil.splitDomainAndUser(sessionContext.getUser())[1];
		Properties  props = Authentication.getAuthConfigOptions();
		if( props.containsKey( "ldap.url" ) ){
			Map<String, String> userAttribues = getAttributes(props.getProperty("ldap.url"), 
					props.getProperty("ldap.domain"), username, sessionContext.getPass());
			if(userAttribues!=null)
				return userAttribues;
		}
		// Numbering must be contiguous: with ldap0 and ldap2 but no ldap1, the loop stops after
		// ldap0.
		for( int i = 0; props.containsKey( "ldap"+i+".url" ); i++ ) {
			Map<String, String> userAttribues = getAttributes(props.getProperty("ldap"+i+".url"), 
					props.getProperty("ldap"+i+".domain"), username, sessionContext.getPass());
			if(userAttribues!=null)
				return userAttribues;
		}
		logger.warn("Getting attributes for user "+username+" failed.");
		return null;
	}

	private Map<String,String> getAttributes(String ldapUrl,String ldapDomain, 
			String username, String password) throws Exception{
		if (!StringUtil.isNullOrEmpty(ldapUrl) && !StringUtil.isNullOrEmpty( ldapDomain ) ) {
			// Errors are logged and turned into null, so the caller moves on to the next server.
			try{
				return new LDAPAuthentication( ldapUrl, ldapDomain ).getAllAttributes (username, password, username );
			} catch(Exception e){
				logger.error("Getting attributes for user "+username+" failed from LDAP "+ldapUrl);
			}
		} else
			logger.warn("LDAP Attributes where not retrieved");
		return null;
	}
}
