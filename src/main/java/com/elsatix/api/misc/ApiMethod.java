package com.elsatix.api.misc;

import java.lang.reflect.Method;

/**
 * An invoked API method as the aspects see it.
 *
 */
public class ApiMethod
{
	private final Method method;

	public ApiMethod(Method method)
	{
		this.method = method;
	}

	/**
	 * @return the reflected method
	 */
	public Method getMethod()
	{
		return method;
	}

	/**
	 * @return the method with its parameter types, e.g. "getData(java.lang.String, int)"
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(method.getName()).append('(');
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++)
			sb.append(i > 0 ? ", " : "").append(types[i].getTypeName());
		return sb.append(')').toString();
	}
}
