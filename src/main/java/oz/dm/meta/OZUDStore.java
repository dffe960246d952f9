/*
 * Holds the configuration of one user data store, mainly its class name from the CLASSNAME
 * attribute, and owns the live OZUserDataStore instance. init() resets the connection map, creates
 * the class reflectively, injects the servlet, request, parameters, pooled DB connections and
 * server info according to the interfaces the instance implements, and then calls its init().
 * commit and rollback dispatch to the action interface the instance supports and reject calls made
 * before init or after free. free() closes the instance and releases the connections recorded in
 * connectionMap, either to the module's pool or, in bare stand-alone mode, by closing the JDBC
 * connection directly. The logging methods forward to this class's logger, so a store that
 * receives this object as its OZServerInfo can log through it.
 */
package oz.dm.meta;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.framework.db.OZConnection;
import oz.server.OZServer;
import oz.uds.OZFrameworkUserDataStore;
import oz.uds.OZRDBPoolRef;
import oz.uds.OZRDBPoolRefEX;
import oz.uds.OZServerInfo;
import oz.uds.OZServerInfoRef;
import oz.uds.OZUDSDataActionRef;
import oz.uds.OZUDSDataActionRefEx;
import oz.uds.OZUDSParameterRef;
import oz.uds.OZUDSServletRef;
import oz.uds.OZUserDataStore;

public final class OZUDStore extends OZAbstractDataStore implements OZServerInfo
{
    /**
     * Set by setAttr or setClassName; it must name a class with a no-argument constructor that
     * newInstance can call.
     */
    private String className;
    /**
     * Null before init, after free, or when no class name is configured.
     */
    private OZUserDataStore userDataStore = null;
    /**
     * Maps each DB alias to the OZConnection checked out for the store, so that free() can give it
     * back.
     */
    HashMap connectionMap = null;
    public OZUDStore()
    {
       setUDS(true);
    }
    public String getClassName()
    {
        return className;
    }
    public void setClassName(String name)
    {
        className = name;
    }
    /**
     * ODIファイルとして出力します。
     * 
     */
    @Override
    public void _write(PrintStream /* System.out, System.err*/ ps)
    {
        ps.print("  <OZUDSTORE> [NAME:" + getName()+ "]"); 
        ps.println(" [Class:" + className + "]"); 
    }
    @Override
    public void setAttr(AttributeList attributes)
    {
        super.setAttr(attributes);
        // SAX returns null when the attribute is absent, and a null name makes createUserDataStore
        // create nothing.
        className = attributes.getValue("CLASSNAME");

    }
    public OZUserDataStore getUDS()
    {
        return userDataStore;
    }

    public void init() throws OZBindException
    {
        // A new map is made on each init, and it must exist before createUserDataStore, which puts
        // the checked-out connections into it.
        connectionMap = new HashMap();
        
        createUserDataStore();
        // Runs after creation; it does nothing when no instance was created.
        initUserDataStore();
    }
    
