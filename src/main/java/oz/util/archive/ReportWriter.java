package oz.util.archive;

import com.ralreto.file.OZCommonFileHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import oz.dm.Parameter;
import oz.framework.cp.io.EncryptingOutputStream;
import oz.framework.odm.OdiEntry;
import oz.util.StringUtil2;

public class ReportWriter
{
	public ReportWriter()
	{
	}

	public String getReportPath(int id, String name)
	{
		StringBuffer path = new StringBuffer();
		path.append("/OZREPORT" + id);
		path.append("/@"+name);

		return path.toString();
	}

	/**
	 * Strips a leading slash from the category path
	 */
	public String stripLeadingSlash(String name)
	{
		String path = name;
		if(path.startsWith("/"))
		{
			path = path.substring(1);
		}

		return path;
	}

	public String formatParameters(String dmName, Parameter[] parms)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(dmName); 
		buf.append("|||"+" ");
	    // Output parameter list number and open brace
	    buf.append(parms.length+"{");
		// Parameters are written in reverse order
		for (int i = parms.length - 1; i >= 0; i--)
		{
	    	buf.append(parms[i].name+" = ");
			buf.append(parms[i].value+", ");
		}
		if (parms.length == 0)
			buf.append("}|");
		else
			buf.replace(buf.length()-2, buf.length(), "} |");
		
