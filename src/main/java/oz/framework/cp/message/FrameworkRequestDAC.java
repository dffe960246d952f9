/*
 * Runs a client's batch of data actions against a bound data module and writes the outcome back as
 * a response message. fetchMessage loads the module through a query builder chosen by the DAC
 * method and fills its parameter set from the request attributes. It then walks each action item:
 * it opens each distinct data store once, feeds in master-set key values, converts character sets,
 * and sends the insert, delete or update to a script handler, a delegate or the data set itself.
 * Touched stores are committed together at the end, or rolled back together on an exception. The
 * finally block closes delegates and releases prepared statements and pooled connections whether
 * or not the run succeeded.
 */
package oz.framework.cp.message;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.dm.MasterParamList;
import oz.dm.OZBindException;
import oz.dm.Parameter;
import oz.dm.meta.DBConnectionManager;
import oz.dm.meta.OZAbstractDataSet;
import oz.dm.meta.OZAbstractDataStore;
import oz.dm.meta.OZAbstractField;
import oz.dm.meta.OZBasicDataField;
import oz.dm.meta.OZDBMS;
import oz.dm.meta.OZDataModuleImpl;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZParameterField;
import oz.framework.cp.OZCPException;
import oz.framework.cp.ParamCipher;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.dac.OZDACData;
import oz.framework.dac.OZDACItem;
import oz.framework.dac.DacItemFactory;
import oz.framework.dac.AbstractQueryBuilder;
import oz.framework.db.PoolManager;
import oz.framework.db.StoredPoolManager;
import oz.framework.policy.ExceptionFactory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.script.js.OZJavaScriptException;
import oz.server.OZServer;
import oz.util.OZAttributeList;
import oz.util.OZMap;
import oz.util.StringUtil2;

/**
 * Executes the request read by the parent class, so dt and m_DACMethod must already be set by
 * read() before fetchMessage runs.
 */
public class FrameworkRequestDAC extends FrameworkRequestDACCM
{

