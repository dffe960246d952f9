package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * This class defines the information Message for USL service
 * 
 */
public class FrameworkRequestUSLCM extends OZCPRequestAbstract implements
		OZFrameworkConst {
	/**
	 * The logger and the class name set on the message both use the FrameworkRequestUSL name.
	 * write() therefore announces the subclass even for this base class.
	 */
	protected final static OZLog cat = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
					+ ".FrameworkRequestUSL");
	protected String reportName;
	protected String categoryName;

	public FrameworkRequestUSLCM() {
		setClassName("oz.framework.cp.message.FrameworkRequestUSL");
	}

	public String getReportName() {
		return this.reportName;
	}

	public void setReportName(String rn) {
		this.reportName = rn;
	}

	public String getCategoryName() {
		return this.categoryName;
	}

	public void setCategoryName(String cn) {
		this.categoryName = cn;
	}

	/**
	 * Fills the object with data from the byte stream
	 * 
	 * @exception IOException
	 *                I/O error
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException {

		try {
			env.read(in);
			setType(in.readInt());
			// Only GET_USL carries a report and category name. Every other type carries just env
			// and type, and the names keep their previous values.
			switch (type) {
			case GET_USL:
				reportName = in.readString();
				categoryName = in.readString();
				break;
			default:
				break;
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	/**
	 * Dumps the data in the object into the byte stream
	 * 
	 * @exception IOException
	 *                I/O error occurred is network
	 */
	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			// The class name goes first; read() starts at env.
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());

			switch (type) {
			case GET_USL:
				out.writeString(reportName);
				out.writeString(categoryName);
				break;
			default:
				break;
			}
			out.flush();
		} catch (IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

}
