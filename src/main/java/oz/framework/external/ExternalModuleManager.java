/*
 * Loads external modules named in a properties file and keeps them in memory, and edits the module
 * entries in that file. The constructor runs load() and then stores the manager in a static field.
 * load() reads every property into a flat attribute list and splits it by namespace. For each
 * namespace whose active key is true, it creates the named class, checks that it implements
 * IExternal, gives it its own logger, calls init() and stores it under the namespace. addModule,
 * updateModule and removeModule change only the attribute list and the file; the loaded module map
 * is not touched.
 */
package oz.framework.external;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;

import oz.external.IExternal;
import oz.external.OZExternalException;
import oz.framework.log.OZLogManager;
import oz.server.ServerException;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class ExternalModuleManager {
    static private OZLog logger = 
    	OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".ExternalModuleManager");
    /**
     * Assigned only after load() returns normally, so a constructor that throws leaves the
     * previous value in place.
     */
    static private ExternalModuleManager instance;
    
    private String path;
    /**
     * Keyed by namespace string, while isValidModuleId and getModule look up the decimal form of
     * an int. Module 30001, for example, is found only under the namespace "30001".
     */
    private HashMap modules;
    /**
     * Flat list of "namespace.key" entries; split() is used to get one list per namespace.
     */
    private OZAttributeList attributes;

    public ExternalModuleManager(String conf) throws ServerException{
    	path = conf;
    	load();
    	instance = this;
    }
    
    /**
     * A missing or unreadable file is logged and returns early, leaving attributes and modules as
     * they were (null on a first load). Configuration errors throw ServerException instead.
     */
    public void load() throws ServerException {
        FileInputStream fi = null;
        SortProperties props = new SortProperties();

        logger.info("Loading external module properties from " + path);
        try {
            fi = new FileInputStream(path);
            props.load(fi);
        } catch (FileNotFoundException e) {
            logger.info("External module file is not found. Loading process is excluded. ");
            return;
        } catch (IOException e) {
            logger.info("Error during reading data source properties. ", e);
            return;
        } finally {
            StreamUtil.closeQuietly(fi);
        }

        attributes = new OZAttributeList();
        for (Enumeration e = props.propertyNames().elements(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String val = props.getProperty(key);
            attributes.put(key, val);
        }

        OZAttributeList[] temp = attributes.split();
        // When there are no namespaces, the method returns before modules is replaced.
        if (null == temp || 0 == temp.length) return;
        modules = new HashMap();
        for (int i = 0, len = temp.length; i < len; i++) {
            String nssKey = temp[i].getNamespace();
            String active = temp[i].getValue("active");
            // A module is skipped unless its active value is "true" in any letter case; a missing
            // value also skips it.
            if (!"true".equalsIgnoreCase(active)) {
                logger.info("External module is not activated; " + nssKey);
                continue;
            }

            String className = temp[i].getValue("classname");
            if (StringUtil2.isNullOrEmpty(className)) {
                String msg = "External module's target class name is not specified. " +
                	"Check configuration file. ";
                logger.error("<"+nssKey+"> " + msg);
                // Throwing here aborts the rest of the load; modules already put stay in the new
                // map.
                throw new ServerException(msg);
            }
            String desc = temp[i].getValue("description");
            logger.info("<"+nssKey+"> Loading external module; [ClassName:" + className +
            		",Description:" + desc + "]");
            try {
                Object ext = Class.forName(className).newInstance();
                if (!(ext instanceof IExternal)) {
                	String msg = "Implementation object doesn't implement IExternal interface. ";
                    logger.error(msg);
                	throw new ServerException(msg);
                }
                IExternal extmod = (IExternal) ext;
                extmod.setLogger(OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+
                	".ExternalModule_"+temp[i].getNamespace()));
                // init() runs before the module is stored, so a module whose init throws is never
                // registered and the load stops.
                extmod.init();
                modules.put(nssKey, extmod);
                logger.info("<"+nssKey+"> Success to initialize external module. ");
            } catch (ClassNotFoundException e) {
                String msg = "Failed to resolve external module. ";
                logger.error(msg, e);
            	throw new ServerException(msg);
            } catch (IllegalAccessException e) {
                String msg = "Error accessing user-provided class. ";
                logger.error(msg, e);
            	throw new ServerException(msg);
            } catch (InstantiationException e) {
                String msg = "Failed to initiate user-provided class. ";
                logger.error(msg, e);
            	throw new ServerException(msg);
            } catch (OZExternalException e) {
                String msg = "Error occurred during initializing external module. ";
                logger.error(msg, e);
            	throw new ServerException(msg);
            }
        }
    }
    
    public boolean isValidModuleId(int moduleID) {
        // 30000 < moduleID < 40000
    	boolean valid = (moduleID > 30000
                && moduleID < 40000) ? true : false;
        if (!valid) return false;
        
        // next, check if proper module exists for moduleID
        if (modules == null || !modules.containsKey("" + moduleID)) {
    		logger.error("There's is no proper external module for " + moduleID);
        	return false;
        }
        
        // both moduleID and module are valid
        return true;
    }

    /**
     * Performs no checks: it returns null for an unknown id and throws if no modules were ever
     * loaded, so isValidModuleId is the guard before it.
     */
    public IExternal getModule(int moduleID) {
        return (IExternal) modules.get("" + moduleID);
    }
	
    public OZAttributeList[] getModuleAttributes() {
    	// Returns an empty array instead of null when nothing is configured.
    	if (attributes == null || attributes.length() == 0) return new OZAttributeList[0];
    	return attributes.split();
    }
    
    /**
     * Matches on the prefix moduleName plus a dot, so "ab" matches "ab.active" but not
     * "abc.active".
     */
    private boolean hasModuleNamed(String moduleName) {
    	if (attributes == null) return false;
    	int count = attributes.count();
    	for (int i = count-1 ; i >= 0 ; i--) {
    		if (attributes.getKey(i).startsWith(moduleName+'.')) return true;
    	}
    	return false;
    }
    
    /**
     * Each key of ozal is stored with the prefix moduleName plus a dot, and then the whole file is
     * rewritten. The new module is not instantiated until load() runs again.
     */
    public void addModule(String moduleName, OZAttributeList ozal) throws ExternalModuleException {
    	// Check if moduleName already exists in module list
		if (hasModuleNamed(moduleName)) {
			throw new ExternalModuleException("Specified external module already exist; " + moduleName);
		}
		
		if (attributes == null) attributes = new OZAttributeList();
		
		int count = ozal.count();
		for (int i = 0 ; i < count ; i++) {
			attributes.put(moduleName+'.'+ozal.getKey(i), ozal.getValue(i));
		}
		
		try {
			saveProperties();
		} catch (IOException e) {
			throw new ExternalModuleException("Failed to save properties; " + e.getMessage());
		}
    }
    
    public void updateModule(String moduleName, String newModuleName, OZAttributeList ozal) throws ExternalModuleException {
    	// Check if new moduleName already exists in module list
    	if (!moduleName.equals(newModuleName) && hasModuleNamed(newModuleName)) 
    		throw new ExternalModuleException("Specified external module does not exist; " + newModuleName);
    	// Removal comes first, so keeping the same name does not collide with the existing
    	// entries. If addModule then fails, the removal has already been saved to the file.
    	removeModule(moduleName);
    	addModule(newModuleName, ozal);
    }

    public void removeModule(String moduleName) throws ExternalModuleException {
		if (!hasModuleNamed(moduleName)) 
			throw new ExternalModuleException("Specified external module does not exist; " + moduleName);
    	// Walks from the end so that removing an entry does not shift the positions still to be
    	// visited. attributes is non-null here because hasModuleNamed returned true.
    	for (int i = attributes.count()-1 ; i >= 0 ; i--) {
    		if (attributes.getKey(i).startsWith(moduleName+'.')) attributes.remove(attributes.getKey(i));
    	}
		try {
			saveProperties();
		} catch (IOException e) {
			throw new ExternalModuleException("Failed to save properties; " + e.getMessage());
		}
	}
    
    /*
     * Save attributes to file
     */
    private void saveProperties() throws IOException {
        // FileWriter truncates the file, and the current attributes are written in list order as
        // one key=value line each, replacing all earlier content.
        PrintWriter out = new PrintWriter(new FileWriter(path));
        try {
	        logger.info("Start save properties...");
	        int count = attributes.count();
	        for (int i = 0 ; i < count ; i++) {
	        	out.println(attributes.getKey(i)+'='+attributes.getValue(i));
	        }
	        out.flush();
	        logger.info("End save properties.");
        }
        finally {
        	out.close();
        }
    }
    
    /**
     * The three per-module keys that load reads; only classname is enforced, and a missing active
     * value skips the module.
     */
    public static final String requiredKeys[] = { "active", "classname", "description" };
    
    public boolean configFileExists() throws ExternalModuleException {
        try {
            File dspf = new File(path);
            return dspf.exists();
        } catch(Exception e) {
            throw new ExternalModuleException(
                "Error during reading data source properties. " + e.getMessage());
        }
    }
}
