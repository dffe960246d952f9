/*
 * Runs a stored procedure or function through a JDBC CallableStatement as one member of a multi
 * data set group. The member at index 0, the host, builds the call text, binds inputs, registers
 * outputs and executes. The other members take further result sets or output values from the
 * host's statement instead of running their own call. init opens the host connection and reads the
 * product name, getResultSet routes to linkMasterSet, and close releases the statements of every
 * member and deactivates the group. When user-defined logging is enabled, setTrace hands the
 * procedure name, parameters, elapsed time and outcome to the log manager.
 */
package oz.dm.meta;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.udl.UserDefinedLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.server.ResourceManager;
import oz.udl.OZProcedureLogTarget;
import oz.uds.ResultSetMetaSkeleton;
import oz.util.StringUtil2;

public class OZProcedureDataSet extends OZRDBMultiDataSet implements OZProcedureLogTarget {

    /**
     * These product names are compared with databaseName, the JDBC product name read in init, to
     * choose the call syntax and how cursor outputs are registered; "SYBASE" matches the value
     * init forces when the URL mentions sybase.
     */
    private String oracleName = "Oracle";
    private String microsoftSqlServerName = "Microsoft SQL Server";
    private String altibaseName = "Altibase";
    private String tiberoName = "TIBERO";
    private String informixName = "INFORMIX";
    private String sybaseName = "SYBASE";
    
    // Parameter홀더 처리
    private _ParamterHandler paramHandler;
    /**
    * 프로시져 파라미터 목록
    */
    private ArrayList parameters = new ArrayList();
    /**
    * 결과를 반환하는 Parameter Name
    */
    private String targetParameter;
    /**
    * 프로시져 이름
    */
    private String procedureName;
    /**
    * 프로시져 타입
    */
    private int procedureType;
    /**
    * 프로시져 결과값 존재 유무
    */
    private boolean returnValue = false;
    /**
    * 프로시져에 사용될 DB Connection
    */
    private Connection connection2;
    /**
    * 프로시져 결과값 ResultSet
    */
    private ResultSet resultSet;
    /**
    * Target Database Name
    */
    private String databaseName;
    
    /**
    * 파라미터 카운트(input, inputoutput, output)
    */
    private int paramCount = 0;
    
	/**
	 * These four fields are filled only by setTrace and are read back through the log target
	 * getters while the log manager traces this object.
	 */
	private String dbAlias2;
	private ArrayList parameterList;
	private long procedureExecuteTime = 0l;
	private String procedureState;
	/**
	 * Holds every CallableStatement this set has prepared, keyed "1", "2", ... in the order they
	 * were added, so close can release all of them even after stmt is reassigned.
	 */
	protected Hashtable ht;
    
    public OZProcedureDataSet() {
        super();

        parameters = new ArrayList();
        ht = new Hashtable();
    }

    public String getTargetParameter() {
        return targetParameter;
    }

    public void setTargetParameter(String targetParameter) {
        this.targetParameter = targetParameter;
    }

    public void setProcedureName(String strParam) {
        this.procedureName = strParam;
    }

    public String getProcedureName() {
        return this.procedureName;
    }

    public void setProcedureType(int type) {
        this.procedureType = type;
    }

    public boolean isReturnValue() {
        return this.returnValue;
    }

    public String getDatabaseName() {
        return this.databaseName;
    }

    public void setDatabaseName(String dbName) {
        this.databaseName = dbName;
    }
    
    /**
     * Stays -1 until linkMasterSet meets a return parameter (direction 4) of a type 1 call; it
     * then holds the count of placeholders bound before that parameter, and that count is later
     * used as a position in the parameters list.
     */
    private int returnValueRegisterIndex = -1;
    
    public int getReturnValueRegisterIndex() {
    	return this.returnValueRegisterIndex;
    }

    public int getProcedureType() {
        return this.procedureType;
    }

    /**
     * Order matters: placeholder positions and register indexes are handed out in list order when
     * the call is built.
     */
    public void addParameter(OZProcedureParameter param) {
        parameters.add(param);
    }

    /**
     * ArrayList.set replaces an existing entry only, so index must be below the current size or
     * IndexOutOfBoundsException is thrown.
     */
    public void setParameter(int index, OZProcedureParameter param) {
        this.parameters.set(index, param);
    }

    /**
     * Removes only the first parameter whose name matches; when no name matches, the list is left
     * unchanged.
     */
    public void removeParameter(String strParam) {
        int index = -1;

        for (int i = 0; i < this.parameters.size(); i++) {
            if( ((OZProcedureParameter)this.parameters.get(i)).getName().equals(strParam) ) {
                index = i;
                break;
            }
        }
        if(index >= 0)
            this.parameters.remove(index);
    }

    public void removeAllParameter() {
        this.parameters.clear();
    }

    /**
     * Returns the live list itself, so changes made by a caller affect the next procedure call.
     */
    public ArrayList getParamters() {
        return this.parameters;
    }

