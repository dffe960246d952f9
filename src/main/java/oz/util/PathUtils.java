package oz.util;

import oz.util.archive.PathNormalizer;

public class PathUtils
{
	// Longest common prefix of two strings; if either is empty, the other one is returned.
	public static String commonPrefix(String s1, String s2)
	{
		// Only leading characters equal at the same index are kept, e.g. "/a/bc" and "/a/bd" give
		// "/a/b", which need not end on a slash.
		StringBuffer ret = new StringBuffer();

		// An empty or null argument yields the other argument unchanged, so two nulls return null.
		if (isNullOrEmpty(s1))
			return s2;

		if (isNullOrEmpty(s2))
			return s1;

		int min = Math.min(s1.length(), s2.length());

		for (int i = 0; i < min; i++)
		{
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(i);

			if (c1 != c2)
				break;

			ret.append(c1);
		}

		return ret.toString();
	}

	private static boolean isNullOrEmpty(String str)
	{
		return ((null == str) || ("".equals(str)));
	}

	// Get the parent path of a given path
	public static String getParentPath(String path)
	{
		if (isNullOrEmpty(path))
			return "/";

		// PathNormalizer.normalize reads the first character, so an empty path must be rejected
		// before this call.
		String normalized = PathNormalizer.normalize(path);

		// take the trailing slash off the path
		if (normalized.endsWith("/"))
			normalized = normalized.substring(0, normalized.length() - 1);

		int pos = normalized.lastIndexOf("/");

		// A slash only at index 0 means the parent is the root, and no slash at all also maps to
		// "/".
		if (pos <= 0)
			return "/";

		return normalized.substring(0, pos);
	}

	// Get the base file name from the path
	public static String getFileName(String path)
	{
		if (isNullOrEmpty(path))
			return "";

		String normalized = PathNormalizer.normalize(path);

		// take the trailing slash off the path
		if (normalized.endsWith("/"))
			normalized = normalized.substring(0, normalized.length() - 1);

		int pos = normalized.lastIndexOf("/");

		// A path with no slash is already a bare name, e.g. "a.txt" returns "a.txt".
		if (pos < 0)
			return normalized;

		return normalized.substring(pos + 1);
	}

	// Split a path into the parent path and its base name.
	// The path is of the form "/parent/child". Slash is both
	// the separator and parent root. The file name of a path
	// is the token following the last slash, even if the path
	// points to a directory. If the given file name contains
	// no slash, "/" is prefixed.
	// @param path either a normalized path or one to be normalized.
	// @return two strings: parent path and child name.
	public static String[] splitPath(String path)
	{
		String[] result = new String[2];
		// Unlike the other methods there is no empty check, so an empty path reaches normalize,
		// which reads index 0.
		String normalized = PathNormalizer.normalize(path);
		int pos = normalized.lastIndexOf("/");

		if (pos == -1) // no slash found
		{
			// Prefixing "/" makes "name" split into "" and "name", so the parent is empty rather
			// than "/".
			normalized = "/" + normalized;
			pos = normalized.lastIndexOf("/");
		}

		// For "/a/b" this yields "/a" and "b"; for "/b" the parent is "", not "/".
		result[0] = normalized.substring(0, pos);
		result[1] = normalized.substring(pos + 1);
		return result;
	}

	public static String joinPath(String path1, String path2)
	{
		// Doubled separators from the join are collapsed by normalize, e.g. "a/" and "b" give
		// "a/b".
		return PathNormalizer.normalize(path1 + "/" + path2);
	}

	/** table of the characters which are not encoded in URL string*/
	static java.util.BitSet safeChars = new java.util.BitSet(256);
		
	static {						// initialize the table of characters which are not encoded in URL string
		for (int i = 'a'; i <= 'z'; i++)
			safeChars.set(i);
		for (int i = 'A'; i <= 'Z'; i++)
			safeChars.set(i);
		for (int i = '0'; i <= '9'; i++)
			safeChars.set(i);
		// Space is kept unescaped here only so the loop can rewrite it as '+'.
		safeChars.set(' ');		// will be replaced with '+'
		safeChars.set('-');
		safeChars.set('_');
		safeChars.set('.');
		safeChars.set('*');
	}		
		
	public static String encodeUrl(String str, String charsetName) throws java.io.UnsupportedEncodingException
	{
		// Set after a safe character so the next unsafe one gets a fresh writer on the same byte
		// buffer.
		boolean used = false;
		boolean needToChange = false;
		int maxBytesPerChar = 10;			// initial capacity of the byte buffer
		StringBuffer out = new StringBuffer(str.length());
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream(maxBytesPerChar);
		java.io.Writer writer;
		
		writer = new java.io.OutputStreamWriter(buf, charsetName);			

		for (int i=0;i<str.length();i++) 
		{
			// BitSet.get returns false above index 255, so every non-Latin character falls into
			// the encoding branch.
			int c = (int)str.charAt(i);
			if (safeChars.get(c))
			{
				if (c == ' ')
				{
					c = '+';
					needToChange = true;
				}
				out.append((char)c);
				used = true;
			}
			else
			{	
				try 
				{
					// convert it into the specified character encoding
					if (used)
					{
						writer = new java.io.OutputStreamWriter(buf, charsetName);			
						used = false;
					}	
					writer.write(c);

					// A high surrogate is encoded together with a following low surrogate so the
					// pair becomes one multi-byte sequence.
					if (c >= 0xD800 && c <= 0xDBFF && i+1 < str.length())
					{
						int d = str.charAt(i+1);
						if (d >= 0xDC00 && d <= 0xDFFF)
						{
							writer.write(d);		// surrogate pair
							i++;
						}
					}
					
					writer.flush();
				} 
				catch(java.io.IOException e) 
				{
					// A character that cannot be encoded is dropped from the output and its
					// partial bytes discarded.
					buf.reset();
					continue;
				}
				
				byte[] ba = buf.toByteArray();
				
				// convert it into the form like %AB
				for (int j = 0; j < ba.length; j++) 
				{
					out.append('%');
					// Each byte becomes "%" plus two hex digits, e.g. byte 0xE3 gives "%E3";
					// subtracting 32 uppercases a-f.
					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
					
					// converting to use uppercase letter as part of the hex value if ch is a letter.
					if (Character.isLetter(ch)) 
						ch -= (32); 
				
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);				
				
					if (Character.isLetter(ch)) 
						ch -= (32);    		
				
					out.append(ch);
				}
				
				buf.reset();
				needToChange = true;
			}
		}
		
		// The input object itself is returned when nothing was replaced.
		return (needToChange? out.toString() : str);						
	} 
}
