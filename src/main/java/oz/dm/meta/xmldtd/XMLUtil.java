/*
 * Static helpers that load XML or schema text from a path or URL, pick values out of that text,
 * and compare element names. CreateURLVX first turns the argument into a URL string, and isHttpUrl
 * and isFileUrl then route each loader either to a network read buffered in memory or to a file
 * read. GetContent also rewrites a DTD reference without a character 47 so that it points beside
 * the document, using GetDTDURL, GetDefaultPath and ReFormContent. The network loaders pass their
 * bytes through removeCRLF before returning. compare matches names even when one side has no
 * namespace prefix.
 */
package oz.dm.meta.xmldtd;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Node;

public class XMLUtil
{
	/**
	 * Every DTD lookup below tries the upper case suffix first, so it wins even when a lower case
	 * suffix occurs earlier in the content.
	 */
	static String upperDtdSuffix = ".DTD";
	static String lowerDtdSuffix = ".dtd";
	/**
	 * These prefixes are matched with indexOf anywhere in the string, not only at its start; each
	 * ends in a single slash so it also matches after CreateURLVX shortens file URLs.
	 */
	static String httpPrefix = "http:/";
	static String httpsPrefix = "https:/";
	static String filePrefix = "file:/";
	static String encodingKey = "encoding";

	/**
	 * Only text nodes can be rejected: a null value or one that trims to nothing gives false, and
	 * every other node type gives true.
	 */
	public static boolean IsValidElement(Node node)
	{
		if (node.getNodeType() == Node.TEXT_NODE)
		{
			String tmp = node.getNodeValue();
			if( tmp == null )
				return false;
			if( tmp.trim().equals("") )
				return false;
		}
		return true;
	}

	/**
	 * Returns the text between the nearest character 34 before the first DTD suffix and the first
	 * one after it, or null when there is no DOCTYPE or no suffix; the suffix search is not
	 * limited to the DOCTYPE.
	 */
	public static String GetDTDURL(String content)
	{
		// DTD URL should be specified in the content like that:
		// <!DOCTYPE `rootelement` SYSTEM `systemliteral`>
		//          'ELEMENT' | 'ATTLIST' | 'ENTITY' | 'NOTATION'

		if (content.indexOf("DOCTYPE")<0)
			return null;

		int ret=content.indexOf(upperDtdSuffix);
		if (ret<0)
		{
			ret=content.indexOf(lowerDtdSuffix);
			if (ret<0)
				return null;
		}

		// lastIndexOf gives -1 when no delimiter precedes the suffix, so begin+1 then starts the
		// substring at index 0.
		int begin = content.lastIndexOf((char)34 , ret);
		int end=content.indexOf((char)34, ret);
		return content.substring(begin+1, end);
	}
	
	/**
	 * ReFormContent keeps everything up to and including this position; -1 means no suffix or no
	 * delimiter before it.
	 */
	private static int findDtdQuoteStart(String content)
	{
		int ret = content.indexOf(upperDtdSuffix);
		if(ret < 0)
		{
			ret = content.indexOf(lowerDtdSuffix);
			if(ret < 0)
				return -1;
		}
		return content.lastIndexOf((char)34, ret);
	}

	/**
	 * The search starts at the suffix itself, so this finds the delimiter that closes the
	 * reference; ReFormContent copies from here on, which keeps that delimiter.
	 */
	private static int findDtdQuoteEnd(String content)
	{
		int ret = content.indexOf(upperDtdSuffix);
		if(ret < 0)
		{
			ret = content.indexOf(lowerDtdSuffix);
			if(ret < 0)
				return -1;
		}
		return content.indexOf((char)34,ret);
	}

	/**
	 * Cuts at the last character 47, dropping it and everything after it; a string without one
	 * gives null.
	 */
	public static String GetDefaultPath(String xmldochttpurl)
	{
		int index = xmldochttpurl.lastIndexOf((char)47);
		if(index <0)
			return null;
		else
			return xmldochttpurl.substring(0,index);
	}

	/**
	 * Takes the trimmed text between the first two characters 34 that follow the first occurrence
	 * of the key; UTF-8 is the fallback when the key or either delimiter is missing.
	 */
	public static String GetEncoding(String content)
	{
		int i=content.indexOf(encodingKey);
		String retval = null;
		if(i < 0)
			retval = new String("UTF-8");
		else
		{
			int j = content.indexOf(34, i+encodingKey.length());
			if(j < 0)
				retval = new String("UTF-8");
			else
			{
				int k = content.indexOf(34, j+1);
				if(k < 0)
					retval = new String("UTF-8");
				else
				{
					retval = content.substring(j+1, k).trim();
				}
			}
		}
		return retval;
	}

