package oz.framework.datasource;

import com.ralreto.log4oz.OZLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import oz.Helper;
import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.ServerException;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The data source manager.
 * 
 */
public class DataSourceManager
{
	protected static OZLog cat	        = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".DataSourceManager");
	/** The instance. */
	private static DataSourceManager    instance = null;
	
	/** Data source enable. */
	public static boolean enabled = false;
	
	/**
	 * Gets the single instance of DataSourceManager.
	 * @return the single instance of DataSourceManager
	 */
	public static DataSourceManager getInstance()
	{
		// Returns null and logs an error until a constructor has finished load().
		if (instance != null)
			return instance;
		
		cat.error("[OZ Internal Error] Not instantiate yet");
		return null;
	}
	
	/** The file path. */
	private String filePath;
	
	/** Stored data sources. */
	private HashMap	sources;
	
	/** Whether the last load failed while reading the file. */
	private boolean loadFailed = false;
	
	/**
	 * Instantiates a new data source manager.
	 * @param datasourcePath the datasource path
	 * @throws ServerException the server exception
	 */
	public DataSourceManager(String datasourcePath) throws ServerException
	{
		// The path is resolved only in bare standalone mode and used as given otherwise.
		if (OZServer.isBareStandAlone) {
			filePath = StringUtil2.resolvePath(datasourcePath);
		} else {
			filePath = datasourcePath;
		}
			
		load();

		// Set only after load() returns, so a throwing load leaves any previous instance in place.
		instance = this;
	}
	
	/**
	 * Load data source properties.
	 * @throws ServerException the server exception
	 */
	public void load() throws ServerException
	{
		// sources is replaced before reading, so a missing or unreadable file leaves it empty
		// rather than null.
		sources = new HashMap();
		loadFailed = false;
		
		FileInputStream		f = null;
		SortProperties 	prop = new SortProperties();
		cat.info("Loading data source properties from " + filePath);
		
        try
        {
            f = new FileInputStream(filePath);
            prop.load(f);
        }
        catch (FileNotFoundException e1)
        {
            // A missing file is not an error. Later saves may still create it.
            cat.info("Data source file is not found. Loading process is excluded. ");
            return;
        }
        catch (IOException e1)
        {
            cat.info("Error during reading data source properties. ", e1);
            // Blocks saveProperties, so a file that could not be read is never overwritten from
            // the empty map.
            loadFailed = true;
            return;
        }
        finally
        {
        	StreamUtil.closeQuietly(f);
        }
        OZAttributeList mapped = new OZAttributeList();

        for (String key : (Vector<String>)prop.propertyNames())
        {
        	mapped.put(key, prop.getProperty(key));
        }
        
        OZAttributeList list[] = mapped.split();
        if (null == list || 0 == list.length) return;
        
        for (int i = 0, length = list.length; i < length; i ++)
        {
        	OZAttributeList dsd = list[i];
        	sources.put(dsd.getNamespace(), dsd);
        	// In bare standalone mode entries are loaded without being logged.
        	if (!OZServer.isBareStandAlone)
        		logAttributes(dsd);
        }
	}
	
	private void logAttributes(OZAttributeList dsd)
	{
    	StringBuffer sb = new StringBuffer();
    	sb.append("Name:").append(dsd.getNamespace());

    	for (int j = 0, countInner = dsd.getLength(); j < countInner; j ++)
    	{
    		sb.append("[").append(dsd.getKey(j)).
    		   append("=").append(dsd.getValue(j)).append("]");
    	}
    	cat.info(sb.toString());
	}
	
	/**
	 * Resolve data source with conditional value.
	 * If '#' character is included in the property, replace it with the first character of the query name.
	 * 
	 * @param name the name
	 * @param vendor the vendor
	 * @param queryName the query name
	 * @return the attribute list
	 * @throws DataSourceException the data source exception
	 */
	public OZAttributeList resolveDataSource(String name, String vendor, String queryName)
		throws DataSourceException
	{
		cat.debug("Request data source for " + name + ", vendor : " + vendor);
		if (StringUtil2.isNullOrEmpty(vendor))
			throw new DataSourceException(24001001, "Invalid vendor name. ");
		
		
		if (null != sources && sources.containsKey(name))
		{
			OZAttributeList config = (OZAttributeList) sources.get(name);
			
			// Vendor names are compared case-insensitively.
			if (!vendor.equalsIgnoreCase(config.get("VENDOR")))
				throw new DataSourceException(24001001, 
											  "Vendor name does not match. In configuration : " + config.get("VENDOR") + ", requested vendor : " + vendor);

			char marker = '#';
			// queryName must be non-empty. Every '#' in every value becomes its first char, e.g.
			// "TBL_#" with "Sales" gives "TBL_S".
			char fill = queryName.charAt(0);
			
			// copy the datasource
			OZAttributeList as = new OZAttributeList();
			
			for (int i = 0, length = config.getLength(); i < length; i ++)
			{
				as.put(config.getKey(i), config.getValue(i).replace(marker, fill));
			}
			
			cat.debug("Success to resolve data source information; " + name);
			logAttributes(as);
			return as;
		}
		
		throw new DataSourceException(24001000, "There is no data source information for " + name);
	}
	
	/** Predefined fields for each vendors. */
	public final static Dictionary vendorFields = new Hashtable();
	
	/**
	 * Gets the data source names.
	 * @return the data source names
	 */
	public String[] getDataSourceNames()
	{
		return (String[]) sources.keySet().toArray(new String[0]);
	}
	
	/**
	 * Gets the vendor.
	 * @param name the name
	 * @return the vendor
	 */
	public String getVendor(String name)
	{
		if (sources.containsKey(name))
			return ((OZAttributeList)sources.get(name)).get("VENDOR");
			
		return "";
	}
	
	/**
	 * Gets the data source.
	 * @param name the name
	 * @return the data source
	 */
	public OZAttributeList getDataSource(String name)
	{
		return (OZAttributeList) sources.get(name);
	}

	/**
	 * Adds a data source.
	 * @param name the name
	 * @param vendor the vendor
	 * @param dsd the dsd
	 * @throws DataSourceException the data source exception
	 */
	public void addDataSource(String name, String vendor, OZAttributeList dsd)
		throws DataSourceException
	{
		cat.debug("Trying to add data source property; " + name);
		if (sources.containsKey(name))
			throw new DataSourceException(24001002, "Specified data source is already existing; " + name);
		
		// VENDOR is written into the caller's list, which is then stored as-is.
		dsd.put("VENDOR", vendor);
		sources.put(name, dsd);
		
		saveProperties();

		cat.info("Success to add data source property; " + name);
	}
	
	/**
	 * Change data source.
	 * @param oldName the old name
	 * @param newName the new name
	 * @param vendor the vendor
	 * @param dsd the dsd
	 * @throws DataSourceException the data source exception
	 */
	public void modifyDataSource(String oldName, String newName, String vendor, OZAttributeList dsd)
		throws DataSourceException
	{
		cat.debug("Trying to modify data source property; " + oldName);
		if (!sources.containsKey(oldName))
			throw new DataSourceException(24001003, "Specified data source does not exist; " + oldName);

		// Renaming to the same name is allowed. Only a clash with a different existing entry
		// fails.
		if (!oldName.equals(newName) && sources.containsKey(newName))
			throw new DataSourceException(24001002, "Specified data source is already existing; " + newName);
			
		// The entry is removed and then added, so a renamed source keeps no trace of its old name.
		sources.remove(oldName);
		dsd.put("VENDOR", vendor);
		sources.put(newName, dsd);
		
		saveProperties();

		cat.info("Success to modify data source property; " + oldName + " -> " + newName);
	}
	
	/**
	 * Removes the data source.
	 * @param name the name
	 * @throws DataSourceException the data source exception
	 */
	public void removeDataSource(String name)
		throws DataSourceException
	{
		if (!sources.containsKey(name))
			throw new DataSourceException(24001003, "Specified data source does not exist; " + name);
			
		sources.remove(name);
		
		saveProperties();
		cat.info("Success to remove data source property; " + name);
	}
	
	private void saveProperties() throws DataSourceException
	{
		FileOutputStream out = null;
		PrintWriter pw       = null;
		
		if (loadFailed)
			throw new DataSourceException(24001004, "Fail to save data source configuration to file. ");
		
		try
		{
			cat.info("Start save properties...");
			// The whole file is rewritten from memory, one "<name>.<key>=<value>" line per
			// attribute, in HashMap order.
			out = new FileOutputStream(filePath, false);
			pw = new PrintWriter(new OutputStreamWriter(out));
			
			String prefix[] = null;
			
			for (int i = 0, length = (prefix = getDataSourceNames()).length; i < length; i ++)
			{
				OZAttributeList dsd = getDataSource(prefix[i]);
				for (int j = 0, lengthIn = dsd.getLength(); j < lengthIn; j ++)
					pw.println(prefix[i] + '.' + dsd.getKey(j) + '=' + dsd.getValue(j));
			}
			
			pw.flush();
			cat.info("End save properties.");
		} 
		catch (FileNotFoundException e) 
		{
			String message = "Fail to save data source configuration to file. ";
			cat.error(Helper.msg(24001004, message), e);
			throw new DataSourceException(24001004, message);
		}
		finally
		{
			try { if (out != null) out.close(); } catch (Exception e) {}
			try { if (pw != null)  pw.close();  } catch (Exception e) {}
		}

	}
	
	/**
	 * Field names each vendor type defines, keyed by vendor name in upper case.
	 */
	static
	{
		// XML Vendor information
		vendorFields.put("XML", new String[] {
			"XMLURL", "SAMPLEXMLURL", "SCHEMAPATH", "FILENAMETOLOG", "XMLPARSER"
		});
		
		// SOAP Vendor information
		vendorFields.put("SOAP", new String[] {
			"WSDLURL", "ENDPOINT", "ID", "PASSWORD"
		});
		
		// File Vendor information
		vendorFields.put("FILE", new String[] {
			"FILENAME", "DESIGNTIMEFILENAME", "DATASETNODENAME", 
			"RECORDNODENAME", "STARTINDEX", "CHECKERROR",
			"CHARACTERSET", "HASFIELDTYPE", "FIELDDELIMETER",
			"LINEDELIMITER", "NULLMARK", "HASDOUBLEQUOTES"
		});

		// HTTP Vendor information
		vendorFields.put("HTTP", new String[] {
			"URL", "DOPOST", "URLENCODE",
			"FILENAMETOLOG", "DESIGNTIMEFILENAME", "DATASETNODENAME", 
			"RECORDNODENAME", "STARTINDEX", "CHECKERROR",
			"CHARACTERSET", "HASFIELDTYPE", "FIELDDELIMETER",
			"LINEDELIMITER", "NULLMARK", "HASDOUBLEQUOTES"
		});
	}
}