    /**
     * Unless the fetch unit is 383, a group that is already activated is left alone. The host
     * opens the connection and builds the parameter handler. Any other member initialises the host
     * instead, which works because the group is only marked active in the finally block, after the
     * host's own init has run.
     */
    @Override
    public void init() throws OZBindException {
        if (getDataModule().getFetchUnit() != 383 &&
            getGroup().IsActivated()) return;
        try{
            if (0 == getIndex()) { // Host Dataset
            	if (cat.isDebugEnabled()) {
            		cat.debug("Initializing OZ Procedure data set's host data set");
            	}
                connection2 = dbms.getDBConnection();

                try {
                    // The product name decides the call syntax, so it must be known before
                    // linkMasterSet builds the query.
                    this.databaseName = connection2.getMetaData().getDatabaseProductName();

                    // indexOf > 0 matches "sybase" anywhere after the first character of the URL.
                    // A JDBC URL such as "jdbc:sybase:..." therefore overrides the metadata
                    // product name.
                    if(connection2.getMetaData().getURL().toLowerCase().indexOf("sybase") > 0)
                        databaseName = "SYBASE";
                } catch (Exception e) {
                    String errMsg2 = "DataBase name is null : " + e.getMessage();
                    cat.error(errMsg2, e);
                }
                // Only the host gets a parameter handler, and only the host path of linkMasterSet
                // uses it.
                paramHandler = new _ParamterHandler(getName());// Parameter홀더 처리
            }
            else {
                // Get Xxx data set from correct index
                getGroup().getHostDataSet().init();
            }
        }
        finally{
            // The group is marked active even when init throws, so later init calls on other
            // members return early unless the fetch unit is 383.
            getGroup().setActivated(true);
        }
    }

    /**
     * Does nothing when the group is inactive. Otherwise, whichever member is asked, it walks
     * every data set in the group. It closes each set's saved statements and its current stmt,
     * drops the field arrays and finally deactivates the group. Every group member must be an
     * OZProcedureDataSet, or the cast throws ClassCastException.
     */
    @Override
    public void close() {
        if (!this.getGroup().IsActivated()) {
            return;
        }

        OZProcedureDataSet dataSet;

        if (this.getGroup().isLastDataSet(this.getIndex())) {
            try{
                List dataSets = this.getGroup().getDataSets();
                for (int i = 0; i < dataSets.size(); i++) {
                    dataSet = (OZProcedureDataSet) dataSets.get(i);

                    // Close errors are swallowed one by one so that a single failing statement
                    // does not stop the others from being released.
                    if (dataSet.ht != null) {
                        Iterator itr = dataSet.ht.values().iterator();
                        while (itr.hasNext()) {
                            Statement itStmt = (Statement)itr.next();
                            if(itStmt != null) {
                                try {
                                    itStmt.close();
                                } catch (SQLException e) {}
                                itStmt = null;
                            }
                        }
                        dataSet.ht.clear();
                    }
                    // The host's stmt is normally also stored in ht, so it may be closed twice;
                    // JDBC defines closing an already closed Statement as a no-op.
                    if (dataSet.stmt != null) {
                        try {
                            dataSet.stmt.close();
                        } catch (Exception e) {}
                    }

                    dataSet.dataFields = null;
                    dataSet.calcFields = null;
                    dataSet._dataFlds = null;
                    dataSet._calcFlds = null;
                }
            }finally{
                // The finally block deactivates the group even if releasing throws, so the next
                // init starts fresh.
                this.getGroup().setActivated(false);
            }
        } else {
            try{
                List dataSets = this.getGroup().getDataSets();
                for (int i = 0; i < dataSets.size(); i++) {
                    dataSet = (OZProcedureDataSet) dataSets.get(i);

                    if (dataSet.ht != null) {
                        Iterator itr = dataSet.ht.values().iterator();
                        while (itr.hasNext()) {
                            Statement itStmt = (Statement)itr.next();
                            if(itStmt != null) {
                                try {
                                    itStmt.close();
                                } catch (SQLException e) {}
                                itStmt = null;
                            }
                        }
                        dataSet.ht.clear();
                    }
                    if (dataSet.stmt != null) {
                        try {
                            dataSet.stmt.close();
                        } catch (Exception e) {}
                    }

                    dataSet.dataFields = null;
                    dataSet.calcFields = null;
                    dataSet._dataFlds = null;
                    dataSet._calcFlds = null;
                }
            }finally{
                this.getGroup().setActivated(false);
            }
        }
    }//end: close

