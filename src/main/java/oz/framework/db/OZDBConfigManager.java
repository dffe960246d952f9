/*
 * Keeps one process-wide table of database vendors, loaded from an XML config by VendorUtil on
 * first use, and serves lookups by name.
 */
package oz.framework.db;

import java.util.HashMap;

import oz.server.OZServer;
import oz.server.ServerException;

public class OZDBConfigManager
{
	private static OZDBConfigManager instance = null;

	private String configName = null;
	
	private HashMap vendors = new HashMap();
	
	private OZDBConfigManager(String config) throws ServerException
	{
		configName = config;

		VendorUtil vu = null;
		// In bare stand-alone mode, a failed load falls back to dbconfig.xml, and if that also
		// fails the vendor table stays empty. Outside that mode, load errors reach the caller.
		if (OZServer.isBareStandAlone) 
		{
			try {
				vu = new VendorUtil();
				vendors = vu.loadXML(config);
			} catch(ServerException e1) {
				try {
					vu = new VendorUtil();
					vendors = vu.loadXML("dbconfig.xml");
				} catch(ServerException e2) {
				}
			}
		} else {
			vu = new VendorUtil();
			vendors = vu.loadXML(config);
		}
	}
    
	/**
	 * The config argument matters only on the first call; later calls return the existing instance
	 * until release.
	 */
	public static OZDBConfigManager getInstance(String config) throws ServerException
	{    	
		if (instance == null) 
			instance = new OZDBConfigManager(config);
		
		return instance;
	}

	public HashMap getVendors        () { return    vendors;    }
	/**
	 * Stores the vendor under the name as given, while getVendor looks names up in upper case, so
	 * a name added in lower case is not found.
	 */
	public void    addVendor (String name, Vendor vend)  {     
		vendors.put(name ,vend);
	}

	public Vendor getVendor(String Name) throws ServerException
	{
		if ( null == Name || "".equals(Name))
			throw new ServerException(10201000,null,"Vendor Name is null.");
		
		Vendor vend = (Vendor)vendors.get(Name.toUpperCase());
		if (vend == null) throw new 
			ServerException(10201000, null, "Vendor is null :[" + Name + "]");
		
		return vend;		
	}
	
	public void release() {
		vendors.clear();
		// Clears the table and drops the instance, so the next getInstance loads the config again.
		instance = null;	
	}
}
