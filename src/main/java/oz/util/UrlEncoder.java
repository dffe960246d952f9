package oz.util;

/**
 *
 * <p>Description: To convert a string into a acceptable URL format in different
 * languages </p>
 *
 */
public class UrlEncoder
{

	/** table of the characters which are not encoded in URL string*/
	static java.util.BitSet safeChars = new java.util.BitSet(256);
	
	static String defaultCharset = null;

	static
	{ //initialize the table of characters which are not encoded in URL string
		for (int i = 'a'; i <= 'z'; i++)
		{
			safeChars.set(i);
		}

		for (int i = 'A'; i <= 'Z'; i++)
		{
			safeChars.set(i);
		}

		for (int i = '0'; i <= '9'; i++)
		{
			safeChars.set(i);
		}

		safeChars.set(' '); //will be replaced with '+'

		safeChars.set('-');
		safeChars.set('_');
		safeChars.set('.');
		safeChars.set('*');
		
		// The platform default charset is read once at class load and used by encode(String).
		defaultCharset = (String)java.security.AccessController.doPrivileged(
                   new SystemPropertyAction("file.encoding"));		
	}

	/**
	 * Encode a string with the default charset of the platform
	 * @param str a String
	 * @return the encoded String, or null if the default charset is not supported
	 */
	public static String encode(String str)
	{
		String encodedStr = null;
		try
		{
			// An unsupported default charset is swallowed here, so callers get null instead of an
			// exception.
			encodedStr = encode(str, defaultCharset);
		}
		catch(java.io.UnsupportedEncodingException e)
		{
		}			
		return encodedStr;
	}	

	public static String encode(String str, String charsetName) throws java.io.UnsupportedEncodingException
	{
		boolean needToChange = false;
		StringBuffer out = new StringBuffer(str.length());
		java.io.CharArrayWriter writer = new java.io.CharArrayWriter();
		byte[] ba;

		if (charsetName == null) 
		{
			throw new NullPointerException("charsetName");
		}
		
		// A "base64/" prefix means the string is first converted to bytes in the named charset,
		// Base64 encoded, then URL encoded.
		if (charsetName.length() > 7 && charsetName.substring(0,7).toLowerCase().equals("base64/"))
		{	
			byte[] bytesEncoding;
			if (charsetName.length() > 7)
			{
				charsetName = charsetName.substring(7);
				try
				{	
					bytesEncoding = str.getBytes(charsetName);
				}
				catch(java.io.UnsupportedEncodingException e)
				{
					// An unknown charset after the prefix falls back to the platform default
					// bytes.
					bytesEncoding = str.getBytes();
				}
			}
			else
				bytesEncoding = str.getBytes();
		    str = oz.dm.meta.xmldtd.Base64.encode(bytesEncoding);	
		}
		
		for (int i = 0; i < str.length(); )
		{
			int c = (int)str.charAt(i);
			if (safeChars.get(c))
			{
				if (c == ' ')
				{
					c = '+';
					needToChange = true;
				}

				out.append((char)c);
				i++;
			}            
			else
			{ 
				// convert it into the specified character encoding
				do
				{				
					writer.write(c);
					if (c >= 0xD800 && c <= 0xDBFF && i+1 < str.length())
					{
						int d = str.charAt(i+1);
						if (d >= 0xDC00 && d <= 0xDFFF)
						{
							writer.write(d);		// surrogate pair
							i++;
						}
					}	
					i++;
					if (i >= str.length())
						break;
					c = (int)str.charAt(i);	
				}
				while (!safeChars.get(c));			
				
				writer.flush();
				
				// The whole run is encoded in one call, so surrogate pairs and stateful charsets
				// see complete sequences.
				ba = (new String(writer.toCharArray())).getBytes(charsetName);

				// convert it into the form like %AB
				for (int j = 0; j < ba.length; j++)
				{
					out.append('%');

					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);

					// converting to use uppercase letter as part of the hex value if ch is a letter.
					if (Character.isLetter(ch))
					{
						ch -= (32);
					}

					out.append(ch);

					ch = Character.forDigit(ba[j] & 0xF, 16);

					if (Character.isLetter(ch))
					{
						ch -= (32);
					}

					out.append(ch);
				}
				// The writer is reused for the next run and must be emptied first.
				writer.reset();
				needToChange = true;
			}
		}

		return (needToChange ? out.toString() : str);
	}


}
