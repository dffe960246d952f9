/*
 * Base for data stores inside a data module. setParent registers the store with its module.
 * setAttr reads the DAC delegate attributes, and initDelegate later passes module parameters to
 * the delegate and initializes it, so it needs both parenting and attributes done first. Parameter
 * references and data source aliases are resolved against the module. commit, rollback and
 * getDACConnection throw "Not supported" bind exceptions unless overridden.
 */
package oz.dm.meta;

import java.io.PrintStream;
import java.sql.Connection;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.datasource.DataSourceException;
import oz.framework.datasource.DataSourceManager;
import oz.framework.policy.ExceptionFactory;
import oz.server.OZServer;
import oz.server.ResourceManager;
import oz.server.ServerException;
import oz.udd.IParameterRef;
import oz.util.StringUtil2;

public abstract class OZAbstractDataStore extends OZAbstractComponent implements OZDataStore {

    public static final int ERR_BASE = 11500;

    public OZDataModule module;

    protected OZAbstractDataStore() {
    }

    private oz.dm.meta.OZDelegate delegate = null;

    /**
     * @return DAC Delegate
     */
    public OZDelegate getDelegate() {
        return delegate;
    }

    public void setParent(OZComponent parent) {
        // The parent must be an OZDataModule or the cast throws ClassCastException. The loader
        // calls this before setAttr.
        this.module = (OZDataModule) parent;
        this.module.addDataStore(this);

    }

    public final OZDataModule getDataModule() {
        return module;
    }

    public void PrintInfo(PrintStream out) {
        out.println("<<OZAbstractDataStore Info>>");
        if (module != null) {
            module.PrintInfo(out);
        }
        out.println("<</OZAbstractDataStore Info>>");
        out.println();
    }

    public String getDBSessionID() {
        return "";

    }

    public Connection getDACConnection() throws OZBindException {
        throw ExceptionFactory.createBindException("Not supported");
    }

    private boolean uds = false;

    public void setUDS(boolean flag) {
        this.uds = flag;
    }

    public boolean isUDS() {
        return this.uds;
    }

    public String commit() throws OZBindException {
        throw ExceptionFactory.createBindException("Not supported");
    }

    public void rollback() throws OZBindException {
        throw ExceptionFactory.createBindException("Not supported");
    }

    private boolean delegateEnabled;
	private boolean setDacEnabled;

    public boolean useDelegate() {
        return delegateEnabled;
    }
    
    public boolean enableSetDAC() {
    	return setDacEnabled;
    }

    /**
     * Reads the DAC_DELEGATE, DAC_DELEGATE_LIB and DAC_SETENABLE attributes and creates the delegate if one is set.
     */
    public void setAttr(AttributeList attribs) {
        super.setAttr(attribs);

        String value = attribs.getValue("DAC_DELEGATE");
        // The delegate is enabled only when DAC_DELEGATE is non-null and non-empty. DAC_SETENABLE
        // is read only then: an empty value leaves the flag false, "TRUE" gives true and "yes"
        // gives false.
        this.delegateEnabled = !StringUtil2.isNullOrEmpty(value);
        if (delegateEnabled) {
            delegate = new OZDelegate(value, attribs.getValue("DAC_DELEGATE_LIB"));
			value = attribs.getValue("DAC_SETENABLE");
			if (!StringUtil2.isNullOrEmpty(value)) {
				this.setDacEnabled = "true".equalsIgnoreCase(value);
			}
        }
    }