  @Override
  public void fetchMessage( OZDataOutputStream dos, HttpServlet caller, HttpServletRequest request ) throws OZCPException
  {
    // Declared before the try so the finally block can release its pooled connections; it stays
    // null if anything fails before it is built, and the release step checks for that.
    DBConnectionManager conMgr = null;
    // Distinct data stores touched by this request, in order of first use; the same list drives
    // initialization, the commit loop, rollback on failure and delegate closing in finally.
    // contains uses equals, so a store reached through several data sets is added once.
    Vector dblist = new Vector();

    // Stays null if loading fails; bScript is then still false, so the finally block skips the
    // script event and the data set cleanup.
    OZDataModuleImpl bind = null;
    boolean bScript = false;

    try
    {
      cat.debug( "Reading Message is successfully completed" );

      // Collects a result string from each action and commit step, and is written to the stream
      // only after every store has committed.
      FrameworkResponseDAC dac = new FrameworkResponseDAC();
      dac.setServiceType( getServiceType() );

      translateEnv( dac.getEnvironment() );

      // m_DACMethod, read from the message, selects the builder that loads the module, parses
      // prepared parameters, resolves values and inlines queries for the whole request.
      AbstractQueryBuilder oQueryBuilder = DacItemFactory.create(m_DACMethod);

      conMgr = createConnectionManager();

      bind = bindDataModule( sID, oQueryBuilder, dt.type, dt.name );
      bind.setClientIP( getClientIP() );
      bind.setUserID( getEnvironment().getUser() );

      // Without an HTTP request no session is attached; getSession(false) returns null rather than
      // creating a session when the client has none.
      if( request != null )
      {
        bind.setUseSession( true );
        bind.setSession( request.getSession( false ));
      }

      bind.setProcessorID( env.getProcessorID() );

      bind.setFetchType( -1 );

      // Must run after the module is bound, since it fills that module's parameter set and
      // connection manager; the returned map of decrypted parameter values goes into every
      // action's script context under OZParam.
      OZMap locals = fillParameters( bind, conMgr, dt.attributes, caller, request );

      cat.info( "Data User Action is stated. Action count is [" + dt.getItemCount() + "]. Method " + m_DACMethod );

      OZAbstractDataSet dset = null;
      OZAbstractDataStore dstore = null;

      Hashtable dscontexts = new Hashtable();

      // Script events fire only when the module carries a script module; this flag gates every
      // event below and the script release in finally.
      if( bind.getScriptModule() != null )
        bScript = true;

      // A failing OnStartDataAction script is only logged, so the actions still run.
      try
      {
        if( bScript )
        {
          bind.getScriptModule().executeScriptEvent( 1004, bind.getName(), bind );
        }
      }
      catch( OZJavaScriptException ex )
      {
        cat.error( "<" + bind.getName() + "> Java Script Data Module OnStartDataAction error :" + ex.getMessage() );
      }

      while( dt.nextItem() )
      {
        OZDACItem item = dt.getCurrentItem();

        // Contexts are rebuilt for each item so master values from one item never leak into the
        // next.
        dscontexts.clear();
        dscontexts.put( "OZParam", locals );

        dstore = ( OZAbstractDataStore )bind.getDataSet( item.dsetName ).getDataStore();

        // On a store's first use in this request its OnStartTransaction event fires, then init and
        // initDelegate run; later items on the same store skip this step.
        if( !dblist.contains( dstore ) )
        {
          dblist.add( dstore );

          try
          {
            if( bScript )
            {
              bind.getScriptModule().executeScriptEvent( 2003, dstore.getName(), dstore );
            }
          }
          catch( OZJavaScriptException ex )
          {
            cat.error( "<" + dstore.getName() + "> Java Script Data Store OnStartTransaction error :" + ex.getMessage() );
          }

          dstore.init();

          dstore.initDelegate();
        }

        dset = ( OZAbstractDataSet )bind.getDataSet( item.dsetName );

        // Climbs the master chain by name from this data set upward, collecting masters nearest
        // first: if C's master is B and B's master is A, masters becomes [B, A]. The walk stops at
        // an empty master name or at a name that matches no data set in the module.
        Vector masters = new Vector();
        OZDataSet masterDset = dset;
        Vector setvector = bind.getDataSets();

        String mdset = masterDset.getMasterSetName();

        while( mdset != null && mdset.length() > 0 )
        {
          String searchName = mdset;
          mdset = null;

          for( int i = 0; i < setvector.size(); i++ )
          {
            masterDset = ( OZDataSet )setvector.elementAt( i );

            if( masterDset.getName().equals( searchName ) )
            {
              masters.add( masterDset );
              mdset = masterDset.getMasterSetName();
              break;
            }
          }
        }

        MasterParamList[] oMPL = item.mpl;
        int mcount = masters.size();

        // Only masters on the same store as this data set receive values. item.mpl is ordered from
        // the topmost master down, hence the reversed index: with masters [B, A], B (i = 0) takes
        // mpl[1] and A (i = 1) takes mpl[0].
        for( int i = 0; i < mcount; i++ )
        {
          if( ( ( OZDataSet )masters.get( i ) ).getDataStore() == dstore && oMPL != null )
          {
            int index = mcount - i - 1;

            if( index >= 0 )
            {
              // Each master parameter becomes a data field on the master set, and the same
              // name-to-value pairs are put in the script context under the master set's name.
              OZBasicDataField[] params = new OZBasicDataField[ oMPL[ index ].Size() ];
              MasterParamList oMasterParamList = oMPL[ index ];
              OZMap mparams = new OZMap();

              oMasterParamList.Reset();

              int k = 0;

              while( oMasterParamList.Next() )
              {
                params[ k ] = new OZBasicDataField();
                params[ k ].setFieldName( oMasterParamList.GetName() );
                params[ k ].setValue( oMasterParamList.GetValue() );
                params[ k ].setFieldType( oMasterParamList.GetFieldType() );

                ++k;

                mparams.put( oMasterParamList.GetName(), oMasterParamList.GetValue() );
              }

              ( ( OZDataSet )masters.get( i ) ).SetDataFields( params );
              ( ( OZDataSet )masters.get( i ) ).SetState( 2 );

              dscontexts.put( ( ( OZDataSet )masters.get( i ) ).getName(), mparams );
            }
          }
        }

        // When the database and session character sets differ, source and destination values and
        // the extra argument are converted before any query is built from them.
        if( dstore instanceof OZDBMS )
        {
          OZDBMS dbms = (OZDBMS)dstore;
          String databaseCharSet = dbms.getDecodeSet();
          String sessionCharSet = dbms.getEncodeSet();

          if( !databaseCharSet.equals( sessionCharSet ) )
          {
            for( int i = 0; i < item.m_source.length; i++ )
            {
              item.m_source[ i ].encoding( databaseCharSet, sessionCharSet );
            }

            for( int i = 0; i < item.m_destination.length; i++ )
            {
              item.m_destination[ i ].encoding( databaseCharSet, sessionCharSet );
            }

            item.extArgument = StringUtil2.convertEncoding( item.extArgument, databaseCharSet, sessionCharSet );
          }
        }

        // Becomes true only when a script handler reports that it handled the action; its event
        // result then replaces the built-in operation.
        boolean bExecute = false;

        dset.setCurrentDataActionElement( item );

        // Types 0, 1 and 3 are handled; any other value, including 2, throws, and the outer catch
        // turns that into a rollback of every store opened so far.
        switch( item.type )
        {
          case 0: // insert
          {
            try
            {
              if( bScript )
              {
                bExecute = bind.getScriptModule().executeScriptEvent( 3004, dset.getName(), dset );
              }
            }
            catch( OZJavaScriptException ex )
            {
              cat.error( "<" + dset.getName() + "> Java Script Data Set OnInsert error :" + ex.getMessage() );
            }

            if( bExecute )
            {
              dac.setResult( ( String )bind.getScriptModule().getEventResult() );
            }
            else
            {
              // A UDS store runs the action through the data set with the stored query inlined; a
              // delegate store hands the item to its delegate. The next block runs the data set's
              // own SQL for stores that are not UDS and either have no delegate or also allow data
              // set actions, so with enableSetDAC both the delegate and the data set act and
              // setResult is called twice.
              if( dstore.isUDS() )
                dac.setResult( dset.insertRow( oQueryBuilder.buildQuery( bind, dset.getExecuteInsertQuery(), item ), item, dscontexts ));
              else if( dstore.useDelegate() )
                dac.setResult( dstore.getDelegate().insert( item, dscontexts ));

              if( !dstore.isUDS() && ( !dstore.useDelegate() || dstore.enableSetDAC() ) )
              {
                // Prepared path: the insert text is generated from the item's fields, values and
                // extra argument, then parsed into bind parameters.
                if( dset.useDACPrepared() )
                {
                  String rawQuery = dset.getExecuteInsertQuery( item.getSourceFields(),
                                                                   item.getSourceValues(),
                                                                   item.getDestinationFields(),
                                                                   item.getDestinationValues(),
                                                                   item.extArgument );

                  Vector  _prms = null;

                  if( rawQuery != null )
                  {
                    // parseParameters yields parameter field names followed by the statement text
                    // as the last element, e.g. [id, name, INSERT ...] gives fields {id, name} and
                    // prepares INSERT ....
                    _prms = oQueryBuilder.parseParameters( bind, rawQuery, item );

                    String[] fields = new String[ _prms.size() - 1 ];

                    for( int i = 0; i < fields.length; i++ )
                      fields[ i ] = ( String )_prms.elementAt( i );

                    dset.setInsertParams( fields );

                    dset.createInsertPreparedStatement( dstore.getDACConnection(), (String)_prms.elementAt( _prms.size() - 1) );
                  }
                  // If no text was generated, the parameters and statement already held by the
                  // data set are used as they are.
                  OZDACData [] paramList = oQueryBuilder.resolveData( dset.getInsertParams(), item, bind );

                  cat.debug("params.length=" + paramList.length);

                  if( rawQuery != null )
                  {

                    // A stored statement of just ? means the real query arrives as the first
                    // resolved value; that text is parsed again, the statement rebuilt, and the
                    // values resolved a second time against the new parameter list.
                    if( ( dset.m_preparedInsertQuery.equalsIgnoreCase( "?" )) & (paramList != null) && ( paramList.length > 0) )
                    {
                      String  query = paramList[ 0 ].getFieldData().toString();
                      if(  query != null )
                      {
                        _prms = oQueryBuilder.parseParameters( bind, query, item );

                        String[] prms_fields = new String[ _prms.size() - 1 ];

                        for( int i = 0; i < prms_fields.length; i++ )
                        {
                          prms_fields[ i ] = ( String )_prms.elementAt( i );
                        }

                        dset.setInsertParams( prms_fields );

                        dset.createInsertPreparedStatement( dstore.getDACConnection(), (String)_prms.elementAt( _prms.size() - 1) );
                      }

                      paramList = oQueryBuilder.resolveData( dset.getInsertParams(), item, bind );
                    }
                  }
                  // The outcome of the prepared run is turned into a string for the response.
                  dac.setResult( "" + dset.insertRow( paramList ));
                }
                else
                {
                  // Non-prepared path: the builder inlines the values into the generated query
                  // text, and the data set executes it with the script contexts.
                  String query = oQueryBuilder.buildQuery( bind, dset.getExecuteInsertQuery(item.getSourceFields(),
                                                                                         item.getSourceValues(),
                                                                                         item.getDestinationFields(),
                                                                                         item.getDestinationValues(),
                                                                                         item.extArgument ), item );
                  dac.setResult( "" + dset.insertRow( query, item, dscontexts ) );
                }
              }
            }
            break;
          }

          case 1: // delete
          {
            try
            {
              if( bScript )
              {
                bExecute = bind.getScriptModule().executeScriptEvent( 3006, dset.getName(), dset );
              }
            }
            catch( OZJavaScriptException ex )
            {
              cat.error( "<" + dset.getName() + "> Java Script Data Set OnDelete error :" + ex.getMessage() );
            }

            if( bExecute )
            {
              dac.setResult( ( String )bind.getScriptModule().getEventResult() );
            }
            else
            {
              // Same dispatch as insert: script handler first, then UDS or delegate, then the data
              // set's own prepared or inlined SQL.
              if( dstore.isUDS() )
                dac.setResult( dset.deleteRow( oQueryBuilder.buildQuery( bind, dset.getExecuteDeleteQuery(), item ), item, dscontexts ));
              else if( dstore.useDelegate() )
                dac.setResult( dstore.getDelegate().delete( item, dscontexts ));

              if( !dstore.isUDS() && ( !dstore.useDelegate() || dstore.enableSetDAC() ) )
              {
               // Mirrors the insert prepared path with the delete statement, its parameters and
               // the same ? redirection.
               if( dset.useDACPrepared() )
               {
                String rawQuery = dset.getExecuteDeleteQuery( item.getSourceFields(),
                                                                item.getSourceValues(),
                                                                item.getDestinationFields(),
                                                                item.getDestinationValues(),
                                                                item.extArgument );

                Vector  _prms = null;

                if( rawQuery != null )
                {
                 _prms = oQueryBuilder.parseParameters( bind, rawQuery, item );

                 String[] fields = new String[ _prms.size() - 1 ];

                 for( int i = 0; i < fields.length; i++ )
                   fields[ i ] = ( String )_prms.elementAt( i );

                dset.setDeleteParams( fields );

                dset.createDeletePreparedStatement( dstore.getDACConnection(), (String)_prms.elementAt( _prms.size() - 1) );
                }
                OZDACData [] paramList = oQueryBuilder.resolveData( dset.getDeleteParams(), item, bind );

                cat.debug("params.length=" + paramList.length);

                if( rawQuery != null )
                {

                 if( ( dset.m_preparedDeleteQuery.equalsIgnoreCase( "?" )) & (paramList != null) && ( paramList.length > 0) )
                 {
                  String  query = paramList[ 0 ].getFieldData().toString();
                  if(  query != null )
                  {
                   _prms = oQueryBuilder.parseParameters( bind, query, item );

                   String[] prms_fields = new String[ _prms.size() - 1 ];

                   for( int i = 0; i < prms_fields.length; i++ )
                   {
                    prms_fields[ i ] = ( String )_prms.elementAt( i );
                    }

                   dset.setDeleteParams( prms_fields );

                   dset.createDeletePreparedStatement( dstore.getDACConnection(), (String)_prms.elementAt( _prms.size() - 1) );
                  }

                  paramList = oQueryBuilder.resolveData( dset.getDeleteParams(), item, bind );
                  }
                }
                dac.setResult( "" + dset.deleteRow( paramList ));
               }
                else
                {
                  String query = oQueryBuilder.buildQuery( bind, dset.getExecuteDeleteQuery(item.getSourceFields(),
                                                                                         item.getSourceValues(),
                                                                                         item.getDestinationFields(),
                                                                                         item.getDestinationValues(),
                                                                                         item.extArgument ), item );
                  dac.setResult( "" + dset.deleteRow( query, item, dscontexts ) );
                }
              }
            }
            break;
          }

          case 3: // update
          {
            try
            {
              if( bScript )
              {
                bExecute = bind.getScriptModule().executeScriptEvent( 3005, dset.getName(), dset );
              }
            }
            catch( OZJavaScriptException ex )
            {
              cat.error( "<" + dset.getName() + "> Java Script Data Set OnUpdate error :" + ex.getMessage() );
            }

            if( bExecute )
            {
              dac.setResult( ( String )bind.getScriptModule().getEventResult() );
            }
            else
            {
              // Same dispatch as insert, using the update query, statement and parameters.
              if( dstore.isUDS() )
                dac.setResult( dset.updateRow( oQueryBuilder.buildQuery( bind, dset.getExecuteUpdateQuery(), item ), item, dscontexts ));
              else if( dstore.useDelegate() )
                dac.setResult( dstore.getDelegate().update( item, dscontexts ));

              if( !dstore.isUDS() && ( !dstore.useDelegate() || dstore.enableSetDAC() ) )
              {
               if( dset.useDACPrepared() )
                {
                String rawQuery = dset.getExecuteUpdateQuery( item.getSourceFields(),
                                                                item.getSourceValues(),
                                                                item.getDestinationFields(),
                                                                item.getDestinationValues(),
                                                                item.extArgument );

                Vector  _prms = null;

                if( rawQuery != null )
                {
                 _prms = oQueryBuilder.parseParameters( bind, rawQuery, item );

                 String[] fields = new String[ _prms.size() - 1 ];

                 for( int i = 0; i < fields.length; i++ )
                   fields[ i ] = ( String )_prms.elementAt( i );

                dset.setUpdateParams( fields );

                dset.createUpdatePreparedStatement( dstore.getDACConnection(), (String)_prms.elementAt( _prms.size() - 1) );
                }
                OZDACData [] paramList = oQueryBuilder.resolveData( dset.getUpdateParams(), item, bind );

                cat.debug("params.length=" + paramList.length);

                if( rawQuery != null )
                {

                 if( ( dset.m_preparedUpdateQuery.equalsIgnoreCase( "?" )) & (paramList != null) && ( paramList.length > 0) )
                 {
                  String  query = paramList[ 0 ].getFieldData().toString();
                  if(  query != null )
                  {
                   _prms = oQueryBuilder.parseParameters( bind, query, item );

                   String[] prms_fields = new String[ _prms.size() - 1 ];

                   for( int i = 0; i < prms_fields.length; i++ )
                   {
                    prms_fields[ i ] = ( String )_prms.elementAt( i );
                    }

                   dset.setUpdateParams( prms_fields );

                   dset.createUpdatePreparedStatement( dstore.getDACConnection(), (String)_prms.elementAt( _prms.size() - 1) );
                  }

                  paramList = oQueryBuilder.resolveData( dset.getUpdateParams(), item, bind );
                  }
                }
                dac.setResult( "" + dset.updateRow( paramList ));
               }
               else
               {
                String query = oQueryBuilder.buildQuery( bind, dset.getExecuteUpdateQuery(item.getSourceFields(),
                                                                                       item.getSourceValues(),
                                                                                       item.getDestinationFields(),
                                                                                       item.getDestinationValues(),
                                                                                       item.extArgument ), item );
                dac.setResult( "" + dset.updateRow( query, item, dscontexts ) );
              }
            }
            }
            break;
          }

          default:
          {
            // Thrown inside the try, so it is caught below, logged, triggers rollback and is
            // rethrown wrapped with code -1905.
            String msg = "Requested service is not supported in this version\n" +
                              "Unknwon DataAction type id: '" + item.type + "'";
            throw new OZCPException( 10903000, msg );
          }
        }

        // Cleared so the data set holds no current item between actions.
        dset.setCurrentDataActionElement( null );
      }

      // Commit runs only after every item succeeded, in the order the stores were first used. An
      // OnTransactionCommit script that reports handling replaces the commit; otherwise the
      // delegate and/or the store commits under the same rule as the actions.
      for( int i = 0; i < dblist.size(); i++ )
      {
        dstore = ( OZAbstractDataStore )dblist.elementAt( i );

        boolean bScriptExecute = false;

        try
        {
          if( bScript )
          {
            bScriptExecute = dstore.getDataModule().getScriptModule().executeScriptEvent( 2004, dstore.getName(), dstore );
          }
        }
        catch( OZJavaScriptException ex )
        {
          cat.error( "<" + dstore.getName() + "> Java Script Data Store OnTransactionCommit error :" + ex.getMessage() );
        }

        if( bScriptExecute )
        {
          dac.setResult( ( String )( dstore.getDataModule().getScriptModule().getEventResult() ) );
        }
        else
        {
          if( dstore.useDelegate() )
            dac.setResult( dstore.getDelegate().commit() );

          if( !dstore.useDelegate() || dstore.enableSetDAC() )
            dac.setResult( dstore.commit() );
        }
      }

      // Written only on full success; on failure the caller gets an exception instead of a
      // response.
      dac.write( dos );
    }
    catch( Exception ex )
    {
      // Every store in dblist is rolled back, so if the failure comes during a later store's
      // commit or while writing the response, rollback is also called on stores whose commit
      // already ran.
      cat.error( "Exception occured during fetching", ex );

      try
      {
        boolean bScriptExecute = false;

        for( int i = 0; i < dblist.size(); i++ )
        {
          OZAbstractDataStore dstore = ( OZAbstractDataStore )dblist.elementAt( i );

          bScriptExecute = false;

          try
          {
            if( bScript )
            {
              bScriptExecute = dstore.getDataModule().getScriptModule().executeScriptEvent( 2005, dstore.getName(), dstore );
            }
          }
          catch( OZJavaScriptException ex1 )
          {
            cat.error( "<" + dstore.getName() + "> Java Script Data Store OnTransactionRollback error :" + ex1.getMessage() );
          }

          if( bScriptExecute )
          {
            // A handled OnTransactionRollback script replaces the built-in rollback; its result is
            // read but not sent, since no response is written on failure.
            dstore.getDataModule().getScriptModule().getEventResult();
          }
          else
          {
            if( dstore.useDelegate() )
              dstore.getDelegate().rollback();

            if( !dstore.useDelegate() || dstore.enableSetDAC() )
              dstore.rollback();
          }
        }
      }
      catch( Exception cpex )
      {
        // A failure while rolling back is reported with both messages joined and the rollback
        // error as cause; otherwise the original exception is wrapped with code -1905.
        throw ExceptionFactory.createCPException( -1905, ex.getMessage() + ": " + cpex.getMessage(), cpex );
      }

      throw ExceptionFactory.createCPException( -1905, ex.getMessage(), ex );
    }
    finally
    {
      // Runs on success and failure alike: the OnFinishDataAction event fires and the script
      // module is released, then delegates are closed, prepared statements of all the module's
      // data sets are released and pooled connections are returned.
      try
      {
        if( bScript )
        {
          bind.getScriptModule().executeScriptEvent( 1005, bind.getName(), bind );
          bind.getScriptModule().release();
        }
      }
      catch( OZJavaScriptException ex )
      {
        cat.error( "<" + bind.getName() + "> Java Script Data Module OnFinishDataAction error :" + ex.getMessage() );
      }

      for( int i = 0; i < dblist.size(); i++ )
      {
        OZAbstractDataStore dstore = ( OZAbstractDataStore )dblist.elementAt( i );

        if( dstore.useDelegate() )
          dstore.getDelegate().close();
      }

      Vector datasets = null;

      if( bind != null )
      {
        datasets = bind.getDataSets();

        for( int i = 0; i < datasets.size(); i++ )
        {
          OZAbstractDataSet oDataSet = ( OZAbstractDataSet )datasets.elementAt( i );
          oDataSet.releasePreparedStatement();
        }
      }

      // The cast matches createConnectionManager, which builds a StoredPoolManager exactly when
      // the server is not bare standalone.
      if( conMgr != null && !OZServer.isBareStandAlone )
      {
        ( ( StoredPoolManager )conMgr ).releaseAll();
      }

      setDBConns( bind );
    }
  }

