/*
 * Runs a ClearQuest query for a report data set and returns the rows as a JDBC ResultSet.
 * Attributes from the definition choose one of three paths in getResultSet: raw SQL, a saved
 * chart, or a query built on a record type. That record type is either named directly or taken
 * from a saved query's primary entity. Child filter and sort components register themselves while
 * loading, and endLoading freezes the sort list into an array, so loading must finish before
 * getResultSet runs. Every run, successful or failed, is reported through setTrace, which fills
 * this object's trace fields and passes the object to the user-defined log manager.
 */
package oz.dm.meta.cq;

import com.rational.clearquest.cqjni.CQException;
import com.rational.clearquest.cqjni.CQQueryDef;
import com.rational.clearquest.cqjni.CQQueryFieldDef;
import com.rational.clearquest.cqjni.CQQueryFieldDefs;
import com.rational.clearquest.cqjni.CQQueryFilterNode;
import com.rational.clearquest.cqjni.CQResultSet;
import com.rational.clearquest.cqjni.CQSession;
import com.rational.clearquest.cqjni.CQWorkSpaceMgr;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.dm.meta.OZDataModuleImpl;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.dm.meta.OZRSDataSet;
import oz.framework.policy.ExceptionFactory;
import oz.framework.udl.UserDefinedLogManager;
import oz.server.ResourceManager;
import oz.udl.OZClearQuestLogTarget;

public class OZClearQuestDataSet extends OZRSDataSet implements OZClearQuestLogTarget {
    /**
     * 0 for SQL, 1 for a saved query or chart, 2 for a dynamic query, set by setAttr; a type
     * setAttr does not recognize leaves the default 0, so the data set then runs as SQL.
     */
    private int queryType;
    /**
     * Read only when queryType is 1: 0 runs a saved query, 1 runs a chart; an unknown subtype
     * keeps 0 and runs as a saved query.
     */
    private int querySubTypeCode;
    /**
     * Array form of sortOptionList, built in endLoading; it stays null when no sort option was
     * added, and getResultSet then skips sorting.
     */
    private OZClearQuestSortOption[] sortOptions;
    /**
     * Root of the filter tree, stored by the root filter's setParent through set().
     */
    private OZClearQuestFilter filter;
    private Vector sortOptionList;
    private String executeType;       //쿼리타입(SQL, Query, Dynamic)
    private String querySubType;      //쿼리 서브타입(Query(쿼리), Chart(차트))
    private long queryExecuteTime = 0; //쿼리 실행 시간
    private String queryState;

    /**
     * Fetched from the ResourceManager on the first setTrace call and reused afterwards.
     */
    private UserDefinedLogManager udlManager;

    /**
     * Called by each sort option as it is attached; the order of calls becomes the sort priority
     * in getResultSet.
     */
    public void add( OZClearQuestSortOption option )
    {
        if ( null == sortOptionList ) sortOptionList = new Vector();
        sortOptionList.add( option );
    }

    public void set( OZClearQuestFilter filter )
    {
        this.filter = filter;
    }

    /**
     * Copies the collected sort options into an array after the base class finishes loading; an
     * add() made later does not reach sortOptions until endLoading runs again.
     */
    public void endLoading()
    {
        super.endLoading();
        if ( null != sortOptionList )
        {
            sortOptions = new OZClearQuestSortOption[ sortOptionList.size() ];
            sortOptionList.copyInto( sortOptions );
        }
    }

    /**
     * Attaches the filter tree to a query definition. A chart (isSimpleQuery false) gets its root
     * node from CreateTopNode and a built query gets it from BuildFilterOperator; each child of
     * the root filter is then attached below that node. A missing or childless root filter leaves
     * the query unfiltered.
     */
    private void applyQueryFilter( CQQueryDef queryDef, boolean isSimpleQuery )
        throws CQException, OZBindException
    {
        if ( null != this.filter && this.filter.hasChild() )
        {
            CQQueryFilterNode rootNode
                = isSimpleQuery ? queryDef.BuildFilterOperator( this.filter.getOperation() )
                    : queryDef.CreateTopNode( this.filter.getOperation() );
            int childCount = this.filter.getChildCount();
            for ( int i=0; i<childCount; i++ )
            {
                applyFilterNode( rootNode, this.filter.getChild( i ) );
            }
        }
    }

