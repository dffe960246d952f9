/*
 * Carries a server's reply to a repository request, with a body whose layout depends on the type
 * code. write emits the class name, the environment, the type, then the body for that type; read
 * starts at the environment and decodes the same body into the matching fields, leaving the others
 * untouched. The two switches must stay in step case by case, because nothing in the stream marks
 * where a body ends. A type with no case sends just the header.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkResponseRepository extends OZCPResponseAbstract implements OZFrameworkConst {

	/** Logging관련 **/
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer());
	
	/**
	 * Selects which body read and write handle; read sets it from the stream before its switch
	 * runs.
	 */
	protected int			type;
	protected SortProperties		prop;
	private int repositoryType;
	private int availableSearchOptions;
	private String[] resourcesSyncErrorMsg;
	private int resourcesSyncResponseCode;
	/**
	 * Strings for the four encrypt and decrypt types; read replaces the list with a fresh one each
	 * time.
	 */
	private Vector cryptLog;
	
	public FrameworkResponseRepository() {
		setClassName("oz.framework.cp.message.FrameworkResponseRepository");
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public SortProperties getProperty() {
		return prop;
	}

	public void setProperty(SortProperties prop) {
		this.prop = prop;
	}

	public int getRepositoryType() {
		return repositoryType;
	}

	public void setRepositoryType(int repositoryType) {
		this.repositoryType = repositoryType;
	}
	
	public int getAvailableSearchOptions() {
		return availableSearchOptions;
	}
	
	public void setAvailableSearchOptions(int availableSearchOptions) {
		this.availableSearchOptions = availableSearchOptions;
	}
	

	public void setResourcesSyncErrorMsg(String[] resourcesSyncErrorMsg) {
		this.resourcesSyncErrorMsg = resourcesSyncErrorMsg;
	}

	public String[] getResourcesSyncErrorMsg() {
		return resourcesSyncErrorMsg;
	}

	public void setResourcesSyncResponseCode(int resourcesSyncResponseCode) {
		this.resourcesSyncResponseCode = resourcesSyncResponseCode;
	}

	public int getResourcesSyncResponseCode() {
		return resourcesSyncResponseCode;
	}

	public void setCryptLog(Vector cryptLog) {
		this.cryptLog = cryptLog;
	}

	public Vector getCryptLog() {
		return this.cryptLog;
	}
	
	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {								
			env.read(in);			
			this.setType(in.readInt());
			int kNum = 0;
			int vNum = 0;
			switch ( type ) {
				case GET_REPOSITORY_CONFIG:
					// A new map on every read, so keys from an earlier decode never linger; a
					// count of zero or less leaves it empty.
					prop = new SortProperties();
					kNum = in.readInt();
					for(int i=0; i<kNum; i++) {
						prop.setProperty(in.readString(), in.readString());
					}
					break;
				case GET_REPOSITORY_TYPE:
					repositoryType = in.readInt();
					break;
				case GET_AVAILABLE_SEARCH_OPTIONS:
					// The options value is followed by four more ints, which are read and dropped
					// so the next message starts at the right byte.
					availableSearchOptions = in.readInt();
					// fixed admin feature values
					for (int i=0; i<4; i++) {
						in.readInt();
					}
					break;
				case SET_RESOURCES_SYNC:
					resourcesSyncResponseCode = in.readInt();
					kNum = in.readInt();
					// A negative count becomes an IOException, which the catch below logs and
					// rethrows; zero gives an empty array.
					if (kNum < 0) {
						throw new IOException("Invalid message count: " + kNum);
					}
					Vector msgs = new Vector();
					for(int i=0; i<kNum; i++) {
						msgs.add(in.readString());
					}
					// Example: code, count 2, then two strings yields a two-element array in
					// arrival order.
					resourcesSyncErrorMsg = (String[]) msgs.toArray(new String[msgs.size()]);
				break;
				case ENCRYPT_FIlE_ITEM:
				case ENCRYPT_FIlE_CATEGORY:
				case DECRYPT_FILE_ITEM:
				case DECRYPT_FILE_CATEGORY:
					// A negative count runs the loop zero times and leaves the list empty.
					cryptLog = new Vector();
					vNum = in.readInt();
					for ( int i = 0 ; i < vNum ; i++){
						cryptLog.add(in.readString());
					}
					break;
			}		
		} catch (IOException ex) {
			cat.error("Error occured during reading Message via network", ex);
			throw ex;
		}
	}

	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(this.getClassName());
			env.write(out);
			out.writeInt(getType());
			int kNum = 0;
			int vNum = 0;
			switch ( this.type ) {
				case GET_REPOSITORY_CONFIG:
					// Pairs go out in the order propertyNames returns, each value fetched with an
					// empty default so a missing value is still written as a string.
					kNum = prop.size();
					out.writeInt(prop.size());
					Vector keys = prop.propertyNames();
					String key = "";
					for(int i=0; i<keys.size(); i++) {
						key = (String)keys.elementAt(i);
						out.writeString(key);
						out.writeString(prop.getProperty(key, ""));
					}
					break;		
				case GET_REPOSITORY_TYPE:
					out.writeInt(this.repositoryType);
					break;
				case GET_AVAILABLE_SEARCH_OPTIONS:
					// Four constant ints always follow the options value, and read skips exactly
					// four, so changing their number here needs the same change there.
					out.writeInt(this.availableSearchOptions);
					// fixed admin feature values
					out.writeInt(0x1010);
					out.writeInt(0x0001);
					out.writeInt(0x0040);
					out.writeInt(0x0400);
					break;
				case SET_RESOURCES_SYNC:
					out.writeInt(this.resourcesSyncResponseCode);
					// The array length goes out before the strings; it is the count that read
					// rejects when negative.
					kNum = this.resourcesSyncErrorMsg.length;
					out.writeInt(kNum);
					for(int i=0; i<kNum; i++) {
						out.writeString(resourcesSyncErrorMsg[i]);
					}
					break;
				case ENCRYPT_FIlE_ITEM:
				case ENCRYPT_FIlE_CATEGORY:
				case DECRYPT_FILE_ITEM:
				case DECRYPT_FILE_CATEGORY:
					// With a null cryptLog a zero count is written, so the reader still finds a
					// count for 706-709.
					if ( this.cryptLog != null ){
						vNum = this.cryptLog.size();
						out.writeInt(vNum);
						for ( int i = 0 ; i < this.cryptLog.size() ; i++){
							out.writeString((String)this.cryptLog.get(i));
						}
					} else {
						out.writeInt(0);
					}
					break;
			}		
			// Flushed after the whole body so the peer can read the complete reply without waiting
			// for more output.
			out.flush();
			
		} catch (IOException ex) {
			cat.error("Error occured in writing Message on network", ex);
			throw ex;
		}
	}
}
