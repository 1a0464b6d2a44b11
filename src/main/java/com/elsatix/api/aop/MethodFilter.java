package com.elsatix.api.aop;

import com.elsatix.api.exception.APIException;
import com.elsatix.api.exception.AspectBreakExceutionException;
import com.elsatix.api.misc.ApiMethod;
import com.elsatix.api.security.SessionContext;

/**
 * Example implementation for filtering based on method signature. Takes a pattern as
 * well as a filter pattern type. If the method name starts with or matches the pattern, 
 * then according to the filter pattern, the method is executed or not.<br/><br/>
 * Example for filtering data api returning set operation on DataSets: <br></br>
 * <pre>
 * {@code
 * MethodFilter mf = new MethodFilter("DataSet", MethodFilter.ALLOW_PATTERN);
 * aspectManager.registerAspect(mf);
 * }
 * </pre>
 *
 */
public class MethodFilter extends Filter
{
	/**
	 * Filter pattern: Allows to invoke all methods whose name start with or match the pattern.
	 */
	public static final int ALLOW_PATTERN = 100;
	
	/**
	 * Filter pattern: Allows all but methods that start with or match the pattern.
	 */
	public static final int FILTER_PATTERN = 101;
	
	private String methodPattern = null;
	private int patternType = 0;
	
	/**
	 * @param methodPattern		String that is compared with the method name
	 * @param patternType		Filter pattern type
	 */
	public MethodFilter(String methodPattern, int patternType)
	{
		// Checked here so isToBeFiltered only ever sees these two values. APIException leaves the
		// constructor unchecked.
		if (patternType != ALLOW_PATTERN && patternType != FILTER_PATTERN)
			throw new APIException("Only MethodFilter.ALLOW_PATTERN and FILTER_PATTERN " +
					"are allowed as second argument.");
		
		this.methodPattern = methodPattern;
		this.patternType = patternType;
	}
	
	@Override
	protected boolean isToBeFiltered(SessionContext sessionContext, ApiMethod method) throws AspectBreakExceutionException,
			Exception
	{
		// Without a pattern nothing is blocked, in either mode.
		if (methodPattern == null)
			return false;
		
		// filter everything if it does not start with methodPattern or does not
		// even match the pattern as a regular expression
		boolean filter = true;
		String m = method.getMethod().getName();
		// The prefix test is literal and case-sensitive. The regex test below runs only if it
		// fails and must match the whole name; an invalid regex then throws
		// PatternSyntaxException.
		if (m.startsWith(methodPattern))
			filter = false;
		
		if (filter && m.matches(methodPattern))
			filter = false;
		
		// Pattern "get" with ALLOW_PATTERN runs getData and blocks setData; with FILTER_PATTERN it
		// is the reverse.
		return patternType == FILTER_PATTERN ? !filter : filter;
	}
}
