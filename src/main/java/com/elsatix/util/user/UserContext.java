package com.elsatix.util.user;

/**
 * The context of a user of the application.
 *
 */
public class UserContext
{
	/**
	 * Role of the self-service users, also the default name of the LDAP group mapped to it.
	 */
	public static final String SES_ROLE = "eCloudManager SES Users";
}
