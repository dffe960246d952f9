package oz.dm.meta;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.policy.ExceptionFactory;
import oz.util.StringUtil2;

/**
 * OZStatement 의 기본구현 클래스.
 *
 */
public abstract class OZAbstractStatement extends OZAbstractComponent
		implements OZStatement {

	/**
	 * Statement base; the name and data module both come from the owning data set.
	 */
	private final String designTimeFileKey = "DESIGNTIMEFILENAME";

	/**
	 * The set at which this statement belongs
	 */
	protected OZDataSet set;

	/** 설계타임 쿼리가 저장된 파일명. */
	protected String designTimeFileName;

	/**
	 * 함수호출시 매번 새로 생성하지 않기 위해 보관하는 핸들러.
	 */
	private _ParamterHandler dynamicValueHandler;
	private _ParamterHandler designFileNameHandler;
	private String dynamicValueSource;

	/**
	 * 설계타임 쿼리파일을 사용할지 여부를 반환한다. 설계타임이고 설계타임 파일명이 지정되어 있을 때만 true 를 반환한다.
	 * 
	 * @return 사용하면 true.
	 */
	protected final boolean useDesignFile() {

		// design time filename check logic
		boolean result = false;

		// The design file is used only at design time and only with a non-blank file name.
		if (getDataModule().isDesignTime()) {
			if (this.designTimeFileName != null
					&& !this.designTimeFileName.trim().equals("")) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * 컴포넌트의 이름을 반환한다. DataSet 의 이름과 동일하다.
	 * 
	 * @return DataSetName.
	 */
	public final String getName() {

		return this.set.getName();
	}

	/**
	 * Opens the design time file.
	 * 
	 * @return InputStream
	 * @exception oz.dm.OZBindException
	 */
	protected final InputStream getDesignTimeStream() throws OZBindException {

		String designTimeFullPathFileName = resolveDesignTimeFileName();

		long time = System.currentTimeMillis();
		try {
			// The caller owns the returned stream and must close it.
			return new FileInputStream(designTimeFullPathFileName);
		} catch (FileNotFoundException e) {
			String fileNameInfo = "[Designe Time File Name : "
					+ designTimeFullPathFileName + "] Can't find this file.";

			cat.error(Helper.msg(
					10101011,
					this.getDataModule().getODIFilename(), getName(),
					fileNameInfo), e);
			throw ExceptionFactory.createBindException(
					10101011,
					getName(), fileNameInfo, e);
		} catch (IOException i) {
			String fileNameInfo = "[Designe Time File Name : "
					+ designTimeFullPathFileName
					+ "] Fail to read this file for I/O error.";

			cat.error(Helper.msg(
					10101012,
					this.getDataModule().getODIFilename(), getName(),
					fileNameInfo), i);
			throw ExceptionFactory.createBindException(
					10101012,
					getName(), fileNameInfo, i);

		} finally {
			// Timing is logged on every path; if building the detailed message fails, a shorter
			// one is logged.
			try {
				long time2 = System.currentTimeMillis();
				cat.debug("<" + this.getDataModule().getODIFilename()
						+ " Set Name : " + getName() + ", " + (time2 - time)
						+ "msec> Open design time file "
						+ designTimeFullPathFileName);
			} catch (Exception dmy) {
				cat.debug("<" + getName() + "> Open design time file '"
						+ designTimeFullPathFileName + "'");
			}
		}
	}

	protected final String getDynamicValue(String origin) throws OZBindException {
		// The handler is built on first call and reused, so later calls must pass the same string
		// or the check below throws.
		if (this.dynamicValueHandler == null) {
			this.dynamicValueSource = origin;
			this.dynamicValueHandler = new _ParamterHandler(getName());
			this.dynamicValueHandler.setup(this.getDataModule(), origin);
		}
		if (!origin.equals(this.dynamicValueSource)) {
			throw new RuntimeException(
					"[OZ Internal Error] Parsing String is invalid");
		}

		// The parsed result is expanded as an ozp path each call.
		return StringUtil2.expandOzpPath(this.dynamicValueHandler.getParsedString());
	}

	/**
	 * implements OZStatement interface<br>
	 * not supported; returns null.
	 */
	public ResultSet getResultSet() throws OZBindException {
		cat.error("OZAbstractStatement.getResultSet not support");
		return null;
	}

	public final InputStream getStream() throws OZBindException {

		// buffered so the stream can be reset when no byte order mark is found
		InputStream in = null;

		try {

			in = new BufferedInputStream(getStreamInternal());
			// Marks 3 bytes, the longest mark checked, so reset can rewind what the check read.
			in.mark(3);

			// When a mark is found its bytes stay consumed, so the reader starts past it.
			if (!hasByteOrderMark(in)) in.reset();

			return in;
		} catch (java.io.IOException ie) {
			
			if (in != null) try { in.close(); } catch (IOException io) {}
			
			String message = "IO error occurred during reading file";
			cat.error(message, ie);
			throw ExceptionFactory.createBindException(10101012, getName(), message);
		}
	}

	/**
	 * Encoding byte order mark checking.<br>
	 * Consumes the byte order mark if the stream starts with one.
	 *
	 *		UTF-16, little endian :: FF FE
	 *		UTF-16, big endian	:: FE FF
	 *		UTF-8	:: EF BB BF
	 */
	private boolean hasByteOrderMark(InputStream in) throws IOException {

		int offset = 0;
		int length = 1;
		byte[] bom2bytes = new byte[2];
		// A stream under 2 bytes has no mark; reset then rewinds it.
		if (2 > in.read(bom2bytes, offset, 2)) return false;

		// Signed bytes: -1,-2 are FF FE; -2,-1 are FE FF.
		if (-1 == bom2bytes[0] && -2 == bom2bytes[1]) {
			if (cat.isDebugEnabled()) cat.debug("Stream is composed of UTF-16 little endian");
			return true;
		} else if (-2 == bom2bytes[0] && -1 == bom2bytes[1]) {
			if (cat.isDebugEnabled()) cat.debug("Stream is composed of UTF-16 big endian");
			return true;
		} else {
			byte c3 = (byte) in.read();
			// A byte read as 0xFF also equals -1 after the cast, so it is treated as end of
			// stream.
			if (-1 == c3) return false;
			// -17,-69,-65 are the UTF-8 mark EF BB BF.
			if (-17 == bom2bytes[0] && -69 == bom2bytes[1] && -65 == c3) {
				if (cat.isDebugEnabled()) cat.debug("Stream is composed of UTF-8");
				return true;
			}
		}

		return false;
	}
	
	protected abstract InputStream getStreamInternal() throws OZBindException;

	/**
	 * gets the DataSet
	 * 
	 * @return DataSet
	 */
	public OZDataSet getDataSet() {
		return this.set;
	}

	/**
	 * for each every type of DataSources, need to implement self-content.
	 */
	protected void setupDataSource(AttributeList attribs) {
		this.designTimeFileName = attribs.getValue(designTimeFileKey);
	}

	/**
	 * 
	 * @param parent
	 *            OZDataSet type.
	 */
	public void setParent(OZComponent parent) {
		// Rejects any parent but a data set with a RuntimeException, failing the whole load.
		if (!(parent instanceof OZDataSet)) {

			String errMessage = "[OZ Internal ERROR] OZ Report File is Invalid!!. OZStatement's parent must be OZSet";

			cat.error(errMessage);

			throw new RuntimeException(errMessage);
		}

		this.set = (OZDataSet) parent;
		// Registers the statement with its set.
		this.set.setStatement(this);
	}

	public final OZDataModule getDataModule() {
		return this.set.getDataModule();
	}

	/**
	 * file path resolving.
	 * 
	 * @return File String
	 */
	private String resolveDesignTimeFileName() throws OZBindException {
		// The handler is built once, so the file name parameters are captured at first use.
		if (this.designFileNameHandler == null) {
			this.designFileNameHandler = new _ParamterHandler(getName());
			this.designFileNameHandler.setup(this.getDataModule(),
					this.designTimeFileName);
		}

		// Resolves the parsed name into the path that is opened.
		return StringUtil2.resolvePath(this.designFileNameHandler.getParsedString(), true);
	}

}
