/*
 * Binds the rows of named result sets from a multi-set data store into intermediate data sets, in
 * several modes: buffered bind, real-time report and application streaming, batch binding, and
 * single-row shadow conversion. Each top-level path fetches the result set stored under the set's
 * own name through getResultSet. It copies every row's data fields, plus web-service calc fields
 * when the module's service type is "XML", into an IDataSet, then hands the finished set to its
 * group or streams it. Master-detail nesting is driven per master row: the row's zero-based index
 * and the detail position select a detail result set, which the matching bindWithResultSet
 * overload binds recursively. getOZResultSet keeps one result set in ozrst until
 * releaseOZResultSet clears it, and bindORGRealTimeForShadow rebuilds hcdsForShadowRealTime from
 * that cursor one row at a time.
 */
package oz.dm.meta;

import com.ralreto.jdbc.OZResultSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import oz.Helper;
import oz.dm.MemoryOutputStream;
import oz.dm.OZBindException;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCDataSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.framework.config.DataBindInfoManager;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.ExceptionFactory;
import oz.uds.OZMSIResultSet;
import oz.uds.OZMultiSetDataStore;

public class OZMSIDataSet extends OZAbstractDataSet {

  /**
   * Multi-set store taken from the data store on each getResultSet call; it is overwritten every
   * time, so it holds whichever store served the latest request.
   */
  protected OZMultiSetDataStore store;

  /**
   * The cast requires dataStore to be an OZMSIDataStore; callers in this class pass the set's own
   * name, so each data set reads the result set kept under its name.
   */
  public OZMSIResultSet getResultSet(String sql) {
    store = ((OZMSIDataStore)dataStore).getMSDS();
    return(store.getResultSet(sql));
  }

  public OZResultSet getOZResultSet()
  throws OZBindException {
    // Wraps the result set named after this set in an OZResultSet, the form that fillData reads
    // from.
    return new OZResultSet(getResultSet(getName()));
  }

  /**
   * Copies the detail sets into a typed array sized to their count, so an empty list gives a
   * zero-length array rather than null; every element must be an OZMSIDataSet for the copy to
   * succeed.
   */
  public OZMSIDataSet[] getMSIDetailSets() {
    OZMSIDataSet[] arrDetailSets = new OZMSIDataSet[detailSets.size()];
    detailSets.copyInto(arrDetailSets);
    return arrDetailSets;
  }

  public void debugInfo(PrintStream srcOut) {}

  @Override
  public void init() throws OZBindException {
  }

  @Override
  public void close() {
  }

  @Override
  public void dummyBind(IDataModule module) {
    // Registers the set with its group and ends an IDataSet without reading any rows, so the set
    // exists in output even though no data was fetched; the state is then set to 2.
    GetIDataSetGrp(module);
    GetIDataSet().endup();
    state = 2;
	if(cat.isDebugEnabled())
		cat.debug("<" + this.getDataModule().getODIFilename() + " Set Name : " + this.getName() + "> Dummy bind complete.");
    OZMSIDataSet[] ozdataset = this.getMSIDetailSets();
    if(ozdataset == null) ozdataset = new OZMSIDataSet[0];
    // Detail sets still at state 0 and not marked invalid are dummy-bound recursively with the
    // same module, so a detail set that already has a bound state is not visited again.
    for(int i=0; i<ozdataset.length; i++) {
      if(ozdataset[i].getState() == 0 && !this.getDataModule().IsInvalidSet(ozdataset[i].getName()))
        ozdataset[i].dummyBind(module);
    }
  }

  @Override
  public void bind(IDataModule module)
  throws OZBindException {
    bind(module, null);
  }

