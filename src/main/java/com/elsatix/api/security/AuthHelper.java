package com.elsatix.api.security;

import com.elsatix.api.exception.APIException;
import com.elsatix.api.exception.ApiSecurityException;
import com.elsatix.api.security.impl.HttpSessionContext;
import com.elsatix.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Helper class for RESt modules.
 *
 */
public class AuthHelper {

	/**
	 * Handle Basic Authentication for rest services. 
	 *
	 * @param req The {@link HttpServletRequest} of the servlet
	 * @param resp The {@link HttpServletResponse} of the servlet 
	 * @return A {@link SessionContext} 
	 */
    public static SessionContext handleBasicAuth(HttpServletRequest req, HttpServletResponse resp) throws ApiSecurityException, APIException {
    	HttpSession session = req.getSession();
        String auth = req.getHeader("Authorization");
    	
        //ask client for authentication
        if(auth == null) {
        	resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        	resp.setHeader("WWW-Authenticate", "Basic realm=\"REST RPC Service\"");
        	throw new ApiSecurityException("No authorization header found for Basic Authentication, requesting client to enter data");
        }
        	
        //authentication data was transmitted with the Basic scheme
		HttpSessionContext hSession = new HttpSessionContext(session);
		try {
			String base64 = auth.replace("Basic ","");
			String tmp = Base64.decode(base64);
			// split only at the first colon, the password may contain colons
			String[] login = tmp.split(":", 2);
			
			hSession.updateSessionData(login[0], login[1]);
			
		} catch (Exception e) {
			//TODO handle exception properly
			throw new APIException("Internal error while decoding basic authentication header.");
		}
		
		return hSession;
    }
	
}
