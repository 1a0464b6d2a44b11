package com.elsatix.util;

import com.elsatix.api.utils.LDAPAuthentication;
import com.elsatix.util.user.UserContext;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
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
 * LoginModule definition for eCloudManager, authenticates users against one
 * or more configured LDAP servers and maps their groups to roles.
 * 
 */
public class AuthenticationLoginModuleLDAP implements LoginModule {

	// LOGGER
	private static final Logger logger = Logger.getLogger(AuthenticationLoginModuleLDAP.class.getName());
	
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
	 * implementation tries to authenticate the given user/password combination
	 * against the configured LDAP servers. If successful, the roles are assigned to the
	 * user's subject.
	 */
	@Override
	public boolean login() throws LoginException {
		
		logger.trace("Logging in to LDAP module");
		
		NameCallback usr = new NameCallback("username");
		PasswordCallback pwd = new PasswordCallback("password", false);
		TextInputCallback dom = new TextInputCallback("domain");
		String username, passwd, domain;
		try {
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
			List<String> roles = ldapLoginUser(domain, username, passwd);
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
			logger.debug("Failed to auth: " + io.getMessage());
			logger.debug("details: ", io);
			throw new LoginException(io.getMessage());
		}

		return true;
	}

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
	
	List<String> ldapLoginUser(
			String domain,
			String user, 
			String passwd) throws IOException {

		// try first the config without numbers, then the optionally suffixed properties
		if (options.containsKey("ldap.url"))
		{
			String ldapUrl = "ldap.url";
			String ldapDomain = "ldap.domain";
			String ldapDomainAlias = "ldap.domainalias";
			String ldapSearchFilter = "ldap.searchfilter";
			String ldapSearchBase = "ldap.searchbase";
			String ldapGroupAttribute = "ldap.groupattribute";
			
			// try to log in
			List<String> userGroupMapping = tryLoginUser(domain, user, passwd, ldapUrl, 
					ldapDomain, ldapDomainAlias, ldapSearchFilter, ldapSearchBase, ldapGroupAttribute);
			
			if (userGroupMapping != null && !userGroupMapping.isEmpty())
				return userGroupMapping;
			
			// else continue with ldap0, ldap1, ...
		}
		
		// numbered LDAP servers, starting with 0, as long as a URL is configured
		for (int i=0; options.containsKey("ldap" + i + ".url"); i++)
		{
			String ldapUrl = "ldap" + i + ".url";
			String ldapDomain = "ldap" + i + ".domain";
			String ldapDomainAlias = "ldap" + i + ".domainalias";
			String ldapSearchFilter = "ldap" + i + ".searchfilter";
			String ldapSearchBase = "ldap" + i + ".searchbase";
			String ldapGroupAttribute = "ldap" + i + ".groupattribute";
			
			// try to log in
			List<String> userGroupMapping = tryLoginUser(domain, user, passwd, ldapUrl, 
					ldapDomain, ldapDomainAlias, ldapSearchFilter, ldapSearchBase, ldapGroupAttribute);
			
			if (userGroupMapping != null && !userGroupMapping.isEmpty())
				return userGroupMapping;
			
			// else continue with ldap1, ldap2, ...
		}
		
		throw new IOException("Authentication of user " + user + " against LDAP failed.");
	}
	
	private List<String> tryLoginUser(
			String domain, 
			String user, 
			String passwd,
			String ldapUrl,
			String ldapDomain,
			String ldapDomainAlias,
			String ldapSearchFilter,
			String ldapSearchBase,
			String ldapGroupAttribute) throws IOException
	{
		String url = (String)options.get(ldapUrl);
		String configDomain = (String)options.get(ldapDomain);
		String configDomainAlias = (String)options.get(ldapDomainAlias);
		
		// config options
		if (url == null)
		{
			logger.warn("LDAP configuration invalid - need URL of LDAP server");
			return null;
		}
		if (configDomain != null && 
				!(configDomain.equalsIgnoreCase(domain)) && 
				(configDomainAlias != null ? !(configDomainAlias.equalsIgnoreCase(domain)) : domain != null))
		{
			logger.warn("LDAP (" + url + ") domain does not match: " + configDomain + " or " + configDomainAlias + " expected");
			return null;
		}

		try {
			LDAPAuthentication auth = new LDAPAuthentication(url, (configDomain!=null?configDomain:domain));
			
			if (options.get(ldapSearchFilter) != null)
				auth.setLdapSearchFilter((String)options.get(ldapSearchFilter));
			
			if (options.get(ldapSearchBase) != null)
				auth.setLdapSearchBase((String)options.get(ldapSearchBase));
			
			if (options.get(ldapGroupAttribute) != null)
				auth.setLdapGroupAttribute((String)options.get(ldapGroupAttribute));
			
			List<String> res = auth.getUserRoles(user, passwd);
	
			// login successful
			return mapUserGroupsToECMRoles(res);
		} catch (Throwable ex) {
			logger.error("Failed to auth against ldap " + url);
			logger.debug("details:", ex);
			return null;
		}
	}
	
