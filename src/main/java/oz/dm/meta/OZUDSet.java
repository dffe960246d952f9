/*
 * Adapts a user data store, reached through the owning OZUDStore, to the data set contract.
 * getResultSet runs the built query through the store, and insertRow, deleteRow and updateRow
 * dispatch to whichever action interface the store implements, trying the Ex variant first, then
 * the plain one, then the framework store. Each operation times itself and passes the command, its
 * kind ("select", "insert", "delete" or "update"), the elapsed milliseconds and a "true" or
 * "false:message" state to setTrace. setTrace copies them into the four log fields and hands this
 * object to the user-defined log manager. Store failures are rethrown as bind exceptions that
 * carry a message code and the original cause.
 */
package oz.dm.meta;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.Helper;
import oz.framework.dac.OZDACItem;
import oz.framework.udl.UserDefinedLogManager;
import oz.server.ResourceManager;
import oz.udl.OZUDSLogTarget;
import oz.uds.OZFrameworkUserDataStore;
import oz.uds.OZUDSDataActionRef;
import oz.uds.OZUDSDataActionRefEx;
import oz.uds.OZUserDataStore;

public final class OZUDSet extends OZRSDataSet implements OZUDSLogTarget
{
    private String className;
    /**
     * Last result set returned by getResultSet; callers pass it back through releaseResultSet.
     */
    private ResultSet     resultSet;

    /**
     * Re-read from the data store at the start of every query and row action, so it follows
     * whatever instance the store currently holds; releaseResultSet uses the value cached by the
     * most recent of those calls.
     */
    private OZUserDataStore  userDataStore;

    //  SystemLog関連
    private String executeCommand;
    /**
     * Filled by setTrace with the operation kind, one of "select", "insert", "delete" or "update".
     */
    private String crudFlagName;
    /**
     * Elapsed milliseconds of the last traced command, computed as end minus start in setTrace.
     */
    private long commandExecuteTime = 0;
    /**
     * "true" on success, or "false:" followed by the store exception message on failure.
     */
    private String commandState;

    /**
     * Fetched from ResourceManager on the first setTrace call and reused afterwards.
     */
    private UserDefinedLogManager udlManager;

    /**
     * ODIファイルとして出力します。
     * 
     */
    @Override
    public void _write(PrintStream /* System.out, System.err*/ ps)
    {
        ps.print("  <UserDataSet [NAME:" + getName()+"]"); 
        ps.print(" [DataStore:" + dataStore.getName() + "] ");
        ps.print(" [MasterSet:" + ((masterSet == null) ? "" : masterSet.getName()) + "] ");
        ps.print(" [ClassName:" + className + "] ");

        ps.println(" [Query:" + query + "] ");
        // Detail set names are printed inline as "[Detail i:name]" after the query line, one entry
        // per detail set.
        OZDataSet[] dt = getDetailSets();
        for(int i = 0; i < dt.length; i++) {
            ps.print("[Detail " + i + ":" + dt[i].getName() + "]");
        }
        ps.println("  [Arguments:" + query + "] ");

        for(int i = 0; i < dataFields.length; i++) dataFields[i]._write(System.out); 
        ps.println("  </UserDataSet>");
    }

