package com.elsatix.util;

import com.elsatix.config.Config;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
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
 * LoginModule definition for eCloudManager, authenticates users via
 * Windows "net use" against the local machine or a domain and maps
 * their local group memberships to roles.
 * 
 */
public class AuthenticationLoginModuleNetUse implements LoginModule {

	// LOGGER
	private static final Logger logger = Logger.getLogger(AuthenticationLoginModuleNetUse.class.getName());

	// state
	CallbackHandler cb;
	Map<?, ?> sharedState;
	Map<?, ?> options;

	Subject subject;

	static String administratorGroupName = null;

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
	 * implementation tries to log in the given user/password combination via
	 * Windows. If successful, the roles are assigned to the
	 * user's subject.
	 */
	@Override
	public boolean login() throws LoginException {

		logger.info("Logging in to Win net use module");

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
			List<String> roles = netUseloginUser(domain, username, passwd);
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

	static synchronized List<String> netUseloginUser(
			String domain,
			String user, 
			String passwd) throws IOException {

		saveAdminGroupName();

		// disallow empty password
		if (passwd == null || passwd.isEmpty())
			throw new IOException("Empty password not allowed");

		// simple escape for quotes in password (double quotes);
		// other special characters like % are not escaped
		String escapedPwd = passwd.replaceAll("\"", "\"\"");
		escapedPwd = "\"" + escapedPwd + "\"";

		// We need to redirect user into the right domain
		String fullUserName = getFullUserName(domain, user);

		// try to clean up a previous IPC$ connection first
		Exec.run(new String[] {"net", "use", "/delete", "\\\\127.0.0.1\\ipc$"} , null, 60000, false);

		// let windows do the heavy login stuff
		Exec.ExecResult er = Exec.run(new String[] {"net", "use", "\\\\127.0.0.1\\ipc$", "/user:" + fullUserName, escapedPwd} , null, 60000, false);


		// remove connection - try even if exit != 0 because it may be for other reasons
		// than bad user/password
		Exec.run(new String[] {"net", "use", "/delete", "\\\\127.0.0.1\\ipc$"} , null, 60000, false);

		// user/password not allowed
		if (er.exit != 0) {

			if (!er.err.contains("unknown user name or bad password")) {
				// log proper error message
				logger.error("Following error occurred while authenticating user " + 
						"\"" + fullUserName + "\": " + er.err);
			}

			return null;
		}

		// get the user's domain groups by parsing the output of "net user"
		er = Exec.run(new String[] {"net", "user", user, (domain!=null ? "/domain" : "")} , null, 60000, false);
		List<String> groupList = null;
		if (domain != null) {
			groupList = new ArrayList<String>();
			String[] lines = er.out.split("\r\n");
			for (String line : lines) {
				int ai = line.indexOf('*');
				if (ai > 0) {
					String t = line.substring(line.indexOf('*'));
					while (t.startsWith("*")) {
						// take only first 20 charactes as names is aligned for max to 20 chars
						String rl = t.substring(1, 21).trim();
						groupList.add(rl);
						t = t.substring(1);
						if (t.indexOf('*') < 0)
							break;
						t = t.substring(t.indexOf('*'));
					}
				}
			}
		}

		// login successful
		List<String> res = new ArrayList<String>();

		List<String> groups = getLocalGroupMembers("");

		for (String group : groups) {
			group = group.substring(1); // remove *
			if (matchLocalGroup(user, group, groupList))
			{
				if (! StringUtil.isNullOrEmpty(administratorGroupName) && group.equals(administratorGroupName) )
				{
					res.add("S-1-5-32-544"); //SID for Administrators
					continue;
				}
				res.add(group);
			}
		}
		return res;
	}

	static String getFullUserName(
			String domain,
			String user) {
		// without a domain only the username is returned, unless the local domain is configured
		if (domain == null) {
			// check whether the local domain should be used
			if (!Config.getConfig().useLocalWinNetUseDomainForAuth())
				return user;
			else
				domain = "LOCAL";
		}
		if (domain.contains("."))
			return user + "@" + domain;

		return domain + "\\" + user;
	}

	static List<String> getLocalGroupMembers(String group) {
		List<String> res = new ArrayList<String>();
		Exec.ExecResult er = null;
		try {
			er = Exec.run(new String[] {"net", "localgroup", group} , null, 60000, false);
		} catch (IOException e) {
			return res;
		}
		if (er.exit != 0)
			return res;

		String[] lines = er.out.split("\r\n");
		int i = 0;
		// skip headline
		while (i < lines.length && !lines[i].startsWith("-----"))
			i++;
		i++;
		for (; i < lines.length-1; i++) {
			res.add(lines[i]);
		}
		return res;
	}

	static boolean matchGroup(String user, List<String> members, List<String> groups) {
		user = user.toLowerCase();
		for (String m : members) {
			if (groups != null) {
				if (m.toLowerCase().endsWith("\\" + user))
					return true;

				// check for any of the domain groups
				int i = m.indexOf("\\");
				if (i != -1) {
					String groupName = m.substring(i+1);
					if (groups.contains(groupName))
						return true;
				}
			} else {
				if (m.toLowerCase().equals((user)))
					return true;
			}
		}
		return false;
	}

	static boolean matchLocalGroup(String user, String group, List<String> groups) {
		return matchGroup(user, getLocalGroupMembers(group), groups);
	}

	static void saveAdminGroupName()
	{
		if (! StringUtil.isNullOrEmpty(administratorGroupName))
			return;

		String configAdministratorGroupName = Config.getConfig().windowsAdministratorGroupName().trim();
		if (StringUtil.isNotNullNorEmpty(configAdministratorGroupName))
		{
			administratorGroupName = configAdministratorGroupName;
			return;
		}

		try
		{
			WMIUtil util = new WMIUtil();
			List<Map<String, String>> res = util.wmiGet(null, "group", null, false).getParsedResult();
			for(Map<String, String> e : res)
			{
				String sid = e.get("SID");
				if (! StringUtil.isNullOrEmpty(sid) && sid.equals("S-1-5-32-544"))//compare with known SID
				{
					administratorGroupName = e.get("Name");
					logger.info("The windows administrator group name of the local system is \"" + administratorGroupName + "\"");
					return;
				}
			}
		} catch (Exception e)
		{
			logger.error("Couldn't retrieve the name of the local \"Administrator Group\"", e);
			administratorGroupName = null;
		}
	}
}
