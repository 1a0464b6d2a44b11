package com.elsatix.api.dynamic;

import java.util.ArrayList;
import java.util.List;

/**
 * Meta data of the dynamic services of an API: the services and their methods.
 *
 */
public class MetaData
{
	public List<SubserviceMetaData> subServices = new ArrayList<SubserviceMetaData>();
	public List<MethodMetaData> methods = new ArrayList<MethodMetaData>();

	/**
	 * A dynamic service.
	 */
	public static class SubserviceMetaData
	{
		private final String serviceAccessName;

		public SubserviceMetaData(String serviceAccessName)
		{
			this.serviceAccessName = serviceAccessName;
		}

		public String getServiceAccessName()
		{
			return serviceAccessName;
		}
	}

	/**
	 * A method of a dynamic service.
	 */
	public static class MethodMetaData
	{
		public String name;
		private final String serviceAccessName;

		public MethodMetaData(String serviceAccessName, String name)
		{
			this.serviceAccessName = serviceAccessName;
			this.name = name;
		}

		/**
		 * @return the access name of the service the method belongs to
		 */
		public String getServiceAccessName()
		{
			return serviceAccessName;
		}
	}
}