  public void bind(IDataModule module, int[] ruleKeys)
  throws OZBindException {
    // Sets the data module marks invalid are skipped before startBind, so nothing is written and
    // no group entry is added for them.
    if(this.getDataModule().IsInvalidSet(name))
      return;
    this.startBind();
    OZMSIResultSet rst = null;
    String errMsg = null;

    try {
      rst = this.getResultSet(getName());
      OZResultSet pzrst = new OZResultSet(rst);
      long startTime = System.currentTimeMillis();

      // With dynamic field info, dataFields is rebuilt from the result set's columns before
      // fieldCnt is read below, so the field loop matches the current columns.
      if(dynamicFieldInfo) {
        makeDataFieldsFromResultSet(rst);
      }

      IDataSetGrp idsetg = GetIDataSetGrp(module);
      IDataSet idset = GetIDataSet();
      // Wires the IDataSet to the group's meta set and to an output stream chosen by the group's
      // hidden flag and the set name, then applies the module's decimal-zero option and request
      // data before any row is filled.
      idset.SetMetaSet(idsetg.GetMetaSet());
      idset.SetOutputStream(module.GetOutputStream(idsetg.GetHidden(), getName()));
      idset.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());
      this.setRequest((OZDataModuleImpl)getDataModule(), idset);

      OZMSIDataSet[] ozdataset = this.getMSIDetailSets();
      int rowCnt = 0;
      int fieldCnt = dataFields.length;
      int detailCnt = ozdataset.length;

      // first() is called once before the next() loop on the top-level result set; the detail
      // overloads do not call it on the result sets they receive.
      rst.first();    // start binding

      Object data = null;
	  Object webDataValue = null;
	  boolean isWebService = "XML".equals(this.getDataModule().getServiceType());

      while(rst.next()) {
        // A maxRow of 0 means no limit; otherwise the check runs before rowCnt grows, so with
        // maxRow 100 rows 1 to 100 are bound and the loop exits on fetching the 101st.
        if(maxRow != 0 && rowCnt >= maxRow) break;
        rowCnt++;
        webDataValue = null;
        // Each row starts a fresh position in the IDataSet before its fields are filled, and
        // next() after the fields closes that row.
        idset.SetStartPosition();

        // bind data fields
        for(int i=0; i<fieldCnt; i++) {
          // fillData reads the named column from the wrapped result set, writes it into the
          // IDataSet and returns the value, which is kept on the field so it holds the current
          // row's value.
          data = idset.fillData(pzrst, dataFields[i].getFieldName(), dataFields[i].getFieldType(), dataFields[i].isDecrypt);
          dataFields[i].setValue(data);
        }
		// Only for the "XML" service type, calc fields are appended to the same row after the data
		// fields, filled from each field's web-service value rather than a column.
		if(isWebService) {
			int webFiedCount = calcFields.length;
			for(int i=0; i<webFiedCount; i++) {
				idset.fillData(calcFields[i].getWebServiceValue(), calcFields[i].getFieldName(), calcFields[i].getFieldType(), calcFields[i].isDecrypt);
			}
		}

        idset.next();

        // bind detail data set
        for(int i=0; i<detailCnt; i++) {
          // Detail sets are bound after the master row is closed with next(); rowCnt - 1 turns the
          // 1-based count into a 0-based row index, so the third master row asks for detail list i
          // of row 2.
          ozdataset[i].bindWithResultSet(module, ruleKeys, rst.getDetailResultSet(i, rowCnt - 1));
        }
      }
      idset.endup();
      this.endBind(idset);

      // A set that produced no rows is put back to state 0, which a master's dummyBind treats as
      // not yet bound; the IDataSet is still added to the group.
      if(rowCnt == 0) this.SetState(0);
      idsetg.AddDataSet(idset);

      if(cat.isDebugEnabled()) {
        cat.debug("<" + this.getDataModule().getODIFilename() + " Set Name : " + this.getName() + ", " +
		  rowCnt + formatElapsedTime(startTime) + "> data-binding complete.");
      }

    } catch(SQLException ex) {
      errMsg = "Fail to read data from java.sql.ResultSet.";
      // Read failures are logged with code 10101006 and rethrown as a bind exception under the
      // same code; I/O failures below use 10101007 the same way.
      cat.error(Helper.msg(10101006, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
      throw ExceptionFactory.createBindException(10101006, this.getName(), errMsg, ex);
    } catch(IOException ex){
          errMsg = "Occured I/O error for writing data to a buffer.";
          cat.error(Helper.msg(10101007, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
          throw ExceptionFactory.createBindException(10101007, this.getName(), errMsg, ex);
    } finally {
      // Runs on success and failure alike: the result set is released, and a pooled connection, if
      // one is held, is returned and both references cleared so a later bind on this object does
      // not release it twice.
      if(rst != null) releaseResultSet(rst);
      if(ozconn != null) {
        connpool.releaseConnection(ozconn);
		connpool = null;
        ozconn = null;
      }
    }
  }

  //for master-detail relationship data set. call by bind(..) method.
  //
  public void bindWithResultSet(IDataModule module, int[] ruleKeys, OZMSIResultSet rst)
  throws OZBindException {
    // Detail counterpart of bind: it has no invalid-set check, never calls first(), and reads the
    // result set handed in for one master row; the finally block still releases that result set.
    this.startBind();
    String errMsg = null;

    try {
      OZResultSet pzrst = new OZResultSet(rst);

      long startTime = System.currentTimeMillis();

      if(dynamicFieldInfo) {
        makeDataFieldsFromResultSet(rst);
      }

      IDataSetGrp idsetg = GetIDataSetGrp(module);
      IDataSet idset = GetIDataSet();
      idset.SetMetaSet(idsetg.GetMetaSet());
      idset.SetOutputStream(module.GetOutputStream(idsetg.GetHidden(), getName()));
      idset.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());
      this.setRequest((OZDataModuleImpl)getDataModule(), idset);

      OZMSIDataSet[] ozdataset = this.getMSIDetailSets();
      int rowCnt = 0;
      int fieldCnt = dataFields.length;
      int detailCnt = ozdataset.length;

      Object data = null;

      while(rst.next()) {
        // The row limit applies per call, so maxRow caps the detail rows under each master row,
        // not the total across all masters.
        if(maxRow != 0 && rowCnt >= maxRow) break;
        rowCnt++;
        idset.SetStartPosition();

        // bind data fields
        for(int i=0; i<fieldCnt; i++) {
	      data = idset.fillData(pzrst, dataFields[i].getFieldName(), dataFields[i].getFieldType(), dataFields[i].isDecrypt);
	      dataFields[i].setValue(data);
        }

        idset.next();

        // bind detail data set
        for(int i=0; i<detailCnt; i++) {
          // Like the top-level bind, this call binds the detail set only against the detail list
          // at index i of the current row.
          ozdataset[i].bindWithResultSet(module, ruleKeys, rst.getDetailResultSet(i, rowCnt - 1));
        }
      }
      idset.endup();
      this.endBind(idset);

      // Unlike bind, a detail set with no rows keeps its state; the IDataSet is added to the group
      // on every call, that is, once for each master row that binds it.
      idsetg.AddDataSet(idset);

      if(cat.isDebugEnabled()) {
        cat.debug("<" + this.getDataModule().getODIFilename() + " Set Name : " + this.getName() + ", " +
		  rowCnt + formatElapsedTime(startTime) + "> data-binding complete.");
      }

    } catch(SQLException ex) {
      errMsg = "Fail to read data from java.sql.ResultSet";
      cat.error(Helper.msg(10101006, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
      throw ExceptionFactory.createBindException(10101006, this.getName(), errMsg, ex);
    } catch(IOException ex){
          errMsg = "Occured I/O error for writing data to a buffer.";
          cat.error(Helper.msg(10101007, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
          throw ExceptionFactory.createBindException(10101007, this.getName(), errMsg, ex);
    } finally {
      if(rst != null) releaseResultSet(rst);
      if(ozconn != null) {
        connpool.releaseConnection(ozconn);
		connpool = null;
        ozconn = null;
      }
    }
  }

  @Override
  public void BindRealTimeReport(IDataModule module, OZDataOutputStream stream)
  throws OZBindException {
    // The bind type is set before the invalid-set check, so even a skipped set records it.
    this.setBindType(16);

    if(this.getDataModule().IsInvalidSet(name))
      return;
    this.startBind();
    OZMSIResultSet rst = null;
    String errMsg = null;

    try {

      // With flush-on-start enabled, output already queued on the stream is pushed out before this
      // set's query runs.
      if(getFlushOnStart()) {
        stream.flush();
        cat.info("<" + this.getDataModule().getODIFilename() + " Set Name : " + this.getName() + "> Flushed on start of data set binding.");
      }

      rst = this.getResultSet(getName());
      OZResultSet pzrst = new OZResultSet(rst);
      long startTime = System.currentTimeMillis();


      if(dynamicFieldInfo) {
        makeDataFieldsFromResultSet(rst);
      }

      // The stream-aware group lookup hands out the set ID given to the IDataSet, which tags every
      // row marker written below.
      IDataSetGrp idsetg = GetIDataSetGrp(module, stream);
      IDataSet idset = GetIDataSet();
      idset.SetSetID(idsetg.GetSetIDIndex());
      idset.SetMetaSet(idsetg.GetMetaSet());
      this.setRequest((OZDataModuleImpl)getDataModule(), idset);

      // When this set is the source of a shadow set, the IDataSet writes to the module's shadow
      // source stream for this name; otherwise it writes to the real-time output stream.
      boolean shadowSrcIsMine = isShadowSetSource();
      if(shadowSrcIsMine)
        idset.SetOutputStream(module.GetShadowSourceStream(this.getName()));
      else
        idset.SetOutputStream(module.GetRTOutputStream());

      idset.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

      OZMSIDataSet[] ozdataset = this.getMSIDetailSets();
      int rowCnt = 0;
      int fieldCnt = dataFields.length;
      int detailCnt = ozdataset.length;
      rst.first();    // start binding

      Object data = null;
      // One memory buffer serves all rows: reset() empties it per row and a new OZDataOutputStream
      // is wrapped around it, so each row's bytes are measured on their own.
      MemoryOutputStream memOut = new MemoryOutputStream();
      Object wsDataValue = null;

	  boolean isWebService = "XML".equals(this.getDataModule().getServiceType());
      while(rst.next()) {
        if(maxRow != 0 && rowCnt >= maxRow) break;

        wsDataValue = null;
		// Positioning and next() on the IDataSet happen only for a shadow source, because
		// otherwise the row bytes go straight to the stream below instead of into the IDataSet.
		if(shadowSrcIsMine)	idset.SetStartPosition();
        rowCnt++;

        // bind data fields
        memOut.reset();
        OZDataOutputStream dos = new OZDataOutputStream(memOut);
        for(int i=0; i<fieldCnt; i++) {
          data = idset.fillDataRealTime(dos, pzrst, dataFields[i].getFieldName(), dataFields[i].getFieldType(), dataFields[i].isDecrypt);
          dataFields[i].setValue(data);
        }


        // bind fields for web service
        //
        if(isWebService) {
      		int wsFieldCnt = calcFields.length;
            for(int i=0; i<wsFieldCnt; i++) {
      		    wsDataValue = idset.fillDataRealTime(dos, calcFields[i].getWebServiceValue(), calcFields[i].getFieldName(), calcFields[i].getFieldType(), calcFields[i].isDecrypt);
            }
        }


        // The buffer may be larger than the data written, so only the first size bytes are passed
        // on.
        int size = memOut.size();
        byte[] bArr = memOut.getBuffer();

        memOut.close();
        dos.close();
		if(shadowSrcIsMine) {
			idset.fillDataForShadowORG(bArr, 0, size);
			idset.next();
        }

        // Unless hidden, each row is framed as marker 18, the set ID and the byte count, followed
        // by the bytes when there are any; the same frame is mirrored into the module's real-time
        // cache so both copies stay in step.
        if(!hidden) {
          stream.writeByte(18);
          stream.writeInt(idset.GetSetID());  // row start
          stream.writeInt(size);

          if(size > 0)
            stream.write(bArr, 0, size);

          module.WriteRTCacheByte((byte)18);
          module.WriteRTCacheInt(idset.GetSetID());
          module.WriteRTCacheInt(size);
          if(size > 0)
            module.WriteRTCache(bArr, 0, size);
        }

        // bind detail data set
        for(int i=0; i<detailCnt; i++) {
          // Details are streamed right after their master row's frame, so their frames interleave
          // with the master's in the output.
          ozdataset[i].bindWithResultSet(module, stream, rst.getDetailResultSet(i, rowCnt - 1));
        }
      }
      // After the last row a marker 19 with the set ID follows, mirrored to the cache as well; a
      // hidden set writes no markers at all.
      if(!hidden) {
        stream.writeByte(19);
        stream.writeInt(idset.GetSetID());
        module.WriteRTCacheByte((byte)19);
        module.WriteRTCacheInt(idset.GetSetID());
      }
      idset.endup();
      this.endBind(idset);

      // Flush-on-end runs after the closing marker, so all of this set's frames leave the stream
      // before the method returns.
      if(getFlushOnEnd()) {
        stream.flush();
        cat.info("<" + this.getDataModule().getODIFilename() + " Set Name : " + this.getName() + "> Flushed on end of data set binding.");
      }

      if(cat.isDebugEnabled()) {
        cat.debug("<" + this.getDataModule().getODIFilename() + " Set Name : " + this.getName() + ", " +
		  rowCnt + formatElapsedTime(startTime) + "> data-binding complete.");
      }

      // The row count is stored on the group for later shadow use; rows past maxRow are not
      // counted.
      idsetg.rowCountForRealtimeShadow = rowCnt;
    } catch(SQLException ex) {
      errMsg = "Fail to read data from java.sql.ResultSet.";
      cat.error(Helper.msg(10101006, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
      throw ExceptionFactory.createBindException(10101006, this.getName(), errMsg, ex);
    } catch(IOException ex){
          errMsg = "Occured I/O error for writing data to a buffer.";
          cat.error(Helper.msg(10101007, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
          throw ExceptionFactory.createBindException(10101007, this.getName(), errMsg, ex);
    } finally {
      if(rst != null) releaseResultSet(rst);
      if(ozconn != null) {
        connpool.releaseConnection(ozconn);
		connpool = null;
        ozconn = null;
      }
    }
  }

  //for master-detail relationship data set. call by BindRealTimeReport(..) method.
  //
  public void bindWithResultSet(IDataModule module, OZDataOutputStream stream, OZMSIResultSet rst)
  throws OZBindException {
    // Streaming detail counterpart: rows are always framed and written, with no hidden check and
    // no shadow output, and each row gets its own ByteArrayOutputStream so buf.length is the exact
    // row size.
    this.startBind();
    String errMsg = null;

    try {
      OZResultSet pzrst = new OZResultSet(rst);
      long startTime = System.currentTimeMillis();
      if(dynamicFieldInfo) {
        makeDataFieldsFromResultSet(rst);
      }

      IDataSetGrp idsetg = GetIDataSetGrp(module, stream);
      IDataSet idset = GetIDataSet();
      idset.SetSetID(idsetg.GetSetIDIndex());
      idset.SetMetaSet(idsetg.GetMetaSet());
      // Detail sets always write to the real-time output stream.
      idset.SetOutputStream(module.GetRTOutputStream());
      idset.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());
      this.setRequest((OZDataModuleImpl)getDataModule(), idset);

      OZMSIDataSet[] ozdataset = this.getMSIDetailSets();
      int rowCnt = 0;
      int fieldCnt = dataFields.length;
      int detailCnt = ozdataset.length;

      Object data = null;

      while(rst.next()) {
        if(maxRow != 0 && rowCnt >= maxRow) break;
        rowCnt++;
        byte[] buf = null;

        // bind data fields
        ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
        OZDataOutputStream dos = new OZDataOutputStream(dataOut);

        for(int i=0; i<fieldCnt; i++) {
          data = idset.fillDataRealTime(dos, pzrst, dataFields[i].getFieldName(), dataFields[i].getFieldType(), dataFields[i].isDecrypt);
          dataFields[i].setValue(data);
        }

        buf = dataOut.toByteArray();
        dataOut.close();
        dos.close();

        // Frames match those of BindRealTimeReport; a row whose fields wrote nothing still gets a
        // frame with length 0.
        stream.writeByte(18);
        stream.writeInt(idset.GetSetID());  // row start
        stream.writeInt(buf.length);
        if(buf.length > 0)
          stream.write(buf, 0, buf.length);

        module.WriteRTCacheByte((byte)18);
        module.WriteRTCacheInt(idset.GetSetID());
        module.WriteRTCacheInt(buf.length);
        if(buf.length > 0)
          module.WriteRTCache(buf, 0, buf.length);

        // bind detail data set
        for(int i=0; i<detailCnt; i++) {
          ozdataset[i].bindWithResultSet(module, stream, rst.getDetailResultSet(i, rowCnt - 1));
        }
      }
      // The closing marker is written once per call, so the detail rows under each master row end
      // with their own 19 marker tagged with this set's ID, even when there were no detail rows.
      stream.writeByte(19);
      stream.writeInt(idset.GetSetID());
      module.WriteRTCacheByte((byte)19);
      module.WriteRTCacheInt(idset.GetSetID());
      idset.endup();
      this.endBind(idset);

      if(cat.isDebugEnabled()) {
        cat.debug("<" + this.getDataModule().getODIFilename() + " Set Name : " + this.getName() + ", " +
		  rowCnt + formatElapsedTime(startTime) + "> data-binding complete.");
      }

      idsetg.rowCountForRealtimeShadow = rowCnt;
    } catch(SQLException ex) {
      errMsg = "Fail to read data from java.sql.ResultSet.";
      cat.error(Helper.msg(10101006, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
      throw ExceptionFactory.createBindException(10101006, this.getName(), errMsg, ex);
    } catch(IOException ex){
          errMsg = "Occured I/O error for writing data to a buffer.";
          cat.error(Helper.msg(10101007, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
          throw ExceptionFactory.createBindException(10101007, this.getName(), errMsg, ex);
    } finally {
      if(rst != null) releaseResultSet(rst);
      if(ozconn != null) {
        connpool.releaseConnection(ozconn);
		connpool = null;
        ozconn = null;
      }
    }
  }

  @Override
  public void BindRealTimeApplication(IDataModule module, OZDataOutputStream stream)
  throws OZBindException {
    // Same bind type and invalid-set check as BindRealTimeReport; this path adds an early flush
    // and does not bind detail sets.
    this.setBindType(16);

    if(this.getDataModule().IsInvalidSet(name))
      return;
    this.startBind();
    OZMSIResultSet rst = null;
    String errMsg = null;

    try {
      rst = this.getResultSet(getName());
      OZResultSet pzrst = new OZResultSet(rst);
      long startTime = System.currentTimeMillis();

      if(dynamicFieldInfo) {
        makeDataFieldsFromResultSet(rst);
      }

      IDataSetGrp idsetg = GetIDataSetGrp(module, stream);
      IDataSet idset = GetIDataSet();
      idset.SetSetID(idsetg.GetSetIDIndex());
      idset.SetMetaSet(idsetg.GetMetaSet());
      boolean shadowSrcIsMine = isShadowSetSource();
      if(shadowSrcIsMine)
        idset.SetOutputStream(module.GetShadowSourceStream(this.getName()));
      else
        idset.SetOutputStream(module.GetRTOutputStream());
      this.setRequest((OZDataModuleImpl)getDataModule(), idset);
      idset.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

      OZMSIDataSet[] ozdataset = this.getMSIDetailSets();
      int rowCnt = 0;
      int fieldCnt = dataFields.length;
      int detailCnt = ozdataset.length;
      // row count at which the stream is flushed for the first time
      int li = getConcurrentFirstRow();
      // A per-set first-row value of 0 falls back to the global setting from DataBindInfoManager.
      if(li == 0) {
        li = DataBindInfoManager.getFirstRow();
      }

      Object data = null;
      MemoryOutputStream memOut = new MemoryOutputStream();
      Object wsDataValue = null;

	  boolean isWebService = "XML".equals(this.getDataModule().getServiceType());
      while(rst.next()) {
        // rowCnt is raised only at the end of the loop body here, but the check still sees the
        // count of rows already bound, so maxRow caps rows as in the other paths.
        if(maxRow != 0 && rowCnt >= maxRow) break;

        wsDataValue = null;
        if(shadowSrcIsMine)	idset.SetStartPosition();

        // bind data fields
        memOut.reset();
        OZDataOutputStream dos = new OZDataOutputStream(memOut);
        for(int i=0; i<fieldCnt; i++) {
          data = idset.fillDataRealTime(dos, pzrst, dataFields[i].getFieldName(), dataFields[i].getFieldType(), dataFields[i].isDecrypt);
          dataFields[i].setValue(data);
        }


        // bind fields for web service
        //
        if(isWebService) {
      		int wsFieldCnt = calcFields.length;
            for(int i=0; i<wsFieldCnt; i++) {
      		    wsDataValue = idset.fillDataRealTime(dos, calcFields[i].getWebServiceValue(), calcFields[i].getFieldName(), calcFields[i].getFieldType(), calcFields[i].isDecrypt);
            }
        }


        int size = memOut.size();
        byte[] bArr = memOut.getBuffer();
        memOut.close();
        dos.close();
        if(shadowSrcIsMine) {
			idset.fillDataForShadowORG(bArr, 0, size);
			idset.next();
        }

        if(!hidden) {
          stream.writeByte(18);
          stream.writeInt(idset.GetSetID());  // row start
          stream.writeInt(size);
          if(size > 0)
            stream.write(bArr, 0, size);

          module.WriteRTCacheByte((byte)18);
          module.WriteRTCacheInt(idset.GetSetID());
          module.WriteRTCacheInt(size);
          if(size > 0)
            module.WriteRTCache(bArr, 0, size);
        }

        // rowCnt grows after the row is written, so with li 50 the stream is flushed once, right
        // after the 50th row's frame; if the set has fewer rows than li, no flush happens here.
        if(++rowCnt == li) {
          stream.flush();
          cat.debug("<" + this.getDataModule().getODIFilename() + " Set Name : " + this.getName() + ", " + li + "> first flush");
        }
      }
      // Closing marker and its cache copy, skipped for a hidden set as in BindRealTimeReport.
      if(!hidden) {
        stream.writeByte(19);
        stream.writeInt(idset.GetSetID());
        module.WriteRTCacheByte((byte)19);
        module.WriteRTCacheInt(idset.GetSetID());
      }
      idset.endup();
      this.endBind(idset);

      if(cat.isDebugEnabled()) {
        cat.debug("<" + this.getDataModule().getODIFilename() + " Set Name : " + this.getName() + ", " +
		  rowCnt + formatElapsedTime(startTime) + "> data-binding complete.");
      }

    } catch(SQLException ex) {
      errMsg = "Fail to read data from java.sql.ResultSet.";
      cat.error(Helper.msg(10101006, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
      throw ExceptionFactory.createBindException(10101006, this.getName(), errMsg, ex);
    } catch(IOException ex){
          errMsg = "Occured I/O error for writing data to a buffer.";
          cat.error(Helper.msg(10101007, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
          throw ExceptionFactory.createBindException(10101007, this.getName(), errMsg, ex);
    } finally {
      if(rst != null) releaseResultSet(rst);
      if(ozconn != null) {
        connpool.releaseConnection(ozconn);
		connpool = null;
        ozconn = null;
      }
    }
  }

  @Override
  public void BindBatchApplication(IDataModule module)
  throws OZBindException {
    // Batch path: there is no invalid-set check, no meta set is attached, the field values are not
    // updated with setValue, and only this set's rows are bound before the IDataSet goes to the
    // group.
    this.startBind();
    OZMSIResultSet rst = null;
    String errMsg = null;

    try {
      rst = this.getResultSet(getName());
      OZResultSet pzrst = new OZResultSet(rst);
      long startTime = System.currentTimeMillis();

      if(dynamicFieldInfo) {
        makeDataFieldsFromResultSet(rst);
      }

      IDataSetGrp idsetg = GetIDataSetGrp(module);
      IDataSet idset = GetIDataSet();
      idset.SetOutputStream(module.GetOutputStream(idsetg.GetHidden(), name));
      idset.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());
      this.setRequest((OZDataModuleImpl)getDataModule(), idset);

      int rowCnt = 0;
      int fieldCnt = dataFields.length;
	  boolean isWebService = "XML".equals(this.getDataModule().getServiceType());

      while(rst.next()) {
        if(maxRow != 0 && rowCnt >= maxRow) break;
        rowCnt++;
        idset.SetStartPosition();

        // bind data fields
        for(int i=0; i<fieldCnt; i++) {
          idset.fillData(pzrst, dataFields[i].getFieldName(), dataFields[i].getFieldType(), dataFields[i].isDecrypt);
        }

		if(isWebService) {
			int wsFieldCnt = calcFields.length;
			for(int i=0; i<wsFieldCnt; i++) {
			    idset.fillData(calcFields[i].getWebServiceValue(), calcFields[i].getFieldName(), calcFields[i].getFieldType(), calcFields[i].isDecrypt);
			}
		}

        idset.next();
      }
      idset.endup();
      this.endBind(idset);

      idsetg.AddDataSet(idset);

      if(cat.isDebugEnabled()) {
        cat.debug("<" + this.getDataModule().getODIFilename() + " Set Name : " + this.getName() + ", " +
		  rowCnt + formatElapsedTime(startTime) + "> data-binding complete.");
      }

    } catch(SQLException ex) {
      errMsg = "Fail to read data from java.sql.ResultSet.";
      cat.error(Helper.msg(10101006, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
      throw ExceptionFactory.createBindException(10101006, this.getName(), errMsg, ex);
    } catch(IOException ex){
          errMsg = "Occured I/O error for writing data to a buffer.";
          cat.error(Helper.msg(10101007, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
          throw ExceptionFactory.createBindException(10101007, this.getName(), errMsg, ex);
    } finally {
      if(rst != null) releaseResultSet(rst);
      if(ozconn != null) {
        connpool.releaseConnection(ozconn);
		connpool = null;
        ozconn = null;
      }
    }
  }

  @Override
  public OZResultSet getOZResultSet(OZShadowDataStore ropair)
  throws OZBindException {
    // Returns the cached result set while one is open, so repeated calls share one cursor; only
    // when a new one is fetched are the shadow conversion fields cleared, so the next
    // bindORGRealTimeForShadow starts a fresh HCDataSet.
    if(ozrst != null) return ozrst;
    this.hcdsForShadowRealTime = null;
    this.idsForShadowRealTime = null;

    OZDataModule dmo = this.getDataModule();
    this.startBind();
    String errMsg = null;

    try {
        ozrst = new OZResultSet(getResultSet(getName()));

        if(dynamicFieldInfo) {
          this.makeDataFieldsFromResultSet(ozrst);
        }
        // While the shared pair is not ended, the cursor is moved with first() and advanced once,
        // and end-up is recorded when that yields no row; once ended, a new result set is only
        // advanced.
        if(!ropair.isEndUp()) {
            ozrst.first();
            ropair.setEndUp(!ozrst.next());
        } else
            ozrst.next();
    } catch(SQLException ex) {
        // On a read failure the cached result set is released and cleared, so the next call
        // queries again instead of returning the failed cursor.
        if(ozrst != null) {
            this.releaseResultSet(ozrst);
            ozrst = null;
        }
        errMsg = "Fail to read data from java.sql.ResultSet.";
        cat.error(Helper.msg(10101006, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
        throw ExceptionFactory.createBindException(10101006, this.getName(), errMsg, ex);
    }
    return ozrst;
  }

  @Override
  public void releaseOZResultSet(OZResultSet ozrst)
  throws OZBindException {
      // Clearing the cached field lets the next getOZResultSet call fetch a new result set; it is
      // cleared whichever non-null result set is passed in.
      if(ozrst != null) {
          this.releaseResultSet(ozrst);
          this.ozrst = null;
      }
  }

  /**
   * Binds only the current row of the given result set, without moving its cursor, into an
   * IDataSet, then converts that into the HCDataSet kept in hcdsForShadowRealTime.
   */
  public HCDataSet bindORGRealTimeForShadow(OZResultSet rst)
  throws OZBindException {
    OZDataModule dmo = getDataModule();
    if(dmo.IsInvalidSet(name))
      return null;
    this.startBind();
    String errMsg = null;

    try {
        if(dynamicFieldInfo) {
          makeDataFieldsFromResultSet(rst);
        }

        // The group lookup and output stream come from the data module's bind module rather than
        // from a caller argument.
        IDataSetGrp idsetg = GetIDataSetGrp(dmo.getBindModule());
        IDataSet idset = GetIDataSet();
        idset.SetMetaSet(idsetg.GetMetaSet());
        idset.SetOutputStream(dmo.getBindModule().GetOutputStream(idsetg.GetHidden(), getName()));
        idset.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

        int fieldCnt = dataFields.length;
        Object data = null;

          // bind data fields
          idset.SetStartPosition();
          for(int i=0; i<fieldCnt; i++)
		  {
            data = idset.fillData(rst, dataFields[i].getFieldName(), dataFields[i].getFieldType(), dataFields[i].isDecrypt);
            dataFields[i].setValue(data);
          }
          idset.next();
        idset.endup();
        endBind(idset);
        int cl = idset.GetDataSetType();
        ConvertI2HC cv = new ConvertI2HC();
        if(cv == null) throw new IOException("out of memory");

        // The first conversion builds a new HCDataSet; later ones close the previous HCDataSet and
        // rebuild it with the new row, so the field holds the last bound row.
        if(hcdsForShadowRealTime == null) hcdsForShadowRealTime = cv.Transe(idset, dmo.getBindModule(), idsetg.GetDataSetName());
        else {
          ((HCAbstractDataSet)hcdsForShadowRealTime).Close();
          hcdsForShadowRealTime = ConvertI2HC.Transe((HCAbstractDataSet)hcdsForShadowRealTime, idset, dmo.getBindModule());
        }
        return hcdsForShadowRealTime;

    } catch(SQLException ex) {
      errMsg = "Fail to read data from java.sql.ResultSet.";
      cat.error(Helper.msg(10101006, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
      throw ExceptionFactory.createBindException(10101006, this.getName(), errMsg, ex);
    } catch(IOException ex){
      errMsg = "Occured I/O error for writing data to a buffer.";
      cat.error(Helper.msg(10101007, this.getDataModule().getODIFilename(), this.getName(), errMsg), ex);
      throw ExceptionFactory.createBindException(10101007, this.getName(), errMsg, ex);
    }
  }

  /**
   * Release hook called by every bind path; its body is empty in this class, so the callers'
   * clearing of ozrst is what ends the use of a cached cursor here.
   */
  public void releaseResultSet(ResultSet rst) {
  }

  @Override
  public int getODI_ClassID() {
    return 213;
  }

  @Override
  public int getJavaScriptEventID() {
    return 0;
  }

  /**
   * Builds the tail of the completion log line; a count of 12 with 37 ms elapsed logs ", 12rows,
   * 37msec".
   */
  private String formatElapsedTime(long startTime) {
    return "rows, " + (System.currentTimeMillis() - startTime) + "msec";
  }
}
