package com.elsatix.api.security.impl;

import com.elsatix.api.security.RoleMapper;
import com.elsatix.api.security.SessionContext;

/**
 * Implementation of a {@link SessionContext} based on an RMI connection.
 * 
 *
 */
public class RMISessionContext extends SessionContext{
	private static final long serialVersionUID = 1985926600623216105L;

	private String user = null;
	private String pass = null;
	
	public RMISessionContext(RoleMapper rm){
		super();
		this.rm = rm;
	}
	
	/**
	 * Updates username and pwd.
	 * @param user The userName
	 * @param pass the pwd
	 */
	public void updateSessionData(String user, String pass){
		//user changed - clear session
		if(!user.equals(this.user) ||
				!pass.equals(this.pass))
			clearSession();
		
		this.user = user;
		this.pass = pass;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.elsatix.api.security.SessionContext#getPass()
	 */
	@Override
	public String getPass(){
		return pass;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.elsatix.api.security.SessionContext#getUser()
	 */
	@Override
	public String getUser(){
		return user;
	}
	
}