		return buf.toString();                      
	} 
	
	  /**
	   * The cache file name (.o~j) of a data module's name and parameters.
	   */
	  public String hashCacheName(String name)
	  {
		return hashName(name, false);
	  }

	  public String hashName(String name)
	  {
		return hashName(name, false);
	  }

	  public String hashName(String name, boolean isSdmName) 
	  {
		int h1 = 0;
		int h2 = 0;

		char[] str = name.toCharArray();
		for (int i = 0; i < str.length; i++) 
		{
		    // h1 accumulates only the high byte of each char and h2 the full char, both as hash*33
		    // plus the value, overflowing freely.
		    h1 = (h1 << 5) + h1 + (str[i] >> 8);
		    h2 = (h2 << 5) + h2 + str[i];
		}

		// Hex digits have no padding, so name lengths vary and different pairs can concatenate to
		// the same text.
		String str1 = java.lang.Integer.toHexString(h1);
		String str2 = java.lang.Integer.toHexString(h2);

		if (isSdmName)
			return (str1 + str2) + ".sdm";
		else
			return (str1 + str2) + ".o~j";
	  }	
	  
	  // Make the map string for ozp Resources
		public byte[] buildResourceMap(String reportCategory, String reportName, String cacheCategory, OdiEntry[] odiList, String[] referencedImages) throws java.io.UnsupportedEncodingException
	  {
	  	StringBuffer buf = new StringBuffer();
	  	
	  	buf.append(buildOzpUrl(reportCategory, reportName)+"@#$="+stripLeadingSlash(reportCategory)+"/"+reportName+"\n");

		  String objStream = "";
	  	// One counter numbers the cache slots across both data-service URLs and images, so images
	  	// continue after them.
	  	int i = 0;
	  	
	    // The ODIs must be in import order in the map
	      for (int j = 0; j < odiList.length; j++)
	      {
	          // Only ODIs without their own URL are written to the map.
	          if (odiList[j].hasUrl() == false)       // Skip the ODIs with a URL
	          {
	          	
	          		if (odiList[j].isDataService() == false)        // Data service ODIs are mapped by their export names below
	          		{
	                  String str = odiList[j].getCategory();
	                  String path = StringUtil2.joinPath(new String[] { stripLeadingSlash(str), "/@"+odiList[j].getODIName() });
	                  // The joined path starts with a separator that must be dropped for the map
	                  // target.
	                  objStream = path.substring(1); 
					  buf.append(buildOzpUrl(odiList[j].getCategory(), odiList[j].getODIName()+"_obj_stream")+"@#$="+objStream+"_obj_stream"+"\n");
		          }
		          else
		          {	
		          	  // The URL path must be the URL itself
		              String[] exportNames = odiList[j].getExportNames();
		              for (int k = 0; k < exportNames.length; k++)
		              {
		              	// Only export names containing "://" get cache entries; others take no
		              	// slot number.
		              	if (exportNames[k].indexOf("://") != -1) // URLs ONLY
	                  buf.append(exportNames[k]+"@#$="+cacheCategory+"/ra_cache/"+i+++"\n");
		              }
		          }
	          }
	      }

	    // The images in the report must all be at the end of the index for the report in the map
		  for (int j=0; j < referencedImages.length; j++)
	      {
	        buf.append(referencedImages[j]+"@#$="+cacheCategory+"/ra_cache/"+i+++"\n"); 
	      }
	    
		  // Map sections are written as UTF-16LE without a byte order mark.
		  return buf.toString().getBytes("utf-16le");	
	  }
	  
	  // Make a report connection properties section for ozp files
	  public byte[] buildConnectionProperties(Hashtable props) throws java.io.UnsupportedEncodingException
	  {
	  	StringBuffer buf = new StringBuffer();
	  	Enumeration enum1 = props.keys();
     	buf.append("connection.pcount=" + props.size() + "\n");

     	// Argument numbers start at 1 and follow Hashtable enumeration order, which is
     	// unspecified.
     	int i = 1;     	
     	
     	while (enum1.hasMoreElements())
     	{
     		String key = (String)enum1.nextElement();
     		buf.append("connection.args" + i++ + "=");     		
     		buf.append(key + "=" + props.get(key)+"\n");

     	} 
     	
     	return buf.toString().getBytes("utf-16le");
	  }
	  
	  // Make the report ODI properties section for ozp files
	  public byte[] buildOdiProperties(OdiEntry[] odiList) throws java.io.UnsupportedEncodingException
	  {
	  	StringBuffer buf = new StringBuffer();
	  	
	  	buf.append("odi.odinames=");
	    StringBuffer buf2 = new StringBuffer();
	    
	    for (int i=0; i < odiList.length; i++)
	    {
	    	buf.append(odiList[i].getFullPath() + ",");
	  				
			buf2.append("odi."+odiList[i].getFullPath()+".clientdmtype=memory" + "\n");
			buf2.append("odi."+odiList[i].getFullPath()+".serverdmtype=memory" + "\n");
			buf2.append("odi."+odiList[i].getFullPath()+".fetchtype=batch" + "\n");
			
			Parameter[] parms = odiList[i].getParameters();
			  
			if (parms != null) // only print for params if available
		    {
	    		buf2.append("odi." + odiList[i].getFullPath() + ".pcount=" + parms.length + "\n");
				  
	    		for (int j=0; j < parms.length; j++)
				{
					buf2.append("odi." + odiList[i].getFullPath() + ".args" + (j+1)); 
					buf2.append("="+parms[j].name+"="+parms[j].value);
					buf2.append("\n");
				}
	
		    }
	    } 		    				  
	
	    // Replaces the trailing comma with a newline; with an empty list this overwrites the "="
	    // of "odi.odinames=".
	    buf.replace(buf.length()-1, buf.length(), "\n");
	    
	    // Now glue the two sets of properties together, first are the names, then the values
	    String str = buf.toString() + buf2.toString();	 
	    
	    return str.getBytes("utf-16le");
	  }

	  // Make the report info section for ozp files
	  public byte[] buildReportInfo(String category, String reportName, String odiPath, boolean useSuppliedParms, int lic, OdiEntry[] odiList) throws java.io.UnsupportedEncodingException
	  {

	  	StringBuffer buf = new StringBuffer();
	  	buf.append("[REPORTINFO]"+"\n");
	  	buf.append("FormURL=" + "ozp://" + stripLeadingSlash(category) + "/" + reportName + "\n");

	  	buf.append("OdiURL=");
		for (int i=0; i < odiList.length; i++)
		{
			if (odiList[i].hasUrl() == false && odiList[i].isDataService() == false)
	  			buf.append("ozp://" + stripLeadingSlash(odiList[i].getCategory()) + "/" + odiList[i].getODIName()+";");
		}
		buf.append("\n");
	  	
	    buf.append("DisplayName=" + (StringUtil2.isNullOrEmpty(odiPath) ?   reportName : odiPath)+"\n");

	    buf.append("FormName=" + reportName+"\n");
	  	
	    // The flag line is written only when false; absence means supplied parameters are used.
	    if (useSuppliedParms == false)
    		buf.append("use_ozd_parameter="+useSuppliedParms+"\n");

		// A zero licence value omits the line entirely.
		if (lic != 0)
		{
       		buf.append("multiscreen_lic="+lic+"\n"); 				
		}
		
	    return buf.toString().getBytes("utf-16le");
	  }		  



		// Build the report info header for the ozp multiscreen file
	  public byte[] buildReportHeader(String category, String password, boolean hasMemo) throws java.io.UnsupportedEncodingException
	  {
	  	StringBuffer buf = new StringBuffer();

	  	buf.append("[REPORTINFO]"+"\n");
	  	buf.append("Category="+category+"\n");

	    // Add HasPassword=1 if the FORMPASSWORD attribute was entered
	    if (password == null || password.length() == 0)
	            buf.append("HasPassword="+"0"+"\n");
	    else
	            buf.append("HasPassword="+"1"+"\n");
	    buf.append("UseMemo="+(hasMemo == true ? "1" : "0")+"\n");
	    
	    return buf.toString().getBytes("utf-16le");
	  }

	  public String getApplicationPath(int id, String name)
	  {
		  StringBuffer path = new StringBuffer();
		  path.append("/OZAPPLICATION" + id);
		  path.append("/@"+name);

			return path.toString();
	  }


	
	  public byte[] encodeUtf16Map(String reportCategory, String reportName, String cacheCategory, OdiEntry[] odiList, String[] referencedImages)
	  {
	  	StringBuffer buf = new StringBuffer();
	  	
	  	buf.append(buildOzpUrl(reportCategory, reportName)+"@#$="+stripLeadingSlash(reportCategory)+"/"+reportName+"\n");

		  String objStream = "";
	  	
	    // The ODIs must be in import order in the map
	      for (int j = 0; j < odiList.length; j++)
	      {
	      	objStream =  StringUtil2.joinPath(new String[] { stripLeadingSlash(odiList[j].getCategory()), "/@"+odiList[j].getODIName() }).substring(1);
			buf.append(buildOzpUrl(odiList[j].getCategory(), odiList[j].getODIName()+"_obj_stream")+"@#$="+objStream+"_obj_stream"+"\n");
	      }

	    // The images in the report must all be at the end of the index for the report in the map
		  for (int j=0; j < referencedImages.length; j++)
	      {
	        // Here image slots start at 0 independently of ODIs, unlike buildResourceMap.
	        buf.append(referencedImages[j]+"@#$="+cacheCategory+"/ra_cache/"+j+"\n"); 
	      }
	    
		  String orgString = buf.toString();

		  // Create a buffer which is UTF-16 (Little Endian byte order)
		  int i;
		  int len = orgString.length();
		  byte arr[] = null;
		  ByteArrayOutputStream buff = null;
		  try
		  {
			  buff = new ByteArrayOutputStream();
			  for (i = 0; i < len; i++)
			  {
				  char ch = orgString.charAt(i);
				  // Each char is written as its low byte then its high byte, i.e. UTF-16LE without
				  // a byte order mark.
				  buff.write(ch >>> 0 & 0xff);
				  buff.write(ch >>> 8 & 0xff);
			  }
			  buff.flush();
			  arr = buff.toByteArray();
		  }
		  catch(IOException ioe)
		  {
		  }
		  finally
		  {
			  try
			  {
				  if(buff != null)
				  {
					  buff.close();
				  }
			  }
			  catch(Exception e) {}
		  }

	    
	  return arr;	
	  }
	  
	// Make the fetch unit properties section for ozr files
	public byte[] buildFetchUnitProperties(Hashtable props)
	{
		StringBuffer buf = new StringBuffer();
		Enumeration enum1 = props.keys();
		
		// Construct the fetch unit properties for the file, starting with the default entry
		buf.append("odi.fetchunit=DM_PER_DATAMODULE$OZ$");

		while(enum1.hasMoreElements())
		{
			String origKey = (String)enum1.nextElement();
			String key = origKey.toLowerCase().trim();
			if(false == origKey.trim().equalsIgnoreCase("odi.fetchunit"))
			{
				// Every other key ending in "fetchunit" is forced to DM_PER_DATAMODULE regardless
				// of its value.
				if(key.endsWith("fetchunit"))
				{
					buf.append(origKey + "=DM_PER_DATAMODULE$OZ$");
				}
				else
				{
					buf.append(origKey + "=" + props.get(origKey) + "$OZ$");
				}
			}
		}

		String orgString = buf.toString();

		// Create a buffer which is UTF-16 (Little Endian byte order)
		int i;
		int len = orgString.length();
		byte arr[] = null;
		ByteArrayOutputStream buff = null;
		try
		{
			buff = new ByteArrayOutputStream();
			for (i = 0; i < len; i++)
			{
				char ch = orgString.charAt(i);
				buff.write(ch >>> 0 & 0xff);
				buff.write(ch >>> 8 & 0xff);
			}
			buff.flush();
			arr = buff.toByteArray();
		}
		catch(IOException ioe)
		{
		}
		finally
		{
			try
			{
				if(buff != null)
				{
					buff.close();
				}
			}
			catch(Exception e) {}
		}
		return arr;
	}

		public byte[] buildApplicationInfo(String category, String reportName)
		{
			StringBuffer buf = new StringBuffer();
			buf.append("[APPLICATIONINFO]\r\n");
			// Add FormURL=/category/reportName
			if(category.equals("/"))
			{
				buf.append("FormURL=/" + reportName + "\r\n");
			}
			else
			{
				buf.append("FormURL=/" + stripLeadingSlash(category) + "/" + reportName + "\r\n");
			}

			// Add the separator
		    buf.append("Separator=$OZ$\r\n");

			String orgString = buf.toString();

			// Create a buffer which is UTF-16 (Little Endian byte order)
			int i;
			int len = orgString.length();
			byte arr[] = null;
			ByteArrayOutputStream buff = null;
			try
			{
				buff = new ByteArrayOutputStream();
				for (i = 0; i < len; i++)
				{
					char ch = orgString.charAt(i);
					buff.write(ch >>> 0 & 0xff);
					buff.write(ch >>> 8 & 0xff);
				}
				buff.flush();
				arr = buff.toByteArray();
			}
			catch(IOException ioe)
			{
			}
			finally
			{
				try
				{
					if(buff != null)
					{
						buff.close();
					}
				}
				catch(Exception e) {}
			}
			return arr;
		}

		public byte[] buildCategoryInfo(String categoryName)
		{
			StringBuffer buf = new StringBuffer();
			buf.append("[APPLICATIONINFO]\r\n");
			buf.append("Category=" + categoryName + "\r\n");

			String orgString = buf.toString();

			// Create a buffer which is UTF-16 (Little Endian byte order)
			int i;
			int len = orgString.length();
			byte arr[] = null;
			ByteArrayOutputStream buff = null;
			try
			{
				buff = new ByteArrayOutputStream();
				for (i = 0; i < len; i++)
				{
					char ch = orgString.charAt(i);
					buff.write(ch >>> 0 & 0xff);
					buff.write(ch >>> 8 & 0xff);
				}
				buff.flush();
				arr = buff.toByteArray();
			}
			catch(IOException ioe)
			{
			}
			finally
			{
				try
				{
					if(buff != null)
					{
						buff.close();
					}
				}
				catch(Exception e) {}
			}
			return arr;
		}

	private String buildOzpUrl(String category, String reportName)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("ozp:/");
		buf.append(StringUtil2.joinPath(new String[] { category, reportName }));
		return buf.toString();
	}
	
	/**
	 * Encrypts the keys of the report password map
	 * @return encrypted keys delimited by $OZ$
	 */
	public byte[] buildPasswordKeys() 
	{
		StringBuffer buf = new StringBuffer();
		String encryptedKey = "";
		String header = null;
		for (String key : (Set<String>) OZCommonFileHeader.s_PasswordMap.keySet())
		{
	    	// Empty keys are left out of the list.
	    	if (key.length() > 0)
	    	{
				buf.append(EncryptingOutputStream.encryptToHex("FORMKEY".getBytes(), key));
				buf.append("$OZ$");
	    	}			
		}	
		// These bytes use the platform default charset, unlike the UTF-16LE sections.
		return buf.toString().getBytes();
	}	
}
