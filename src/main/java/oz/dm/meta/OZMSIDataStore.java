/*
 * Data store that delegates to a user-supplied OZMultiSetDataStore class named by the CLASSNAME
 * attribute. setAttr must run before init. init reflectively instantiates that class and then
 * calls its init with the ARGUMENT string. After that, getResultSets, getMSIResultSet and getMSDS
 * hand out the instance and its result sets. Failures in either step are logged with the ODI file
 * name and rethrown as OZBindException.
 */
package oz.dm.meta;

import java.io.PrintWriter;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.framework.policy.ExceptionFactory;
import oz.uds.OZMSIResultSet;
import oz.uds.OZMultiSetDataStore;
import oz.uds.OZUserDataStoreException;

public class OZMSIDataStore extends OZAbstractDataStore {
    
    /**
     * Fully qualified name taken from CLASSNAME and handed to Class.forName; it must name a class
     * visible to this class's loader.
     */
    private String className;
    protected OZMultiSetDataStore store;
    protected String argument = "";

    public String getArgument() {
        return argument;
    }
    
    public void setArgument(String argument) {
        this.argument = argument;
    }

    public void setClassName(String className) {
        this.className = className;
    }
    
    public String getClassName() {
        return className;
    }
    
    @Override
    public String getDBSessionID() {
        return "";
    }

    
    public OZMSIResultSet[] getResultSets() {
        // Requires init to have run, since store is assigned only in createObject.
        return store.getResultSetList();
    }
    
    
    public OZMSIResultSet getMSIResultSet(String setName) {
        return store.getResultSet(setName);
    }
    
    
    public void init() throws OZBindException {
        // createObject must succeed before initialize, because initialize calls init on the newly
        // created store.
        createObject();
        initialize();
    }
    
    public void free() {
        
    }

    public void debugInfo(PrintWriter printWriter) {
    }



    /**
     * Instantiates the configured OZMultiSetDataStore class.
     */
    protected void createObject() throws OZBindException
    {
        try{
             // newInstance needs an accessible no-argument constructor. The instance check below
             // rejects classes that load but do not extend OZMultiSetDataStore.
             Object obj = Class.forName(className).newInstance();
             if(!(obj instanceof OZMultiSetDataStore)){
                 String desc = "[Class Name : "+className+"]"+" This is not a subclass of oz.uds.OZMultiSetDataStore";
                 this.cat.error(Helper.msg(10104005, this.getDataModule().getODIFilename(),getName(),desc));
                 throw ExceptionFactory.createBindException(10104005, getName(), desc);  
             }
             this.store = (OZMultiSetDataStore)obj;
        }catch (ClassNotFoundException ne) {
            String desc = "[Class Name : "+className+"Can't find this class. Check your CLASSPATH";
            cat.error(Helper.msg(10104001,this.getDataModule().getODIFilename(),getName(), desc), ne);
            throw ExceptionFactory.createBindException(10104001, getName(), desc,ne);    
        } 
        catch(IllegalAccessException ie)
        {
            String desc = "Illegal access to a class file.";
            cat.error(Helper.msg(10104002,this.getDataModule().getODIFilename(),getName(), desc), ie);
            throw ExceptionFactory.createBindException(10104002, getName(), desc,ie);  
        }
        catch(Throwable t)
        {
            String desc = "Fail to create OZMultiSetDataStore object.";
            cat.error(Helper.msg(10104003,this.getDataModule().getODIFilename(),getName(), desc), t);
            throw ExceptionFactory.createBindException(10104003, getName(), desc, t);   
        }    
    }
    
    
    /**
     * @throws OZBindException
     */
    protected void initialize() throws OZBindException{
        try{
            // The argument is passed unchanged. setAttr overwrites the empty default with null
            // when ARGUMENT is absent, so the store may receive null here.
            this.store.init(argument);
        }
        catch(OZUserDataStoreException ue)
        {
            cat.error(Helper.msg(10104004,this.getDataModule().getODIFilename(),getName(),"Occured Exception for invocating init() method."),ue);
            // The store's own exception message becomes the description of the bind exception.
            throw ExceptionFactory.createBindException(10104004, getName() ,ue.getMessage(),ue);   
        }
    }
    
    /**
     * @return Returns the multi-set data store.
     */
    public OZMultiSetDataStore getMSDS() {
        return store;
    }
    
    @Override
    public void setAttr(AttributeList atlist)
	{
		super.setAttr(atlist);
		// Both values are overwritten unconditionally, unlike the null-checked attributes
		// elsewhere, so a missing CLASSNAME leaves className null for createObject.
		this.className = atlist.getValue("CLASSNAME");
		this.argument = atlist.getValue("ARGUMENT");
	}
    
    @Override
    public int getODI_ClassID() {
        return 111;
    }
    
    @Override
    public int getJavaScriptEventID() {
        return 0;
    }
}
