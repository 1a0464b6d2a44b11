package com.elsatix.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 helper.
 *
 */
public class Base64
{
	/**
	 * @param base64 Base64 encoded text
	 * @return the decoded text (UTF-8)
	 */
	public static String decode(String base64)
	{
		return new String(java.util.Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
	}
}