    /**
     * Initializes the DAC delegate: passes the OZ parameters, runs the preparation hook
     * and calls init with DAC_DELEGATE_INIT_PARAM.
     * 
     * @throws Exception
     */
    public final void initDelegate() throws Exception {
        // Does nothing when no delegate is configured. The order is: delegate preparation,
        // parameter pass, subclass hook, then init with DAC_DELEGATE_INIT_PARAM.
        if (delegateEnabled) {
            delegate.prepareInitialization();

            // pass the OZ parameters
            if (delegate.getImplementation() instanceof IParameterRef) {
                ((IParameterRef) delegate.getImplementation()).setParameter(((OZDataModuleImpl)this.module).getParameters());
            }
            if (cat.isDebugEnabled()) {
                cat.debug("Success to pass oz parameters");
            }

            // User specific prepare method invocation
            prepareDelegateInitialization();
            if (cat.isDebugEnabled()) {
                cat.debug("Success to prepare delegate initialization");
            }

            // Init
            delegate.init(getAttr().getValue("DAC_DELEGATE_INIT_PARAM"));
        }
    }

    /**
     * Hook called before the delegate is initialized.
     */
    protected void prepareDelegateInitialization() {
    };

    /**
     * Replaces the parameter references in the given string.
     *
     * @param origin     java.lang.String
     * @return java.lang.String
     * @exception oz.dm.OZBindException
     */
    public final String replaceParameter(String origin) throws OZBindException {

        try {
            // Null or empty input returns as is, without building a handler.
            if (origin == null || "".equals(origin))
                return origin;

            // A new handler is built on each call, named after this component and parsed against
            // the owning data module.
            _ParamterHandler replaceHandler = new _ParamterHandler(getName());
            replaceHandler.setup(this.getDataModule(), origin);

            return replaceHandler.getParsedString();
        } catch (OZBindException be) {
            // Logs the failing key and rethrows the same exception.
            String errStrMsg = be.getAllInformation() +
                    "[Key : " +
                    origin + "] Paramter parsing Error.";
            cat.error(errStrMsg);
            throw be;
        }
    }

    /**
     * Returns the data source attributes. When USEALIAS is true the alias is resolved
     * through the data source manager.
     * 
     * @param aSourceName
     * @param attribs
     * @param aliasUsed if not empty, its first element is set to whether the alias was used
     * @return
     * @throws OZBindException
     */
    public final AttributeList getDataSourceAttribute(String aSourceName, AttributeList attribs, boolean[] aliasUsed) throws OZBindException {

    	// Only the first element is used; a null or empty array is ignored.
    	if (null != aliasUsed && 0<aliasUsed.length) aliasUsed[0] = false;

    	try {

            // Unless USEALIAS is "true" in any case, the given attributes are returned unchanged
            // and aliasUsed stays false.
            if (!"true".equalsIgnoreCase(attribs.getValue("USEALIAS"))) {
                return attribs;
            }
            // Set before resolution, so it stays true even if resolution then throws.
            if (null != aliasUsed && 0<aliasUsed.length) aliasUsed[0] = true;
            
            AttributeList alias = null;
            DataSourceManager dm = null;

            // In bare standalone mode a new manager is built from ALIASFILENAME on each call;
            // otherwise the shared manager from ResourceManager is used.
            if (!OZServer.isBareStandAlone) {
                dm = ResourceManager.getInstance().getDataSourceManager();
            } else {
            	dm = new DataSourceManager(attribs.getValue("ALIASFILENAME"));
			}

			// Parameters in ALIAS are replaced first; the result is resolved with the source name
			// and the module's parameter flag.
			alias = dm.resolveDataSource(
					replaceParameter(attribs.getValue("ALIAS")),
					aSourceName, 
					this.getDataModule().getParameterFlag());

            return alias;
        } catch (ServerException ose) {
            String errStrMsg = "Failed to load data source properties. " + 
                    ose.getMessage();

            cat.error(errStrMsg,ose);
            // Server and data source failures become bind exceptions that keep their original
            // error code and carry this component's name.
            throw ExceptionFactory.createBindException(ose.getErrorCode(), getName(), errStrMsg);
            
        } catch (DataSourceException dse) {
            String errStrMsg = "Failed to resolve data source. " + 
            		dse.getMessage();

            cat.error(errStrMsg,dse);
            throw ExceptionFactory.createBindException(dse.getErrorCode(), getName(), errStrMsg);
            
        }
    }

}
