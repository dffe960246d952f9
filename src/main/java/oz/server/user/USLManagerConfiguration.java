/*
 * Keeps the USL settings file as a singleton ConfigFile. It loads the named file on first open,
 * replaces its properties wholesale when new values are checked in, and writes them back in a
 * fixed layout. USLManager's constructor calls open and its release calls reset, so a manager
 * rebuilt after release reloads the file.
 */
package oz.server.user;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import oz.framework.log.OZLogManager;
import oz.helper.OZProperties;
import oz.server.ConfigFile;
import oz.server.ServerException;
import oz.version.OZSERVERFRAMEWORKVER;

public class USLManagerConfiguration  extends ConfigFile {

    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.USL-Manager-Configuration");
    private static USLManagerConfiguration instance = null;
    private USLManager manager;
    private USLManagerConfiguration(String cfgname, USLManager manager) throws ServerException {
        super("USL Manager Configuration", logger);
        this.manager = manager;
        try {
            // Any exception during loading, not just a missing file, is logged as "not found" and
            // swallowed, so construction still succeeds.
            loadProperties(cfgname);
        }
        catch (Exception e) {
            logger.info("\n USL configuration file '" + cfgname + "' not found");
        }
      
    }
    
    /**
     * The arguments matter only on the first call. Until reset() runs, later callers get the same
     * instance even with another file name or manager.
     */
    public static USLManagerConfiguration open(String cfgname, USLManager manager) throws ServerException
    {
        if (instance ==null)
        {
            instance = new USLManagerConfiguration(cfgname, manager);
        }
        return instance ;
    }
    
    public static void reset() {
        instance = null;
    }
    
    @Override
    protected void firstSetValue(Exception defaultException) 
    		throws ServerException {
	}

	/**
	 * Performs no checks: bset is ignored, the properties are replaced by a new OZProperties built
	 * from chkprop, and the returned error list is null.
	 */
	@Override
	protected String[] checkNset(Properties chkprop, boolean bset)
    		throws ServerException {
	    if (logger.isDebugEnabled()) {
			logger
					.debug("checkNset(Properties[" + chkprop.size() + "], "
							+ bset + ")");
		}

	    String[] errstr = null;

	    // The old object is emptied before reassignment, so any other holder of a reference to it
	    // sees no entries.
	    prop.clear();

	    prop = new OZProperties(chkprop);

	    return errstr;
	}

	@Override
	protected void storeProperties()
    		throws ServerException {
	    PrintWriter pw = null;
	
	    try {
	        logger.info("Start save properties...");
	
	        // append=false, so each save truncates and rewrites the whole file.
	        pw = new PrintWriter(
	        		           new OutputStreamWriter(
	        		           	new BufferedOutputStream(
	        		           		new FileOutputStream(fileName, false))));
	
	        pw.println("###");
	        pw.println("###    Last Modified : " + new Date());
	        pw.println("###");

	        pw.println("## use user security logic apply ");
	        pw.println();
	        // Each enable flag is written only when present. A missing default is written as a
	        // commented sample line, so the file still shows the expected key.
	        if(prop.getProperty("UseUserSecurityLogicVer30") != null) {
	            pw.println("UseUserSecurityLogicVer30=" + prop.getProperty("UseUserSecurityLogicVer30"));
	        }
	        
	        pw.println("##################################################################");
	        pw.println("# oz2.5 old version configuration.");
	        
	        if(prop.getProperty("UseUserSecurityLogic") != null) {
	            pw.println("UseUserSecurityLogic=" + prop.getProperty("UseUserSecurityLogic"));
	        }    
	        pw.println();
	        pw.println("#");
	        pw.println("# default USL(Server&Client) class name (with package name)");
	        pw.println("#");
	        pw.println();

	        if(prop.getProperty("OZDefault_SERVER") != null) {
	            pw.println("OZDefault_SERVER=" + prop.getProperty("OZDefault_SERVER"));
	        }
	        else {
	            pw.println("#OZDefault_SERVER=USLTestServer");
	        }

	        if(prop.getProperty("OZDefault_CLIENT") != null) {
	            pw.println("OZDefault_CLIENT=" + prop.getProperty("OZDefault_CLIENT"));
	        }
	        else {
	            pw.println("#OZDefault_CLIENT=USLTestClient");
	        }

	        pw.println();
	        pw.println("#");
	        pw.println("# group level USL setting");
	        pw.println("#");
	        pw.println("#    %GROUP_NAME%_SERVER=%USLServer class name with package%");
	        pw.println("#    %GROUP_NAME%_CLIENT=%USLClient class name with package%");
	        pw.println("#");
	        pw.println("# ex)");
	        pw.println("# ");
	        pw.println("#    Excutives_SERVER=MyPackage.MyUSLServerClass");
	        pw.println("#    Excutives_CLIENT=MyPackage.MyUSLClientClass");
	        pw.println("#");
	        pw.println();

	        // Keys already written above are skipped here; every other key, including "category"
	        // entries, is written back to the file.
	        Enumeration list = prop.propertyNames();
	        String key_name = "";

	        while(list.hasMoreElements()) {

	            key_name = (String) list.nextElement();
	            logger.debug(key_name);
	            
	            if(!key_name.equals("UseUserSecurityLogicVer30")
	                    && !key_name.equals("UseUserSecurityLogic") 
	                    && !key_name.equals("OZDefault_SERVER")
	                    && !key_name.equals("OZDefault_CLIENT") ) {
	                
	                // Each remaining value is written verbatim after "=", followed by a blank
	                // line.
	                pw.println(key_name + "=" + prop.getProperty(key_name));
	                pw.println();
	            }
	            else {
	                logger.debug("USLManger:: properties: " + key_name);
	            }
	        }

	        pw.println( "###    End." );
	        pw.flush();
	
	        logger.info("End save properties.");
	    }
        catch (IOException ioe) {
			// Opening the FileOutputStream is what raises this, because PrintWriter does not throw
			// on writes. The in-memory properties were already replaced, as the message states.
			String emsg="[File name : " + fileName + "] Can't save configuration file. I/O error occured. But input values were reflected. ";
			logger.error(emsg, ioe);
	        throw new ServerException(40031, "USL Manager", emsg, ioe);
	    }
    	finally {
	        // Closing the writer also closes the wrapped file stream; any close error is ignored.
	        try { if (pw  != null) pw.close();     } catch (Exception e) { }
    	}
	}
}