	/**
	 * Returns the user's groups extended by the roles mapped from these groups.
	 */
	private List<String> mapUserGroupsToECMRoles(List<String> userGroups) {
		List<String> res = new ArrayList<String>(userGroups);
		
		Map<String, List<String>> groupToRoleMappingDefinition = createUserGroupToECMRoleMappingDefinition();

		mapGroupsToRoles(res, groupToRoleMappingDefinition);
		
		return res;
	}
	
	/**
	 * The group to role mapping is defined by the options 'ldap.sesusergroup', 'ldap.guestgroup',
	 * 'ldap.operatorgroup' and 'ldap.admingroup' (colon separated group names, defaults are used if missing)
	 * and by 'ldap.userdefinedgroup' (colon separated 'group#role' entries).
	 * These define which group the user must be a member of in order to be mapped to the group's defined role
	 */
	private Map<String, List<String>> createUserGroupToECMRoleMappingDefinition() {
		Map<String, List<String>> groupToRoleMapping = new HashMap<String, List<String>>();
		
		// default mapping
		addEntryToMapping(groupToRoleMapping, getGroupToRoleMapping("ldap.sesusergroup", UserContext.SES_ROLE, UserContext.SES_ROLE));
		addEntryToMapping(groupToRoleMapping, getGroupToRoleMapping("ldap.guestgroup", "eCloudManager Guests", "eCloudManager Guests"));
		addEntryToMapping(groupToRoleMapping, getGroupToRoleMapping("ldap.operatorgroup", "eCloudManager Operators", "eCloudManager Operators"));
		addEntryToMapping(groupToRoleMapping, getGroupToRoleMapping("ldap.admingroup", "Administrators", "eCloudManager Admins"));
		
		String userDefinedGroups = (String)options.get("ldap.userdefinedgroup");
		if (userDefinedGroups != null)
		{
			String[] groupMappings = userDefinedGroups.split(":");
			for (String groupMapping : groupMappings) {
				String[] temp = groupMapping.split("#");
				if (temp.length == 2)
				{
					String group = temp[0];
					String role = temp[1];
					List<String> alreadyDefined = new ArrayList<String>();
					if (groupToRoleMapping.containsKey(group))
						alreadyDefined = groupToRoleMapping.get(group);
					alreadyDefined.add(role);
					groupToRoleMapping.put(group, alreadyDefined);
				} else {
					logger.warn("malformed role mapping, group-to-role-mapping cannot be created");
				}
			}
		}
		
		return groupToRoleMapping;
	}
	
	private void addEntryToMapping(
			Map<String, List<String>> alreadyDefinedGroup2RolesMapping, 
			Map<String, String> newAdditionGroup2Role) {
		
		for (Map.Entry<String, String> group2roleEntry : newAdditionGroup2Role.entrySet()) {
			String group = group2roleEntry.getKey();
			String role = group2roleEntry.getValue();
			List<String> roles = new ArrayList<String>();
			if (alreadyDefinedGroup2RolesMapping.containsKey(group))
				roles.addAll(alreadyDefinedGroup2RolesMapping.get(group));
			roles.add(role);
			alreadyDefinedGroup2RolesMapping.put(group, roles);
		}		
	}

	/**
	 * the user's groups are matched with the role mapping and all corresponding roles are added to the given list
	 */
	private void mapGroupsToRoles(List<String> userGroups,
			Map<String, List<String>> groupToRolesMapping) {
		for (Map.Entry<String, List<String>> mappedUserGroupEntry : groupToRolesMapping.entrySet()) {
			String mappedUserGroup = mappedUserGroupEntry.getKey();
			List<String> mappedLdapGroups = mappedUserGroupEntry.getValue();
			
			if (userGroups != null && userGroups.contains(mappedUserGroup))
				userGroups.addAll(mappedLdapGroups);
		}
	}
	
	/**
	 * Retrieves the group to role mapping from the options as colon separated group names. 
	 * If the option is not set, the default group is used.
	 */
	private Map<String, String> getGroupToRoleMapping(String groupParameter,
			String defaultGroup, String roleName) {
		Map<String, String> groupMapping = new HashMap<String, String>();
		String definedGroupsRaw = options.get(groupParameter) != null ? (String)options.get(groupParameter) : defaultGroup;
		for (String definedGroup : definedGroupsRaw.split(":")) {
			groupMapping.put(definedGroup, roleName);
		}
		return groupMapping;
	}
}