    //Replace the DTD system literal in the DOCTYPE with defaultURL/fileName
    public static String ReFormContent(String defaultURL,String fileName,String content)
    {
        // Stays null when either delimiter is missing, so the caller gets null rather than the
        // unchanged content.
        String retval = null;
        //Get the start pos
        int begin = findDtdQuoteStart(content) ;
        //Get the end pos
        int end = findDtdQuoteEnd(content);
        if(begin >= 0 && end >= 0)
        {
            // begin+1 keeps the opening delimiter; the old literal between begin and end is
            // dropped. With begin 10 and end 16, characters 0 to 10 are kept, defaultURL and
            // fileName are joined by a slash, and the copy resumes at 16.
            retval = content.substring(0,begin+1).concat(defaultURL);  
            retval = retval.concat("/").concat(fileName);
            // Appends the rest of the content and trims the result.
            retval = retval.concat(content.substring(end)).trim();
        }
        return retval; 
    }

    public static String CreateURLVX(String urlStr) throws Exception
    {
        URL url = null;
        try {
        	url = new URL(urlStr);
        } catch(MalformedURLException e) {
            //We will fixup the relative filespec
        	File file = new File(urlStr);
            try {
                String filespec = file.getAbsolutePath();
                String fileSep = System.getProperty("file.separator");
                // Only a one-character separator is rewritten; the added leading slash turns a
                // drive path such as C:/x into /C:/x.
                if (fileSep.length() == 1) {
                    char    sep = fileSep.charAt(0);
                    if (sep != '/') filespec = filespec.replace(sep, '/');
                    if (filespec.charAt(0) != '/') filespec = '/' + filespec;
                }
                // One slash after the scheme, the form isFileUrl checks for; CreateURL builds the
                // two-slash form instead.
                String absStr = "file:/"+filespec;
                URL absURL = new URL(absStr);
                url = absURL;
            } catch(MalformedURLException e2) {
                throw e2;
            }
        }
        if(url.toString().indexOf("file://") >= 0)
        {
            String temp = url.toString();
            return (temp.substring(0,6)).concat(temp.substring(7,temp.length()));
        }
        else
            return url.toString();
    }

	/**
	 * Both prefixes are checked because the https prefix does not contain the http one.
	 */
	private static boolean isHttpUrl(String urlStr)
	{
		if(urlStr.indexOf(httpPrefix) < 0  && urlStr.indexOf(httpsPrefix) < 0)
			return false;
		return true;
	}

	private static boolean isFileUrl(String urlStr)
	{
		if(urlStr.indexOf(filePrefix) < 0)
			return false;
		return true;
	}

	//
	//The xmldocurl could be file:\\ or http:\\
	public static String GetContent(String xmldocurl) throws Exception 
	{
    	//Here, in order to make System more generic,the xmldocurl should be the file:
        String vxXmlDocUrlStr = CreateURLVX(xmldocurl);
		// Stays null when the converted URL matches neither branch.
		String retval = null;
		//Http method
		if(isHttpUrl(vxXmlDocUrlStr))
		{
			try
			{
				// Reads the whole response in 2048-byte chunks and decodes it with the platform
				// default charset.
				URL urlpage = new URL(vxXmlDocUrlStr);
				DataInputStream content =
					new DataInputStream(urlpage.openStream());
				// Reads the whole response into memory.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[2048];
				int n;
				while((n = content.read(buf)) > -1)
					baos.write(buf, 0, n);
				retval = new String(baos.toByteArray());
			}
			catch(Exception e)
			{
				//Seems error
				throw e;
			}
		}
		if(isFileUrl(vxXmlDocUrlStr))
		{
			try
			{
				// Opens the argument as given, not the converted URL string; the buffer is sized
				// by the file's byte length and the loop stops at end of stream or when it is
				// full.
				File f = new File(xmldocurl);
				FileReader content = new FileReader(f);
				int len = (int)f.length();
				char[] buf = new char[len]; 
				int n = 0, r;
				while(n < len && (r = content.read(buf, n, len - n)) > 0)
					n += r;
				content.close();
				// Only the n characters actually read are kept, since multi-byte text yields fewer
				// characters than bytes.
				retval = new String(buf, 0, n);
			}
			catch(Exception e)
			{
				//Seems error
				throw e;
			}
		}

		String tmp = GetDTDURL(retval);
		String xmlDefaultPath;
		if(tmp != null)
		{
            // The default path is the converted document URL cut at its last character 47.
            xmlDefaultPath = GetDefaultPath(CreateURLVX(vxXmlDocUrlStr));
			if(xmlDefaultPath != null)
			{
				// Only a reference with no character 47 is rewritten to the default path joined
				// with the reference.
				if(tmp.indexOf((char)47) <0 )
					retval = ReFormContent(xmlDefaultPath, tmp, retval);
			}
		}
		return retval;
	}

