package com.elsatix.api.security;

import java.util.List;

/**
 * RoleMapper interface. Can be used to map a {@link SessionContext}s users to roles.
 * 
 *
 */
public interface RoleMapper
{
    /** Timeout in minutes. */
    int CACHE_CONSTANT = 30;

	/**
	 *  Returns a list of string representing the roles this user is in.
	 * 
	 * @param sessionContext
	 * @return
	 */
	public List<String> getUserRoles(SessionContext sessionContext) throws Exception;

	/**
	 *  Check if a user by a ctx is in the given role.
	 * 
	 * @param ctx
	 * @param role the role to check
	 * @return
	 */
	public boolean isInRole(SessionContext ctx, String role) throws Exception;
	
	
	/**
	 * May be used to update session cache. Only used if initialized {@link SessionContext}.
	 * 
	 */
	public void updateCachedValues() throws Exception;
}
