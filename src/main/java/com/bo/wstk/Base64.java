package com.bo.wstk;

/**
 * Base64 encoding of the BASIC credentials.
 */
public class Base64
{
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
