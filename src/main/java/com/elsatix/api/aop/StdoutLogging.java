package com.elsatix.api.aop;

/**
 * Logs a template to Stdout.
 *
 */
public class StdoutLogging extends Logging
{
	/**
	 * @param template         template string
	 * @param executionTime    execution time of the logging
	 */
	public StdoutLogging(String template, AspectExecution executionTime)
	{
		// A null condition makes perform print every invocation.
		this(template, executionTime, null);
	}

	/**
	 * @param template         template string
	 * @param executionTime    execution time of the logging
	 * @param logCondition     log condition
	 */
	public StdoutLogging(String template, AspectExecution executionTime, LoggingCondition logCondition)
	{
		super(template, executionTime, logCondition);
	}
	
	/**
	 * Writes the passed message to stdout.
	 */
	protected void log(String message)
	{
		// Only the expanded template is printed, with no level or prefix.
		System.out.println(message);
	}
}
