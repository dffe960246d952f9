/*
 * Carries the server's answer to a repository user request and serializes it to and from the
 * network stream. After the envelope comes an int type code, and it selects the single field that
 * forms the payload: a user ID, a success flag, a count, one user info, a user list or a user
 * history list. Fields not named by that code stay at their defaults. read and write switch on the
 * same codes and use the same field for each, but read starts at the envelope, so the class name
 * that write puts first must already have been taken off the stream.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.adapter.impl.OZUserHistoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryResponseUser extends OZCPResponseAbstract {
    private final static OZLog logger = 
		OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZRepositoryResponseUser");
    /**
     * Response type code. It must be set before write, because it decides which field is sent, and
     * read takes it as the first value after the envelope.
     */
    private int type;
    
	private String userID;
	private String userName;
	/**
	 * Shared result flag for every type whose payload is a single boolean: password, description
	 * and deletion results, password check, admin checks and changes, allowed IP and external
	 * login.
	 */
	private boolean successable;
	/**
	 * Filled only for the get-user-info type.
	 */
	private OZUserInfoImpl userInfo;
	/**
	 * Filled only for the admin count type.
	 */
	private int count;
	/**
	 * Shared by the user list, in-group user list and admin list types, which all use the same
	 * list format.
	 */
	private OZUserInfoListImpl userList;
	private OZUserHistoryInfoListImpl userHistoryInfoList;
		
	public OZRepositoryResponseUser() {
	    super();
        // This fully qualified name is the string that write sends ahead of everything else.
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

	/**
	 * Null unless it was set, or read for the get-user-info type; it is exposed through its
	 * interface.
	 */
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
	
	@Override
	public void read(OZDataInputStream istream) throws IOException {
		try{
            // Reading begins with the envelope, so the stream must already be positioned past the
            // class name.
            env.read(istream);
			setType(istream.readInt());

			// payload depends on the response type code
			switch (type) {
			case IOZRepositoryUser.ACCESS_CREATE_USER:
			case IOZRepositoryUser.ACCESS_MODIFY_USER_NAME:
				// For these two types only the ID is on the stream; successable keeps its current
				// value.
				this.userID = istream.readString();
				break;
			case IOZRepositoryUser.ACCESS_MODIFY_USER_PWD:
			case IOZRepositoryUser.ACCESS_MODIFY_USER_DESC:
			case IOZRepositoryUser.ACCESS_DELETE_USER:
				this.successable = istream.readBoolean();
				break;
			case IOZRepositoryUser.ACCESS_GET_USERINFO:
				// A fresh object is created on each read, so a value from an earlier read is
				// replaced rather than merged.
				this.userInfo = new OZUserInfoImpl();
				this.userInfo.read(istream);
				break;
			case IOZRepositoryUser.ACCESS_CHECK_USER_PWD:
				this.successable = istream.readBoolean();
				break;
			case IOZRepositoryUser.ACCESS_GET_USERINFO_LIST:
			case IOZRepositoryUser.ACCESS_GET_USERINFO_LIST_IN_GROUP:
				this.userList = new OZUserInfoListImpl();
				this.userList.read(istream);
				break;
			case IOZRepositoryUser.ACCESS_GET_IS_CHECK_ADMIN:
				this.successable = istream.readBoolean();
				break;
			case IOZRepositoryUser.ACCESS_ADD_ADMIN:
			case IOZRepositoryUser.ACCESS_REMOVE_ADMIN:
			case IOZRepositoryUser.ACCESS_MODIFY_ALLOWIP:
			case IOZRepositoryUser.ACCESS_GET_IS_EXTERNALLOGIN:
				this.successable = istream.readBoolean();
				break;
            case IOZRepositoryUser.ACCESS_GET_ADDMIN_COUNT:
            	this.count = istream.readInt();
                break;
            case IOZRepositoryUser.ACCESS_GET_ADMIN_LIST:
            	this.userList = new OZUserInfoListImpl();
				this.userList.read(istream);
                break;
            case IOZRepositoryUser.ACCESS_GET_USER_HISTORY:
                this.userHistoryInfoList = new OZUserHistoryInfoListImpl();
                this.userHistoryInfoList.read(istream);
                break;
			// Unknown codes consume nothing after the type, which matches the default branch of
			// write.
			default:
				break;
			}
		}catch (IOException e) {
            // Logged and then rethrown, so the caller still receives the failure.
            logger.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	@Override
	public void write(OZDataOutputStream ostream) throws IOException {
		try {
            // The order is class name, envelope, type code, then payload; read consumes only the
            // last three.
            ostream.writeString(this.getClassName());
            env.write(ostream);
            ostream.writeInt(this.getType());
			
			switch (type) {
			case IOZRepositoryUser.ACCESS_CREATE_USER:
			case IOZRepositoryUser.ACCESS_MODIFY_USER_NAME:
				ostream.writeString(userID);
				break;
			case IOZRepositoryUser.ACCESS_MODIFY_USER_PWD:
			case IOZRepositoryUser.ACCESS_MODIFY_USER_DESC:
			case IOZRepositoryUser.ACCESS_DELETE_USER:
				ostream.writeBoolean(this.successable);
				break;
			// Code 32 writes only the user info, as read for code 32 reads only the user info.
			case IOZRepositoryUser.ACCESS_GET_USERINFO:
				// Object-valued cases dereference their field directly, so for these types the
				// matching setter must have been called or write throws NullPointerException.
				this.userInfo.write(ostream);
				break;
            case IOZRepositoryUser.ACCESS_CHECK_USER_PWD:
				ostream.writeBoolean(this.successable);
				break;
			case IOZRepositoryUser.ACCESS_GET_USERINFO_LIST:
			case IOZRepositoryUser.ACCESS_GET_USERINFO_LIST_IN_GROUP:
				this.userList.write(ostream);
				break;
			case IOZRepositoryUser.ACCESS_GET_IS_CHECK_ADMIN:
				ostream.writeBoolean(this.successable);
				break;
            case IOZRepositoryUser.ACCESS_ADD_ADMIN:
            case IOZRepositoryUser.ACCESS_REMOVE_ADMIN:
            case IOZRepositoryUser.ACCESS_MODIFY_ALLOWIP:
            case IOZRepositoryUser.ACCESS_GET_IS_EXTERNALLOGIN:
                ostream.writeBoolean(this.successable);
                break;
            case IOZRepositoryUser.ACCESS_GET_ADDMIN_COUNT:
            	ostream.writeInt(this.count);
                break;
            case IOZRepositoryUser.ACCESS_GET_ADMIN_LIST:
            	this.userList.write(ostream);
                break;
            case IOZRepositoryUser.ACCESS_GET_USER_HISTORY:
                this.userHistoryInfoList.write(ostream);
                break;
			default:
				break;
			} 
			// Flushing after the payload pushes the complete message out of any buffer before
			// write returns.
			ostream.flush();
		} catch (IOException e) {
            logger.error("Error occured in writing Message on network", e);
			throw e;
		}
	}


}
