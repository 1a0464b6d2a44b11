package com.elsatix.api.endpoint;

import com.elsatix.api.security.LoginInformation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description of the API endpoints.
 *
 */
public class EndpointDescription
{
	/**
	 * Login information per user name, shared by all authenticators.
	 */
	public static final Map<String, LoginInformation> loginControl = new ConcurrentHashMap<String, LoginInformation>();
}
