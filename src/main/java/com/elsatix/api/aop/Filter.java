package com.elsatix.api.aop;

import com.elsatix.api.exception.AspectBreakExceutionException;
import com.elsatix.api.misc.ApiMethod;
import com.elsatix.api.security.SessionContext;

/**
 * Abstract base class for custom filters.
 * 
 */
public abstract class Filter implements Aspect
{
	/**
	 * Performs the filter logic.
	 */
	@Override
	public void perform(SessionContext sessionContext, ApiMethod method) throws AspectBreakExceutionException, Exception
	{
		// Any exception from isToBeFiltered propagates unchanged. Only a true result is turned
		// into an AspectBreakExceutionException here.
		boolean filtered = isToBeFiltered(sessionContext, method);
		
		// A false result returns normally. The message names the method and the concrete filter
		// class, e.g. "Execution of getData was prohibited by MethodFilter".
		if (filtered)
			throw new AspectBreakExceutionException("Execution of " + method.getMethod().getName() + 
					" was prohibited by " + this.getClass().getSimpleName());
	}
	
	/**
	 * Defines the time the filter is executed.
	 */
	@Override
	public AspectExecution getExcecutionTime()
	{
		// Fixed for every filter, so a subclass that should run at another time must override
		// this.
		return AspectExecution.BEFORE_INVOCATION;
	}
	
	/**
	 * Evaluates the specific condition of the filter. If true, then the 
	 * current method invocation is not executed. <br><br>
	 * Example using the session context:<br>
	 * <pre>
	 * {@code
	 * @Override
	 * protected boolean isToBeFiltered(SessionContext sessionContext, ApiMethod method) throws AspectBreakExceutionException,
	 * 		Exception
	 * {
	 * 		if (sessionContext.getUser().equals("joe"))
	 * 			return true;
	 * 		
	 * 		return false;
	 * }
	 * }
	 * </pre>
	 * @param sessionContext        sessionContext for retrieving user and client infos
	 * @param method                method that was executed
	 * @return condition of the filter
	 * @throws AspectBreakExceutionException  if execution of prohibited by an execption
	 * @throws Exception
	 */
	protected abstract boolean isToBeFiltered(SessionContext sessionContext, ApiMethod method) throws AspectBreakExceutionException,
			Exception;
}
