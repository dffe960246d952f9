/*
 * Returns a new array with the same bytes as the argument, or null for null.
 */
package com.ralreto.ozz;

public class ByteArrays {
	public static synchronized byte [] copy(byte [] arg)
	{
		if(arg == null)return null;
		byte [] result = new byte[arg.length];
		System.arraycopy(arg, 0, result, 0, result.length);
		return result;
	}

}