    public void free()
    {
        // The instance is closed and then set to null. Later commit or rollback calls therefore
        // fail with 10103007, and the next init builds a new instance instead of reusing this one.
        if (userDataStore != null) {
            userDataStore.close();
            userDataStore = null;
        }
        //QDExecuteで取得したDBコネクションを解放する。
        if(!OZServer.isBareStandAlone){
            if(getDataModule().getIsQDExecute()){
                Iterator keys =connectionMap.keySet().iterator();
                while(keys.hasNext()){  
                    String key = (String)keys.next();
                    OZConnection conn = (OZConnection)connectionMap.get(key);
                    if(conn!=null){
                        module.getDBConnMgr().freeConnectionByAlias(key,conn);
                    }else{
                        // Null entries are logged and skipped, and the map is still cleared
                        // afterwards.
                        cat.error("QD execute connection is null.");
                    }
                }
                connectionMap.clear();
            }
        }else{
            // In bare stand-alone mode each underlying JDBC connection is closed directly; an
            // SQLException is logged and the loop moves on to the next entry.
            Iterator conns = connectionMap.values().iterator();
            while(conns.hasNext()){
                OZConnection conn = null;
                try {
                    conn = (OZConnection)conns.next();
                    if(conn.getConnection()!=null){
                        conn.getConnection().close();
                        cat.debug("bare server connection is close.");
                    }
                } catch (SQLException ex) {
                    cat.error(ex.getMessage(), ex);
                } finally {
                    conn = null;
                }
            }
            connectionMap.clear();
        }
    }

    
    private void createUserDataStore()
               throws oz.dm.OZBindException
    {
        // license check
        if(oz.system2.LicenseChecker.hasLicense()){
            // The license step runs on every call, before the checks for an existing instance or
            // an empty class name.
            Hashtable param = new Hashtable();
            param.put("UDS_CLASSNAME", className);
            oz.system2.LicenseChecker.confirmUds(param);
        }
        try {
            // Class Init
            if (userDataStore != null) {
                // An existing instance is kept as it is and receives no new injections.
                return;
            }
            // A null or empty class name is not an error; the store just stays null.
            if (className == null || "".equals(className)) {
                return;
            }

            // Failures map to codes: class not found gives 10103001, illegal access gives
            // 10103002, and any other Throwable raised while creating or injecting gives 10103003.
            Object obj = Class.forName(className).newInstance();
            if (obj instanceof OZUserDataStore) {
                userDataStore = (OZUserDataStore)obj;

                // Each interface check is independent, so one instance can receive several
                // injections, in this order: servlet and request, parameters, a single pooled
                // connection, a connection array, then server info.
                if (userDataStore instanceof OZUDSServletRef) {
                    // ここで渡して、userDataStore側で使ってもらう。
                    OZUDSServletRef osr = (OZUDSServletRef) userDataStore;
                    osr.setServlet(( ( OZDataModuleImpl ) module ).
			http_servlet);
                    osr.setHttpRequest(( ( OZDataModuleImpl ) module ).
     			http_request );

                }
                // なんとなくUser Data Store Parametersもここでセッティングしてみる
                if (userDataStore instanceof OZUDSParameterRef) {
                    OZUDSParameterRef oupr = (OZUDSParameterRef) userDataStore;
                    oupr.setParameters(( ( OZDataModuleImpl ) module ).
			getParameters() );
                }
                if (userDataStore instanceof OZRDBPoolRef) {
                    OZRDBPoolRef rdbpr = (OZRDBPoolRef) userDataStore;
                    // For a non-empty alias, the connection is checked out and handed over as
                    // {JDBC connection, session id}, recorded for free(), and the module's
                    // per-alias count is raised by one. For example, counts {"A":2} become
                    // {"A":3}, and a null count map becomes {"A":1}. An SQLException is only
                    // logged, and the store continues without that connection.
                    String alias = rdbpr.getDBAlias();
                    if(alias != null && alias.length() > 0){
                        try{
                            OZConnection connection = module.getDBConnMgr().getConnectionByAlias(alias);
                            Object[] conn = { connection.getConnection(),connection.getSessionID()};
                            rdbpr.setDBConnection(conn);
                            connectionMap.put(alias,connection);
                            HashMap dbConns = getDataModule().getDBConns(); 
                            int num = 0;
                            if(dbConns == null){
                                dbConns = new HashMap();
                                dbConns.put(alias,new Integer(1));
                            }else{

                                if(dbConns.containsKey(alias)){
                                    num =((Integer)dbConns.get(alias)).intValue();
                                }
                                dbConns.put(alias, new Integer(num + 1));
                            }

                            getDataModule().setDBConns(dbConns);
                        }catch(SQLException e){
                            cat.error("alias[" + alias + " is not exist in pool",e);
                        }

                    }
                }
                if (userDataStore instanceof OZRDBPoolRefEX) {
                    OZRDBPoolRefEX rdbpr = (OZRDBPoolRefEX) userDataStore;
                    // Each alias is checked out the same way, and all connections reach the store
                    // in one setDBConnections call after the loop; aliases that fail are simply
                    // missing from that map. num is reset on each pass, so aliases ["A","B"] with
                    // counts {"A":1} end as {"A":2,"B":1}.
                    String[] alias = rdbpr.getDBAliasArray();
                    if(alias != null && alias.length != 0) {
                        HashMap conns = new HashMap();
                        HashMap dbConns = getDataModule().getDBConns(); 
                        if (dbConns == null){dbConns = new HashMap();}
                        int num = 0;
                        for (int i = 0; i < alias.length; i++) {
                            try{
                                OZConnection connection = module.getDBConnMgr().getConnectionByAlias(alias[i]);
                                Object[] conn = {connection.getConnection(),connection.getSessionID()};
                                // free() releases the entries of connectionMap as OZConnection
                                connectionMap.put(alias[i],connection);
                                conns.put(alias[i],conn);
                                num = 0;
                                if(dbConns.containsKey(alias[i])){
                                        num = ((Integer)dbConns.get(alias[i])).intValue();
                                }
                                dbConns.put(alias[i], new Integer(num + 1));
                            }catch(SQLException e){
                                cat.error("alias[" + alias[i] + " is not exist in pool",e);
                            }
                        }
                        rdbpr.setDBConnections(conns);
                        getDataModule().setDBConns(dbConns);
                    }
                }

                if(userDataStore instanceof OZServerInfoRef){
                    OZServerInfoRef ref = (OZServerInfoRef)userDataStore;
                    // Server info is filled before the store gets this object, so its keys already
                    // exist when the store first reads them.
                    registerServerInfo();
                    ref.setOZServerInfo(this);
                }

            } else {
                // A class that is not an OZUserDataStore is rejected with code 10104005.
                String stb = "[Class Name : " + className + "] This is not a subclass of oz.uds.OZUserDataSet";
                cat.error(Helper.msg(10104005, getDataModule().getODIFilename(), getName(), stb));
                throw oz.framework.policy.ExceptionFactory.createBindException(10104005, getName(), stb);
            }
        }
        catch(ClassNotFoundException e) {
            String stb = "[Class Name : " + className + "Can't find this class. Check your CLASSPATH";
            cat.error(Helper.msg(10103001, getDataModule().getODIFilename(), getName(), stb), e);
            throw oz.framework.policy.ExceptionFactory.createBindException(10103001, getName(), stb, e);
        }
        catch(IllegalAccessException e){
            String stb = "Illegal access to a class file.";
            cat.error(Helper.msg(10103002, getDataModule().getODIFilename(), getName(), stb), e);
            throw oz.framework.policy.ExceptionFactory.createBindException(10103002, getName(), stb, e);
        }catch(Throwable e){
            String stb = "Fail to create OZUserDataStore object.";
            cat.error(Helper.msg(10103003, getDataModule().getODIFilename(), getName(), stb), e);
            throw oz.framework.policy.ExceptionFactory.createBindException(10103003, getName(), stb, e);
        }
    }

