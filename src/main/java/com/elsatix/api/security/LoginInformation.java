package com.elsatix.api.security;

/**
 * Utility class to hold information about successive logins. Used to prevent brute-force attacks.
 * 
 * Information such as latest login and number of failed logins may be stored here.
 * 
 *
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Fields used externally")
public class LoginInformation {

	public long lastSuccessfullLogin=-1;
	
	public String user = null;

	public int failedLogins = 0;
	
	public LoginInformation(String user){
		this.user = user;
	}
	
}
