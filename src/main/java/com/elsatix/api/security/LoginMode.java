package com.elsatix.api.security;

/**
 * LoginMode
 *
 */
public enum LoginMode {
	/**
	 * The NONE mode does no checks and may only be used for testing. There is no warranty
	 * that some security issues are already fixed, so never use it in a productive environment!
	 */
	NONE, 
	/**
	 * The STUB_LOGIN mode will check a given userName and pwd.<br>
	 * Both information must be equal to allow the login.
	 */
	STUB_LOGIN,
	/**
	 * The STUB_SSO mode will trust a given userName like a SSO. 
	 */
	STUB_SSO,
	/**
	 * The API_LOGIN uses the authentication methods of the API.<br>
	 * (e.g. PasswordAuthModule, SAPAuthenticationModule, [..])
	 */
	API_LOGIN,
	/**
	 * The API_SSO mode will trust a given user. This is predestined for maintenance purposes.<br>
	 * The WebServices are for maintenance purposes.<br>
	 * DO NOT EXPOSE IT TO THE PUBLIC!
	 */
	API_SSO
}
