package com.elsatix.api.aop;

import org.apache.log4j.Logger;

/**
 * Logs a template to a logger instance.
 *
 */
public class LoggerLogging extends Logging
{
	private Logger log = null;
	
	/**
	 * @param log              logger to write the template to
	 * @param template         template string
	 * @param executionTime    execution time of the logging
	 */
	public LoggerLogging(Logger log, String template, AspectExecution executionTime)
	{
		// A null condition makes perform log every invocation.
		this(log, template, executionTime, null);
	}
	
	/**
	 * @param log              logger to write the template to
	 * @param template         template string
	 * @param executionTime    execution time of the logging
	 * @param logCondition     log condition
	 */
	public LoggerLogging(Logger log, String template, AspectExecution executionTime, LoggingCondition logCondition)
	{
		super(template, executionTime, logCondition);
		this.log = log;
	}
	
	/**
	 * Log the message to the internal logger. 
	 */
	protected void log(String message)
	{
		// Written at INFO level. A null logger passed to the constructor fails only here, at the
		// first message.
		log.info(message);
	}
}
