/*
 * Static helpers that turn hex-encoded ciphertext into text and text into hex ciphertext by
 * delegating to DecryptingInputStream and EncryptingOutputStream, keyed either by the bytes of a
 * fixed string literal or by four bytes taken from an int.
 */
package oz.framework.cp;

import oz.framework.cp.io.DecryptingInputStream;
import oz.framework.cp.io.EncryptingOutputStream;

public class ParamCipher
{
	public static String decrypt( String encryptedValue )
	{
		return DecryptingInputStream.decryptHex("PARAMKEY".getBytes(), encryptedValue);
	}

	/** With useUTF8 the decrypted bytes are read as UTF-8. */
	public static String decrypt( String encryptedValue, boolean useUTF8 )
	{
		return DecryptingInputStream.decryptHexCharset("PARAMKEY".getBytes(), encryptedValue, useUTF8);
	}

	public static String encryptWithKey( String stringToEncrypt, int key )
	{
		return EncryptingOutputStream.encryptToHex(intToBytes(key), stringToEncrypt);
	}
	
	public static String decryptWithKey( String encryptedValue, int key )
	{
		return DecryptingInputStream.decryptHex(intToBytes(key), encryptedValue);
	}

	/**
	 * Splits the int big-endian: 0x01020304 gives {1, 2, 3, 4}, and each cast keeps only the low
	 * eight bits of the shifted value.
	 */
	public static byte[] intToBytes( int v )
	{
		byte[] rb = new byte[4];
		rb[0] = (byte)(v>>24);
		rb[1] = (byte)(v>>16);
		rb[2] = (byte)(v>> 8);
		rb[3] = (byte)(v);

		return rb;
	}
	
}
