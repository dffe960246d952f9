/*
 * Runs one configured SQL statement against the DBMS data store of a data module, as a transaction
 * set. The statement text always arrives as the last element of a parameter Vector built by
 * QueryParameterBuilder, and every OZDACData element before it is bound to a placeholder by
 * position. For type ROW_UPDATE the statement runs through executeUpdate and only the affected row
 * count comes back. Other types run executeQuery, and the rows are either returned as a ResultSet,
 * turned into a script array (getJson), or streamed into an IDataSet (bindTransacton). Each run
 * records its query and timing through setDBHistoryTrace, which fills the fields that the
 * user-defined log manager reads back through the OZRDBLogTarget getters. setParent must come
 * before anything that calls getDataModule, and endLoading must come before anything that uses
 * dbms.
 */
package oz.dm.meta;

import com.ralreto.jdbc.OZResultSet;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.dac.OZDACData;
import oz.framework.dac.QueryParameterBuilder;
import oz.framework.udl.UserDefinedLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.script.js.OZJSResultSet;
import oz.server.ResourceManager;
import oz.udl.OZRDBLogTarget;
import oz.uds.rs.ArrResultSet;
import oz.uds.rs.NullResultSet;
import oz.util.StringUtil2;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * <p>Description: Transaction Set class of Object Definition Instance</p>
 */
public class OZTransactionSet extends OZRSDataSet implements OZRDBLogTarget {
    /**
     * Returned by GetText; no method in this class appends to it.
     */
    private StringBuffer text = new StringBuffer();

    /**
     * Shared by getResultSet(Vector), createInsertPreparedStatement, insertRow and close.
     * insertRow closes it and sets it to null, so createInsertPreparedStatement must run again
     * before each insertRow.
     */
    protected PreparedStatement stmt = null;
    /**
     * Built in init from the data module and the query text.
     */
    protected _ParamterHandler parser;

    /**
     * Assigned in setParent. getDataModule reads through it, so it must be set before any module
     * access.
     */
    protected OZDataStore dataStore;
    /**
     * The same object as dataStore, cast in endLoading, so the data store must be an OZDBMS.
     */
    protected OZDBMS dbms;

    /**
     * Transaction type codes read from the TYPE attribute in setAttr; a missing or non-numeric
     * TYPE maps to -1, which equals NONE.
     */
    public static int NONE = -1;
    public static int SELECT = 1;
    public static int ROW_UPDATE = 0;

    public int transactionType;
    /**
     * Set when a query fails in getResultSet(Vector) and when insertRow hits a non-SQL Throwable;
     * no method here resets it.
     */
    boolean hasError = false;
    String lastErrorMessage = null;
    /**
     * Set to true by createInsertPreparedStatement for ROW_UPDATE sets and read through
     * getRollback.
     */
    boolean rollback = false;

    /**
     * Holds OZDACData bind values, with the SQL string at the last index. getJSON requires this to
     * be set first, through setParameters or getResultSet.
     */
    Vector parameters;

    /**
     * Set to true by getResultSet() and never cleared in this class.
     */
    private boolean qdExecute = false;

    /**
     * Zero means no set-level timeout, so getQueryTimeout falls back to the data store's value.
     */
    private int queryTimeout = 0;

    /**
     * These UDL fields are only written by setDBHistoryTrace, and only when user-defined logging
     * is enabled, so they hold the values of the last traced run.
     */
    private String dbAlias;
    private String ipAddress;
    private HttpServletRequest httpRequest;
    private HttpServlet httpServlet;
    private String dbExecuteQuery;
    private Vector preparedQueryValue;
    private String executeQueryState = "false";
    private long queryExecuteTime = 0;

    private boolean prepared;

    private String crudFlagName;

    /**
     * Filled and cleared by callers through addParameter and clearParamters; the query execution
     * in this class does not read it.
     */
    private ArrayList transactionParameters = new ArrayList();
    /**
     * Fetched from ResourceManager on the first trace and cached after that.
     */
    private UserDefinedLogManager udlManager;

    @Override
    public void init() throws OZBindException {

        // Needs dataStore already set by setParent, because getDataModule is reached through it.
        parser = new _ParamterHandler(getName());
        parser.setup(dataStore.getDataModule(), query);
    }

