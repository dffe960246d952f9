/*
 * Builds the client side of a data-module request and serializes it; read is not supported and
 * always throws. Callers set the item name, type, category, parameters and per-type options,
 * choose a type, then call write. write emits the class name, environment and type, then a field
 * sequence that depends on the type and, for some fields, on the peer protocol version taken from
 * env. Any change to a case therefore changes the wire format.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import oz.dm.MasterParamList;
import oz.dm.MaxRowsOfSet;
import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestDataModuleCM extends OZCPRequestAbstract implements
		OZFrameworkConst {
	protected final static OZLog cat = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
					+ ".FrameworkRequestDataModule");

	protected String itemName;
	/**
	 * itemType, categoryId, dmType and fetchMode start at -1, and write sends -1 when no setter
	 * was called.
	 */
	protected int itemType = -1;
	protected int categoryId = -1;
	protected Parameter[] params;
	protected boolean forceRefresh;
	protected boolean doCompress;

	/**
	 * Kept only through its getter and setter; write never sends it.
	 */
	protected String strLoaclCacheKey;

	public String getLoaclCacheKey() {
		return strLoaclCacheKey;
	}

	public void setLoaclCacheKey(String key) {
		strLoaclCacheKey = key;
	}

	protected String categoryName;

	/**
	 * Get Category Name
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * Set Category Name
	 */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	protected int dmType = -1;

	/**
	 * Get DataModule Type
	 */

	public int getDmType() {
		return dmType;
	}

	/**
	 * Set DataModule Type
	 */
	public void setDmType(int dmType) {
		this.dmType = dmType;
	}

	protected int fetchMode = -1;
	protected String[] invalidDataSet;

	public int getFetchMode() {
		return fetchMode;
	}

	public void setFetchMode(int fetchMode) {
		this.fetchMode = fetchMode;
	}

	public String[] getInvalidDataSetList() {
		return invalidDataSet;
	}

	public void setInvalidDataSetList(String[] invalidDataSet) {
		this.invalidDataSet = invalidDataSet;
	}

	/**
	 * Starts as an empty array, so write sends a count of 0 without a null check. Setting null
	 * would make write fail on its length.
	 */
	protected MaxRowsOfSet[] maxRows = new MaxRowsOfSet[0];

	public MaxRowsOfSet[] getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(MaxRowsOfSet[] maxRows) {
		this.maxRows = maxRows;
	}

	protected int cachedDMType;

	public void setCachedDMType(int cachedDMType) {
		this.cachedDMType = cachedDMType;
	}

	public int getCachedDMType() {
		return cachedDMType;
	}

	protected String dataSetName = null;
	protected int dataSetNo = -1;
	protected MasterParamList[] mpl = null;

	public String getDataSetName() {
		return dataSetName;
	}

	public void setDataSetName(String dataSetName) {
		this.dataSetName = dataSetName;
	}

	public int getDataSetNo() {
		return dataSetNo;
	}

	public void setDataSetNo(int dataSetNo) {
		this.dataSetNo = dataSetNo;
	}

	public MasterParamList[] getMasterParamList() {
		return mpl;
	}

	public void setMasterParamList(MasterParamList[] mpl) {
		this.mpl = mpl;
	}

	public FrameworkRequestDataModuleCM() {
		setClassName("oz.framework.cp.message.FrameworkRequestDataModule");
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	public boolean getForceRefresh() {
		return forceRefresh;
	}

	/**
	 * Get Parameters
	 * 
	 */
	public Parameter[] getParameters(InputStream in) {
		return params;
	}

	public void setParameters(Parameter[] params) {
		// Every entry is checked before the array is stored, so a rejected array leaves the
		// previous one in place. A null value at index 2 throws IllegalArgumentException with
		// "2th. parameter value is null", and a null array fails on its length.
		int i, sz;
		for (i = 0, sz = params.length; i < sz; i++) {
			if (params[i].name == null)
				throw new IllegalArgumentException(i
						+ "th. parameter name is null");
			if (params[i].value == null)
				throw new IllegalArgumentException(i
						+ "th. parameter value is null");
		}
		this.params = params;
	}

	public void setCompress(boolean doCompress) {
		this.doCompress = doCompress;
	}

	public boolean getCompress() {
		return this.doCompress;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public void read(OZDataInputStream is) throws IOException, OZCPException {
		// Every call throws, so this class can write this message but never decode it.
		throw new IOException(
				"fatal interal error: FrameworkRequestDataModuleCM.read(...);");
    }

	public void write(OZDataOutputStream os) throws IOException {
		try {
			os.writeString(this.getClassName());
			env.write(os);
			os.writeInt(getType());
			int i, sz;
			switch (type) {
			case GET_DATAMODULE:
				// GET_DATAMODULE order: item name, item type, category name, forceRefresh,
				// doCompress, parameters, the three type/mode ints, the invalid data set list,
				// then the max-rows entries.
				os.writeString(getItemName());
				os.writeInt(getItemType());
				os.writeString(getCategoryName());
				os.writeBoolean(forceRefresh);
				os.writeBoolean(doCompress);

				// Peers at or above this protocol version get one extra string at this point,
				// which is always sent empty.
				if (env.getCPYourVersion() >= 20140527) {
					os.writeString("");
				}
				// With a new enough peer and compression on, the count and name/value pairs are
				// first written to an in-memory buffer and then passed to StreamUtil.writeZipItem
				// as one item. Otherwise the same count and pairs go straight onto os. params must
				// already be set, or its length throws here.
				if (env.getCPYourVersion() >= 20110224
						&& doCompress) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					OZDataOutputStream pos = new OZDataOutputStream(bos);
					sz = this.params.length;
					pos.writeInt(sz);
					for (i = 0; i < sz; i++) {
						pos.writeString(this.params[i].name);
						pos.writeString(this.params[i].value);
					}
					pos.flush();

					ByteArrayInputStream bis = new ByteArrayInputStream(bos
							.toByteArray());

					StreamUtil.writeZipItem(os, bis);

					bis.close();
				} else {
					sz = this.params.length;
					os.writeInt(sz);
					for (i = 0; i < sz; i++) {
						os.writeString(this.params[i].name);
						os.writeString(this.params[i].value);
					}
				}
				os.writeInt(getDmType());
				os.writeInt(getCachedDMType());
				os.writeInt(getFetchMode());
				// A null list is sent as a count of 0, the same as an empty array.
				if (invalidDataSet == null)
					os.writeInt(0);
				else {
					os.writeInt(invalidDataSet.length);
					for (i = 0; i < invalidDataSet.length; i++) {
						os.writeString(invalidDataSet[i]);
					}
				}
				os.writeInt(maxRows.length);
				for (i = 0; i < maxRows.length; i++) {
					// Each MaxRowsOfSet writes its own fields after the count.
					maxRows[i].Write(os);
				}
				break;
			case GET_DEFAULT_PARAMETER:

				os.writeString(getItemName());
				os.writeInt(getItemType());
				// Unlike the other cases, this one sends the numeric category id instead of the
				// category name.
				os.writeInt(getCategoryId());

				break;
			case GET_USDM:

				os.writeString(getItemName());
				os.writeInt(getItemType());
				os.writeString(getCategoryName());
				// Older peers get no compression flag; it is written only once the peer version
				// reaches this threshold.
				if (env.getCPYourVersion() >= 20050126) {
					os.writeBoolean(doCompress);
				}
				break;

			// Same leading fields and parameter handling as GET_DATAMODULE, but without the extra
			// empty string. After the mode ints it adds the data set name, the data set number and
			// the master parameter lists, and a null mpl goes out as a count of 0.
			case GET_APPLICATION_DM:
				os.writeString(getItemName());
				os.writeInt(getItemType());
				os.writeString(getCategoryName());
				os.writeBoolean(forceRefresh);
				os.writeBoolean(doCompress);

				if (env.getCPYourVersion() >= 20110224
						&& doCompress) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					OZDataOutputStream pos = new OZDataOutputStream(bos);
					sz = this.params.length;
					pos.writeInt(sz);
					for (i = 0; i < sz; i++) {
						pos.writeString(this.params[i].name);
						pos.writeString(this.params[i].value);
					}
					pos.flush();

					ByteArrayInputStream bis = new ByteArrayInputStream(bos
							.toByteArray());

					StreamUtil.writeZipItem(os, bis);

					bis.close();
				} else {
					sz = this.params.length;
					os.writeInt(sz);
					for (i = 0; i < sz; i++) {
						os.writeString(this.params[i].name);
						os.writeString(this.params[i].value);
					}
				}
				os.writeInt(getDmType());
				os.writeInt(getCachedDMType());
				os.writeInt(getFetchMode());
				os.writeString(getDataSetName());
				os.writeInt(getDataSetNo());
				if (mpl == null)
					os.writeInt(0);
				else {
					os.writeInt(mpl.length);
					for (i = 0; i < mpl.length; i++)
						mpl[i].write(os);
				}
				os.writeInt(maxRows.length);
				for (i = 0; i < maxRows.length; i++) {
					maxRows[i].Write(os);
				}
				break;

			case GET_EMPTY_DATAMODULE:
				// Only the item name and category name follow the type here; any unmatched type
				// sends just the header.
				os.writeString(getItemName());
				os.writeString(getCategoryName());
				break;
			default:
			}

			os.flush();

		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

	/**
	 * Reports only the two flags, e.g. "<Framework Request
	 * DataModule>[ForceRefresh:true][Compressed:false]".
	 */
	public String toString() {
		StringBuffer b = new StringBuffer("<Framework Request DataModule>");
		b.append("[ForceRefresh:");
		b.append(forceRefresh);
		b.append("]");
		b.append("[Compressed:");
		b.append(doCompress);
		b.append("]");
		return b.toString();
	}

	/**
	 * Joins each pair as name=value followed by a semicolon, so parameters a=1 and b=2 give
	 * "a=1;b=2;". params must be set first.
	 */
	public String getParametersString() {
		StringBuffer b = new StringBuffer();
		for (int i = 0, sz = params.length; i < sz; i++) {
			b.append(params[i].name);
			b.append("=");
			b.append(params[i].value);
			b.append(";");
		}
		return b.toString();
	}

	public void _print(PrintStream out) {
		out.println("Framework Request DataModule");
		out.println("  ForceRefresh   :" + forceRefresh);
		out.println("  Parameters     :" + getParametersString());
		out.flush();

	}
}
