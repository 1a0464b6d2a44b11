package com.elsatix.api.aop;

import com.elsatix.api.misc.ApiMethod;
import com.elsatix.api.security.SessionContext;

/**
 * Interface for determining whether or not the current invocation shall be 
 * logged. <br><br>Example implementation:<br>
 * <pre>{@code
 *public class MyCondition implements LoggingCondition
 *{
 *    public boolean checkCondition(SessionContext sessionContext, ApiMethod method)
 *    {
 *        // log only methods containing information
 *        if (method.getMethod().getName().contains("Info"))
 *            return true;
 *        else
 *            return false;
 *    }
 *}
 * }</pre>
 */
public interface LoggingCondition
{
	/**
	 * Processes the condition for the current invocation
	 * 
	 * @param sessionContext   session context, e.g. for retrieving the current user
	 * @param method           method that was invoked by the API
	 * @return true if the method should be logged, false otherwise
	 */
	public boolean checkCondition(SessionContext sessionContext, ApiMethod method);
}
