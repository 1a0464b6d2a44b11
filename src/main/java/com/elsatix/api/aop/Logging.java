package com.elsatix.api.aop;

import com.elsatix.api.exception.AspectBreakExceutionException;
import com.elsatix.api.misc.ApiMethod;
import com.elsatix.api.security.SessionContext;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Abstract base class for custom logging.
 */
public abstract class Logging implements Aspect
{
	private AspectExecution executionTime = null;
	private String template = null;
	private LoggingCondition logCondition = null;
	
	/**
	 * @param template         template string
	 * @param executionTime    execution time of the logging
	 * @param logCondition     log condition
	 */
	public Logging(String template, AspectExecution executionTime, LoggingCondition logCondition)
	{
		this.template = template;
		this.executionTime = executionTime;
		this.logCondition = logCondition;
	}
	
	/**
	 * Performs the logging of the current invocation. One template is processed and afterwards
	 * written out through the log() method. The template string has a couple of place holders that
	 * are replaced with context information:<br>
	 * - %user%: user the api method was invoked by<br>
	 * - %method%: method invoked<br>
	 * - %methodLong%: method invoked incl. parameter types<br>
	 * - %datetime%: current datetime<br>
	 */
	@Override
	public void perform(SessionContext sessionContext, ApiMethod method) throws AspectBreakExceutionException, Exception
	{
		// A null condition logs every invocation. A false result skips building the message
		// entirely.
		if (logCondition != null && !logCondition.checkCondition(sessionContext, method))
			return;
		
		// String.replace substitutes every occurrence literally, not as a regex, and a null
		// template or user throws NullPointerException. "%method%" never matches inside
		// "%methodLong%", so the order of these replacements is free.
		String message = template.replace("%user%", sessionContext.getUser());
		message = message.replace("%method%", method.getMethod().getName());
		message = message.replace("%methodLong%", method.toString());
		
		// A new formatter is made per call because SimpleDateFormat instances are not thread-safe.
		// It uses the default time zone and a 24-hour clock.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		message = message.replace("%datetime%", sf.format(new Date()));
		
		log(message);
	}

	/**
	 * Returns the execution time for this logging instance
	 */
	@Override
	public AspectExecution getExcecutionTime()
	{
		return executionTime;
	}

	/**
	 * Logs the message. Exact implementation depends on your needs.
	 */
	protected abstract void log(String message);
}
