/*
 * Binds the user parameters of a data module as a single-row data set named OZParam. Each binding
 * path first skips an invalidated set. linkMasterSet then copies every parameter value from the
 * data module into the OZParameterField array built by endLoading. It fails when a value is
 * missing and turns the NULLMARK value into null. The fields are then wrapped in a result set and
 * written through IDataSet. bind and BindBatchApplication emit to the data module's output stream.
 * The two real-time paths frame the encoded row between markers 18 and 19 on the client stream and
 * repeat the same bytes into the data module's cache.
 */
package oz.dm.meta;

import com.ralreto.jdbc.OZResultSet;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.MemoryOutputStream;
import oz.dm.OZBindException;
import oz.dm.hc.HCDataSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.ExceptionFactory;

public final class OZParameterSet extends OZAbstractDataSet {
	/**
	 * Parameter value that stands for null, matched by exact equals. It is null when NULLMARK is
	 * absent, which disables the substitution.
	 */
	private String nullMark;

	@Override
	public void setAttr(AttributeList atlist) {
		super.setAttr(atlist);

		nullMark = atlist.getValue("NULLMARK");
	}

	@Override
	public void endLoading() {
		// Storing anything but an OZParameterField fails with ArrayStoreException. Every bind path
		// reads these arrays, so endLoading must run before any binding.
		dataFields = new OZParameterField[_dataFlds.size()];
		_dataFlds.copyInto(dataFields);
		calcFields = new OZCalculatedField[_calcFlds.size()];
		_calcFlds.copyInto(calcFields);
	}

	@Override
	public void _write(PrintStream ps) {
		ps.println("  <OZParameterSet> [NAME:" + getName() + "]");
		for (int i = 0; i < dataFields.length; i++)
			dataFields[i]._write(ps);
		ps.println("  </OZPatameterSet>");
	}

	@Override
	public final String getName() {
		// This fixed name matches the "OZParam" string that each bind path passes to IsInvalidSet.
		return "OZParam";
	}

