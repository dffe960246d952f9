/*
 * Binds one data set's rows from a JDBC result set, wrapped in OZResultSet, into the module's
 * intermediate data set buffers. It has several modes: whole-set binding with per-row detail sets,
 * batch binding, streamed real-time report and application binding, and one-row shadow conversion.
 * Subclasses supply the query through getResultSet and free it through releaseResultSet, and each
 * bind method first lets script event 3003 supply the result set, falling back to getResultSet
 * when none was obtained. The bind, batch and both real-time methods, once past any invalid-set
 * check, run startBind, fill rows, call endup and endBind, then in finally fire script event 3007,
 * release the result set and return any pooled connection held in ozconn. getOZResultSet caches
 * one cursor in ozrst and resets the shadow buffers that bindORGRealTimeForShadow reuses, so the
 * next shadow conversion starts from fresh buffers.
 */
package oz.dm.meta;

import com.ralreto.jdbc.OZResultSet;

import java.io.IOException;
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
import oz.script.js.OZJSResultSet;

/**
 * ResultSet 대신 OZResultSet을 사용하여 데이터를 바인드하는 데이터셋.
 */
public abstract class OZRSDataSet2 extends OZAbstractDataSet
{
    /**
     * The constructor is protected and the class abstract, so instances come only from subclasses
     * that implement getResultSet and releaseResultSet.
     */
    protected OZRSDataSet2() { }

    /**
     * 바인드에 사용할 ResultSet을 얻는다.
     *
     *@param     dataModule 바인드 모듈
     *@return    SQL결과를 돌려주는 ResultSet객체
     */
    public abstract ResultSet getResultSet(IDataModule dataModule)
    throws OZBindException;

    /**
     * 바인드 모듈의 ResultSet을 OZResultSet으로 감싸 첫 행으로 이동한다.
     * 이미 얻은 OZResultSet이 있으면 그것을 돌려준다.
     *
     *@param shadowStore 결과의 끝 여부를 기록할 섀도 데이터 저장소
     * @throws oz.dm.OZBindException
     */
    @Override
    public OZResultSet getOZResultSet(OZShadowDataStore shadowStore) throws OZBindException {
        // The wrapped OZResultSet is cached in ozrst, so repeated calls return the same cursor
        // without a new query; releaseOZResultSet, or a failure while opening it, clears it for
        // the next fetch.
        if (ozrst != null) {
            return ozrst;
        }

        // Dropping the reused shadow buffers makes the next bindORGRealTimeForShadow call create a
        // fresh IDataSet and convert with a new ConvertI2HC, instead of closing and refilling the
        // previous HCDataSet.
        hcdsForShadowRealTime = null;
        idsForShadowRealTime = null;

        OZDataModule dataModule = getDataModule();
        startBind();

        try {
            // The query runs on the data module's bind module, not on a caller argument; if
            // getResultSet throws OZBindException it propagates with ozrst still null, so a later
            // call tries again.
            ozrst = new OZResultSet(getResultSet(dataModule.getBindModule()));

            // Field discovery must happen before the cursor moves, so the column list is taken
            // from the result set as returned by the query.
            if (dynamicFieldInfo)
                makeDataFieldsFromResultSet(ozrst);

            // The cursor is always advanced once, so the caller receives it positioned on the
            // first row. When the shadow store is not yet marked ended, an empty result marks it
            // ended; when it is already ended, the result of next() is ignored and the flag stays
            // true.
            if (shadowStore.isEndUp() == false) {
                shadowStore.setEndUp(ozrst.next() ? false : true);
            } else {
                ozrst.next();
            }
        } catch (SQLException sqlex) {
            // ozrst is non-null here only when the failure came after wrapping, from field
            // discovery or the first next(); it is released and cleared so the cache never keeps a
            // cursor whose opening failed.
            if (ozrst != null) {
                releaseResultSet(ozrst);
                ozrst = null;
            }
            String sqlstring = "Fail to read data.";
            cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(),
                    sqlstring), sqlex);