    private void initUserDataStore()
                         throws oz.dm.OZBindException
    {
        if (userDataStore != null) {
            try {
                // The store's own init failure is logged and rethrown as code 10103004.
                userDataStore.init();
            }
            catch(oz.uds.OZUserDataStoreException e) {
                cat.error(Helper.msg(10103004, getDataModule().getODIFilename(), getName(), 
                          "Occured OZUserDataStoreException for invocating init() method."), e);
                throw oz.framework.policy.ExceptionFactory.createBindException(10103004, getName(), e.getMessage(), e);
            }
        }
    }

    @Override
    public String commit()
                         throws oz.dm.OZBindException 
    {
        // userDataStoreがnullのとき、全体にこの例外が飛ぶようにする
        // (即ちinitしていない、若しくはfreeした後にcommit/rollbackを呼び出した場合10103007エラーが返ります。
        if (userDataStore == null) {
            throw oz.framework.policy.ExceptionFactory.createBindException(10103007, "UDS", "UDS is not initialized");
        }
        try {
            // Dispatch follows the same order as the row actions; the framework store's commit
            // result is not used, and an empty string is returned in its place.
            if (userDataStore instanceof OZUDSDataActionRefEx) {
                return ((OZUDSDataActionRefEx)userDataStore).commit();
            } else if (userDataStore instanceof oz.uds.OZUDSDataActionRef) {
                return ((OZUDSDataActionRef)userDataStore).commit();
            } else if (userDataStore instanceof OZFrameworkUserDataStore) {
                ((OZFrameworkUserDataStore)userDataStore).commit();
                return "";
            } else {
                throw oz.framework.policy.ExceptionFactory.createBindException("commit function is not supported by UDS class");
            }
        }  catch (oz.uds.OZUserDataStoreException exc) {
            throw oz.framework.policy.ExceptionFactory.createBindException(10103000, getName(), exc.getMessage(), exc);
        }
    }
    @Override
    public void rollback()
                         throws oz.dm.OZBindException
    {
        if (userDataStore == null) {
            throw oz.framework.policy.ExceptionFactory.createBindException(10103007, "UDS", "UDS is not initialized");
        }
        try {
            if (userDataStore instanceof OZUDSDataActionRefEx) {
                ((OZUDSDataActionRefEx)userDataStore).rollback();
                return;
            } else if (userDataStore instanceof oz.uds.OZUDSDataActionRef) {
                ((OZUDSDataActionRef)userDataStore).rollback();
                return;
            } else if (userDataStore instanceof OZFrameworkUserDataStore) {
                ((OZFrameworkUserDataStore)userDataStore).rollback();
                return;
            } else {
                throw oz.framework.policy.ExceptionFactory.createBindException("rollback function is not supported by UDS class");
            }
        }  catch (oz.uds.OZUserDataStoreException exc) {
            throw oz.framework.policy.ExceptionFactory.createBindException(10103000, getName(), exc.getMessage(), exc);
        }
    }