	@Override
	public void bind(IDataModule dm) throws OZBindException {
		// For an invalidated set nothing is bound and no data set is added to the group.
		if (getDataModule().IsInvalidSet("OZParam"))
			return;

		// Values are pushed into the fields before the result set is built over them.
		linkMasterSet();

		IDataSetGrp dsg = GetIDataSetGrp(dm);
		IDataSet cur = GetIDataSet();
		cur.SetOutputStream(dm.GetOutputStream(dsg.GetHidden(), name));
		cur.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

		try {
			OZResultSet ozrs = new OZResultSet(new ParameterResultSet(dataFields));

			cur.SetStartPosition();

			for (int i = 0; i < dataFields.length; i++) {
				// One fillData call per field writes that column of the single row, in field
				// order, passing isDecrypt through.
				cur.fillData(ozrs, dataFields[i].getFieldName(), dataFields[i].getFieldType(), dataFields[i].isDecrypt);
			}
			if ("XML".equals(getDataModule().getServiceType()))
			{
				// Calculated fields are written only for the XML service type, using their
				// web-service value rather than the result set.
				for (int idx = 0; idx < calcFields.length; idx++)
					cur.fillData(calcFields[idx].getWebServiceValue(), calcFields[idx].getFieldName()
							, calcFields[idx].getFieldType(), calcFields[idx].isDecrypt);
			}

			//If "==0", send column's type only to client.
			if (dataFields.length > 0 || calcFields.length > 0)
				cur.next();

			cur.endup();
			endBind(cur);
			dsg.AddDataSet(cur);

			if (cat.isDebugEnabled())
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
						+ "> data-binding complete.");

			if (ozrs != null)
				ozrs.close();

			ozrs = null;

		} catch (SQLException se) {
			// SQLException and IOException are logged with the ODI file name and rethrown as
			// OZBindException codes 10101006 and 10101007.
			String desc = "Fail to read data from User Parameter.";
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(), desc), se);
			throw ExceptionFactory.createBindException(10101006, getName(), desc, se);
		} catch (IOException ie) {
			String desc = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(), desc), ie);
			throw ExceptionFactory.createBindException(10101007, getName(), desc, ie);
		} finally {
			dm = null;
			dsg = null;
			cur = null;
		}
	}

	private void linkMasterSet() throws OZBindException {
		/*Change the value of parameter field which is this list.*/
		for (int i = 0; i < dataFields.length; i++) {
			// Looks up the value by field name; null means the caller never supplied this
			// parameter.
			String tmpValue = getDataModule().getParameterValue(dataFields[i].getFieldName());
			if (tmpValue == null) {
				// One missing parameter aborts the whole bind. Fields earlier in the array keep
				// the values already set.
				String desc = "[Paramter Name : " + dataFields[i].getFieldName() + "] Can't find the user parameter value.";
				cat.error(Helper.msg(10101013, getDataModule().getODIFilename(), getName(), desc));
				throw ExceptionFactory.createBindException(10101013, getName(), desc);
			}

			// Example: with NULLMARK "#NULL#", a supplied "#NULL#" is stored as null, while
			// "#null#" stays as text.
			if (nullMark != null && nullMark.equals(tmpValue)) tmpValue = null;

			dataFields[i].setValue(tmpValue);
		}
	}

	//-------------------------------------------------------------- For Animator
	@Override
	public void BindRealTimeReport(IDataModule dm, OZDataOutputStream os) throws OZBindException {
		// The bind type is set before the invalid-set check, so it stays 16 even when the method
		// returns early.
		setBindType(16);
		if (getDataModule().IsInvalidSet("OZParam"))
			return;

		// startBind is called here and in BindRealTimeApplication; bind makes no such call.
		startBind();

		linkMasterSet();

		try {
			IDataSetGrp dsg = GetIDataSetGrp(dm, os);
			IDataSet cur = GetIDataSet();
			// The set ID comes from the group's running index and is written into both frames
			// below.
			cur.SetSetID(dsg.GetSetIDIndex());
			cur.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

			OZResultSet ozrs = new OZResultSet(new ParameterResultSet(dataFields));

			//------------------------- Not Output figurative setID data to GUI
			MemoryOutputStream mos = new MemoryOutputStream();
			// The row is first encoded into an in-memory buffer so its byte length can be written
			// ahead of the bytes.
			OZDataOutputStream ods = new OZDataOutputStream(mos);

			for (int i = 0; i < dataFields.length; i++) {
				cur.fillDataRealTime(ods, ozrs, dataFields[i].getFieldName(), dataFields[i].getFieldType(),
						dataFields[i].isDecrypt);
			}
			//String inner-code (for reuse of mos in case of XML)
			if ("XML".equals(getDataModule().getServiceType()))
			{
				for (int idx = 0; idx < calcFields.length; idx++)
					cur.fillDataRealTime(ods, calcFields[idx].getWebServiceValue()
							, calcFields[idx].getFieldName(), calcFields[idx].getFieldType(), calcFields[idx].isDecrypt);
			}
			// Frame layout: byte 18, set ID, length, the buffered bytes (skipped when the length
			// is 0), then byte 19 and the set ID again. A 40-byte row goes out as 18, setID, 40,
			// the 40 bytes, 19, setID.
			int size = mos.size();
			byte[] buf = mos.getBuffer();
			os.writeByte(18);
			os.writeInt(cur.GetSetID());
			os.writeInt(size);
			if (size > 0)
				os.write(buf, 0, size);

			os.writeByte(19);
			os.writeInt(cur.GetSetID());

			//for RT Shadow
			dm.WriteRTCacheByte((byte) 18);
			// An identical frame goes to the data module's cache, so the client stream and the
			// cache hold matching bytes.
			dm.WriteRTCacheInt(cur.GetSetID());
			dm.WriteRTCacheInt(size);
			if (size > 0)
				dm.WriteRTCache(buf, 0, size);
			dm.WriteRTCacheByte((byte) 19);
			dm.WriteRTCacheInt(cur.GetSetID());
			//----------------------- End Not Output figurative setID data to GUI

			cur.endup();
			endBind(cur);

			mos.close();
			ods.close();

			if (cat.isDebugEnabled())
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
						+ "> data-binding complete.");

			if (ozrs != null)
				ozrs.close();

			ozrs = null;

		} catch (SQLException se) {
			String desc = "Fail to read data from User Parameter.";
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(), desc), se);
			throw ExceptionFactory.createBindException(10101006, getName(), desc, se);
		} catch (IOException ie) {
			String desc = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(), desc), ie);
			throw ExceptionFactory.createBindException(10101007, getName(), desc, ie);
		} finally {
			dm = null;
		}
	}

	public HCDataSet bindORGRealTimeForShadow(OZResultSet orgRs) throws OZBindException {
		// Always throws; this set offers no shadow binding.
		throw ExceptionFactory.createBindException("unsupported");
	}

	//-------------------------------------------------------------- For Application
	@Override
	public final void BindBatchApplication(IDataModule dm) throws OZBindException {
		bind(dm);
	}

	@Override
	public final void BindRealTimeApplication(IDataModule dm, OZDataOutputStream os) throws OZBindException {
		// Follows the same sequence as BindRealTimeReport; the only addition is the conditional
		// flush below.
		setBindType(16);
		if (getDataModule().IsInvalidSet("OZParam"))
			return;

		startBind();

		linkMasterSet();

		try {
			IDataSetGrp dsg = GetIDataSetGrp(dm, os);
			IDataSet cur = GetIDataSet();
			cur.SetSetID(dsg.GetSetIDIndex());
			cur.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

			OZResultSet ozrs = new OZResultSet(new ParameterResultSet(dataFields));

			//------------------------- Not Output figurative setID data to GUI
			MemoryOutputStream mos = new MemoryOutputStream();
			OZDataOutputStream ods = new OZDataOutputStream(mos);

			for (int i = 0; i < dataFields.length; i++) {
				cur.fillDataRealTime(ods, ozrs, dataFields[i].getFieldName(), dataFields[i].getFieldType(),
						dataFields[i].isDecrypt);
			}
			//String inner-code (for reuse of mos in case of XML)
			if ("XML".equals(getDataModule().getServiceType()))
			{
				for (int idx = 0; idx < calcFields.length; idx++)
					cur.fillDataRealTime(ods, calcFields[idx].getWebServiceValue()
							, calcFields[idx].getFieldName(), calcFields[idx].getFieldType(), calcFields[idx].isDecrypt);
			}
			int size = mos.size();
			byte[] buf = mos.getBuffer();
			os.writeByte(18);
			os.writeInt(cur.GetSetID());
			os.writeInt(size);
			if (size > 0)
				os.write(buf, 0, size);

			os.writeByte(19);
			os.writeInt(cur.GetSetID());

			//for RT Shadow
			dm.WriteRTCacheByte((byte) 18);
			dm.WriteRTCacheInt(cur.GetSetID());
			dm.WriteRTCacheInt(size);
			if (size > 0)
				dm.WriteRTCache(buf, 0, size);
			dm.WriteRTCacheByte((byte) 19);
			dm.WriteRTCacheInt(cur.GetSetID());
			//----------------------- End Not Output figurative setID data to GUI

			cur.endup();
			endBind(cur);

			mos.close();
			ods.close();

			if (cat.isDebugEnabled())
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
						+ "> data-binding complete.");

			// Flushes the client stream right after this set when getConcurrentFirstRow is
			// positive; otherwise flushing is left to the caller.
			if (getConcurrentFirstRow() > 0) os.flush();

			if (ozrs != null)
				ozrs.close();

			ozrs = null;

		} catch (SQLException se) {
			String desc = "Fail to read data from User Parameter.";
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(), desc), se);
			throw ExceptionFactory.createBindException(10101006, getName(), desc, se);
		} catch (IOException ie) {
			String desc = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(), desc), ie);
			throw ExceptionFactory.createBindException(10101007, getName(), desc, ie);
		} finally {
			dm = null;
		}
	}

	@Override
	public void PrintInfo(PrintStream out) {
		out.println("<<OZParameterSet Info>>");
		super.PrintInfo(out);
		// Prints "null" when no NULLMARK attribute was given.
		out.println("null string : " + nullMark);
		out.println("<</OZParameterSet Info>>");
		out.println();
	}
    
    @Override
    public int getODI_ClassID() {
        return 400;
    }
}