    /**
     * ROLLBACK on Error Property판단을위한 
     * Check Error Property(Set action:ROLLBACK)
     * @return true if can rollback, otherwise false.
     */
    public boolean getRollback() {
        return rollback;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    /**
     * BindTy에서실행된 TransactionSet의 데이터를 JSON형식으로 반환. TransCtionSet의 수행결과는 인수가 없다.
     * Get result set data as JSON type. The execution result of TransactionSet doesn't have parameters.
     * @return result set data as JSON type
     * @throws OZBindException 
     */
    public Object getJSON() throws OZBindException {
    	Scriptable scriptable = null;
        // A ROW_UPDATE runs with doRollback false, so no rollback is issued here, and the count is
        // stored as a string: 3 updated rows give affectedrows "3".
        if (this.getTransactionType() == this.ROW_UPDATE) {
            // An empty parameters Vector makes elementAt(-1) throw, so at least the query string
            // must be present.
            this.createInsertPreparedStatement((String)parameters.elementAt(parameters.size()-1));
            int updateCount = insertRow(parameters, false);
            // The result object is created in the data module's own script context and scope.
            scriptable = this.getDataModule().getScriptModule().getContext().newObject(this.getDataModule().getScriptModule().getScriptableObject()); 
            scriptable.put("affectedrows", scriptable, updateCount + "");
        } else {
        	// Other types return a script array of row objects, or null when the query yields no
        	// rows.
        	scriptable = getJson(parameters);
        }
        return scriptable;
    }
    
    public void setParameters(Vector parameters) {
        this.parameters = parameters;
    }
    
    /**
    * QDExecute여부를 반환하는 메소드
    * 
    * @return QDExecute여부 정보 
    */ 
    public boolean getIsQDExcute() {
        return qdExecute;
    }

    @Override
    public ResultSet getResultSet() throws OZBindException {
        QueryParameterBuilder queryBuilder = new QueryParameterBuilder();

        // Marks that the set ran through this query-design path.
        qdExecute = true;

        ((OZDataModuleImpl)getDataModule()).fireScriptEvent(7003, this);

        // The result holds the bind data first and the prepared SQL as its last element.
        parameters = queryBuilder.parseQuery(getDataModule(), this, null);

        ResultSet rs = null;

        if(getTransactionType() == ROW_UPDATE) {
            // Prepares the statement into stmt; for ROW_UPDATE this also turns off auto-commit.
            createInsertPreparedStatement((String)parameters.elementAt(parameters.size()-1));

        	try {
        		// If setting auto-commit fails, the stack trace is printed and execution still
        		// continues.
        		stmt.getConnection().setAutoCommit(false);
        	} catch (SQLException e) {
        		e.printStackTrace();
        	}
        	
            // executed and rolled back; only the affected row count is returned
            int updateCount = insertRow(parameters, true);
            // A one-row, one-column result: 2 affected rows give a single INTEGER cell containing
            // "2".
            rs = new ArrResultSet(
                  new String[]{"affectedrows"}
                  , new String[]{"INTEGER"}
                  , new String[][]{new String[]{updateCount+""}}
            );
        } else {
        	// The ResultSet returned here stays open, and its statement remains held in stmt.
        	rs = getResultSet(parameters);
        }

        return rs;
    }

    /**
     * Uses a local statement rather than the stmt field, and closes both the statement and the
     * result set in finally. The rows must therefore be copied by toScriptable before returning.
     */
    public Scriptable getJson(Vector parameters) 
    throws OZBindException {
        // The connection is initialised lazily on the first query.
        if(dbms.oz_conn == null) dbms.init();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        long beginTime = System.currentTimeMillis();

        try {
            Connection dbcon = dbms.oz_conn.getConnection();
            String queryStr = (String) parameters.elementAt(parameters.size() - 1);
            if (cat.isDebugEnabled()) {
                cat.debug("<" + getDataModule().getODIFilename() +  " Set Name : " + getName() + "> Query to prepare : " + queryStr);
            }

            pstmt = dbcon.prepareStatement(queryStr);

            StringBuffer pbuf = new StringBuffer();

            // The placeholder index is the element's position in the Vector plus one. The bind
            // data must therefore fill the leading positions without gaps: for [a, b, sql], a
            // binds to 1 and b to 2.
            for(int i=0; i< parameters.size(); i++) {
                if(parameters.get(i) instanceof OZDACData) {
                    pbuf.append(bindParameter(pstmt, i+1, (OZDACData)parameters.get(i)));
                }
            }

            // Used only for the debug log of bound values.
            String paramValue = pbuf.toString();

            rs = pstmt.executeQuery();
            
            long endTime = System.currentTimeMillis();        
            
            if (cat.isDebugEnabled()) {
                cat.debug("<" + getDataModule().getODIFilename() +  " Set Name : " + getName() + ", " + (endTime-beginTime) + "msec> Success to execute prepared query.");
                cat.debug("<Continued> Paramter Values: " + paramValue);
            }
            
            // Traced with no prepared values and the "select" CRUD flag.
            setDBHistoryTrace(getQuery(), null, beginTime, endTime, "true", true , "select");
            
            // Converted while the result set is still open; finally closes it afterwards.
            return this.toScriptable(rs);
        
        } catch(SQLException ex) {
            // The failure is logged and traced with its timing, then rethrown as a bind exception
            // that keeps the SQLException as its cause.
            String error = ex.getMessage();
            cat.error(Helper.msg(26000003, error, getDataModule().getODIFilename(), getName()), ex);
            
            long endTime = System.currentTimeMillis();
            setDBHistoryTrace(getQuery(), null, beginTime, endTime, "true", true , "select");
            
            throw ExceptionFactory.createBindException(26000003, getName(), error, ex);
        }
        finally {
            // Close errors are swallowed, so cleanup cannot hide the result or the original
            // exception.
            if(rs != null) try {rs.close();}catch(SQLException e){}
            rs = null;

            if(pstmt != null) try {pstmt.close();}catch(SQLException e){}
            pstmt = null;
        }
    }
    
    /**
     * Get result set by parameter
     * @param parameters
     * @return result set
     * @throws OZBindException
     */
    public ResultSet getResultSet(Vector parameters) throws OZBindException {
        // Returns an open ResultSet whose statement stays in stmt. The caller releases the result
        // set with releaseResultSet, and close() closes the statement.
        if(dbms.oz_conn == null) dbms.init();

        // stmt is reassigned to this query's statement so that close() later reaches it.
        stmt = null;
        ResultSet rs = null;

        long beginTime = System.currentTimeMillis();
        try {
            Connection dbcon = dbms.oz_conn.getConnection();
            String queryStr = (String) parameters.elementAt(parameters.size() - 1);

            if (cat.isDebugEnabled()) {
                cat.debug("<" + getDataModule().getODIFilename() +  " Set Name : " + getName() + "> Query to prepare : " + queryStr);
            }

            stmt = dbcon.prepareStatement(queryStr);

            StringBuffer pbuf = new StringBuffer();

            for(int i=0; i< parameters.size(); i++) {
                if(parameters.get(i) instanceof OZDACData) {
                    pbuf.append(bindParameter(stmt, i+1, (OZDACData)parameters.get(i)));
                }
            }

            String paramValue = pbuf.toString();

            rs = stmt.executeQuery();
            
            long endTime = System.currentTimeMillis();        
            
            if (cat.isDebugEnabled()) {
                cat.debug("<" + getDataModule().getODIFilename() +  " Set Name : " + getName() + ", " + (endTime-beginTime) + "msec> Success to execute prepared query.");
                cat.debug("<Continued> Paramter Values: " + paramValue);
            }
            
            setDBHistoryTrace(getQuery(), null, beginTime, endTime, "true", true , "select");

        } catch(SQLException ex) {
            // Only this failure path sets hasError before rethrowing.
            hasError = true;
            
            String error = ex.getMessage();

            cat.error(Helper.msg(10102007, error, getDataModule().getODIFilename(), getName()), ex);
            long endTime = System.currentTimeMillis();        
            
            setDBHistoryTrace(getQuery(), null, beginTime, endTime, "true", true , "select");
            
            throw ExceptionFactory.createBindException(10102007, getName(), error, ex);
        }

        return rs;
    }

    /**
     * Binding ResulSet data to memory for transaction
     * @param module
     * @throws OZBindException
     */
    public void bindTransacton(IDataModule module) throws OZBindException {
        // startBind runs first, and endBind is reached only when every row is bound without an
        // exception.
        startBind();

        OZResultSet rs = null;

        try {
            // JavaScript event at query start time.
            boolean isJavaScriptRun = ((OZDataModuleImpl)getDataModule()).fireScriptEvent(7003, this);

            if (isJavaScriptRun) {
                try {
                    // Any Throwable here, including a failed cast, is logged. It is rethrown
                    // unless the module ignores script errors; in that case rs stays null and the
                    // database query runs instead.
                    OZJSResultSet  jsResultSet = (OZJSResultSet)getDataModule().getScriptModule().getEventResult();
                    rs = new OZResultSet(jsResultSet.getResultSet());
                } catch (Throwable e) {
                    cat.error("<" + getName() +  "> " + "Java Script Data Set JSResultSet error :" + e.getMessage());
                    if (!getDataModule().isIgnoreJavaScriptError()) {
                        throw ExceptionFactory.createBindException(25001000, getName(), e.getMessage());
                    }
                } 
            } 

            // Reached when no script ran or the script result was discarded.
            if (rs == null) {
                rs = new OZResultSet(getResultSet());
            }

            // Taken after the query, so the debug time covers row binding only.
            long beginTime = System.currentTimeMillis();

            // Rebuilds the ODI data fields from the result set's column metadata.
            if(dynamicFieldInfo) {
                makeDataFieldsFromResultSet(rs);
            }

            IDataSetGrp dsg = GetIDataSetGrp(module);
            IDataSet ds = GetIDataSet();

            // The output stream is picked by the group's hidden flag and by this set's name.
            ds.SetOutputStream(module.GetOutputStream(dsg.GetHidden(), name));
            ds.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());
            int ROW_CNT = 0;
            int idxCnt = dataFields.length;
            ResultSetMetaData dbmetadata = rs.getMetaData();
            //dataStore가 DBMS일때만 Field명을 dbms에서 획득한 정보를 사용하도록 한다.
            int colCount = dbmetadata.getColumnCount();
            HashMap colNameMap = new HashMap();
            int oraColIndex;
            String backupFieldName = null;

            // Maps each column label to itself, decoded with stringFromStore when the store is an
            // OZDBMS, so that ODI field names can be matched against it.
            for (oraColIndex = 0; oraColIndex < colCount; oraColIndex++) {
                backupFieldName = dbmetadata.getColumnLabel(oraColIndex + 1);
                if (dataStore instanceof OZDBMS) {
                    backupFieldName = ((OZDBMS)dataStore).stringFromStore(backupFieldName);
                }
                colNameMap.put(backupFieldName, backupFieldName);
            }
            backupFieldName = null;
            // For every ODI field found among the columns, the encoding name is set to the
            // store-encoded label; fillData uses it further down.
            if (dataStore instanceof OZDBMS) {
                for(int i=0; i < idxCnt; i++) {
                    if (colNameMap.containsKey(dataFields[i].getFieldName())) {
                        dataFields[i].setEncodingFieldName(
                            ((OZDBMS)dataStore).stringToStore(
                                (String)colNameMap.get(dataFields[i].getFieldName())
                            )
                        );
                    }
                }
            }
            boolean isXML = "XML".equals(getDataModule().getServiceType());
            Object objVal;
            OZResultSet blankRs = null;

            // maxRow 0 means no limit. rs.next() is evaluated before the limit check, so with
            // maxRow 2 a third next() still runs before the loop stops.
            while (rs.next() && ((maxRow == 0) || (ROW_CNT < maxRow))) {
                ROW_CNT++;
                ds.SetStartPosition();
                for (int i = 0; i < idxCnt; i++) {
                    //dataStore가 DBMS일때만 Field명을 dbms에서 획득한 정보를 사용하도록 한다.
                    if (colNameMap.containsKey(dataFields[i].getFieldName())) {
                        objVal = ds.fillData(rs,
                        dataFields[i].getEncFieldName(),
                        dataFields[i].getFieldType(),
                        dataFields[i].isDecrypt);
                    } else {
                        // An ODI field missing from the result by name is read by its position.
                        // Once its position exceeds the column count it reads from an empty result
                        // set instead, which gives an empty value. The warning is logged only
                        // once per bind.
                        if ((i + 1) > colCount) {
                            if (blankRs == null) {
                                blankRs = new OZResultSet(new NullResultSet());
                                cat.warn("ODI column count[" + idxCnt + "] is greater than the Resultset column count[" + colCount + "].");
                            }
                            objVal = ds.fillData(blankRs,
                            dataFields[i].getFieldName(),
                            dataFields[i].getFieldType(),
                            dataFields[i].isDecrypt);
                        } else {
                            // Positional fallback. With 5 ODI fields and 3 columns, an unmatched
                            // field at index 1 reads column 2's label, while an unmatched field at
                            // index 3 gives 4 > 3 and reads the empty result set.
                            objVal = ds.fillData(rs, dbmetadata.getColumnLabel(i + 1), dataFields[i].getFieldType(), dataFields[i].isDecrypt);
                        }
                    }

                    // The value of the current row is kept on the field itself.
                    dataFields[i].setValue(objVal);
                }
                // Calculated fields are written only for the XML service type, using their web
                // service values.
                if (isXML) {
                    int calcCnt = this.calcFields.length;
                    for(int i=0; i < calcCnt; i++){
                        ds.fillData(calcFields[i].getWebServiceValue(),
                        calcFields[i].getFieldName(),
                        calcFields[i].getFieldType(),
                        calcFields[i].isDecrypt);
                    }
                }
                // Closes the current row in the data set before the next result row is read.
                ds.next();
            }
            // End down PTX Stream.
            ds.endup();

            // Only reached after the whole result has been streamed and ended.
            endBind(ds);

            // Add Dataset to Dataset Group.
            dsg.AddDataSet(ds);

            if (cat.isDebugEnabled()) {
                cat.debug("<" + getDataModule().getODIFilename() +  " Set Name : " + getName() + ", " + ROW_CNT + getExecuteTime(beginTime) + "> data-binding complete.");
            }
        }
        catch(SQLException ex) {
            // Read failures from the result set are wrapped with a message naming the UDS or DBMS
            // source.
            String errMsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS:" + ex.getMessage();
            cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(), errMsg), ex);
            throw ExceptionFactory.createBindException(10101006, getName(), errMsg, ex);
        }
        catch(IOException ex) {
            String errMsg = "Occured I/O error for writing data to a buffer.";
            cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(), errMsg), ex);
            throw ExceptionFactory.createBindException(10101007, getName(), errMsg, ex);
        }
        finally {
            // Fired in finally so it runs on success and failure alike; the inner finally still
            // releases the result set if the event throws.
            try {
                ((OZDataModuleImpl)getDataModule()).fireScriptEvent(7004, this);
            } finally {
                if(rs != null) {
                    // Closes only the result set; the statement in stmt stays open until close().
                    releaseResultSet(rs);
                }
            }

        }
    }

    /**
     * 지정된 결과에서 이름과 값이 들어있는 JS이벤트 처리용 객체를 생성
     * @param :rs DB에서 받아온 결과값 
     * @return : rs값이 scriptable 타입으로 변환된 값  
     */
    private Scriptable toScriptable(ResultSet rs) 
    throws OZBindException{
        // A fresh standard scope is made on each call. Each row becomes an object keyed by column
        // label, holding getObject values. With 2 rows and columns ID and NAME, the result is an
        // array of length 2 whose element 0 has ID and NAME properties.
        Context cx = Context.enter();
        ScriptableObject scope = cx.initStandardObjects();
        try{
            Scriptable scriptableObject = null;
            Vector vec = new Vector();
            // A null result set gives null.
            if(rs == null) return null;
            
            int n = 0;
            
            while (rs.next()) {
                scriptableObject = cx.newObject(scope);
                
                for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
                    scriptableObject.put(rs.getMetaData().getColumnLabel(i + 1), scriptableObject, rs.getObject(i + 1));
                }
                vec.add(scriptableObject);
            }

            // Zero rows give null rather than an empty array.
            if (vec.size() <= 0) {
                return null;
            }

            NativeArray array = new NativeArray(vec.size());

            for (int j = 0; j < vec.size(); j++) {
                array.put(j, array, vec.get(j));
            }
        
            vec.clear();

            return array;
        } catch (SQLException e) {
            // Read errors are rethrown as bind exceptions that keep the SQLException as their
            // cause.
            throw ExceptionFactory.createBindException(26000003, getName(), e.getMessage(), e);
        }
    }

    /**
     * TransactionSet의 TRX_TYPE를 反還하는 메소드<br>
     * return TransactionSet's TRX_TYPE
     * @return TRX_TYPE (1:select, 0:row update, -1:none) 
     */
    public int getTransactionType() {
        // 1 means select, 0 means row update, and -1 means none or unparsable.
        return transactionType;
    }

    /**
     * JDBC관련 리소스를 반환하는 메소드<br>
     * return JDBC resources
     */
    @Override
    public void close() {
        // The parent's resources are released first. A failed statement close is only logged, and
        // the field is always nulled.
        super.close();

        try {
            if(stmt != null) { stmt.close();}
        } catch(SQLException ex) {
            cat.warn("<" + getDataModule().getODIFilename() +  " Set Name : " + getName() + "> Fail to close Statement", ex);
        }
        finally {
            stmt = null;
        }
    }

    @Override
    public void setAttr(AttributeList attrs) {
        super.setAttr(attrs);

        // Integer.parseInt throws NumberFormatException on a null string too, so a missing TYPE
        // also yields -1; "0" yields ROW_UPDATE.
        String typeStr = attrs.getValue("TYPE");

        try {
            transactionType = Integer.parseInt(typeStr);
        }
        catch(NumberFormatException e) {
            transactionType = -1;
        }
        String queryTimeoutStr = attrs.getValue("QUERYTIMEOUT");
        if(queryTimeoutStr != null) {
            // Parsed with a fallback of 0, which defers to the data store timeout.
            queryTimeout = StringUtil2.parseIntOrDefault(queryTimeoutStr,0);
        }
    }

    // post initializing. after setParent loaded.
    @Override
    public void endLoading() {
        super.endLoading();

        // Throws ClassCastException if the parent data store is not an OZDBMS.
        dbms = (OZDBMS)dataStore;
    }

    @Override
    public void PrintInfo(PrintStream ps) {
        // Wraps the parent's info output in this class's open and close tags.
        ps.println("<<OZTransactionSet Info>>");
        super.PrintInfo(ps);
        ps.println("<</OZTransactionSet Info>>");
        ps.println();
    }

    @Override
    public int getODI_ClassID() {
        return 701;
    }

    @Override
    public int getJavaScriptEventID() {
        return 5002;
    }

    /**
     * A set-level value wins: 30 gives 30, while 0 gives the data store's timeout.
     */
    public int getQueryTimeout() {
        //DMSet의 지정이 우선, DMSet지정이 없는 경우 DataStore의 것
        return (queryTimeout != 0 ? queryTimeout : dbms.getQueryTimeout());
    }

    /**
     * 화면에서 입력된 데이터를 기초로 DB를 변경하기 위해 Statement 객체를 생성/준비하는 작업 수행.
     * sql - 실제로 처리될 Insert, Update, Delete statement 문장
     */
    public void createInsertPreparedStatement(String sql) throws OZBindException {
        // For ROW_UPDATE sets, this turns off auto-commit on the pooled connection and marks the
        // set as able to roll back before preparing. Prepare errors are rethrown with the SQL text
        // added, and any other Throwable is logged as unknown.
        if(dbms.oz_conn == null) dbms.init();

        try {
            if (this.transactionType == ROW_UPDATE ) {
                dbms.oz_conn.getConnection().setAutoCommit(false);
                setRollback(true);
            }

            // The prepared statement goes into the shared stmt field, which insertRow consumes.
            stmt = dbms.oz_conn.getConnection().prepareStatement(sql);
            stmt.setQueryTimeout(getQueryTimeout());
            cat.debug("create PreparedStatement for Transaction query: "+sql);
        }
        catch (Exception ex) {
            String errMsg = ex.getMessage()+":"+sql;
            throw ExceptionFactory.createBindException(26000003,getName(), errMsg);
        }
        catch (Throwable t) {

            String errMsg =  t.getMessage();
            cat.error("unknown error",t);
            throw ExceptionFactory.createBindException(26000003,getName(), errMsg);
        }
    }

    /**
     * 값을 Insert 할 때에는 이 메소드를 사용한다. Insert문장의 Parameter들을 바인딩하여
     * 하나의(row)의 레코드 데이터를 실행한다. doRollback이 true이면 실행 후 rollback한다.
     */
    public int insertRow(Vector parameters, boolean doRollback) 
        throws OZBindException {
            
        // Needs stmt prepared by createInsertPreparedStatement. If stmt is null, the
        // NullPointerException reaches the Throwable branch and becomes a bind exception.
        StringBuffer pbuf = new StringBuffer();
        Vector validAESfields = new Vector();
        long beginTime = System.currentTimeMillis();
        
        try {
            stmt.clearParameters();

            for(int i=0; i< parameters.size(); i++) {
                if(parameters.get(i) instanceof OZDACData) {
                    pbuf.append(bindParameter(stmt, i+1, (OZDACData)parameters.get(i)));
                    // The bound values are collected so the trace can report them as prepared
                    // query values.
                    validAESfields.add((OZDACData)parameters.get(i));
                }
            }
            
            cat.debug("exeucte insert row DAC query :" + pbuf.toString());
            
            int updCnt = stmt.executeUpdate();

            // With doRollback true the change is undone right after execution, but the count is
            // still returned.
            if (doRollback) stmt.getConnection().rollback();

            long endTime = System.currentTimeMillis();
            
            setDBHistoryTrace(query,validAESfields , beginTime, endTime, "true", true , "insert");
            
            return updCnt;
            
        } catch(SQLException ex) {
        	long endTime = System.currentTimeMillis();
            // SQL failures are traced and rethrown with the bound values added to the message;
            // only the non-SQL branch records hasError and lastErrorMessage.
            setDBHistoryTrace(query,validAESfields , beginTime, endTime, "true", true , "insert");
        	String errMsg = ex.getMessage()+":"+pbuf.toString();
            cat.error(Helper.msg(26000003, ex.getMessage(), getDataModule().getODIFilename(), getName()), ex);
            throw ExceptionFactory.createBindException(26000003,getName(),errMsg);
        } catch (Throwable t){
            cat.error("unknown error",t);
            hasError = true;
            lastErrorMessage = t.getMessage();
            throw ExceptionFactory.createBindException(26000003,getName(),lastErrorMessage);
        }
        finally {
            // The statement is closed on every path, so each insertRow needs a newly prepared
            // statement.
            if(stmt != null){try{stmt.close();}catch(SQLException ex){}}
            stmt = null;
        }
    }

    //::::::: UDL 관련 구현 Start :::::::
    
    /**
     * Query문
     * @return SQL문장 문자열
     */
    public String getDBExecuteQuery() {
        // Holds the query from the last traced execution; it stays null while logging is disabled.
        return dbExecuteQuery;
    }
    
    /**
     * Query문의 실행성공 여부
     * @return String (default: false)
     */
    public String getExecuteQueryState(){
        // Defaults to "false" until a traced run sets it.
        return executeQueryState;
    }
    
    /**
     * Query문 실행시간
     * @return 단위(ms) 
     */
    public long getQueryExecuteTime(){
        return queryExecuteTime;
    }
    
    /**
     * 현재 ODI 이름
     * @return 값이 없을 경우 NULL
     */
    public String getODIName(){
        return getDataModule().getODIFilename();
    }
    
    /**
     * DataStore 객체
     * @return 값이 없을 경우는 NULL
     */
    @Override
    public OZDataStore getDataStore(){
        return dataStore;
    }
    
    /**
     * DataStore 이름
     * @return String 값이 없을 경우는 NULL
     */
    public String getDataStoreName(){
        // Needs dbms, which is set in endLoading.
        return dbms.getName();
    }
    
    /**
     * 유저 id
     * @return 값이 없을 경우는 NULL
     */
    public String getUserID(){
        return getDataModule().getUserID();
    }
    
    /**
     * @return 값이 없을 경우는 NULL
     */
    public String getProcessorID(){
        return getDataModule().getProcessorID();
    }
    
    public boolean isPrepared() {
        return this.prepared;
    }

    public void addParameter(OZTransactionParameter item) {
        transactionParameters.add(item);        
    }

    public ArrayList getParamters() {
        return transactionParameters;
    }
    
    public void clearParamters() {
        transactionParameters.clear();
    }
    
    @Override
    public void setParent(OZComponent _parent) 
    {
        // Must run before getDataModule is used, since the module is reached through the data
        // store; it also registers this set with that module.
        dataStore = (OZDataStore)_parent;
        getDataModule().addTransactionSet(this);        
    }
    
    @Override
    public OZDataModule getDataModule()
    {
        return dataStore.getDataModule();
    }

    @Override
    public String GetText()
    {
        return text.toString();
    }

    @Override
    public void _write(PrintStream out)
    {
        // Prints the set name, its data store and the raw SQL.
        out.print("  <OZTransactionSet [NAME:" + getName() + "]");  
        out.print(" [DataStore:" + dataStore.getName() + "] ");
        out.println("\n    [SQL:" + query + "] ");
        out.println("  </OZTransactionSet>");
    }

    /**
     * Binds one value and returns a log fragment. A field AGE of type INTEGER holding 42 gives
     * "[AGE:42]", and a null value gives "[AGE:null]".
     */
    private String bindParameter(PreparedStatement stmt, int index, OZDACData data) throws SQLException {
        StringBuffer buf = new StringBuffer();

        buf.append("["+data.getFieldName());

        if (data.isNull()) {
            // Nulls are bound with the field's own SQL type.
            stmt.setNull(index, data.getFieldType());
            buf.append(":null");
        }
        else {
            switch(data.getFieldType()) {
                case Types.BLOB:
                case Types.VARBINARY:
                case Types.BINARY:
                case Types.LONGVARBINARY:
                    // Binary types are bound as a byte array, so their field data must be a
                    // byte[].
                    stmt.setBytes(index, (byte[])data.getFieldData());
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.BIT:
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                case Types.BIGINT:
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    // Date, time and numeric values are bound as objects with the field's SQL type
                    // given as the target.
                    stmt.setObject(index, data.getFieldData(), data.getFieldType());
                    break;
                default:
                    // Any other type is bound as its string form.
                    stmt.setString(index, data.toStringData());
            }
            buf.append(":"+ data.toStringData());
        }
        buf.append("]");
        
        return buf.toString();
    }

    /* UDL관련 Start */
    private void setDBExecuteQuery(String dbExecuteQuery){        
        this.dbExecuteQuery = dbExecuteQuery;        
    }
    
    public String getDataSetName(){
        return getName();
    }
    
    private void setQueryExecuteTime(long queryExecuteTime){
        this.queryExecuteTime = queryExecuteTime;        
    }
    
    private void setExecuteQueryState(String executeQueryState){
        this.executeQueryState = executeQueryState;        
    }
    
    /**
     * Copies the run details into the UDL fields and passes this set to the log manager, which
     * reads them back through the getters. When logging is disabled, none of the fields change.
     */
    protected void setDBHistoryTrace(String query, 
        Vector prepValue, 
        long beginTime, 
        long endTime, 
        String queryState, 
        boolean prepared, 
        String crudFlagName) {

        // The manager is looked up once and reused.
        if(this.udlManager == null) this.udlManager = ResourceManager.getInstance().getUDLManager();

        if(udlManager.isUserDefinedLogEnabled()) {
            setDBAlias(dbms.getPoolAlias());
            setIPAddress(this.getDataModule().getClientIP());
            setDBExecuteQuery(query);
            setQueryExecuteTime((endTime - beginTime));
            setExecuteQueryState(queryState);
            this.preparedQueryValue = prepValue;
            setHttpServlet(((OZDataModuleImpl)getDataModule()).http_servlet);
            setHttpRequest(((OZDataModuleImpl)getDataModule()).http_request);
            setCRUDFlagName(crudFlagName);
            this.prepared = prepared;

            udlManager.traceUserDefinedLog(this);
        }
    }
    
    /**
     * key : Parameter Name xxx.xxx
     * value : Parameter Value
     */
    public HashMap getOZParam() {
        // Maps every data and calculated field name of the module's parameter set to its current
        // parameter value. A missing parameter set gives an empty map, and a calculated field with
        // the same name as a data field overwrites its entry.
        HashMap result = new HashMap();

        OZDataSet ds = getDataModule().getParameterSet();

        if (ds == null) {
            return result;
        } 

        OZField[] dFields = ds.getDataFields();
        OZField[] cFields = ds.getCalcFields();

        int idxCnt = (null == dFields?0:dFields.length) + (null == cFields?0:cFields.length);

        for(int i=0;i<dFields.length;i++){             
            result.put(dFields[i].getFieldName(), getDataModule().getParameterValue(dFields[i].getFieldName()));
        }
        
        for(int i=0;i<cFields.length;i++){             
            result.put(cFields[i].getFieldName(), getDataModule().getParameterValue(cFields[i].getFieldName()));
        }
        
        return result;
    }
    
    private void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;        
    }
    
    public String getIPAddress() {
        return this.ipAddress;        
    }
    
    public HttpServletRequest getHttpRequest() {
        return this.httpRequest;        
    }
    
    private void setHttpRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;        
    }
    
    private void setHttpServlet(HttpServlet httpServlet) {
        this.httpServlet = httpServlet;        
    }
    
    public HttpServlet getHttpServlet() {
        return this.httpServlet;        
    }
    
    private void setDBAlias(String dbAlias) {
        this.dbAlias = dbAlias;        
    }
    
    public String getDBAlias() {
        return this.dbAlias;
    }
    
    public Vector getPreparedQueryValue() {
        return preparedQueryValue;
    }
    
    private void setCRUDFlagName(String cflag) {
        this.crudFlagName = cflag;
    }

    public String getCRUDFlagName() {
        return crudFlagName;
    }
    
    /* UDL관련 End */
    
    /**
     * 지정된 ResultSet을 폐기하기 위한 메소드, conn. 풀에 결과를 반환
     * @param rs : 폐기대상 ResultSet 
     */
    @Override
    public void releaseResultSet(ResultSet rs){
        // Only the result set is closed; a close failure is logged as a warning and not rethrown.
        try {
            if(rs != null) { rs.close();}
        } catch(SQLException ex) {
            cat.warn("<" + getDataModule().getODIFilename() +  " Set Name : " + getName() + "> Fail to close ResultSet", ex);
        }
    }
}