    // -- this class is OZDataSet interface --
    /**
     * クライアントからのリクエストに基づいてクエリを実行し、クエリの実行結果を返します。<br>
     * @return JDBCに準拠したResultSetオブジェクト
     */
    @Override
    public final ResultSet getResultSet() throws oz.dm.OZBindException
    {
        String query = getExecuteQuery(); 
        // Unlike the row actions, a missing store is not initialized here; a null store ends the
        // query with a RuntimeException instead of a bind exception.
        userDataStore = ((OZUDStore)dataStore).getUDS();
        // The start time is taken before the null check, so the traced duration covers the whole
        // store call.
        long st = System.currentTimeMillis();
        if (userDataStore == null){
            throw new RuntimeException("[OZ Internal Error : OZUDS.getResultet] OZUserDataStore object is null.");
        }

        try {
            // The debug guard avoids building the message strings when debug logging is off.
            if (cat.isDebugEnabled()) cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Query to excecute :" +  query);
            resultSet = userDataStore.getResultSet(query);
            long ed = System.currentTimeMillis();
            if (cat.isDebugEnabled()) cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", " + (ed-st) +  "msec> Success to execute uds command." );

            // A null result counts as failure and is logged and thrown with code 10103005; no
            // trace is written on this path because setTrace only runs after this check.
            if (resultSet == null){
                String st2 = "Fail to get ResultSet object (Return value of UserDataStore.getResultSet(String) is null)";
                cat.error(Helper.msg(10103005, st2, getDataModule().getODIFilename(), getName(), query));
                throw oz.framework.policy.ExceptionFactory.createBindException(10103005, getName(), st2);
            }

            setTrace(query, "select", st,ed,"true");

            return resultSet;
        }
        catch(oz.uds.OZUserDataStoreException ex){
            cat.error(Helper.msg(10103006, "Occured OZUserDataStoreException.", 
                       getDataModule().getODIFilename(), getName(), query), ex);
            long ed = System.currentTimeMillis();
            setTrace(query, "select", st,ed,"false:" + ex.getMessage());

            throw oz.framework.policy.ExceptionFactory.createBindException( 10103006, getName(), ex.getMessage(), ex);
        }
    }
    /**
     * ResultSetオブジェクトを破棄します。<br>
     * @param resultset getResultSet()メソッドで取得したResultSetのオブジェクト
     */
    @Override
    public final void releaseResultSet(ResultSet resultset)
    {
        // Does nothing while no store has been fetched; otherwise the store itself frees the given
        // result set.
        if (userDataStore != null) userDataStore.freeResultSet(resultset);
    }
    // -- this class is OZDataSet interface --

    /**
     * 通常ODIファイルに記述されるコンポーネント操作タグを表す識別子を取得します。
     * OZDataSetは<tt>202</tt>を返します。
     * 
     * @return 識別子
     */
    @Override
    public int getODI_ClassID()
    {
        return 202;
    }
    // JavaScript
    @Override
    public int getJavaScriptEventID()
    {
        return 3002;
    }

