package com.elsatix.api.security;

import java.io.Serializable;

/**
 * SessionContext to control access to users and its corresponding roles.
 * 
 *
 */
public abstract class SessionContext implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Session timeout in milliseconds. 20min = 1200000 ms
	 */
	public static final int SESSION_TIMEOUT = 1200000;	//20min
	/**
	 * Cache-timeout in milliseconds. 30 min = 1800000 ms
	 */
	public static final int CACHE_CONSTANT = 1800000;	//30min

	protected RoleMapper rm = null;	//optional roleMapper
	protected long lastUpdate = -1;	//last call to updateCachedData
	protected Long lastLogin = null; 	//epoch when last login occurred (-> session)
	
	/**
	 * Returns the user contained in the SessionContext.
	 * @return
	 */
	public abstract String getUser();
	
	/**
	 * Returns the password contained in the SessionContext. If there are no authentication information it will return null.
	 * @return
	 */
	public abstract String getPass();
	
	
	/**
	 * TODO still needed?
	 * Use this method to set a roleMapper. If you do not need/have to handle roles, don't init a rolemapper.
	 * @param rm the RoleMapper you want to use.
	 */
	public void initRoleMapper(RoleMapper rm){
		if(this.rm==null)
			this.rm = rm;
	}
	
	/**
	 * Updates the cachedValues of the roleMapper. This is called automatically our of the Authenticator.
	 * However, it must ensure that no multiple updates occur within a certain time frame (CACHE_CONSTANT)
	 */
	public void updateCachedData() throws Exception {
		if(rm!=null && System.currentTimeMillis()-lastUpdate > CACHE_CONSTANT) {
			rm.updateCachedValues();
			lastUpdate = System.currentTimeMillis();
		}
	}

	/**
	 * Used to retrieve roleMapper
	 * @return the roleMapper of this SessionContext
	 */
	public RoleMapper getRoleMapper(){
		return rm;
	}
	
	public void updateSession(){
		lastLogin = System.currentTimeMillis();
	}
	
	public void clearSession(){
		lastLogin=null;
	}
	
	public boolean isValidSession(){
		if(lastLogin==null)
			return false;
		if(System.currentTimeMillis()-lastLogin > SESSION_TIMEOUT)
			return false;
		return true;
	}
	
}
