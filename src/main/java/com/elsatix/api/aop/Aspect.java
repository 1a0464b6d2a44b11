package com.elsatix.api.aop;

import com.elsatix.api.exception.AspectBreakExceutionException;
import com.elsatix.api.misc.ApiMethod;
import com.elsatix.api.security.SessionContext;

/**
 * The Aspect interfaces defines a contract for a class to take part in the 
 * aspect-oriented execution.<br>
 * An aspect is invoked before or after the method invoked via the client.
 *
 */
public interface Aspect
{
	/*
	 * Enumeration to regulate the time the aspect is executed
	 */
	public enum AspectExecution
	{
		/**
		 * Filter always reports BEFORE_INVOCATION. Logging and its subclasses report the value
		 * given to their constructor, which is stored unchecked and may be null.
		 */
		BEFORE_INVOCATION,
		AFTER_INVOCATION
	}
	
	/**
	 * Performs the aspect for an invocation, i.e. checking on conditions, 
	 * writing to a handle, etc.
	 * 
	 * @param sessionContext        sessionContext for retrieving user and client infos
	 * @param method                method that was executed
	 * @throws AspectBreakExceutionException  if execution of prohibited by an execption
	 * @throws Exception
	 */
	public void perform(SessionContext sessionContext, ApiMethod method) throws AspectBreakExceutionException, Exception;
	
	/**
	 * Defines the time an aspect is executed.
	 *   
	 * @return execution time of the aspect
	 */
	public AspectExecution getExcecutionTime();
}
