package oz.framework.cp;

import oz.framework.cp.io.DecryptingInputStream;
import oz.framework.cp.io.EncryptingOutputStream;

public class ParamCipher
{
	public static String encrypt( String encryptedValue )
	{
		return DecryptingInputStream.decryptHex("PARAMKEY".getBytes(), encryptedValue);
	}

	/**
	 * The same as encryptCompressed: with useUTF8 the decoded bytes are read as UTF-8.
	 */
	public static String encrypt( String encryptedValue, boolean useUTF8 )
	{
		return encryptCompressed(encryptedValue, useUTF8);
	}

	public static String encryptCompressed( String encryptedValue, boolean nonZip )
	{
		return DecryptingInputStream.decryptHexCharset("PARAMKEY".getBytes(), encryptedValue, nonZip);
	}

	public static String encryptWithKey( String stringToEncrypt, int key )
	{
		return EncryptingOutputStream.encryptToHex(intToBytes(key), stringToEncrypt);
	}
	
	public static String decryptWithKey( String encryptedValue, int key )
	{
		return DecryptingInputStream.decryptHex(intToBytes(key), encryptedValue);
	}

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