    /**
     * building Data Set information
     */
    @Override
    public void setAttr(AttributeList atts) {
        super.setAttr(atts);
        
        String index = atts.getValue("MULTIINDEX");
        try {
            setIndex(Integer.parseInt(index));
        }
        catch (Exception e) {
            cat.error("Invalid multi data set index - " + index);
            setIndex(-1);
        }

        setGroupName(atts.getValue("MULTISETNAME"));
        setTargetParameter(atts.getValue("TARGETPARAMETER"));
        
        setProcedureName(atts.getValue("PROCEDURENAME"));

        String type = atts.getValue("PROCEDURETYPE");
        try {
            setProcedureType(Integer.parseInt(type));
        } catch (Exception e) {
            cat.error("Invalid ProcedureType - [" + type + "] : " + e.getMessage());
            setProcedureType(1);
        }
    }//end: setAttr

    @Override
    public int getJavaScriptEventID() {
        return 3010;
    }

    /**
     * The host always re-runs linkMasterSet, which executes the procedure again. Other members
     * reuse their cached result set if they have one and otherwise fetch from the host. Any
     * failure is wrapped in a bind exception carrying this set's name.
     */
    @Override
    public ResultSet getResultSet() throws OZBindException {
        ResultSet rst = null;
        try {
            if(getIndex() == 0 || resultSet == null)
                rst = linkMasterSet();
            else
                rst = resultSet;
        } catch(Exception e) {
            String errMsg3 = "Fail to get OZProcedureResultSet :" + e.getMessage();
            throw ExceptionFactory.createBindException(10102007, this.getName(), errMsg3, e);
        }
        return rst;
    }

