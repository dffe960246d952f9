/*
 * Rewrites a path to use only '/', merging runs of '/' or '\' into one and dropping any trailing
 * separator.
 */
package oz.util.archive;

import java.util.StringTokenizer;

public class PathNormalizer
{
	public static String normalize(String str)
	{
		StringBuffer buf = new StringBuffer();
		StringTokenizer st = null;
		// Empty input throws here, because charAt(0) does not exist.
		if(str.charAt(0) == '\\' || str.charAt(0) == '/')
		{
			buf.append('/');
			st = new StringTokenizer(str.substring(1,str.length()), "/\\");
		}
		else
		{
			st = new StringTokenizer(str, "/\\");
		}
		for(;st.hasMoreTokens();)
		{
			buf.append(st.nextToken()+"/");
		}

		// A bare "/" becomes "" here, because the root slash is trimmed too.
		if(buf.charAt(buf.length()-1) == '/')
		{
			int len = buf.length();
			buf.replace(len-1, len, "");
		}


		return buf.toString();
	}
}
