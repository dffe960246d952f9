package oz.dm.meta;

import java.io.IOException;
import java.util.Vector;

import oz.dm.OZBindException;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.framework.cp.io.OZDataOutputStream;

/** A data set of a data module: its fields, its store, and the binding of its rows. */
public interface OZDataSet extends OZComponent {

	void init() throws OZBindException;

	void close();

	OZDataStore getDataStore();

	/** Where the set reads its data (file and HTTP sources). */
	void setStatement(OZStatement statement);

	OZField[] getDataFields();

	OZField[] getCalcFields();

	OZField getField(String fieldName);

	void addField(OZField field);

	/**
	 * Takes OZAbstractField, which is narrower than the OZField that getDataFields returns.
	 */
	void SetDataFields(OZAbstractField[] fields);

	void updateFields(OZDataSet fclone, String include);

	/** The data fields as declared, before any are made from a result set. */
	Vector getRawDataFields();

	/**
	 * Calculated fields as declared, like getRawDataFields.
	 */
	Vector getRawCalFields();

	void setDynamicFieldLoading(boolean dynamic);

	void setMaxRow(int maxRow);

	/** Rows sent at a time when the set is fetched concurrently. */
	int getConcurrentFetchSize();

	/** Marks a set that another set (a pivoting set) reads its rows from. */
	void setDynamicSourceSet(boolean dynamicSourceSet);

	/** How the set was bound (batch, or 16: real-time). */
	int getBindType();

	String getMasterSetName();

	boolean isMaster();

	void addDetailSet(OZDataSet dataSet);

	/** Marks the set invalid when its master is. */
	void MakeInvalidSetRelation();

	void setShadowSetSource(boolean b);

	int getState();

	/**
	 * setState and SetState differ only in the case of their names, so keep each call on the one
	 * intended.
	 */
	void setState(int s);

	void SetState(int state);

	IDataSet getBindSet();

	/** A new empty data set of the configured protocol (UTF or byte array). */
	IDataSet defaultBCSet();

	/** Reads the rows into the data module. */
	void bind(IDataModule dataModule) throws OZBindException;

	void BindBatchApplication(IDataModule ids) throws OZBindException;

	/**
	 * The real-time forms also take the output stream, unlike bind and BindBatchApplication.
	 */
	void BindRealTimeReport(IDataModule dataModule, OZDataOutputStream out) throws OZBindException;

	void BindRealTimeApplication(IDataModule dataModule, OZDataOutputStream out) throws OZBindException;

	/** Adds the set's group to the module with no rows. */
	void dummyBind(IDataModule dm);

	/**
	 * Unlike dummyBind, this form takes the output stream and can throw IOException.
	 */
	void dummyBindRealTime(IDataModule dm, OZDataOutputStream out) throws IOException;
}
