package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 
 * Class Name		 : OZRepositoryResponseGroup.java
 * Description		 : 그룹 요청에 대한 응답 프로토콜
 *
 */
public class OZRepositoryResponseGroup
	extends 
		OZCPResponseAbstract {
	/************************************ STATIC ATTRIBUTION DECLARATION *******************************/
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZRepositoryResponseGroup");
	/************************************ ATTRIBUTION DECLARATION *******************************/
	private int type;
	
	private String groupID;

	private String userID;
	
	private boolean successable;
	
	private boolean groupable;
	
	private OZUserInfoListImpl userInfoList;
	
	private OZGroupInfoImpl groupInfo;
	
	private OZGroupInfoListImpl groupInfoList;
	
	
	/************************************ CONSTRUCTOR DECLARATION *******************************/
	
	public OZRepositoryResponseGroup() {
		// Must match this class's fully qualified name; write() sends it ahead of the envelope so
		// the receiver can choose this class.
		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryResponseGroup");
	}
	
	public final int getType() {return type;}
	public final void setType(int type) {this.type = type;}	
	
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getGroupID() {
		return groupID;
	}
	
	public void setUserID(String userID){
		this.userID = userID;
	}

	public String getUserID(){
		return userID;
	}
	
	public void setSuccessable(boolean successable) {
		this.successable = successable;
	}

	public boolean isSuccessable() {
		return successable;
	}

	public void setGroupable(boolean groupable) {
		this.groupable = groupable;
	}

	public boolean getGroupable() {
		return groupable;
	}
	
	public void setUserInfoList(OZUserInfoListImpl userInfoList) {
		this.userInfoList = userInfoList;
	}

	public IOZUserInfoList getUserInfoList() {
		return userInfoList;
	}

	public void setGroupInfo(OZGroupInfoImpl groupInfo) {
		this.groupInfo = groupInfo;
	}

	public IOZGroupInfo getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfoList(OZGroupInfoListImpl groupInfoList) {
		this.groupInfoList = groupInfoList;
	}

	public IOZGroupInfoList getGroupInfoList() {
		return groupInfoList;
	}
	
	/************************************ FUNCTIONAL METHOD DECLARATION *******************************/
	@Override
	public void read(OZDataInputStream is) throws IOException {
		try {
			env.read(is);

			// The type decides the one payload that follows; read() and write() must list the same
			// types with the same layouts.
			setType(is.readInt());

			switch(type){
				// Types 1, 2 and 1024 all carry only a group ID string.
				case 1		: 
				case 2		: 
					groupID = is.readString(); break;
					
				// 4, 8, 32, 32768, 2048 and 4096 all carry only the success flag, so several
				// operations share one field.
				case 4		: 
				case 8		: 
				case 32		: 
				case 32768	: 
					successable = is.readBoolean(); break;
					
				// Type 16 carries a user ID, not a group ID.
				case 16		:  
					userID = is.readString(); break;
					
				case 64		: 
					userInfoList = new OZUserInfoListImpl();
					userInfoList.read(is);	
					break;
					
				// Types 128 and 512 share the group info layout, and each read replaces the object
				// with a fresh instance.
				case 128	: 
					groupInfo = new OZGroupInfoImpl();
					groupInfo.read(is);
					break;
					
				case 256	: 
					groupInfoList = new OZGroupInfoListImpl();
					groupInfoList.read(is);	
					break;
					
				case 512	: 
					groupInfo = new OZGroupInfoImpl();
					groupInfo.read(is);
					break;
					
				case 1024	: 
					groupID = is.readString(); break;
					
				case 2048	: 
				case 4096	: 
					successable = is.readBoolean(); break;
					
				// Type 8192 carries the groupable flag instead of the success flag.
				case 8192	: 
					groupable = is.readBoolean(); break;
					
				case 16384	: 
					userInfoList = new OZUserInfoListImpl();
					userInfoList.read(is);	
					break;
					
				case 65536	: 
					groupInfoList = new OZGroupInfoListImpl();
					groupInfoList.read(is);	
					break;
			}
			
		} catch(IOException e) {
			log.error("Error occured during reading Message via network", e);
			throw e;
		} // end of try - catch
	}

	@Override
	public void write(OZDataOutputStream os) throws IOException {
		try {
			os.writeString(getClassName());
			env.write(os);

			os.writeInt(getType());

			// Unknown types write no payload, matching read(), which reads none for them.
			switch(type){
				case 1		: 
				case 2		: 
					os.writeString(groupID); break;
					
				case 4		: 
				case 8		: 
				case 32		: 
				case 32768	: 
					os.writeBoolean(successable); break;
					
				case 16		: 
					os.writeString(userID); break;
					
				// The list or info object for the chosen type must be set before write(), or a
				// NullPointerException escapes the IOException handler.
				case 64		: 
					userInfoList.write(os);	break;
					
				case 128	: 
					groupInfo.write(os); break;
					
				case 256	: 
					groupInfoList.write(os); break;
					
				case 512	: 
					groupInfo.write(os); break;
					
				case 1024	: 
					os.writeString(groupID); break;
					
				case 2048	: 
				case 4096	: 
					os.writeBoolean(successable); break;
					
				case 8192	: 
					os.writeBoolean(groupable); break;
					
				case 16384	: 
					userInfoList.write(os);	break;
					
				case 65536	: 
					groupInfoList.write(os); break;
			}
			
			
			// Flushing sends the whole message now rather than leaving it in the stream buffer.
			os.flush();
		} catch(IOException e) {
			log.error("Error occured in writing Message on network", e);
			throw e;
		} // end of try - catch
	}
	
	
	
}