//  -- this class is JDataSet --
    @Override
    public String insertRow(String strTableName, OZDACItem req, Hashtable argument) throws oz.dm.OZBindException {
        
        // If no user store exists yet, the data store is initialized and queried again. When its
        // init creates nothing, for example because no class name is configured, the store is
        // still null, every instanceof test below fails, and the "not supported" exception is
        // thrown.
        userDataStore = ((OZUDStore)dataStore).getUDS();
        if (userDataStore == null) {
            dataStore.init();
            userDataStore = ((OZUDStore)dataStore).getUDS();
        }

        long st = System.currentTimeMillis();
        try {
            // The Ex interface is tested first, so a store implementing both action interfaces
            // receives the whole source object and the extra argument table. The plain interface
            // receives split field names and values, and the framework store gets no argument
            // table; its result is turned into a string by concatenation with "".
            if (userDataStore instanceof OZUDSDataActionRefEx) {
                String insertRow = ((OZUDSDataActionRefEx)userDataStore).insertRow(strTableName, req.m_source, req.extArgument, argument);
                long ed = System.currentTimeMillis();
                setTrace(strTableName, "insert", st,ed,"true");
                return insertRow;
            } else if (userDataStore instanceof OZUDSDataActionRef) {
                String insertRow = ((OZUDSDataActionRef)userDataStore).insertRow(strTableName, req.getSourceFields(), req.getSourceValues(), req.extArgument, argument);
                long ed = System.currentTimeMillis();
                setTrace(strTableName, "insert", st,ed,"true");
                return insertRow;
            } else if (userDataStore instanceof OZFrameworkUserDataStore) {
                OZFrameworkUserDataStore oz_uds = (OZFrameworkUserDataStore)userDataStore;
                String insertRow = ""+oz_uds.insertRow(strTableName, req.getSourceFields(), req.getSourceValues(), req.extArgument);
                long ed = System.currentTimeMillis();
                setTrace(strTableName, "insert", st,ed,"true");
                return insertRow;
            } else
                throw oz.framework.policy.ExceptionFactory.createBindException("insert function is not supported by UDS class");
        }  catch (oz.uds.OZUserDataStoreException exc) {
            long ed = System.currentTimeMillis();
            setTrace(strTableName, "insert", st,ed,"false:" + exc.getMessage());

            throw oz.framework.policy.ExceptionFactory.createBindException(10103000, getName(), exc.getMessage(), exc);
        }
        
    }
    @Override
    public String deleteRow(String strTableName, OZDACItem req, Hashtable argument ) throws oz.dm.OZBindException {
        userDataStore = ((OZUDStore)dataStore).getUDS();
        if (userDataStore == null) {
            dataStore.init();
            userDataStore = ((OZUDStore)dataStore).getUDS();
        }

        long st = System.currentTimeMillis();
        try {
            if (userDataStore instanceof OZUDSDataActionRefEx) {
                // Deletes pass the destination data rather than the source data, in all three
                // branches.
                String delrtn = ((OZUDSDataActionRefEx)userDataStore).deleteRow(strTableName, req.m_destination, req.extArgument, argument);
                long ed = System.currentTimeMillis();
                setTrace(strTableName, "delete", st,ed,"true");
                return delrtn;
            } else if (userDataStore instanceof OZUDSDataActionRef) {
                String delrtn = ((OZUDSDataActionRef)userDataStore).deleteRow(strTableName, req.getDestinationFields(),
                                                            req.getDestinationValues(), req.extArgument, argument);
                long ed = System.currentTimeMillis();
                setTrace(strTableName, "delete", st,ed,"true");
                return delrtn;
            } else if (userDataStore instanceof OZFrameworkUserDataStore) {
                OZFrameworkUserDataStore oz_uds = (OZFrameworkUserDataStore)userDataStore;
                String delrtn = ""+oz_uds.deleteRow(strTableName, req.getDestinationFields(), req.getDestinationValues(), req.extArgument);
                long ed = System.currentTimeMillis();
                setTrace(strTableName, "delete", st,ed,"true");
                return delrtn;
            } else
                throw oz.framework.policy.ExceptionFactory.createBindException("delete function is not supported by UDS class");
        }  catch (oz.uds.OZUserDataStoreException exc) {
            long ed = System.currentTimeMillis();
            setTrace(strTableName, "delete", st,ed,"false:" + exc.getMessage());
            throw oz.framework.policy.ExceptionFactory.createBindException(10103000, getName(), exc.getMessage(), exc);
        }
    }
    @Override
    public String updateRow(String strTableName, OZDACItem req, Hashtable argument) throws oz.dm.OZBindException {
        userDataStore = ((OZUDStore)dataStore).getUDS();
        if (userDataStore == null) {
            dataStore.init();
            userDataStore = ((OZUDStore)dataStore).getUDS();
        }

        long st = System.currentTimeMillis();
        try {
            if (userDataStore instanceof OZUDSDataActionRefEx) {
                // Destination data is passed before source data in every update branch.
                String rtn = ((OZUDSDataActionRefEx)userDataStore).updateRow(strTableName, req.m_destination, req.m_source, req.extArgument, argument);

                long ed = System.currentTimeMillis();
                setTrace(strTableName, "update", st,ed,"true");
                return rtn;
            } else if (userDataStore instanceof OZUDSDataActionRef) {
                String rtn = ((OZUDSDataActionRef)userDataStore).updateRow(strTableName, req.getDestinationFields(),
                                                              req.getDestinationValues(), req.getSourceFields(),
                                                              req.getSourceValues(), req.extArgument, argument);

                long ed = System.currentTimeMillis();
                setTrace(strTableName, "update", st,ed,"true");
                return rtn;
            } else if (userDataStore instanceof OZFrameworkUserDataStore) {
                OZFrameworkUserDataStore oz_uds = (OZFrameworkUserDataStore)userDataStore;
                String rtn = ""+oz_uds.updateRow(strTableName, req.getDestinationFields(),
                                          req.getDestinationValues(), req.getSourceFields(),
                                          req.getSourceValues(), req.extArgument);
                long ed = System.currentTimeMillis();
                setTrace(strTableName, "update", st,ed,"true");
                return rtn;
            } else
                throw oz.framework.policy.ExceptionFactory.createBindException("update function is not supported by UDS class");
        }  catch (oz.uds.OZUserDataStoreException exc) {
            long ed = System.currentTimeMillis();
            setTrace("", "update", st,ed,"false:" + exc.getMessage());
            throw oz.framework.policy.ExceptionFactory.createBindException(10103000, getName(), exc.getMessage(), exc);
        }
    }

    // <<< start for XMLRCP >>>
    public String getODIName()
    {
        return getDataModule().getODIFilename();
    }

    public String getDataSetName()
    {
        return getName();
    }

    public String getDataStoreName()
    {
        return getDataStore().getName();
    }

    /**
     * Builds a map of the current parameter values, keyed by field name. Data fields are read
     * first and calculated fields second, so a calculated field with the same name overwrites the
     * data field's entry. A module with no parameter set yields an empty map.
     */
    public HashMap getOZParam()
    {
        HashMap m = new HashMap();

        OZDataSet ds = getDataModule().getParameterSet();
        if (ds == null)
            return m;

        OZField[] df = ds.getDataFields();
        OZField[] cf = ds.getCalcFields();

        int len = ((null==df) ? 0 : df.length) +  ((null==cf) ? 0 : cf.length);
        
        for (int i=0; i<df.length; i++) {
            m.put(df[i].getFieldName(), getDataModule().getParameterValue(df[i].getFieldName()));
        }

        for (int i=0; i<cf.length; i++) {
            m.put(cf[i].getFieldName(), getDataModule().getParameterValue(cf[i].getFieldName()));
        }


        return m;
    }

    public String getIPAddress()
    {
        return getDataModule().getClientIP();
    }

    public HttpServletRequest getHttpRequest()
    {

        // The module must be an OZDataModuleImpl; any other module type makes this cast throw
        // ClassCastException.
        return ((OZDataModuleImpl) getDataModule()).http_request ;
    }

    public HttpServlet getHttpServlet()
    {
        return ((OZDataModuleImpl) getDataModule()).http_servlet ;
    }

    public String getUserID()
    {
        return getDataModule().getUserID();
    }

    public String getProcessorID()
    {
        return getDataModule().getProcessorID();
    }
    // <<< end for XMLRCP >>>


    public String getExecuteCommand()
    {
        return executeCommand;
    }
    public void setExecuteCommand(String cmd)
    {
        executeCommand = cmd;
    }
    public String getCRUDFlagName()
    {
        return crudFlagName;
    }
    public void setCRUDFlagName(String str)
    {
        crudFlagName = str;
    }
    public long getCommandExecuteTime()
    {
        return commandExecuteTime;
    }
    public void setCommandExecuteTime(long r)
    {
        commandExecuteTime = r;
    }
    public String getCommandState()
    {
        return commandState;
    }
    public void setCommandState(String er)
    {
        commandState = er;
    }
    /**
     * The four log fields are set only while user-defined logging is enabled; when it is off they
     * keep the values of the last enabled trace. For example, st 1000 and ed 1250 store an execute
     * time of 250 ms.
     */
    public void setTrace(String cmd, String cmdName, long st, long ed, String stt)
    {
       if(udlManager == null) udlManager = ResourceManager.getInstance().getUDLManager();
        if(udlManager.isUserDefinedLogEnabled()) {
            setExecuteCommand(cmd);
            setCRUDFlagName(cmdName);
            setCommandExecuteTime(ed-st);
            setCommandState(stt);
            // The fields are set before this call, so they hold the current command when this
            // object is handed to the manager as its log target.
            udlManager.traceUserDefinedLog(this);
        }
    }
}
