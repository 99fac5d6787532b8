package com.soldevel.android.grocerygadget.util;

import android.util.Base64;

/**
 * Class Description: Base64 coding of the product images exchanged with the servers.
 * 
 */
public class Base64Coder
{
	/**
	 * Encodes in lines of 76 characters, each ended by a line feed.
	 */
	public static String encodeLines(byte[] in)
	{
		return Base64.encodeToString(in, Base64.DEFAULT);
	}

	/**
	 * Line breaks and other white space in s are skipped. Throws IllegalArgumentException when s
	 * is not Base64.
	 */
	public static byte[] decode(String s)
	{
		return Base64.decode(s, Base64.DEFAULT);
	}
}