    /**
     * Builds, binds and executes the call on the host, or, on other members, takes the next result
     * from the host's statement. It returns one of three things: the statement's own result set, a
     * ResultSet held in an output parameter, or an OZProcedureResultSet built from scalar output
     * values.
     */
    private ResultSet linkMasterSet() throws Exception {

        // One start time serves every elapsed-time log and trace entry of this call, including the
        // failure trace.
        long start_time = System.currentTimeMillis();//procedure 시작 시간
        
        try {
            int size = parameters.size();
            OZProcedureParameter param = null;
            // paramCount is rebuilt from the parameter list on each call because it decides how
            // many "?" the call text gets.
            paramCount = 0;
            
            if(getIndex() == 0) {
                // parameter입력 처리하는 부분 - in, inout, return 타입
                boolean useTable = false;
                // First pass: every non-return parameter takes a placeholder. A return parameter
                // is marked valid only for function calls (type 2), where it takes the leading "?"
                // instead of a slot in the argument list.
                for (int i = 0; i < size; i++) {
                    param = (OZProcedureParameter) parameters.get(i);
                    if(param.getDirection() != 4) {
                    	paramCount++;
                    	param.setValidParam(true);
                    } else if(this.procedureType == 2) {
                    	param.setValidParam(true);
                    }
                    // Any parameter whose type name contains RECORD switches the call to table
                    // mode.
                    if(param.getDataTypeName().toUpperCase().indexOf("RECORD") >= 0)
                    	useTable = true;
                }
                
                // In table mode only inputs and non-return cursor parameters take placeholders.
                // For example, [IN a, OUT RECORD r, OUT CURSOR c] gives paramCount 2, and r is
                // left out of the call.
                if(useTable) {
                	paramCount = 0;
                	for (int i = 0; i < size; i++) {
                        param = (OZProcedureParameter) parameters.get(i);
                        param.setValidParam(false);
                        if(param.getDirection() == 1) {
                        	paramCount++;
                        	param.setValidParam(true);
                        } else if(param.getDirection() != 4 && 
                        		param.getDataTypeName().toUpperCase().indexOf("CURSOR") >= 0) {
                        	paramCount++;
                        	param.setValidParam(true);
                        }
                    }
                }

                // Type 1 gives "{ call P( ", Altibase functions give "{ call ? := P( ", and other
                // functions give "{ ? = call P( ". Informix with no arguments drops the
                // parentheses.
                String query = null;
                if (this.procedureType == 1) {
                    if(paramCount == 0 && databaseName.toUpperCase().startsWith(informixName)) {
                        query = "{ call " + this.procedureName;
                    } else {
                        query = "{ call " + this.procedureName + "( ";
                    }
                }
                else if(this.databaseName.equalsIgnoreCase(altibaseName)){
                    query = "{ call ? := " + this.procedureName + "( ";
                }else{
                    query = "{ ? = call " + this.procedureName + "( ";
                }

                // Appends "?," per placeholder and then cuts the last character. For paramCount 2
                // this gives "{ call P( ?,? ) }". For 0 the trailing space is cut, giving "{ call
                // P( ) }", while Informix gets "{ call P }".
                for (int i = 0; i < paramCount; i++) {
                    query += "?,";
                }
                
                if(paramCount == 0 && databaseName.toUpperCase().startsWith(informixName)) {
                    query += " }";
                } else {
                    query = query.substring(0, query.length() - 1);
                    query += " ) }";
                }
                
                cat.debug("procedure query : " + query);
                stmt = connection2.prepareCall(query);
                // Each host execution adds a new entry, keyed by the next count, so close can
                // release every statement this set prepared.
                ht.put(String.valueOf(ht.size() + 1), stmt);

                // A timeout is applied only when it is positive; otherwise the driver default
                // stays.
                if(getQueryTimeout() > 0){
                    stmt.setQueryTimeout(getQueryTimeout());
                    cat.debug("PreparedStatement query timeout : " + getQueryTimeout());
                }

                // container only gathers "position:Input = value" text for the debug log; it plays
                // no part in binding.
                StringBuffer container = new StringBuffer();
                int index = 0;
                for (int i = 0; i < size; i++) {
                    param = (OZProcedureParameter) parameters.get(i);
                    // In table mode, outputs that are neither cursors nor return values were given
                    // no placeholder. They are skipped here so that the positions of the later
                    // parameters still match the "?" count.
                    if (useTable && param.getDirection() != 1 && param.getDirection() != 4
                            && param.getDataTypeName().toUpperCase().indexOf("CURSOR") < 0) {
                        continue;
                    }
                    // Each parameter's value text, output ones included, is resolved against the
                    // data module before binding.
                    paramHandler.setup(dataStore.getDataModule(),param.getValue());
                    String callParamValue = paramHandler.getParsedString();

                    // Direction 1 is input, 3 is input-output and 4 is the return value, as the
                    // log labels and handling show. Direction 2 is only registered as an output.
                    switch (param.getDirection()) {
                    case 1:
                        index++;
                        //========= 데이터 셋 입력 처리
                        bindInputParameter(param, callParamValue, index);
                        container.append(" " + index + ":Input = " + callParamValue + ",");
                        break;
                    case 2:
                        // A pure output gets no value. On Oracle and Tibero, cursor outputs are
                        // registered with a fixed type code in place of param.getDataType().
                        index++;//setNull를 하지 않는다
                        
                        if( oracleName.equalsIgnoreCase(this.databaseName) &&
                            ( param.getDataTypeName().toUpperCase().indexOf("CURSOR") >= 0) ) {
                            // Oracle cursor type
                            ((CallableStatement) stmt).registerOutParameter(index, -10);
                        } else if( tiberoName.equalsIgnoreCase(this.databaseName) &&
                                ( param.getDataTypeName().toUpperCase().indexOf("CURSOR") >= 0) ) {
                            // Tibero cursor type
                            ((CallableStatement) stmt).registerOutParameter(index, -17);
                        } else {
                            ((CallableStatement) stmt).registerOutParameter(index, param.getDataType());
                        }
                        // The register index records the parameter's placeholder position so its
                        // value can be read back by position after execution.
                        param.setRegisterIndex(index);
                        break;
                    case 3:
                        index++;
                        //========= 데이터 셋 입력 처리
                        bindInputParameter(param, callParamValue, index);
                        ((CallableStatement) stmt).registerOutParameter(index, param.getDataType());
                        param.setRegisterIndex(index);
                        container.append(" " + index + ":InputOutput = " + callParamValue + ",");
                        break;
                    case 4:
                        // In a type 1 call the return parameter takes no placeholder. It only
                        // turns returnValue on when selected and records the current placeholder
                        // count. returnValue is never reset to false in this class.
                        if (this.procedureType == 1) {
                            if(param.isSelected()) this.returnValue = true;// OutData가 지정된 경우
                            returnValueRegisterIndex = index;
                        } else {
                            index++;
                            if( oracleName.equalsIgnoreCase(this.databaseName) &&
                                ( param.getDataTypeName().toUpperCase().indexOf("CURSOR") >= 0) ) {
                                // Oracle cursor type
                                ((CallableStatement) stmt).registerOutParameter(index, -10);
                            } else {
                                ((CallableStatement) stmt).registerOutParameter(index, param.getDataType());
                            }
                            param.setRegisterIndex(index);
                        }
                        break;
                    }
                }

                String strTemp = container.toString();
                if(!"".equals(strTemp)) {
                    strTemp = strTemp.substring(0, strTemp.length() - 1);
                }

                cat.debug("Procedure Parameter : " + strTemp);
                // Execution happens here for every product but Sybase; for Sybase it is deferred
                // so that each path executes exactly once.
                if(!this.databaseName.startsWith(sybaseName)) {
                    // parameter의 입력이 완료되었다고 판단을 하고 실행.
                	((CallableStatement) stmt).execute();
                }
                // When the return value is selected as the output, the statement's first result
                // set is the data set. Sybase obtains it through executeQuery, since it was not
                // executed above.
                if(returnValue && ((OZProcedureParameter) this.parameters.get(returnValueRegisterIndex)).isSelected()) {
                    // spark시 resultset을 outdata에 직접 지정을 함(function의 return값을 사용)
                	if(!this.databaseName.startsWith(sybaseName)) {
                        resultSet = stmt.getResultSet();
                	} else {
                        resultSet = ((CallableStatement) stmt).executeQuery();
                	}
                	
                    
                    //@Monitor
                    long end_time = System.currentTimeMillis();//procedure 종료 시간
                    cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + this.getName()
                            + formatElapsed(start_time, end_time) + "> Success to execute procedure query.");
                	
                    // UDL data
                    setTrace(procedureName, parameters, start_time, end_time, "true");
                    
                    return resultSet;
                }
            	if(this.databaseName.startsWith(sybaseName)) {// sybase dbms는 execute()호출을 하지 않으면 결과가 반환되지 않는다
                    // parameter의 입력이 완료되었다고 판단을 하고 실행.
                	((CallableStatement) stmt).execute();
            	}

                // rs stays null, and null is returned, when a target parameter is named but no
                // selected parameter carries that name.
                ResultSet rs = null;

                // With no target parameter, every selected, registered, non-cursor output is read
                // into a name-to-value map, and the map, names and type names become an
                // OZProcedureResultSet. Parameters whose register index is still -1 are skipped.
                if (targetParameter == null || "".equals(targetParameter)) {
                    HashMap dataMap = new HashMap();
                    Vector vname = new Vector();
                    Vector vtype = new Vector();

                    for (int i = 0; i < size; i++) {
                        param = (OZProcedureParameter) parameters.get(i);
                        if (param.getRegisterIndex() != -1 && param.getDataTypeName().toUpperCase().indexOf("CURSOR") == -1 && param.isSelected()) {
                           this.readOutParameter(dataMap, param.getName(), param.getDataType(), param.getRegisterIndex());
                           vname.add(param.getName());
                            vtype.add(ResultSetMetaSkeleton.typeName(param.getDataType()));
                        }
                    }

                    this.resultSet = new OZProcedureResultSet(dataMap, vname, vtype);
                    
                    //@Monitor
                    long end_time = System.currentTimeMillis();//procedure 종료 시간
                    cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + this.getName()
                            + formatElapsed(start_time, end_time) + "> Success to execute procedure query.");
                	
                    // UDL Data
                    setTrace(procedureName, parameters, start_time, end_time, "true");
                    
                    rs = this.resultSet;
                } else {
                    // The target parameter's value is read with getObject at its register index
                    // and cast to ResultSet. A non-result-set value raises ClassCastException,
                    // which is handled by the catch below.
                    for (int i = 0; i < size; i++) {
                        param = (OZProcedureParameter) parameters.get(i);
                        if (param.isSelected() && targetParameter.equals(param.getName())) {
                            rs = (ResultSet) ((CallableStatement) stmt).getObject(param.getRegisterIndex());
                            this.resultSet = rs;
                            
                            //@Monitor
                            long end_time = System.currentTimeMillis();//procedure 종료 시간
                            cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + this.getName()
                                    + formatElapsed(start_time, end_time) + "> Success to execute procedure query.");
                        	
                            // UDL Data
                            setTrace(procedureName, parameters, start_time, end_time, "true");
                            
                            break;
                        }
                    }
                }

