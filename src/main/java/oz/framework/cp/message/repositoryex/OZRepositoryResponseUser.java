package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.impl.OZUserHistoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Response message for user repository requests; the int type code chooses which one field is
 * carried after the envelope.
 */
public class OZRepositoryResponseUser extends OZCPResponseAbstract {
    private final static OZLog logger = 
		OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZRepositoryResponseUser");
    private int type;
    
	private String userID;
	private String userName;
	private boolean successable;
	private OZUserInfoImpl userInfo;
	private int count;
	private OZUserInfoListImpl userList;
	private OZUserHistoryInfoListImpl userHistoryInfoList;
		
	public OZRepositoryResponseUser() {
	    super();
        setClassName("oz.framework.cp.message.repositoryex.OZRepositoryResponseUser");
	}
    
    public final int getType() {
        return this.type;
    }

    public final void setType(int type) {
        this.type = type;
    }
   
	public void setUserID(String userId) {
		this.userID = userId;
	}

	public String getUserID() {
		return this.userID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setSuccessable(boolean success) {
		this.successable = success;
	}

	public boolean isSuccessable() {
		return this.successable;
	}

	public void setUserInfo(OZUserInfoImpl userInfo) {
		this.userInfo = userInfo;
	}

	public IOZUserInfo getUserInfo() {
        return this.userInfo;
	}
	
	public void setUserInfoList(OZUserInfoListImpl list) {
		this.userList = list;
	}

	public IOZUserInfoList getUserInfoList() {
		return userList;
	}

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setUserHistoryInfoList(OZUserHistoryInfoListImpl list) {
        this.userHistoryInfoList = list;
    }

    public IOZUserHistoryInfoList getUserHistoryList() {
        return userHistoryInfoList;
    }
	
	/**
	 * Reads fields in the same order write puts them, minus the class name, which is read before
	 * this instance is built.
	 */
	@Override
	public void read(OZDataInputStream istream) throws IOException {
		try{
            env.read(istream);
			// The type is read before the switch, so it must always come ahead of the payload on
			// the wire.
			setType(istream.readInt());

			// payload depends on the response type code
			switch (type) {
			// Codes 1 and 2 carry only a user ID string.
			case 1:
			case 2:
				this.userID = istream.readString();
				break;
			// These codes, with 64, 256 and 768 to 1536, carry just a success flag.
			case 4:
			case 8:
			case 16:
				this.successable = istream.readBoolean();
				break;
			case 32:
				this.userInfo = new OZUserInfoImpl();
				this.userInfo.read(istream);
				break;
			case 64:
				this.successable = istream.readBoolean();
				break;
			// Codes 128, 512 and 2048 all carry a user info list.
			case 128:
			case 512:
				this.userList = new OZUserInfoListImpl();
				this.userList.read(istream);
				break;
			case 256:
				this.successable = istream.readBoolean();
				break;
			case 768:
			case 1024:
			case 1280:
			case 1536:
				this.successable = istream.readBoolean();
				break;
            case 1792:
            	this.count = istream.readInt();
                break;
            case 2048:
            	this.userList = new OZUserInfoListImpl();
				this.userList.read(istream);
                break;
            case 2304:
                this.userHistoryInfoList = new OZUserHistoryInfoListImpl();
                this.userHistoryInfoList.read(istream);
                break;
			// An unknown code carries no payload, and every field keeps its old value.
			default:
				break;
			}
		}catch (IOException e) {
            logger.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	@Override
	public void write(OZDataOutputStream ostream) throws IOException {
		try {
            // The class name goes out first so the receiver can pick the class to build before
            // calling read.
            ostream.writeString(this.getClassName());
            env.write(ostream);
            ostream.writeInt(this.getType());
			
			switch (type) {
			case 1:
			case 2:
				ostream.writeString(userID);
				break;
			case 4:
			case 8:
			case 16:
				ostream.writeBoolean(this.successable);
				break;
			// Code 32 writes only the user info, as read for code 32 reads only the user info.
			case 32:
				this.userInfo.write(ostream);
				break;
            case 64:
				ostream.writeBoolean(this.successable);
				break;
			case 128:
			case 512:
				// userList must be set before writing types 128, 512 and 2048, or the call fails
				// on null.
				this.userList.write(ostream);
				break;
			case 256:
				ostream.writeBoolean(this.successable);
				break;
            case 768:
            case 1024:
            case 1280:
            case 1536:
                ostream.writeBoolean(this.successable);
                break;
            case 1792:
            	ostream.writeInt(this.count);
                break;
            case 2048:
            	this.userList.write(ostream);
                break;
            case 2304:
                this.userHistoryInfoList.write(ostream);
                break;
			default:
				break;
			} 
			// Flushes once after the whole message, so a reader never waits on a partly buffered
			// response.
			ostream.flush();
		} catch (IOException e) {
            logger.error("Error occured in writing Message on network", e);
			throw e;
		}
	}


}
