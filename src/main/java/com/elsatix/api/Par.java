package com.elsatix.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a parameter of an API method.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Par
{
	/**
	 * @return the name of the parameter, given as "-name" on the command line
	 */
	String name();

	/**
	 * @return class name of a {@link com.elsatix.api.completor.ParamCompletor} for the values of
	 *         the parameter, "NULL" for none
	 */
	String completor() default "NULL";
}
