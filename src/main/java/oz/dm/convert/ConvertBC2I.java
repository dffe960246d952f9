/*
 * Converts a BCDataModule into an IDataModule. Transe turns each BCSetList into an IDataSetGrp
 * carrying the same name, protocol and copied field metadata, and each of its data sets into an
 * IByteArrayDataSet or IUTFDataSet. copySetList appends every record's bytes to one shared buffer
 * and stores each record's length and byte offset in that buffer on the target set. Because a
 * single positionIndex is passed through every copySetList call, offsets keep growing across all
 * groups, and the finished buffer is handed to the target's Write at the end.
 */
package oz.dm.convert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import oz.dm.Address;
import oz.dm.binded.BCBasicField;
import oz.dm.binded.BCDataModule;
import oz.dm.binded.BCDataSet;
import oz.dm.binded.BCMetaSet;
import oz.dm.binded.BCSetList;
import oz.dm.intermediate.IBasicDataModule;
import oz.dm.intermediate.IBasicField;
import oz.dm.intermediate.IByteArrayDataSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.intermediate.IMetaSet;
import oz.dm.intermediate.IUTFDataSet;

public class ConvertBC2I {
	private BCDataModule source;
	private IDataModule target;
	
	public ConvertBC2I(BCDataModule source, IDataModule target) {
		this.source = source;
		this.target = target;
	}
	
	/**
	 * Data fields and calculated fields are copied the same way; a null or empty source array
	 * leaves the target's array as it was.
	 */
	private void copyMetaSet(BCMetaSet source, IMetaSet target) {
		BCBasicField[] sField;
		IBasicField[] tField;
		sField = source.getDataFields();
		if (sField != null) {
			if (sField.length != 0) {
				tField = new IBasicField[sField.length];
				for(int i=0; i<sField.length; i++) {
					tField[i] = new IBasicField();
					copyField(sField[i], tField[i]);
				}
				target.SetDataFields(tField);
			}
		}
		sField = source.getCalcFields();
		if (sField != null) {
			if (sField.length != 0) {
				tField = new IBasicField[sField.length];
				for(int i=0; i<sField.length; i++) {
					tField[i] = new IBasicField();
					copyField(sField[i], tField[i]);
				}
				target.SetCalcFields(tField);
			}
		}
	}
	/**
	 * The source's getType becomes the format type and its getFieldType becomes the field type.
	 */
	private void copyField(BCBasicField source, IBasicField target) {
		target.SetFmtType(source.getType());
		target.SetFieldName(source.getFieldName());
		target.SetFieldType(source.getFieldType());
		target.SetExpr(source.getExpression());
	}

	/**
	 * Returns the next free offset. Example: starting at 100 with records of length 10 and 20, it
	 * records (10, 100) and (20, 110) and returns 130.
	 */
	private int copySetList(BCSetList source, IDataSetGrp target, int positionIndex, ByteArrayOutputStream buffer) {
		IDataSet tSet = null;
		for(int i=0; i<source.GetDataSetCount(); i++) {
			BCDataSet sSet = source.getDataSet(i);
			
			// Any protocol other than "ByteArraySet" is treated as UTF data.
			if (sSet.getProtocolName().equals("ByteArraySet"))
				tSet = new IByteArrayDataSet();
			else
				tSet = new IUTFDataSet();
			tSet.SetRowCount(sSet.GetRowCount());
			tSet.SetRawDataSize(sSet.GetRawDataSize());
			// The set is attached to the group before its records are filled in.
			target.AddDataSet(tSet);

			int end = sSet.GetRowCount();
			for(int s=0; s < end; s++) {
				int length = sSet.GetRecordLength(s);
				tSet.SetRecordInfo(length, positionIndex);
				byte[] data = sSet.GetRecordData(s, length);
				if (data != null) {
					buffer.write(data, 0, data.length);
				}
				positionIndex += length;
			}
		}
		return positionIndex;
	}
	/**
	 * Foreach SetList in BCDataModule :
	 * create IDataSetGrp 
	 * and initialize with SetList's name, protocol, metaSet
	 *   Foreach DataSet in SetList :
	 *   create IDataSet 
	 *   and initialize with DataSet's RowCount, RawDataSize
	 *      Foreach DataSet's recordinfo SetRecordInfo(recordLength, offset)
	 *      get data from DataSet by recordInfo.
	 */
	public void Transe () throws IOException {
		// BindModule
		target.SetAddress("OZBINDEDDATAMODULE", Address.DEFAULT_VERSION, "", 0);

		// One offset counter and one buffer span all set lists, so each offset is relative to the
		// start of the combined byte array.
		int positionIndex = 0;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		for(int ii=0; ii<source.GetSetListCount(); ii++) {
			BCSetList setList = source.getSetList(ii);
			
			IDataSetGrp dataSetGrp = new IDataSetGrp();	// DataSet Group
			if (dataSetGrp == null)
				throw new IOException("out of memory");

			dataSetGrp.SetDataSetName(setList.getDataSetName());
			dataSetGrp.SetProtocolName(setList.getProtocolName());
			
			// MetaSet
			copyMetaSet(setList.getMetaSet(), dataSetGrp.GetMetaSet());

			// The returned offset is where the next group's records begin.
			positionIndex = copySetList(setList, dataSetGrp, positionIndex, buffer);		
			
			target.AddDataSetGrp(dataSetGrp);
		}
		
		// write
		byte[] data = buffer.toByteArray();
		// The cast requires the target to be an IBasicDataModule; a write failure is rethrown with
		// a generic message in place of the original exception.
		try {
			((IBasicDataModule)target).Write(data, data.length);
		} catch (IOException e) {
			throw new IOException("Failed to create data module.");
		}
	}
}