	/**
	 * Network content is read fully into memory and passed through removeCRLF; a file URL opens
	 * the argument with FileInputStream; any other form returns null. No DTD rewriting or charset
	 * decoding happens here, and XMLDataSet closes the returned stream after parsing.
	 */
	public static InputStream GetContent2(String xmldocurl)
                                throws Exception 
	{
		//Here, in order to make System more generic,the xmldocurl should be the file:
		String vxXmlDocUrlStr=CreateURLVX(xmldocurl);
		//Http method
		if(isHttpUrl(vxXmlDocUrlStr))
		{
			try
			{
				URL url = new URL(vxXmlDocUrlStr);

				InputStream content = url.openConnection().getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] data_b = new byte[2048];
				int buffer_size = -1;
				while((buffer_size = content.read(data_b)) > -1)
					baos.write(data_b, 0, buffer_size);
				return removeCRLF(baos.toByteArray());
			}
			catch(Exception e)
			{
				//Seems error
				throw e;
			}
		}
		else
		if(isFileUrl(vxXmlDocUrlStr))
		{
			try
			{
				// This branch runs only when the http test fails, so a string containing both
				// prefixes is read over the network.
				return new FileInputStream(xmldocurl);
			}
			catch(Exception e)
			{
				//Seems error
				throw e;
			}
		}
		return null;
	}
	
	/**
	 * Works like the one-argument GetContent2, but a cookie string is sent as the Cookie request
	 * header on the network read.
	 */
	public static InputStream GetContent2(String xmldocurl, String cookiesStr)
    throws Exception 
    {
    	//Here, in order to make System more generic,the xmldocurl should be the file:
    	String vxXmlDocUrlStr = CreateURLVX(xmldocurl);
    	//Http method
    	if(isHttpUrl(vxXmlDocUrlStr))
    	{
    		try
    		{
    			URL url = new URL(vxXmlDocUrlStr);
    			URLConnection conn = url.openConnection();
    			
    			// Null and empty both mean no header is set.
    			if(cookiesStr != null && !"".equals(cookiesStr))
    			{
    				conn.setRequestProperty("Cookie", cookiesStr);
    			}

    			InputStream content = conn.getInputStream();
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			byte[] data_b = new byte[2048];
    			int buffer_size = -1;
    			while((buffer_size = content.read(data_b)) > -1)
    			baos.write(data_b, 0, buffer_size);
    			return removeCRLF(baos.toByteArray());
    		}
    		catch(Exception e)
    		{
	    		//Seems error
	    		throw e;
    		}
    	}
    	else
    	if(isFileUrl(vxXmlDocUrlStr))
	    {
	    	try
	    	{
	    		return new FileInputStream(xmldocurl);
	    	}
	    	catch(Exception e)
	    	{
	    		//Seems error
	    		throw e;
	    	}
	    }
        return null;
    }
    
    /**
     * Over http(s), bytes are read in chunks ending at each '>' until a chunk starts with "<?" or
     * the stream ends. The encoding named in that chunk is then used to read the rest line by
     * line. File URLs open the argument directly, and other forms return null.
     */
    public static InputStream getXSD(String xmldocurl)
    	throws Exception
    {
		//Here, in order to make System more generic,the xmldocurl should be the file:
		String vxXmlDocUrlStr=CreateURLVX(xmldocurl);
		InputStream in = null;
		//Http method
		if(isHttpUrl(vxXmlDocUrlStr))
		{
			try
			{
				URL url = new URL(vxXmlDocUrlStr);
				URLConnection conn = url.openConnection();
				conn.getContentLength();
				InputStream content = conn.getInputStream();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedReader br = null;
				String tempStr = null;
				byte c = 0;
				while(true)
				{
					ByteArrayOutputStream temp_lineBaos = new ByteArrayOutputStream();
					// Reset so the inner loop runs again when the last chunk ended on '>'.
					c = 0;
					// Read up to the next '>'
					while(62!=c)
					{
						int r = content.read();
						if(r < 0)
							break;
						c = (byte)r;
						temp_lineBaos.write(c);
					}
					tempStr = new String(temp_lineBaos.toByteArray());
					// An empty chunk means the stream ended; setting tempStr to null ends the
					// outer loop and skips the encoding pass.
					if(null != tempStr && (!"".equals(tempStr)))
					{
						baos.write(tempStr.getBytes());
					}
					else
					{
						tempStr = null;
					}
										
					if(null == tempStr || tempStr.trim().startsWith("<?"))
					{		
						break;
					}					
				}
				if(null != tempStr)
				{
					// Falls back to UTF-8 when the declaration names none. Lines are encoded back
					// with the same charset, but readLine drops each line terminator, so the lines
					// end up joined.
					String xsdEncoding = XMLUtil.GetEncoding(tempStr);
					br = new BufferedReader(new InputStreamReader(content, xsdEncoding));

					String line = null;
					while( (line = br.readLine()) !=null ) 
					{
						byte[] lineToByte = line.getBytes(xsdEncoding); 
						baos.write(lineToByte, 0, lineToByte.length);
					}
				}

				byte[] data_b = baos.toByteArray(); 
				
                try
                {
					// An IOException while closing is ignored; data_b was already taken, so the
					// result does not depend on the close.
					if (null != br)
					{
    					br.close();
					}
					if (null != baos)
					{
						baos.close();
					}
					br = null;
					tempStr = null;
                }
                catch (IOException e) 
                {
                	br = null;
					tempStr = null;
                }
				in = removeCRLF(data_b);
				return new DataInputStream(in);
			}
			catch(Exception e)
			{
				//Seems error
				throw e;
			}
		}
		else
		if(isFileUrl(vxXmlDocUrlStr))
		{
			try
			{
				return new FileInputStream(xmldocurl);
			}
			catch(Exception e)
			{
				//Seems error
				throw e;
			}
		}
    	return in;
    }
    
    /**
     * Like CreateURLVX, but returns the URL object, builds the two-slash file form and leaves the
     * result unaltered.
     */
    public static URL CreateURL(String urlStr) throws Exception
    {
        URL url = null;
        try
        {
        	url = new URL(urlStr);
        }
        catch(MalformedURLException e) 
        {
           // We will fixup the relative filespec
           File file = new File(urlStr);
	       try 
	       {
	           String filespec = file.getAbsolutePath();
	           String fileSep = System.getProperty("file.separator");
	           if (fileSep.length() == 1) 
	           {
	               char    sep = fileSep.charAt(0);
	               if (sep != '/') filespec = filespec.replace(sep, '/');
	               if (filespec.charAt(0) != '/') filespec = '/' + filespec;
	           }
	           String absStr = "file://"+filespec;
	           URL absURL = new URL(absStr);
	           url = absURL;
	       } 
	       catch(MalformedURLException e2) 
	       {
	           throw e2;
	       }
        }
        return url;
    }

	/**
	 * Starts the stream at the first byte that is not 10, 13, 9 or 32; if every byte is one of
	 * these, or src is empty, pos stays 0. ByteArrayInputStream clamps the length to the end of
	 * the array, so the stream runs from pos to the end.
	 */
	public static ByteArrayInputStream removeCRLF(final byte[] src)
	{
		int pos = 0;
		for(int k = 0; k < src.length; k++)
		{
			if(src[k] != (byte)10 && src[k] != (byte)13
					&& src[k] != (byte)9 && src[k] != (byte)32)
			{
				pos = k;
				break;
			}
		}
		return new ByteArrayInputStream(src, pos, src.length);
	}

	public static String trimNameSpace(String name)
	{
		int i1 = name.indexOf(':');
		int i2 = name.indexOf('@');
		int i = Math.max(i1, i2);
		if (i < 0)
			return name;
		else
			return name.substring(i + 1, name.length());
	}

	private static String getPrefix(String name)
	{
		int i = name.indexOf(':');
		if(i < 0)
			return null;
		else
			return name.substring(0,i);
	}

	/**
	 * A missing prefix on either side counts as a match, so item and ns:item are compared on their
	 * trimmed parts alone.
	 */
	private static boolean samePrefix(String str1, String str2)
	{
		String prf1 = getPrefix(str1);
		String prf2 = getPrefix(str2);
		if(prf1 == null || prf2 == null)
			return true;
		return prf1.equals(prf2);
	}

	/**
	 * Null on either side gives false. Otherwise prefixes must agree when both sides have one, and
	 * the trimmed names must be equal: a:x matches x, a:x does not match b:x, and p@x matches x.
	 */
	public static boolean compare(String name1, String name2)
	{
		if(name1 == null || name2 == null)
			return false;
		if(samePrefix(name1,name2))
			return trimNameSpace(name1).equals(trimNameSpace(name2));
		return false;
	}

	/**
	 * A null node never matches; otherwise its node name is compared by the string version.
	 */
	public static boolean compare(Node node, String name)
	{
		if (node != null)
			return compare(node.getNodeName(), name);
		else
			return false;
	}

}
