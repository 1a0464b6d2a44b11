package com.elsatix.api.endpoint;

import com.elsatix.api.security.LoginInformation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Description of the API endpoints.
 *
 */
public class EndpointDescription
{
	/**
	 * Login information per user name, shared by all authenticators; a context without a user is kept under null.
	 */
	public static final Map<String, LoginInformation> loginControl = Collections.synchronizedMap(new HashMap<String, LoginInformation>());
}