    /**
     * Recursively mirrors one filter node. A field node becomes a leaf condition with its
     * parameter-substituted values, and a node with children becomes an operator node that holds
     * them. A condition node without children adds nothing.
     */
    private void applyFilterNode( CQQueryFilterNode parentNode, OZClearQuestFilter filter )
        throws CQException, OZBindException
    {
        if ( filter.isField() )
        {
            parentNode.BuildFilter(
                filter.getName(), filter.getOperation(), filter.getValues() );
        }
        else if ( filter.hasChild() )
        { // 복합 조건.
            CQQueryFilterNode currentNode = parentNode.BuildFilterOperator( filter.getOperation() );
            for ( int i=0; i<filter.getChildCount(); i++ )
            {
                applyFilterNode( currentNode, filter.getChild( i ) );
            }
        }
    }

    /**
     * Chooses the branch from queryType and querySubTypeCode, builds a CQResultSet on the store's
     * session, caps it at getMaxRow(), executes it and wraps it with this data set's fields. t2 is
     * taken once the result set is built but before Execute runs, so the traced time covers only
     * the build. Both failure kinds are traced with state "false;" plus the message and rethrown
     * as the same bind exception.
     */
    public ResultSet getResultSet() throws OZBindException
    {
        CQSession session = ( (OZClearQuestStore) getDataStore() ).getSession();
        long t1 = System.currentTimeMillis();
        long t2 = t1;
        // Stays empty if a failure happens before a branch assigns it, so the failure trace then
        // carries an empty query.
        String query = "";
        try
        {
            CQResultSet resultSet = null;
            if ( 0 == queryType ) // BuildSQLQuery()
            {
                // The statement comes from the base class's getExecuteQuery and is passed to
                // ClearQuest unchanged.
                String sql = super.getExecuteQuery();
                if ( cat.isDebugEnabled() )
                {
                    cat.debug( "Running sql; " + sql );
                }
                resultSet = session.BuildSQLQuery( sql );
                t2 = System.currentTimeMillis();
                cat.debug( "<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+", " + ( t2 - t1 ) + "msec>" + " Success to execute ClearQuest SQL." );
                setTrace(this.executeType, this.querySubType, sql, t1, t2, "true");
                query = sql;
            }
            else if ( 1 == queryType && 1 == querySubTypeCode ) // Chart 실행. BuildResultSet()
            {
                String chartName = super.getExecuteQuery();
                // Here the executed text names a chart definition in the session's workspace.
                CQQueryDef chartDef = session.GetWorkSpace().GetChartDef( chartName );
                applyQueryFilter( chartDef, false );
                resultSet = session.BuildResultSet( chartDef );
                t2 = System.currentTimeMillis();
                cat.debug( "<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+", " + ( t2 - t1 ) + "msec>" + " Success to execute ClearQuest SQL." );
                setTrace(this.executeType, this.querySubType, chartName, t1, t2, "true");
                query = chartName;
            }
            else // BuildQuery()
            {
                // 저장된 query는 그 primary entity 이름으로 새 query를 구성하여 실행한다.
                String queryName = null;
                if ( 1 == queryType && 0 == querySubTypeCode ) // BuildQuery()
                {
                    queryName = super.getExecuteQuery();
                    CQWorkSpaceMgr wsmgr = session.GetWorkSpace();
                    if ( cat.isDebugEnabled() )
                    {
                        cat.debug( "<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+"> Retrieving record information of " + queryName );
                    }
                    CQQueryDef qdef = wsmgr.GetQueryDef( queryName );
                    // Only the primary entity name is kept, so the saved definition's own filters,
                    // columns and sort are not used; the new query gets this data set's filter,
                    // fields and sort instead.
                    queryName = qdef.GetPrimaryEntityDefName();
                }
                else // Dynamic Query 실행.
                {
                    // For a dynamic query the executed text itself is the record type name given
                    // to BuildQuery.
                    queryName = super.getExecuteQuery();
                }
                if ( cat.isDebugEnabled() )
                {
                    cat.debug( "<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+"> Constructing result of " + queryName );
                }
                CQQueryDef queryDef = session.BuildQuery( queryName );
                applyQueryFilter( queryDef, true );

                // 필드 선언 만들기.
                for ( int i=0; i<this.dataFields.length; i++ )
                {
                    // Each data field becomes a shown column in dataFields order.
                    CQQueryFieldDef field = queryDef.BuildQueryFieldDef( this.dataFields[i].getFieldName() );
                    field.SetIsShown( true );
                }

                // 정렬 순서 지정.
                if ( null != sortOptions )
                {
                    CQQueryFieldDefs sets = queryDef.GetQueryFieldDefs();
                    for ( int i=0; i<sortOptions.length; i++ )
                    {
                        // A sort field that is not among the shown columns is added to the query
                        // definition so it can be sorted on. Its sort order is its list position,
                        // so the first option gets priority 0, the second 1, and so on.
                        CQQueryFieldDef field = sets.ItemByName( sortOptions[i].getName() );
                        if ( null == field )
                        {
                            field = queryDef.BuildQueryFieldDef( sortOptions[i].getName() );
                        }
                        field.SetSortOrder( i );
                        // 1 for ASC and 2 for DESC, as set by OZClearQuestSortOption.
                        field.SetSortType( sortOptions[i].getOption() );
                    }
                }
                resultSet = session.BuildResultSet( queryDef );

                t2 = System.currentTimeMillis();
                cat.debug( "<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+", " + ( t2 - t1 ) + "msec>" + " Success to execute ClearQuest SQL." );
                setTrace(this.executeType, this.querySubType, queryDef.GetSQL(), t1, t2, "true");

                query = queryDef.GetSQL();
            }
            // Applies to all three branches, and the row limit is set before Execute.
            resultSet.SetMaxResultSetRows( this.getMaxRow() );
            resultSet.Execute();
            return new OZClearQuestResultSet( session, resultSet, this.dataFields );
        }
        catch ( CQException cqe )
        {
            String msg = "Failed to execute operation; " + cqe.getLocalizedMessage();
            cat.error( msg, cqe );
            t2 = System.currentTimeMillis();
            setTrace(this.executeType, this.querySubType, query, t1, t2, "false;" + cqe.getMessage());
            throw ExceptionFactory.createBindException( 10102007, this.getName(), msg, cqe );
        }
        catch ( SQLException se )
        {
            String msg = "Failed to create result set; " + se.getLocalizedMessage();
            cat.error( msg, se );
            t2 = System.currentTimeMillis();
            setTrace(this.executeType, this.querySubType, query, t1, t2, "false;" + se.getMessage());
            throw ExceptionFactory.createBindException( 10102007, this.getName(), msg, se );
        }
    }

    public void releaseResultSet( ResultSet rs )
    {
    }

    /**
     * Reads TYPE, and SUBTYPE only for the Query type; matching ignores case, so "sql" and "SQL"
     * both select 0. The raw TYPE and SUBTYPE strings are kept in executeType and querySubType for
     * tracing; for SQL and Dynamic types querySubType stays null.
     */
    public void setAttr( AttributeList attr )
    {
        super.setAttr( attr );
        String type = attr.getValue( "TYPE" );
        if ( cat.isDebugEnabled() )
        {
            cat.debug( "Query type : " + type );
        }
        this.executeType = type;
        if ( "SQL".equalsIgnoreCase( type ) )
        {
            queryType = 0;
        }
        else if ( "Query".equalsIgnoreCase( type ) )
        {
            queryType = 1;
        }
        else if ( "Dynamic".equalsIgnoreCase( type ) )
        {
            queryType = 2;
        }
        else
        {
            cat.warn( "Unknown execution type; " + type );
        }

        if ( 1 == queryType )
        {
            String subtype= attr.getValue( "SUBTYPE" );
            this.querySubType = subtype;
            if ( "Query".equalsIgnoreCase( subtype ) )
            {
                querySubTypeCode = 0;
            }
            else if ( "Chart".equalsIgnoreCase( subtype ) )
            {
                querySubTypeCode = 1;
            }
            else
            {
                cat.warn( "Unknown query sub type; " + subtype );
            }
        }
    }

    public String getODIName()
    {
        return this.getDataModule().getODIFilename();
    }

    public String getDataSetName()
    {
        return "";
    }

    public String getDataStoreName()
    {
        return this.getDataStore().getName();
    }

    /**
     * Maps each data and calc field name of the module's parameter set to its current parameter
     * value; a calc field with the same name as a data field overwrites it. Returns an empty map
     * when the module has no parameter set.
     */
    public HashMap getOZParam()
    {
        HashMap params = new HashMap();

        OZDataSet parameterSet = this.getDataModule().getParameterSet();

        if(parameterSet == null)
            return params;

        OZField[] dataField = parameterSet.getDataFields();

        OZField[] calcField = parameterSet.getCalcFields();

        int fieldCount = (null == dataField ? 0 : dataField.length) + (null == calcField ? 0 : calcField.length );

        // dataField and calcField may be null here, as in the count above.
        for(int i=0; null != dataField && i < dataField.length; i++)
        {
            params.put(dataField[i].getFieldName(),this.getDataModule().getParameterValue(dataField[i].getFieldName()));
        }

        for(int i=0; null != calcField && i < calcField.length; i++)
        {
            params.put(calcField[i].getFieldName(),this.getDataModule().getParameterValue(calcField[i].getFieldName()));
        }

        return params;
    }

    public String getIPAddress()
    {
        return this.getDataModule().getClientIP();
    }

    public HttpServletRequest getHttpRequest()
    {
        // Casts the module to OZDataModuleImpl, so a module of any other type raises
        // ClassCastException here and in getHttpServlet.
        OZDataModuleImpl dm = (OZDataModuleImpl)this.getDataModule();
        return dm.http_request;
    }

    public HttpServlet getHttpServlet()
    {
        OZDataModuleImpl dm = (OZDataModuleImpl)this.getDataModule();
        return dm.http_servlet;
    }

    public String getUserID()
    {
        return this.getDataModule().getUserID();
    }

    public String getProcessorID()
    {
        return this.getDataModule().getProcessorID();
    }

    public String getExecuteType()
    {
        return executeType;
    }

    public void setExecuteType(String executeType)
    {
        this.executeType = executeType;
    }

    public String getQuerySubType()
    {
        return querySubType;
    }

    public void setQuerySubType(String querySubType)
    {
        this.querySubType = querySubType;
    }

    public long getQueryExecuteTime()
    {
        return queryExecuteTime;
    }

    public void setQueryExecuteTime(long queryExecuteTime)
    {
        this.queryExecuteTime = queryExecuteTime;
    }

    public String getQueryState()
    {
        return queryState;
    }

    public void setQueryState(String queryState)
    {
        this.queryState = queryState;
    }

    /**
     * Fetches the log manager once. Only when user-defined logging is enabled does it copy the run
     * details into this object's fields and pass the object, as an OZClearQuestLogTarget, to the
     * manager, which reads them back through the getters. The stored time is a difference: stime
     * 1000 and etime 1250 give 250 msec.
     */
    public void setTrace(String type, String subType, String query, long stime, long etime, String state) {
        if(udlManager == null) udlManager = ResourceManager.getInstance().getUDLManager();

        if(this.udlManager.isUserDefinedLogEnabled()) {
            this.setExecuteType(type);
            this.setQuerySubType(subType);
            this.setQuery(query);
            this.setQueryExecuteTime(etime - stime);
            this.setQueryState(state);
            this.udlManager.traceUserDefinedLog(this);
        }
    }
}
