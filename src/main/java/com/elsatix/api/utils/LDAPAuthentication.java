package com.elsatix.api.utils;

import com.elsatix.api.exception.APIException;
import com.elsatix.api.exception.ApiSecurityException;
import com.elsatix.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Authenticates a user against an LDAP server, e.g. a Windows domain controller, and reads the
 * user's groups and attributes.
 *
 */
public class LDAPAuthentication {

	private final String ldapUrl;
	private final String domain;
	private String ldapSearchFilter = "(sAMAccountName={0})";
	private String ldapSearchBase;
	private String ldapGroupAttribute = "memberOf";

	/**
	 * @param ldapUrl the URL of the LDAP server, e.g. ldap://dc.example.com:389
	 * @param domain the domain, e.g. example.com
	 */
	public LDAPAuthentication(String ldapUrl, String domain) {
		this.ldapUrl = ldapUrl;
		this.domain = domain;
		StringBuilder base = new StringBuilder();
		for (String dc : domain.split("\\."))
			base.append(base.length() > 0 ? "," : "").append("dc=").append(dc);
		this.ldapSearchBase = base.toString();
	}

	/**
	 * @param ldapSearchFilter the filter that finds a user's entry; {0} stands for the user name,
	 *        default "(sAMAccountName={0})"
	 */
	public void setLdapSearchFilter(String ldapSearchFilter) {
		this.ldapSearchFilter = ldapSearchFilter;
	}

	/**
	 * @param ldapSearchBase the DN the search starts at, default the domain as dc= parts
	 */
	public void setLdapSearchBase(String ldapSearchBase) {
		this.ldapSearchBase = ldapSearchBase;
	}

	/**
	 * @param ldapGroupAttribute the attribute of a user's entry holding the DNs of its groups,
	 *        default "memberOf"
	 */
	public void setLdapGroupAttribute(String ldapGroupAttribute) {
		this.ldapGroupAttribute = ldapGroupAttribute;
	}

	/**
	 * Logs the user in and returns the names (CN) of its groups.
	 * @return the group names, empty if the user's entry is not found
	 * @throws ApiSecurityException if the server refuses the user's bind
	 * @throws APIException on any other failure
	 */
	public List<String> getUserRoles(String user, String password) throws ApiSecurityException {
		List<String> res = new ArrayList<String>();
		Attributes attrs = getUserEntry(user, password, user);
		try {
			Attribute groups = attrs == null ? null : attrs.get(ldapGroupAttribute);
			for (int i = 0; groups != null && i < groups.size(); i++) {
				LdapName dn = new LdapName(String.valueOf(groups.get(i)));
				Rdn cn = dn.getRdn(dn.size() - 1);
				res.add(String.valueOf(cn.getValue()));
			}
		} catch (NamingException e) {
			throw new APIException("Reading the groups of " + user + " failed: " + e.getMessage());
		}
		return res;
	}

	/**
	 * Logs the user in and returns the attributes of the entry of searchUser.
	 * @return attribute name to value (values of a multi-valued attribute separated by ", "),
	 *         null if the entry is not found
	 * @throws ApiSecurityException if the server refuses the user's bind
	 * @throws APIException on any other failure
	 */
	public Map<String, String> getAllAttributes(String user, String password, String searchUser) throws ApiSecurityException {
		Attributes attrs = getUserEntry(user, password, searchUser);
		if (attrs == null)
			return null;
		Map<String, String> res = new HashMap<String, String>();
		try {
			for (NamingEnumeration<? extends Attribute> e = attrs.getAll(); e.hasMore();) {
				Attribute a = e.next();
				StringBuilder value = new StringBuilder();
				for (int i = 0; i < a.size(); i++)
					value.append(i > 0 ? ", " : "").append(a.get(i));
				res.put(a.getID(), value.toString());
			}
		} catch (NamingException e) {
			throw new APIException("Reading the attributes of " + searchUser + " failed: " + e.getMessage());
		}
		return res;
	}

	/**
	 * Binds as user@domain and searches the entry of searchUser.
	 * @return the entry's attributes, null if not found
	 */
	private Attributes getUserEntry(String user, String password, String searchUser) throws ApiSecurityException {
		String name = StringUtil.splitDomainAndUser(user)[1];
		// an empty password would be an anonymous bind, not the user's
		if (StringUtil.isNullOrEmpty(password))
			throw new ApiSecurityException("No password given for " + name);
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, name + "@" + domain);
		env.put(Context.SECURITY_CREDENTIALS, password);
		LdapContext ctx = null;
		try {
			ctx = new InitialLdapContext(env, null);
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> found = ctx.search(ldapSearchBase, ldapSearchFilter,
					new Object[] { StringUtil.splitDomainAndUser(searchUser)[1] }, sc);
			try {
				return found.hasMore() ? found.next().getAttributes() : null;
			} finally {
				found.close();
			}
		} catch (AuthenticationException e) {
			throw new ApiSecurityException("LDAP login of " + name + " refused by " + ldapUrl, e);
		} catch (NamingException e) {
			throw new APIException("LDAP request to " + ldapUrl + " failed: " + e.getMessage());
		} finally {
			if (ctx != null)
				try {
					ctx.close();
				} catch (NamingException ignored) {
				}
		}
	}
}