                return rs;
            } else {
                // There are two types of spark, RESULT and OUTPUT.
                // In case of result type
                // Get Xxx data set from correct index
                boolean next = false;
                ResultSet rs = null;
                OZProcedureDataSet host = (OZProcedureDataSet)getGroup().getHostDataSet();
                int size1 = host.getParamters().size();
                // With fetch unit 383, the host's cached result is closed and re-fetched, and
                // because the host is index 0 this executes the procedure again; rs starts at the
                // host's first result.
                if(getDataModule().getFetchUnit() == 383) {
                    if(host.resultSet != null) {
                        host.resultSet.close();
                        host.resultSet = null;
                    }
                    rs = host.getResultSet();// Get next resultset
                }
                
                // When the host used the statement's own results, further result sets belong to
                // later members.
                if(host.isReturnValue()) {
                    // Get next resultset
                    if(getDataModule().getFetchUnit() == 383) {
                        // With fetch unit 383 the statement is fresh, so it is advanced getIndex()
                        // times from the first result. For example, the member at index 2 closes
                        // and skips two results and ends on the third. next tells whether the last
                        // advance found a result.
                        for (int i = 0; i < this.getIndex(); i++) {
                            if (null != rs) {
                                rs.close();
                                rs = null;
                            }
                            if(host.stmt.getMoreResults()) {
                                rs = host.stmt.getResultSet();
                                next = true;
                            } else {
                                next = false;
                            }
                        }
                        if(rs != null) {
                            return rs;
                        }
                    } else {
                        // Otherwise a single getMoreResults moves one step from wherever the host
                        // statement currently stands, so members must be read in index order to
                        // land on the right result.
                        if(host.stmt.getMoreResults()) {
                            this.resultSet = host.stmt.getResultSet();
                            if(this.resultSet != null) {
                                //@Monitor
                                long end_time = System.currentTimeMillis();//procedure 종료 시간
                                // UDL Data
                                setTrace(procedureName, parameters, start_time, end_time, "true");
                                
                                if(cat.isDebugEnabled()) {
    	                            cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + this.getName()
    	                                    + formatElapsed(start_time, end_time) + "> Success to get next result set. ");
                                }
                                
                                return host.stmt.getResultSet();
                            }
                        }
                    }
                }
                // The case of output type.
                if(!next) {
                    for (int i = 0; i < size1; i++) {
                        param = (OZProcedureParameter) host.getParamters().get(i);

                        // Only the selected parameter that matches this set's target parameter is
                        // read; with no target parameter, nothing is read here.
                        if (!param.isSelected() || targetParameter == null || !targetParameter.equals(param.getName()))// 결과를 하나의 파라미터에서만 얻음
                        {
                            continue;
                        }
                        // next = true 이면 모든 결과를 조회하였으므로 더이상 파라미터에서 꺼낼 result set이 없음.

                        this.resultSet = (ResultSet) ((CallableStatement) host.stmt).getObject(param.getRegisterIndex());
                        rs = this.resultSet;
                        next = true;
                        
                        //@Monitor
                        long end_time = System.currentTimeMillis();//procedure 종료 시간
                        // UDL Data
                        setTrace(procedureName, parameters, start_time, end_time, "true");
                        if(cat.isDebugEnabled()) {
	                        cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + this.getName()
	                                + formatElapsed(start_time, end_time) + "> Success to execute procedure query. ");
                        }
                        
                        
                        return rs;
                    }
                }
                // Fallback: scalar outputs are read from the host's statement. stmt briefly points
                // at the host's statement because readOutParameter reads through stmt, and it is
                // cleared afterwards so this member keeps no reference to it.
                if(!next) {
                    stmt = host.stmt;
                    HashMap dataMap = new HashMap();
                    Vector vname = new Vector();
                    Vector vtype = new Vector();
                    int index = 0;
                    for (int i = 0; i < size1; i++) {
                        param = (OZProcedureParameter) host.getParamters().get(i);

                        // 호스트 데이터셋의 파라미터 순서대로 등록 인덱스를 다시 계산
                        switch (param.getDirection()) {
                        case 1:
                            index++;
                            break;
                        case 2:
                        case 3:
                            index++;
                            param.setRegisterIndex(index);
                            break;
                        case 4:
                            if (this.procedureType != 1) {
                                index++;
                                param.setRegisterIndex(index);
                            }
                            break;
                        }

                        if (param.getRegisterIndex() != -1 && param.getDataTypeName().toUpperCase().indexOf("CURSOR") == -1 && param.isSelected()) {
                            this.readOutParameter(dataMap, param.getName(), param.getDataType(), param.getRegisterIndex());
                            vname.add(param.getName());
                            vtype.add(ResultSetMetaSkeleton.typeName(param.getDataType()));
                        }
                    }
                    stmt = null;
                    // A result set is returned only when at least one output value was read;
                    // otherwise the lookup falls through to the "no more result sets" error.
                    if(dataMap.size() > 0 && vname.size() > 0 && vtype.size() > 0) {
                        this.resultSet = new OZProcedureResultSet(dataMap, vname, vtype);
                        
                        //@Monitor
                        long end_time = System.currentTimeMillis();//procedure 종료 시간
                        cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + this.getName()
                                + formatElapsed(start_time, end_time) + "> Success to execute procedure query.");
                    	
                        // UDL Data
                        setTrace(procedureName, parameters, start_time, end_time, "true");
                        
                        next = true;
                        
                        return rs = this.resultSet;
                    }
                }
                if(!next) {
                    throw ExceptionFactory.createBindException(10102007, this.getName(), "There is no more result sets");
                }
                // Reached only when the last advance of the fetch-unit-383 walk reported a result
                // but getResultSet gave none.
                return null;
            }
        } catch (Exception e) {
            // Failures are logged, and only the host records a failed trace, with "false:" and the
            // message as its state. With ignore-query-error set outside QD execution, a fallback
            // result set is returned in place of the error.
            String errMsg3 = "Fail to get OZProcedureResultSet :" + e.getMessage();
            cat.error(errMsg3, e);
            
            //@Monitor
            if( this.getIndex() == 0 ){
                long end_time = System.currentTimeMillis();//procedure 종료 시간
                // UDL Data
            	setTrace(procedureName, parameters, start_time, end_time, "false:" +  e.getMessage());
            }
            
            if(!getDataModule().getIsQDExecute() && getIgnoreQueryError()) {
                return getArrResultSet();
            } else {
                throw e;
            }
        }
    }//end: linkMasterSet

    /**
     * Binds one input at the given placeholder position. A parameter flagged null is bound with
     * setNull and its declared type. Numeric and date parse errors such as NumberFormatException
     * or IllegalArgumentException propagate to linkMasterSet.
     */
    private void bindInputParameter(OZProcedureParameter param, String callParamValue, int index) throws Exception {
	    if (param.isNull()) {
	        ((CallableStatement) stmt).setNull(index, param.getDataType());
	    } else {
	        switch (param.getDataType()) {
	        case java.sql.Types.CHAR:
	        case java.sql.Types.VARCHAR:
	        case java.sql.Types.LONGVARCHAR:
	        case java.sql.Types.CLOB:
	
	            // Character values are re-encoded from the data store's decode set to its encode
	            // set before setString.
	            OZDBMS coss_dbms = (OZDBMS) this.getDataStore();
	            String decodeSet = coss_dbms.getDecodeSet();
	            String encodeSet = coss_dbms.getEncodeSet();
	            String tmpValue = StringUtil2.convertEncoding(callParamValue, decodeSet, encodeSet);
	
	            ((CallableStatement) stmt).setString(index, tmpValue);
	            break;
	        case java.sql.Types.BIGINT:
	            ((CallableStatement) stmt).setLong(index, Long.parseLong(callParamValue));
	            break;
	        case java.sql.Types.BIT:
	            boolean value = StringUtil2.isTrue(callParamValue);
	            ((CallableStatement) stmt).setBoolean(index, value);
	            break;
	        case java.sql.Types.DOUBLE:
	        case java.sql.Types.FLOAT:
	            ((CallableStatement) stmt).setDouble(index, Double.parseDouble(callParamValue));
	            break;
	        // REAL text is parsed as a float and then widened to a double, so the bound value
	        // keeps float precision; for example, "0.1" binds as 0.10000000149011612.
	        case java.sql.Types.REAL:
	            ((CallableStatement) stmt).setDouble(index, Float.parseFloat(callParamValue));
	            break;
	        case java.sql.Types.INTEGER:
	        case java.sql.Types.TINYINT:
	        case java.sql.Types.SMALLINT:
	            ((CallableStatement) stmt).setInt(index, Integer.parseInt(callParamValue));
	            break;
	        // Date.valueOf needs yyyy-[m]m-[d]d, Time.valueOf needs hh:mm:ss and Timestamp.valueOf
	        // needs yyyy-[m]m-[d]d hh:mm:ss[.f...]; other text throws IllegalArgumentException.
	        case java.sql.Types.DATE:
	            ((CallableStatement) stmt).setDate(index, Date.valueOf(callParamValue));
	            break;
	        case java.sql.Types.TIME:
	            ((CallableStatement) stmt).setTime(index, Time.valueOf(callParamValue));
	            break;
	        case java.sql.Types.TIMESTAMP:
	            ((CallableStatement) stmt).setTimestamp(index, Timestamp.valueOf(callParamValue));
	            break;
	        default:
	            ((CallableStatement) stmt).setString(index, callParamValue);
	            break;
	        }
	    }
	}//end: bindInputParameter

    /**
     * Reads the output at position colSeq from stmt according to the declared JDBC type. It wraps
     * the value and its null flag in an OZProcedureData and stores it under name, so a repeated
     * name overwrites the earlier entry. On SQLException it logs a warning and stores a null
     * entry, which keeps the column present.
     */
    private void readOutParameter(HashMap dataMap, String name, int type, int colSeq) {
    	
        OZProcedureData data = null;
        
        try {
            data = new OZProcedureData();

            data.setName(name);
            data.setType(type);

            switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            // NUMERIC and DECIMAL are read as strings, which keeps their digits exactly as the
            // driver reports them.
            case Types.NUMERIC:
            case Types.DECIMAL:
                String tempValue = ((CallableStatement) stmt).getString(colSeq);

                if (tempValue == null || ((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(tempValue);
                    data.setNull(false);
                }
                break;
            case Types.BIGINT:
                // Primitive getters return 0 or false for SQL NULL, so wasNull is the only way to
                // tell a real zero from a NULL.
                long longValue = ((CallableStatement) stmt).getLong(colSeq);
                if (((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(new Long(longValue));
                    data.setNull(false);
                }
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                byte[] binaryData = ((CallableStatement) stmt).getBytes(colSeq);
                if (binaryData == null || ((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(binaryData);
                    data.setNull(false);
                }
                break;
            case Types.BLOB:
            	Blob blob = ((CallableStatement) stmt).getBlob(colSeq);
                if (blob == null || ((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(blob);
                    data.setNull(false);
                }
                break;
            case Types.CLOB:
            	Clob clob = ((CallableStatement) stmt).getClob(colSeq);
                if (clob == null || ((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(clob);
                    data.setNull(false);
                }
                break;
            case Types.BIT:
                boolean bitValue = ((CallableStatement) stmt).getBoolean(colSeq);
                if (((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(new Boolean(bitValue));
                    data.setNull(false);
                }
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                double doubleValue = ((CallableStatement) stmt).getDouble(colSeq);
                if (((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(new Double(doubleValue));
                    data.setNull(false);
                }
                break;
            case Types.REAL:
                float floatValue = ((CallableStatement) stmt).getFloat(colSeq);
                if (((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(new Float(floatValue));
                    data.setNull(false);
                }
                break;
            case Types.INTEGER:
            case Types.TINYINT:
            case Types.SMALLINT:
                int intValue = ((CallableStatement) stmt).getInt(colSeq);
                if (((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(new Integer(intValue));
                    data.setNull(false);
                }
                break;
            case Types.DATE:
                java.sql.Date dateValue = ((CallableStatement) stmt).getDate(colSeq);
                if (((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(dateValue);
                    data.setNull(false);
                }
                break;
            case Types.TIME:
                java.sql.Time timeValue = ((CallableStatement) stmt).getTime(colSeq);
                if (((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(timeValue);
                    data.setNull(false);
                }
                break;
            case Types.TIMESTAMP:
                java.sql.Timestamp timestampValue = ((CallableStatement) stmt).getTimestamp(colSeq);
                if (((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(timestampValue);
                    data.setNull(false);
                }
                break;
            default:
                String temp = ((CallableStatement) stmt).getString(colSeq);
                if (temp == null || ((CallableStatement) stmt).wasNull()) {
                    data.setNull(true);
                } else {
                    data.setData(temp);
                    data.setNull(false);
                }
                break;
            }//end: switch
            dataMap.put(name, data);
        } catch (SQLException e) {
            cat.warn(e.getMessage());
            data.setNull(true);
            dataMap.put(name, data);
        }
    }//end: readOutParameter

    /**
     * Returns a fixed class identifier for this data set type.
     */
    @Override
    public int getODI_ClassID() {
        return 220;
    }

    /**
     * Closes this set's own cached result set whatever the argument is, then passes the argument
     * to the superclass. If closing fails, the failure is logged and resultSet keeps its
     * reference, because it is cleared only after a successful close.
     */
    @Override
    public void releaseResultSet(ResultSet resultset) {
        if (this.resultSet != null) {
            try {
                this.resultSet.close();
                this.resultSet = null;
            } catch (SQLException e) {
                cat.warn("<" + getDataModule().getODIFilename() + " Set Name : " + this.getName() + "> Fail to close ResultSet", e);
            }
        }
        super.releaseResultSet(resultset);
    }

    /**
     * For example, start 1000 and end 1250 give ", 250msec", which is appended straight after the
     * set name in log lines.
     */
    private String formatElapsed(long start_time, long end_time) {
        return ", " + (end_time - start_time) + "msec";
    }

	@Override
	public String getIPAddress() {
		return this.getDataModule().getClientIP();
	}

	/**
	 * The request and servlet come from fields of OZDataModuleImpl, so the data module must be of
	 * that class or the cast throws ClassCastException.
	 */
	@Override
	public HttpServletRequest getHttpRequest() {
        return ((OZDataModuleImpl)getDataModule()).http_request;
	}

	@Override
	public HttpServlet getHttpServlet() {
        return ((OZDataModuleImpl)getDataModule()).http_servlet;
	}

	/**
	 * Holds the pool alias copied in by setTrace; it stays null until a trace has run with logging
	 * enabled.
	 */
	@Override
	public String getDBAlias() {
		return this.dbAlias2;
	}

	public void setDBAlias(String dbAlias2) {
		this.dbAlias2 = dbAlias2;
	}

	public ArrayList getParameterList() {
		return this.parameterList;
	}

	public void setParameterList(ArrayList parameterList) {
		this.parameterList = parameterList;
	}

	public long getProcedureExecuteTime() {
		return procedureExecuteTime;
	}

	public void setProcedureExecuteTime(long procedureExecuteTime) {
		this.procedureExecuteTime = procedureExecuteTime;
	}

	public String getProcedureState() {
		return procedureState;
	}

	public void setProcedureState(String procedureState) {
		this.procedureState = procedureState;
	}
	
    /**
     * Fetched lazily from ResourceManager on the first trace and reused afterwards.
     */
    private UserDefinedLogManager udlManager2;
    
    /**
     * Only when user-defined logging is enabled does it copy the alias, name, parameter list,
     * elapsed milliseconds and state into fields. It then passes this object to the log manager,
     * which reads them back through the getters. When logging is disabled, the previous values
     * stay.
     */
    public void setTrace(String name, ArrayList list, long start_time, long end_time, String state) {
    	if(udlManager2 == null) udlManager2 = ResourceManager.getInstance().getUDLManager();
    	if(udlManager2.isUserDefinedLogEnabled()) {
    		setDBAlias(dbms.getPoolAlias());
			this.setProcedureName(name);
			this.setParameterList(list);
			this.setProcedureExecuteTime(end_time - start_time);// sql 실행 시간
			this.setProcedureState(state);

            udlManager2.traceUserDefinedLog(this);
    	}
    }

	/**
	 * The data set name reported to the log is the group name taken from MULTISETNAME.
	 */
	@Override
	public String getDataSetName() {
		return super.getGroupName();
	}
}
