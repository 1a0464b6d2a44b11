package com.elsatix.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * General helpers.
 *
 */
public class GenUtil
{
	/**
	 * @param in the stream, read to its end
	 * @return the whole text of the stream
	 */
	public static String readUrl(InputStream in) throws IOException
	{
		return new String(in.readAllBytes());
	}
}