    /**
     * Filled by registerServerInfo and read through getInfoNames and getInfo; as a Hashtable it
     * gives its keys in no fixed order.
     */
    private java.util.Hashtable serverInfo = new java.util.Hashtable();
    private void registerServerInfo(){
        try {
            // When the property is missing, the default repository path is used; a ServerException
            // is ignored and leaves REPOSITORY_ROOT out.
            String rootpath = oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory.
                                getInstance().getRepositoryProperties().
                                getProperty("REPOSITORY_FILE_PATH", oz.framework.repositoryex.adapter.OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH);
            serverInfo.put("REPOSITORY_ROOT", rootpath);
        }
        catch(oz.server.ServerException ex){}

        // A null ODI file name is stored as "" because Hashtable does not accept null values.
        serverInfo.put("ODIFILE_NAME", (getDataModule().getODIFilename() == null) ? "" : getDataModule().getODIFilename());
        serverInfo.put("DATASTORE_NAME", getName());
    }

    /**
     * Returns a copy of the key names taken at call time; keys added later do not appear in it.
     */
    public Vector getInfoNames(){
        Vector v = new Vector();
        Enumeration e = serverInfo.keys();
        while(e.hasMoreElements()){
            v.add(e.nextElement());
        }
        e = null;
        return v;
    }

    /**
     * Returns null for a name that was never registered.
     */
    public Object getInfo(String name){
        return serverInfo.get(name);
    }

    /**
     * These methods forward to this data store's logger, which lets the user store log through the
     * server info object it was given.
     */
    public void fatal(Object message){
        cat.fatal(message);
    }
    public void fatal(Object message, Throwable t){
        cat.fatal(message, t);
    }
    public void error(Object message){
        cat.error(message);
    }
    public void error(Object message, Throwable t){
        cat.error(message, t);
    }
    public void warn(Object message){
        cat.warn(message);
    }
    public void warn(Object message, Throwable t){
        cat.warn(message, t);
    }
    public void info(Object message){
        cat.info(message);
    }
    public void info(Object message, Throwable t){
        cat.info(message, t);
    }
    public void debug(Object message){
        cat.debug(message);
    }
    public void debug(Object message, Throwable t){
        cat.debug(message, t);
    }
    @Override
    public int getODI_ClassID() {
        return 102;
    }
    @Override
    public int getJavaScriptEventID() {
        return 2002;
    }

}
