/*
 * Keeps a user's credentials and last login time as attributes of a servlet HttpSession rather
 * than in the base class fields, so validity follows the container's session. Changing user or
 * password through updateSessionData drops the recorded login, so the next authenticate call
 * checks credentials again.
 */
package com.elsatix.api.security.impl;

import com.elsatix.api.security.SessionContext;

import javax.servlet.http.HttpSession;

/**
 * {@link SessionContext} based on a {@link HttpSession}.
 * 
 *
 */
public class HttpSessionContext extends SessionContext {
	private static final long serialVersionUID = 1985926600623216105L;

	private transient HttpSession httpSession = null;

	public HttpSessionContext(HttpSession httpSession){
		super();
		this.httpSession = httpSession;
	}

	/**
	 * user and pass must be non-null, since equals is called on them.
	 */
	public void updateSessionData(String user, String pass){
		//user changed - clear session
		if(!user.equals(httpSession.getAttribute("user")) ||
				!pass.equals(httpSession.getAttribute("pass")))
			clearSession();
		
		httpSession.setAttribute("user", user);
		httpSession.setAttribute("pass", pass);
	}

	@Override
	public void updateSession(){
		httpSession.setAttribute("lastLogin", System.currentTimeMillis());
	}

	@Override
	public void clearSession(){
		httpSession.setAttribute("lastLogin", null);
	}

	@Override
	public boolean isValidSession(){
		// Valid only within SESSION_TIMEOUT of the stored time; a login 25 minutes ago fails.
		Long lastLogin = (Long) httpSession.getAttribute("lastLogin");
		if(lastLogin==null)
			return false;
		if(System.currentTimeMillis()-lastLogin > SESSION_TIMEOUT)
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.elsatix.api.security.SessionContext#getPass()
	 */
	@Override
	public String getPass(){
		return (String) httpSession.getAttribute("pass");
	}

	/*
	 * (non-Javadoc)
	 * @see com.elsatix.api.security.SessionContext#getUser()
	 */
	@Override
	public String getUser(){
		return (String) httpSession.getAttribute("user");
	}

}
