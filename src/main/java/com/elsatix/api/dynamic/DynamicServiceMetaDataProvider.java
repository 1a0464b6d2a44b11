package com.elsatix.api.dynamic;

/**
 * Provides the meta data of the dynamic services of an API. Implemented by the user of the
 * library.
 *
 */
public interface DynamicServiceMetaDataProvider
{
	/**
	 * @param api the API interface
	 * @return the meta data of its dynamic services, null if it has none
	 */
	public MetaData getDynamicServiceMetadata(Class<?> api);
}
