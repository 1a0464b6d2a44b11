package com.elsatix.api.security.impl;

import com.elsatix.api.exception.ApiSecurityException;
import com.elsatix.api.security.Authenticator;
import com.elsatix.api.security.SessionContext;

import java.io.File;
import java.io.IOException;

/**
 * 
 * Implements a simple API authentication using a realms file.<br>
 * The file format is simple:<br>
 * user1:password1<br>
 * user2:password2<br>
 * [..]<br>
 * 
 *
 */
public class RealmsAuthenticator extends Authenticator{
	
	private RealmsProperties rp = null;

	public RealmsAuthenticator(File realmsFile) throws IOException {
		//initialization of authentication
		rp = RealmsProperties.getInstance(realmsFile);
		rp.update();
	}
	

	@Override
	protected void doAuth(SessionContext sessionContext) throws ApiSecurityException {
		String user = sessionContext.getUser();
		String pass = sessionContext.getPass();
		String authPass = rp.getPass(user);

		if(authPass==null || !authPass.equals(pass))
			throw new ApiSecurityException(LOGIN_FAILED);
	}

}
