package com.elsatix.api.security;

import java.util.Map;

/**
 * AttributeMapper interface. Used to map attributes to a {@link SessionContext}s users.
 * 
 *
 */
public interface AttributeMapper {

	/**
	 *  Returns a map of string values representing the specified users external information.
	 * 
	 * @param sessionContext which holds the user information
	 * @return the {@link Map} with the key value pairs as specified by the concrete AttributeMapper
	 */
	public Map<String,String> getUserAttributes(SessionContext sessionContext) throws Exception;
	
}