  /**
   * A bare standalone server uses the shared pool directly; otherwise the pool is wrapped so
   * connections taken during this request can be released together in fetchMessage's finally
   * block.
   */
  private DBConnectionManager createConnectionManager()
  {
    if( OZServer.isBareStandAlone )
      return PoolManager.getInstance( null, null );

    return new StoredPoolManager( PoolManager.getInstance( null, null ));
  }

  /**
   * Loads the module definition named by object_name and object_type through the query builder,
   * and records its normalized name/type path as the ODI filename.
   */
  private OZDataModuleImpl bindDataModule( Object sessionID, AbstractQueryBuilder builder, String object_type, String object_name )
                                                  throws OZBindException, OZRepositoryException
  {
    OZDataModuleImpl bind = ( OZDataModuleImpl )builder.loadDataModule( sessionID, object_type, object_name );
    bind.setODIFilename( oz.util.archive.PathNormalizer.normalize(object_name+"/"+object_type)  );

    return bind;
  }

  /**
   * Copies each request attribute into the module's parameter set, keyed by name. The Parameter
   * array keeps the raw value, while the returned map and the parameter set fields hold the value
   * after server-side decryption. Fields the parameter set lacks are created as new
   * OZParameterField instances, so every attribute is represented.
   */
  private OZMap fillParameters( OZDataModuleImpl bind, DBConnectionManager conMgr, OZAttributeList attrs, HttpServlet servlet, HttpServletRequest request )
                                                                                                    throws OZBindException
  {

    int cnt = 0;

    OZMap locals = new OZMap();

    // With no attributes the arrays are empty and the parameter set receives no fields.
    cnt = attrs.getLength();

    Parameter[] parameters = new Parameter[ cnt ];

    String pfilter;

    OZDataSet oDataSet = bind.getParameterSet();
    OZAbstractField[] ozFields = new OZAbstractField[cnt];

    for( int i = 0; i < cnt; i++ )
    {
      parameters[ i ] = new Parameter( attrs.getName( i ), attrs.getValue( i ));

      pfilter = attrs.getValue( i );

      // 서버 사이드 암호화 처리
      if( pfilter.toLowerCase().startsWith( "[encryptedforserver]." ) )
      {
        // The prefix test ignores case: '[EncryptedForServer].abc' decrypts 'abc', and a
        // '[utf-8].' after the first prefix selects the decrypt variant called with true on the
        // rest.
        if( pfilter.toLowerCase().startsWith( "[encryptedforserver].[utf-8]." ) )
          pfilter = ParamCipher.decrypt( pfilter.substring( "[encryptedforserver].[utf-8].".length() ),true );
        else
          pfilter = ParamCipher.decrypt(  pfilter.substring( "[encryptedforserver].".length() ) );
      }

      locals.put( attrs.getName( i ), pfilter );

      ozFields[i]  = (OZAbstractField)oDataSet.getField(attrs.getName( i ));

      if(ozFields[i] == null) {
        ozFields[i] = new OZParameterField();
        ozFields[i].setFieldName(attrs.getName( i ));
      }
      ozFields[i].setValue(pfilter);
      ozFields[i].setFieldType(ozFields[i].getFieldType());

    }

    // All fields are installed at once, after decryption, so scripts and queries see the decrypted
    // values.
    oDataSet.SetDataFields(ozFields);
    oDataSet.SetState( 2 );


    // The servlet and request are kept on the module for use during the actions; request may be
    // null, as fetchMessage allows.
    bind.setParameter( parameters );
    bind.setDBConnMgr( conMgr );


    bind.http_servlet = servlet;
    bind.http_request = request;
    return locals;
  }
}
