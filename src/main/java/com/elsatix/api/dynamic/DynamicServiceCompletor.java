package com.elsatix.api.dynamic;

import jline.Completor;

/**
 * A command line completor that also completes the dynamic services of an API.
 *
 */
public interface DynamicServiceCompletor extends Completor
{
	/**
	 * @param dm provider of the dynamic services' meta data
	 */
	public void setDynamicServiceMetaDataProvider(DynamicServiceMetaDataProvider dm);
}
