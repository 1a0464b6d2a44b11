package com.elsatix.api.completor;

import com.elsatix.api.Par;

import java.util.List;

/**
 * Interface for the implementation of a custom parameter completor. 
 * Specify in the annotation of the including API the custom Completor class
 * for every parameter that should be handled specifically.
 *
 */
public interface ParamCompletor
{
	/**
	 * Returns tab-completion for a parameter.
	 * 
	 * @param param			parameter that is to be tab-completed
	 * @param currentVal	current value of the parameter
	 * @return list of completion candidates
	 */
	public List<String> completeParam(Par param, String currentVal);
	
	/**
	 * Any initialization during instantiation should be done here
	 */
	public void init();
}