            // The SQL error is logged with the ODI file name and set name, then rethrown as bind
            // error 10101006 carrying the original exception.
            throw ExceptionFactory.createBindException(10101006,
                    getName(), sqlstring, sqlex);
        }
        return ozrst;
    }

    /**
     * ResultSet의 자원을 해제한다.
     *
     *@param rs SQL 처리의 명령 결과값 (ResultSet)
     */
    public abstract void releaseResultSet(ResultSet rs);

    /**
     * OZResultSet의 자원을 해제하고 보관 중인 OZResultSet을 비운다.
     *
     *@param ozrst 해제할 OZResultSet
     */
    @Override
    public void releaseOZResultSet(OZResultSet ozrst) throws OZBindException {
        // A null argument does nothing. Otherwise the argument is released and the cached field is
        // cleared, even when the argument is a different cursor, so the next getOZResultSet opens
        // a new result set.
        if (ozrst != null) {
            releaseResultSet(ozrst);
            this.ozrst = null;
        }
    }

    /**
     * ResultSet의 데이터를 IDataSet 버퍼에 기록하고 상세 데이터셋을 바인드한다.
     *
     *@param dataModule 바인드 모듈
     */
    @Override
    public void bind(IDataModule dataModule) throws OZBindException {
        OZDataModule om = getDataModule();
        // A set the module reports as invalid is skipped before startBind, so no buffer is made,
        // no script event fires and nothing is released for it.
        if (om.IsInvalidSet(name))
            return;

        startBind();
        OZResultSet rs = null;
        // rowCount counts written rows only; it feeds the row cap and the debug message.
        int rowCount = 0;
        try {
            // A pivoting set resets the state of its source to 0 before each bind.
            if (this instanceof OZPivotingSet) {
                ((OZPivotingSet)this).source.setState(0);
            }

            // If the 3003 script handler returns true, its event result is cast to OZJSResultSet.
            // Any failure there, including a result of another type, is logged and either raised
            // as bind error 25001000 or, when the module ignores script errors, leaves rs null so
            // the query below is used.
            if (((OZDataModuleImpl) om).fireScriptEvent(3003, this) == true) {
                OZJSResultSet ozjsrt = null;
                try {
                    ozjsrt = (OZJSResultSet) om.getScriptModule().getEventResult();
                    rs = new OZResultSet(ozjsrt.getResultSet());
                } catch (Throwable e) {
                    String errStr = "<" + getName() + "> Java Script Data Set JSResultSet error :" + e.getMessage();
                    cat.error(errStr, e);
                    if (om.isIgnoreJavaScriptError() == false) {
                        throw ExceptionFactory.createBindException(25001000, getName(), e.getMessage());
                    }
                }
            }

            // rs is null here when no script supplied a result set or the script failed while
            // script errors are ignored.
            if (rs == null) {
                rs = new OZResultSet(getResultSet(dataModule));
            }

            // Timing starts after the result set is obtained, so the logged elapsed time covers
            // field discovery and row filling, not the time spent in getResultSet.
            long ts = System.currentTimeMillis();

            // With dynamic field info the dataFields array is rebuilt from the result set's
            // columns; this must run before tsiz is read from dataFields.length below.
            if (dynamicFieldInfo) {
                makeDataFieldsFromResultSet(rs);
            }

            // set the request parameter
            IDataSetGrp idata = GetIDataSetGrp(dataModule);
            IDataSet sds = GetIDataSet();
            // Request parameters are applied to the buffer before any row is written to it.
            setRequest((OZDataModuleImpl) om, sds);

            sds.SetMetaSet(idata.GetMetaSet());
            // The output stream comes from the bind module, chosen by the group's hidden flag and
            // this set's name.
            sds.SetOutputStream(dataModule.GetOutputStream(idata.GetHidden(), this.name));
            sds.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

            OZDataSet[] ds = getDetailSets();
            final int tsiz = dataFields.length;
            final int dsiz = ds.length;

            // The service type is checked once per bind and decides for every row whether
            // calculated fields are appended.
            boolean xmlOutput = "XML".equals(getDataModule().getServiceType());

            // A maxRow of 0 means no limit. Otherwise the check runs after next() has already
            // moved the cursor, so with maxRow 3 the fourth row is fetched but not written, and
            // the loop ends with rowCount 3.
            while (rs.next()) {
                if (maxRow != 0 && rowCount >= maxRow) {
                    break;
                }
                rowCount++;

                Object metaValue = null;
                // Each row opens with SetStartPosition and closes with sds.next(); between them
                // fields are written in dataFields order.
                sds.SetStartPosition();
                for (int i = 0; i < tsiz; i++) {
                    final Object item =
                            sds.fillData(rs,
                                    dataFields[i].getFieldName(),
                                    dataFields[i].getFieldType(),
                                    dataFields[i].isDecrypt);
                    // The written value is also stored on the field, so each field holds the
                    // current master row's value while the detail sets below bind.
                    dataFields[i].setValue(item);
                }

                // Calculated fields are appended to each row only for the XML service type, using
                // their web service value rather than a column of rs.
                if (xmlOutput == true) {
                    final int calsiz = calcFields.length;
                    for (int i = 0; i < calsiz; i++) {
                        sds.fillData(calcFields[i].getWebServiceValue(),
                                calcFields[i].getFieldName(),
                                calcFields[i].getFieldType(),
                                calcFields[i].isDecrypt);
                    }
                }
                sds.next();

                // Each detail set is bound in full once per master row, after that master row has
                // been closed by sds.next().
                for (int i = 0; i < dsiz; i++) {
                    ds[i].bind(dataModule);
                }
            } // end while..

            // make finished
            sds.endup();
            endBind(sds);
            idata.AddDataSet(sds);

            if (cat.isDebugEnabled()) {
                cat.debug("<" + getDataModule().getODIFilename() + " Set Name : "
                        + getName() + ", " + rowCount + formatElapsed(ts) + "> data-binding complete.");
            }

        } catch (SQLException sqlex) {
            // Both catches log with the ODI file name and rethrow as bind exceptions: 10101006 for
            // read failures, 10101007 for failures writing the buffer.
            String sqlstring = "Fail to read data.";
            cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(),
                    sqlstring), sqlex);

            throw ExceptionFactory.createBindException(10101006,
                    getName(), sqlstring, sqlex);

        } catch (IOException ioex) {
            String sqlstring = "Occured I/O error for writing data to a buffer.";
            cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(),
                    sqlstring), ioex);

            throw ExceptionFactory.createBindException(10101007,
                    getName(), sqlstring, ioex);

        } finally {
            // The nested finally releases the result set even if the closing script event 3007
            // throws; the connection is returned to the pool after both.
            try {
                ((OZDataModuleImpl) om).fireScriptEvent(3007, this);
            } finally {
                if (rs != null) {
                    releaseResultSet(rs);
                }
            }

            // 사용 중인 연결이 있으면 풀에 반환한다.
            if (ozconn != null) {
                // Pool and connection are both cleared, so a later bind on this object cannot
                // return the same connection twice.
                connpool.releaseConnection(ozconn);
                connpool = null;
                ozconn = null;
            }
        }
    }

    /**
     * 배치 어플리케이션용으로 ResultSet의 데이터를 IDataSet 버퍼에 기록한다.
     *
     *@param dataModule 바인드 모듈
     */
    @Override
    public void BindBatchApplication(IDataModule dataModule) throws OZBindException {
        // Unlike bind, this path has no invalid-set check, no pivot reset, no meta set, no detail
        // sets, and does not store values on dataFields; it writes only this set's own rows.
        startBind();
        OZResultSet rs = null;
        try {
            if (((OZDataModuleImpl) this.getDataModule()).fireScriptEvent(3003, this) == true) {
                OZJSResultSet ozjst = null;
                try {
                    ozjst = (OZJSResultSet) getDataModule().getScriptModule().getEventResult();
                    rs = new OZResultSet(ozjst.getResultSet());
                } catch (Throwable e) {
                    String errStr = "<" + getName() + "> Java Script Data Set JSResultSet error :" + e.getMessage();
                    // Here the script error is logged without its stack trace, then handled as in
                    // bind: raised as 25001000 unless script errors are ignored.
                    cat.error(errStr);
                    if (getDataModule().isIgnoreJavaScriptError() == false) {
                        throw ExceptionFactory.createBindException(25001000, getName(), e.getMessage());
                    }
                }
            }

            // The query fallback works as in bind: getResultSet runs only when the script gave no
            // result set.
            if (rs == null) {
                rs = new OZResultSet(getResultSet(dataModule));
            }

            long ts = System.currentTimeMillis();

            if (dynamicFieldInfo) {
                makeDataFieldsFromResultSet(rs);
            }

            // set the request parameter
            IDataSetGrp idata = GetIDataSetGrp(dataModule);
            IDataSet sds = GetIDataSet();
            setRequest((OZDataModuleImpl) getDataModule(), sds);
            sds.SetOutputStream(dataModule.GetOutputStream(idata.GetHidden(), this.name));
            sds.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

            int rowCount = 0;
            final int tsiz = dataFields.length;

            boolean xmlOutput = "XML".equals(getDataModule().getServiceType());

            while (rs.next()) {
                // Same row cap as bind: 0 means unlimited, and the extra fetched row is not
                // written.
                if (maxRow != 0 && rowCount >= maxRow) {
                    break;
                }
                rowCount++;

                sds.SetStartPosition();
                for (int i = 0; i < tsiz; i++) {
                    sds.fillData(rs, dataFields[i].getFieldName()
                            , dataFields[i].getFieldType()
                            , dataFields[i].isDecrypt);
                }

                if (xmlOutput == true) {
                    final int calsiz = calcFields.length;
                    for (int i = 0; i < calsiz; i++) {
                        sds.fillData(calcFields[i].getWebServiceValue(),
                                calcFields[i].getFieldName(),
                                calcFields[i].getFieldType(),
                                calcFields[i].isDecrypt);
                    }

                }
                sds.next();
            }
            // The buffer is closed and ended before being added to the group, the same order as in
            // bind.
            sds.endup();
            endBind(sds);
            idata.AddDataSet(sds);

            if (cat.isDebugEnabled()) {
                cat.debug("<" + getDataModule().getODIFilename() + " Set Name : "
                        + getName() + ", " + rowCount + formatElapsed(ts) + "> data-binding complete.");
            }

        } catch (SQLException sqlex) {
            String sqlstring = "Fail to read data.";
            cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(),
                    sqlstring), sqlex);

            throw ExceptionFactory.createBindException(10101006,
                    getName(), sqlstring, sqlex);
        } catch (IOException ioex) {
            String sqlstring = "Occured I/O error for writing data to a buffer.";
            cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(),
                    sqlstring), ioex);

            throw ExceptionFactory.createBindException(10101007,
                    getName(), sqlstring, ioex);
        } finally {
            // As in bind, the result set is released even when event 3007 throws, and the
            // connection is returned afterwards.
            try {
                ((OZDataModuleImpl) getDataModule()).fireScriptEvent(3007, this);
            } finally {
                if (rs != null) {
                    releaseResultSet(rs);
                }
            }

            // 사용 중인 연결이 있으면 풀에 반환한다.
            if (ozconn != null) {
                connpool.releaseConnection(ozconn);
                connpool = null;
                ozconn = null;
            }
        }
    }

    /**
     * 섀도 실시간 바인드용으로 현재 행 하나를 HCDataSet으로 변환한다.
     *
     *@param rs 현재 행에 위치한 OZResultSet
     *@return 변환된 HCDataSet, 유효하지 않은 데이터셋이면 null
     */
    public HCDataSet bindORGRealTimeForShadow(OZResultSet rs) throws OZBindException {
        OZDataModule dataModule = getDataModule();
        // Returns null for an invalid set without calling startBind or touching the shadow
        // buffers.
        if (dataModule.IsInvalidSet(name)) {
            return null;
        }
        startBind();

        try {
            // The caller must already have positioned rs on a row, as getOZResultSet does; this
            // method reads that row and never calls rs.next().
            if (dynamicFieldInfo) {
                makeDataFieldsFromResultSet(rs);
            }

            // set the request parameter
            IDataSetGrp idata = GetIDataSetGrp(dataModule.getBindModule());
            // The IDataSet is created once and reused across calls until getOZResultSet clears it;
            // its meta set, output stream and zero display option are applied again on every call.
            if (idsForShadowRealTime == null) {
                idsForShadowRealTime = GetIDataSet();
            }
            idsForShadowRealTime.SetMetaSet(idata.GetMetaSet());
            idsForShadowRealTime.SetOutputStream(dataModule.getBindModule().GetOutputStream(idata.GetHidden(), name));
            idsForShadowRealTime.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

            int tsiz = dataFields.length;
            Object metaValue = null;
            idsForShadowRealTime.SetStartPosition();
            // Field values are stored on dataFields as in bind, so they reflect the row just
            // converted.
            for (int i = 0; i < tsiz; i++) {
                final Object item = idsForShadowRealTime.fillData(rs,
                                dataFields[i].getFieldName(),
                                dataFields[i].getFieldType(),
                                dataFields[i].isDecrypt);
                dataFields[i].setValue(item);
            }

            // Each call writes exactly one row, then closes the row with next() and the buffer
            // with endup, producing a one-row set.
            idsForShadowRealTime.SetRecordInfo(null);
            idsForShadowRealTime.next();
            idsForShadowRealTime.endup();
            endBind(idsForShadowRealTime);

            // The first call converts the buffer into a new HCDataSet named after the group's data
            // set; later calls close the previous HCDataSet and pass it with the refilled buffer
            // to the static Transe, whose result replaces it.
            if (hcdsForShadowRealTime == null) {
                ConvertI2HC c = new ConvertI2HC();
                if (c == null) {
                    throw new IOException ("out of memory");
                }
                hcdsForShadowRealTime = c.Transe(idsForShadowRealTime, dataModule.getBindModule(),
                        idata.GetDataSetName());
            } else {
                ((HCAbstractDataSet) hcdsForShadowRealTime).Close();
                hcdsForShadowRealTime = ConvertI2HC.Transe((HCAbstractDataSet) hcdsForShadowRealTime,
                        idsForShadowRealTime, dataModule.getBindModule());
            }
            return hcdsForShadowRealTime;

        } catch (SQLException sqlex) {
            // Errors are logged and rethrown with the same codes as in bind; no result set is
            // released here, since this method does not own rs.
            String sqlstring = "Fail to read data.";
            cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(),
                    sqlstring), sqlex);

            throw ExceptionFactory.createBindException(10101006,
                    getName(), sqlstring, sqlex);
        } catch (IOException ioex) {
            String sqlstring = "Occured I/O error for writing data to a buffer.";
            cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(),
                    sqlstring), ioex);

            throw ExceptionFactory.createBindException(10101007,
                    getName(), sqlstring, ioex);
        }
    }

    /**
     * 실시간 리포트 입력 데이타 바인드 수행.
     *
     * @throws OZBindException
     */
    @Override
    public void BindRealTimeReport(IDataModule dataModule, OZDataOutputStream fdout) throws OZBindException {
        // The bind type is set to 16 before the invalid-set check, so it changes even when the set
        // is skipped.
        setBindType(16);

        OZDataModule om = getDataModule();
        if (om.IsInvalidSet(name)) {
            return;
        }
        startBind();
        OZResultSet rs = null;
        try {
            // With flush on start, whatever earlier sets wrote to fdout is pushed out before this
            // set's records begin.
            if (this.getFlushOnStart()) {
                fdout.flush();
                cat.info("<" + getDataModule().getODIFilename() + " Set Name : "
                        + getName() + "> Flushed on start of data set binding.");
            }

            // set the request parameter
            IDataSetGrp idata = GetIDataSetGrp(dataModule, fdout);

            // As in bind, a pivoting set resets its source state to 0; the group is already
            // obtained with fdout before the script event fires.
            if (this instanceof OZPivotingSet) {
                ((OZPivotingSet)this).source.setState(0);
            }

            if (((OZDataModuleImpl) getDataModule()).fireScriptEvent(3003, this) == true) {
                OZJSResultSet ozjst = null;
                try {
                    ozjst = (OZJSResultSet) getDataModule().getScriptModule().getEventResult();
                    rs = new OZResultSet(ozjst.getResultSet());
                } catch (Throwable e) {
                    String errStr = "<" + getName() + "> Java Script Data Set JSResultSet error :" + e.getMessage();
                    cat.error(errStr);
                    if (getDataModule().isIgnoreJavaScriptError() == false) {
                        throw ExceptionFactory.createBindException(25001000, getName(), e.getMessage());
                    }
                }
            }

            if (rs == null) {
                rs = new OZResultSet(getResultSet(dataModule));
            }

            long ts = System.currentTimeMillis();

            if (dynamicFieldInfo) {
                makeDataFieldsFromResultSet(rs);
            }

            IDataSet sds = GetIDataSet();
            sds.SetSetID(idata.GetSetIDIndex());
            sds.SetMetaSet(idata.GetMetaSet()); // 메타 집계 정보.

            // A shadow-source set writes its buffer to the module's shadow source stream and also
            // keeps every row in sds; any other set writes to the real-time output stream and only
            // encodes rows, never calling SetStartPosition or next on sds.
            boolean isSource = isShadowSetSource();
            if (isSource) {
                sds.SetOutputStream(dataModule.GetShadowSourceStream(getName()));
            } else {
                sds.SetOutputStream(dataModule.GetRTOutputStream());
            }
            setRequest((OZDataModuleImpl) om, sds);
            sds.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

            int rowCount = 0;
            final int tsiz = dataFields.length;
            OZDataSet[] ds = getDetailSets();
            final int dsiz = ds.length;

            Object metaValue = null;
            // One MemoryOutputStream serves all rows; each row resets it and wraps it in a fresh
            // OZDataOutputStream, so the bytes of one row never carry into the next.
            MemoryOutputStream mos = new MemoryOutputStream();

            boolean xmlOutput = "XML".equals(getDataModule().getServiceType());

            while (rs.next()) {
                if (maxRow != 0 && rowCount >= maxRow) {
                    break;
                }
                rowCount++;

                metaValue = null;
                if (isSource == true) {
                    sds.SetStartPosition();
                }
                mos.reset();
                OZDataOutputStream dos = new OZDataOutputStream(mos);

                // fillDataRealTime encodes each field into dos, and the returned value is stored
                // on the field as in bind.
                for (int i = 0; i < tsiz; i++) {
                    final Object item =
                            sds.fillDataRealTime(dos, rs,
                                    dataFields[i].getFieldName(),
                                    dataFields[i].getFieldType(),
                                    dataFields[i].isDecrypt);
                    dataFields[i].setValue(item);
                }
                if (xmlOutput == true) {
                    final int calsiz = calcFields.length;
                    for (int i = 0; i < calsiz; i++) {
                        sds.fillDataRealTime(dos,
                                calcFields[i].getWebServiceValue(),
                                calcFields[i].getFieldName(),
                                calcFields[i].getFieldType(),
                                calcFields[i].isDecrypt);
                    }
                }

                // size is read before the streams are closed; the buffer is always used with
                // offset 0 and length size, never by its array length.
                int size = mos.size();
                byte[] b = mos.getBuffer();
                mos.close();
                dos.close();

                // For a shadow source the encoded row bytes are also stored in sds as one row.
                if (isSource == true) {
                    sds.fillDataForShadowORG(b, 0, size);
                    sds.next();
                }

                // A visible set sends each row as a record of byte 18, the set id, the byte length
                // and the bytes, and writes the same record to the module's real-time cache. A row
                // of size 0 sends only the nine header bytes, and a hidden set writes neither.
                if (hidden == false) {
                    // 컬럼 데이터 관련.
                    fdout.writeByte(18); // value type
                    fdout.writeInt(sds.GetSetID()); // ds id
                    fdout.writeInt(size); // data length
                    if (size > 0) {
                        fdout.write(b, 0, size);
                    }

                    dataModule.WriteRTCacheByte((byte) 18);
                    dataModule.WriteRTCacheInt(sds.GetSetID());
                    dataModule.WriteRTCacheInt(size);
                    if (size > 0) {
                        dataModule.WriteRTCache(b, 0, size);
                    }

                } // end of if..

                // Detail sets receive the same fdout and stream their records right after this
                // master row's record, so each master record is followed by its detail records.
                for (int i = 0; i < dsiz; i++) {
                    ds[i].BindRealTimeReport(dataModule, fdout);
                } // end for.

            } // end while..

            // After the last row a visible set writes byte 19 and the set id, with no length, to
            // fdout and the cache; this happens even when no row was read.
            if (hidden == false) {
                fdout.writeByte(19); // value type
                fdout.writeInt(sds.GetSetID()); // ds id

                dataModule.WriteRTCacheByte((byte) 19);
                dataModule.WriteRTCacheInt(sds.GetSetID());
            } // end of if..

            // No AddDataSet follows here, since the rows have already been streamed rather than
            // kept for the group.
            sds.endup();
            endBind(sds);

            // The end flush and the row count recorded on the group run only when every row bound
            // without an exception.
            if (this.getFlushOnEnd()) {
                fdout.flush();
                cat.info("<" + getDataModule().getODIFilename() + " Set Name : "
                        + getName() + "> Flushed on end of data set binding.");
            }
            if (cat.isDebugEnabled()) {
                cat.debug("<" + getDataModule().getODIFilename() + " Set Name : "
                        + getName() + ", " + rowCount + formatElapsed(ts) + "> data-binding complete.");
            }
            // 섀도 실시간 처리를 위해 바인드한 행 수를 기록한다.
            idata.rowCountForRealtimeShadow = rowCount;

        } catch (SQLException sqlex) {
            String sqlstring = "Fail to read data.";
            cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(),
                    sqlstring), sqlex);

            throw ExceptionFactory.createBindException(10101006,
                    getName(), sqlstring, sqlex);

        } catch (IOException ioex) {
            String sqlstring = "Occured I/O error for writing data to a buffer.";
            cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(),
                    sqlstring), ioex);

            throw ExceptionFactory.createBindException(10101007,
                    getName(), sqlstring, ioex);

        } finally {
            try {
                ((OZDataModuleImpl) getDataModule()).fireScriptEvent(3007, this);
            } finally {
                if (rs != null) {
                    releaseResultSet(rs);
                }
            }

            // 사용 중인 연결이 있으면 풀에 반환한다.
            if (ozconn != null) {
                connpool.releaseConnection(ozconn);
                connpool = null;
                ozconn = null;
            }
        }
    }

    /**
     * 실시간 어플리케이션 입력 데이타 바인드 수행.
     * 지정한 첫 행 수에 이르면 출력 스트림을 한 번 flush한다.
     *
     *@param dataModule 바인드 모듈
     *@param fdout 실시간 출력 스트림
     */
    @Override
    public void BindRealTimeApplication(IDataModule dataModule, OZDataOutputStream fdout) throws OZBindException {
        // Works like BindRealTimeReport, but with no flush on start or end, no pivot reset, no
        // detail sets and no row count recorded for the shadow; instead it flushes once after a
        // set number of rows.
        setBindType(16);

        OZDataModule om = getDataModule();
        if (om.IsInvalidSet(name)) {
            return;
        }
        startBind();
        OZResultSet rs = null;
        try {
            if (((OZDataModuleImpl) getDataModule()).fireScriptEvent(3003, this) == true) {
                OZJSResultSet ozjst = null;
                try {
                    ozjst = (OZJSResultSet) getDataModule().getScriptModule().getEventResult();
                    rs = new OZResultSet(ozjst.getResultSet());
                } catch (Throwable e) {
                    String errStr = "<" + getName() + "> Java Script Data Set JSResultSet error :" + e.getMessage();
                    cat.error(errStr);
                    if (getDataModule().isIgnoreJavaScriptError() == false) {
                        throw ExceptionFactory.createBindException(25001000, getName(), e.getMessage());
                    }
                }
            }

            // The query fallback runs before the group is obtained here, the reverse of the order
            // in BindRealTimeReport.
            if (rs == null) {
                rs = new OZResultSet(getResultSet(dataModule));
            }

            long ts = System.currentTimeMillis();

            if (dynamicFieldInfo) {
                makeDataFieldsFromResultSet(rs);
            }

            // set the request parameter
            IDataSetGrp idata = GetIDataSetGrp(dataModule, fdout);

            IDataSet sds = GetIDataSet();
            sds.SetSetID(idata.GetSetIDIndex());
            sds.SetMetaSet(idata.GetMetaSet());

            boolean isSource = isShadowSetSource();
            if (isSource == true) {
                sds.SetOutputStream(dataModule.GetShadowSourceStream(getName()));
            } else {
                sds.SetOutputStream(dataModule.GetRTOutputStream());
            }
            setRequest((OZDataModuleImpl) om, sds);
            sds.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

            int rowCount = 0;
            final int tsiz = dataFields.length;
            OZDataSet[] ds = getDetailSets();
            final int dsiz = ds.length;
            // A per-set concurrent first row of 0 falls back to the global first-row value from
            // DataBindInfoManager.
            final int first = getConcurrentFirstRow() == 0 ? DataBindInfoManager.getFirstRow() : getConcurrentFirstRow();

            Object metaValue = null;
            MemoryOutputStream mos = new MemoryOutputStream();

            boolean xmlOutput = "XML".equals(getDataModule().getServiceType());

            while (rs.next()) {
                // rowCount is incremented at the end of the loop here, but the cap works as in
                // bind: with maxRow 3, three rows are written and the fourth fetched row is
                // dropped.
                if (maxRow != 0 && rowCount >= maxRow) {
                    break;
                }
                metaValue = null;
                if (isSource == true) {
                    sds.SetStartPosition();
                }
                mos.reset();
                OZDataOutputStream dos = new OZDataOutputStream(mos);

                for (int i = 0; i < tsiz; i++) {
                    final Object item =
                            sds.fillDataRealTime(dos, rs,
                                    dataFields[i].getFieldName(),
                                    dataFields[i].getFieldType(),
                                    dataFields[i].isDecrypt);
                    dataFields[i].setValue(item);
                }
                if (xmlOutput) {
                    final int calsiz = calcFields.length;
                    for (int i = 0; i < calsiz; i++) {
                        sds.fillDataRealTime(dos,
                                calcFields[i].getWebServiceValue(),
                                calcFields[i].getFieldName(),
                                calcFields[i].getFieldType(),
                                calcFields[i].isDecrypt);
                    }
                }

                int size = mos.size();
                byte[] b = mos.getBuffer();
                mos.close();
                dos.close();

                // Rows are stored in sds only for a shadow source, exactly as in
                // BindRealTimeReport.
                if (isSource == true) {
                    sds.fillDataForShadowORG(b, 0, size);
                    sds.next();
                }

                // Row records use the same byte 18 layout as BindRealTimeReport and are mirrored
                // to the real-time cache; a hidden set writes none.
                if (hidden == false) {
                    fdout.writeByte(18); // value type
                    fdout.writeInt(sds.GetSetID()); // ds id
                    fdout.writeInt(size); // data length
                    if (size > 0) {
                        fdout.write(b, 0, size);
                    }

                    dataModule.WriteRTCacheByte((byte) 18);
                    dataModule.WriteRTCacheInt(sds.GetSetID());
                    dataModule.WriteRTCacheInt(size);
                    if (size > 0) {
                        dataModule.WriteRTCache(b, 0, size);
                    }

                } // end of if..

                // The flush fires only when the count equals first exactly, so at most once: with
                // first 100, right after the 100th row is written. If first is 0 or less, or
                // larger than the number of rows bound, this method never flushes fdout.
                if (++rowCount == first) {
                    fdout.flush();
                    cat.debug("<" + getDataModule().getODIFilename() + " Set Name : "
                            + getName() + ", " + first + "> first flush");
                }
            } // end while..

            // The closing byte 19 record is written as in BindRealTimeReport, even for an empty
            // result.
            if (hidden == false) {
                fdout.writeByte(19); // value type
                fdout.writeInt(sds.GetSetID()); // ds id

                dataModule.WriteRTCacheByte((byte) 19);
                dataModule.WriteRTCacheInt(sds.GetSetID());
            } // end of if..

            sds.endup();
            endBind(sds);
            if (cat.isDebugEnabled()) {
                cat.debug("<" + getDataModule().getODIFilename() + " Set Name : "
                        + getName() + ", " + rowCount + formatElapsed(ts) + "> data-binding complete.");
            }
        } catch (SQLException sqlex) {
            String sqlstring = "Fail to read data.";
            cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(),
                    sqlstring), sqlex);

            throw ExceptionFactory.createBindException(10101006,
                    getName(), sqlstring, sqlex);
        } catch (IOException ioex) {
            String sqlstring = "Occured I/O error for writing data to a buffer.";
            cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(),
                    sqlstring), ioex);

            throw ExceptionFactory.createBindException(10101007,
                    getName(), sqlstring, ioex);
        } finally {
            try {
                ((OZDataModuleImpl) getDataModule()).fireScriptEvent(3007, this);
            } finally {
                if (rs != null) {
                    releaseResultSet(rs);
                }
            }

            // 사용 중인 연결이 있으면 풀에 반환한다.
            if (ozconn != null) {
                connpool.releaseConnection(ozconn);
                connpool = null;
                ozconn = null;
            }
        }
    }

    /**
     * Builds the suffix placed right after the row count in the debug message: rowCount 42 with 15
     * ms elapsed gives 42rows, 15msec.
     */
    private String formatElapsed(long st) {
        long ts = System.currentTimeMillis();
        return "rows, " + (ts - st) + "msec";
    }
}
