package com.elsatix.api.security;

import com.elsatix.api.endpoint.EndpointDescription;
import com.elsatix.api.exception.ApiSecurityException;
import com.elsatix.api.security.exception.AdditionalSecurityException;

import org.apache.log4j.Logger;

/**
 * Authenticator class for API authentication. 
 * 
 *
 */
public abstract class Authenticator {

	private static final Logger logger = Logger.getLogger(Authenticator.class.getName());

	public static final String LOGIN_FAILED = "Error: Authentication failed";
	public static final String LOGIN_ERROR = "An error occurred during authentication. Please try again.";
	public static final String NEXT_TOKEN_ERROR = "Error: Authentication failed.<br /> Next tokencode was wrong.";
	public static final String NEW_PIN_REJECTED = "Error: Auhtentication failed.<br /> New PIN was rejected.";
	public static final String NEW_PIN_ACCEPTED = "New PIN has been accepted.<br />";
	public static final String NEW_PIN_INVALID = "The entered PIN doesn't match the requirements.";
	public static final String SYSTEM_PIN_ERROR = "While generating a system PIN an error occurred. Please try to login again with the " +
			"previous used credentials.";
	public static final String ENTER_NEW_PIN = "Wait for the next tokencode and login using the " +
			"new PIN and the next tokencode.";
	/** Longest delay in ms after successive failed logins. */
	static final long MAX_LOGIN_DELAY = 10000;

	/**
	 * Authenticates the specified {@link SessionContext}.
	 * @param sessionContext
	 * @throws ApiSecurityException if the user credentials are invalid.
	 * @throws AdditionalSecurityException if not all user credentials are given.
	 * @throws NewPinAcceptedException if a new pin has been requested and successfully created
	 */
	public void authenticate(SessionContext sessionContext) throws ApiSecurityException {

		if(sessionContext==null)
			throw new ApiSecurityException("SessionContext must not be null.");

		try {
			sessionContext.updateCachedData();
		} catch(Exception e) {
			throw new ApiSecurityException("SessionContext cache could not be updated");
		}
		
		if(sessionContext.isValidSession())
			return;

		LoginInformation l = EndpointDescription.loginControl.computeIfAbsent(sessionContext.getUser(), LoginInformation::new);
		
		try {
			doAuth(sessionContext);
		}catch(ApiSecurityException s){
			if(!(s instanceof AdditionalSecurityException))
			{
				synchronized (l) {
					l.failedLogins++;
				}
				if(l.failedLogins > 5){
					long delay = Math.min(MAX_LOGIN_DELAY, (long) Math.floor(100*Math.pow(1.15,l.failedLogins)));
					try {
						logger.warn("Number of successive fails for user "+l.user+" is "+l.failedLogins+". Delaying information: "+delay+"ms.");
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						throw new ApiSecurityException("Login failed more than 5 times, and delay got interrupted.");
					}
				}
			}
			throw s;
		}
		logger.info("authenticateWithPassword successful for user \""+sessionContext.getUser()+"\"");
		l.lastSuccessfullLogin = System.currentTimeMillis();
		synchronized (l) {
			l.failedLogins=0;
		}
		sessionContext.updateSession();
	}

	/**
	 * Calls the authentication methods to validate the specified {@link SessionContext}.
	 * @param sessionContext
	 * @throws ApiSecurityException if the user credentials are invalid.
	 * @throws AdditionalSecurityException if not all user credentials are given.
	 */
	protected abstract void doAuth(SessionContext sessionContext) throws ApiSecurityException;
	
}
