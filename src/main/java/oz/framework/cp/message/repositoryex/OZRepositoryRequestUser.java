/*
 * Carries user-management requests (create, rename, password, description, delete, lookups, admin
 * rights, allowed IPs, history) between client and server. write and read walk the same per-type
 * field order, with write putting the class name first. On the server, fetchMessage gets the
 * repository's user handler and runs the action chosen by type. Many actions check bits from
 * getAccessTypeUser to decide whether to call an extended UserAdapter method that also receives
 * the client IP. They fall back to the plain interface or reject the request as unsupported. The
 * result goes into an OZRepositoryResponseUser that echoes the type and environment.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.UserAdapter;
import oz.framework.repositoryex.adapter.impl.OZUserHistoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestUser extends OZCPRequestAbstract {

	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER
			.getLogVer()+".OZRepositoryRequestUser");

	private String uID;
	private String uName;
	private String pwd;
	private String desc;
	private String oldPwd;
	private String newPwd;
	private String gID;
	/**
	 * Sent only with the group-listing request and passed on to getUserList with the group ID.
	 */
	private boolean recursive;
	private String allowIp;
	/**
	 * actionType, operType, beginTime and endTime are used only by the user-history request, as
	 * strings passed straight to the adapter.
	 */
	private String actionType;
	private String operType;
	private String detail;
	private String remark;
	private String beginTime;
	private String endTime;

	public OZRepositoryRequestUser() {
		super();

		setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestUser");
	}

	public void setuID(String uID) {
		this.uID = uID;
	}

	public String getuID() {
		return uID;
	}

	public void setuName(String uName) {
		this.uName = uName;
	}

	public String getuName() {
		return uName;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getPwd() {
		return pwd;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setOldPwd(String oldPwd) {
		this.oldPwd = oldPwd;
	}

	public String getsetOldPwd() {
		return oldPwd;
	}

	public void setNewPwd(String newPwd) {
		this.newPwd = newPwd;
	}

	public String getNewPwd() {
		return newPwd;
	}

	public void setgID(String gID) {
		this.gID = gID;
	}

	public String getgID() {
		return gID;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
	public void setAllowip(String allowIp) {
		this.allowIp = allowIp;
	}
	public String getAllowiop() {
		return allowIp;
	}
	/**
	 * Reads the environment and type, then that type's fields; a type with no case here, such as
	 * the plain user list, carries nothing after the type.
	 */
	@Override
	public void read(OZDataInputStream in) throws IOException {

		try {
			env.read(in);
			setType(in.readInt());

			switch (type) {
			case IOZRepositoryUser.ACCESS_CREATE_USER:
				uName = in.readString();
				// The password is read but left out of serviceParameter; only name and description
				// go into the summary.
				pwd = in.readString();
				desc = in.readString();
				serviceParameter.append("uName=" + uName + ", " + "desc="
						+ desc);
				break;
			case IOZRepositoryUser.ACCESS_MODIFY_USER_NAME:
				uID = in.readString();
				uName = in.readString();
				serviceParameter.append("uID=" + uID + ", " + "uName=" + uName);
				break;
			case IOZRepositoryUser.ACCESS_MODIFY_USER_PWD:
				uID = in.readString();
				oldPwd = in.readString();
				// Both passwords are read, and only the user ID goes into serviceParameter.
				newPwd = in.readString();
				serviceParameter.append("uID=" + uID);
				break;
			case IOZRepositoryUser.ACCESS_MODIFY_USER_DESC:
				uID = in.readString();
				desc = in.readString();
				serviceParameter.append("uName=" + uName + ", " + "desc="
						+ desc);
				break;
			case IOZRepositoryUser.ACCESS_DELETE_USER:
			case IOZRepositoryUser.ACCESS_GET_USERINFO:
				uID = in.readString();
				serviceParameter.append("uID=" + uID);
				break;
			case IOZRepositoryUser.ACCESS_CHECK_USER_PWD:
				uID = in.readString();
				pwd = in.readString();
				serviceParameter.append("uID=" + uID);
				break;
			case IOZRepositoryUser.ACCESS_GET_IS_CHECK_ADMIN:
				uID = in.readString();
				serviceParameter.append("uID=" + uID);
				break;

			case IOZRepositoryUser.ACCESS_GET_USERINFO_LIST_IN_GROUP:
				gID = in.readString();
				recursive = in.readBoolean();
				serviceParameter.append("gID=" + gID + ", isRecursive"
						+ recursive);
				break;
			// The admin, allowed-IP and history cases add nothing to serviceParameter.
			case IOZRepositoryUser.ACCESS_ADD_ADMIN:{
				uID = in.readString();
				break ;
			}
			case IOZRepositoryUser.ACCESS_REMOVE_ADMIN:{
				uID = in.readString();
				break ;
			}
			case IOZRepositoryUser.ACCESS_MODIFY_ALLOWIP:{
				uID = in.readString();
				allowIp = in.readString();
				break ;
			}
			// Field order here must match write: user, begin time, end time, oper type, action
			// type.
			case IOZRepositoryUser.ACCESS_GET_USER_HISTORY: {
				uID = in.readString();
				beginTime = in.readString();
				endTime = in.readString();
				operType = in.readString();
				actionType = in.readString();
				break ;
			}

			}

		} catch (IOException ioe) {
			cat.error("Error occured during reading Message via network", ioe);
			throw ioe;
		}
	}

	/**
	 * Writes the class name, environment and type, then the same per-type fields in the same order
	 * read expects.
	 */
	@Override
	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());

			switch (type) {
			case IOZRepositoryUser.ACCESS_CREATE_USER:
				out.writeString(uName);
				out.writeString(pwd);
				out.writeString(desc);
				break;
			case IOZRepositoryUser.ACCESS_MODIFY_USER_NAME:
				out.writeString(uID);
				out.writeString(uName);
				break;
			case IOZRepositoryUser.ACCESS_MODIFY_USER_PWD:
				out.writeString(uID);
				out.writeString(oldPwd);
				out.writeString(newPwd);
				break;
			case IOZRepositoryUser.ACCESS_MODIFY_USER_DESC:
				out.writeString(uID);
				out.writeString(desc);
				break;
			case IOZRepositoryUser.ACCESS_DELETE_USER:
			case IOZRepositoryUser.ACCESS_GET_USERINFO:
				out.writeString(uID);
				break;
			case IOZRepositoryUser.ACCESS_CHECK_USER_PWD:
				out.writeString(uID);
				out.writeString(pwd);
				break;
			case IOZRepositoryUser.ACCESS_GET_IS_CHECK_ADMIN:
				out.writeString(uID);
				break;
			case IOZRepositoryUser.ACCESS_GET_USERINFO_LIST_IN_GROUP:
				out.writeString(gID);
				out.writeBoolean(recursive);
				break;
			case IOZRepositoryUser.ACCESS_ADD_ADMIN:{
				out.writeString(uID);
				break ;
			}
			case IOZRepositoryUser.ACCESS_REMOVE_ADMIN:{
				out.writeString(uID);
				break ;
			}
			case IOZRepositoryUser.ACCESS_MODIFY_ALLOWIP:{
				out.writeString(uID);
				out.writeString(allowIp);
				break ;
			}
			case IOZRepositoryUser.ACCESS_GET_USER_HISTORY: {
				out.writeString(uID);
				out.writeString(beginTime);
				out.writeString(endTime);
				out.writeString(operType);
				out.writeString(actionType);
				break ;
			}

			}

			// Flushing makes sure the whole message has left before returning.
			out.flush();
		} catch (IOException ioe) {
			cat.error("Error occured in writing Message on network", ioe);
			throw ioe;
		}
	}

	/**
	 * Runs the request against the repository and writes one response; a thrown OZCPException
	 * means no response is written.
	 */
	@Override
	public void fetchMessage(OZDataOutputStream out, HttpServlet servlet,
			HttpServletRequest req) throws OZCPException {

		try {
			cat.debug("Reading Message is successfully completed");

			OZRepositoryAdapterManager instance = OZRepositoryAdapterFactory
					.getInstance();
			IOZRepositoryUser repoUser = instance.getOZRepository()
					.getRepositoryUser();
			OZRepositoryResponseUser response = new OZRepositoryResponseUser();
			if(cat.isDebugEnabled()){
				cat.debug("Function Type ["+SecurityPolicy.getInstance().findConstantName(IOZRepositoryUser.class, getType())+"]");
			}
			// Echoing the type lets the response side pick the fields to serialize.
			response.setType(getType());
			translateEnv(response.getEnvironment());

			switch (getType()) {
			case IOZRepositoryUser.ACCESS_CREATE_USER:
				// Bit 1 of the access type selects the UserAdapter overload that also takes the
				// client IP; without it the plain interface method is called.
				if((repoUser.getAccessTypeUser() & 1)==1){
					response.setUserID(((UserAdapter)repoUser).createUser(sID,uName,pwd,desc,getClientIP()));
				}else{
					response.setUserID(repoUser.createUser(sID,uName, pwd,desc));
				}
				break;
			case IOZRepositoryUser.ACCESS_MODIFY_USER_NAME:
				if((repoUser.getAccessTypeUser() & 2)==2){
					response.setUserID(((UserAdapter)repoUser).modifyUserName(sID,uID,uName,getClientIP()));
				}else{
					response.setUserID(repoUser.modifyUserName(sID,uID, uName));
				}
				break;
			case IOZRepositoryUser.ACCESS_MODIFY_USER_PWD:
				// Bit 4 chooses the IP-aware password change, the same way bits 1 and 2 do for
				// create and rename.
				if((repoUser.getAccessTypeUser() & 4)==4){
					response.setSuccessable(((UserAdapter)repoUser).modifyUserPwd(sID,uID,oldPwd, newPwd,getClientIP()));
				}else{
					response.setSuccessable(repoUser.modifyUserPwd(sID,uID,oldPwd, newPwd));
				}
				// When the user changed their own password, the new one is put into the response
				// environment so the caller's stored credentials stay current.
				if(response.isSuccessable()){
					if(env.getUser().equals(uID))
						response.getEnvironment().setPasswd(newPwd);
				}
				break;
			case IOZRepositoryUser.ACCESS_MODIFY_USER_DESC:
				// Description changes and single-user lookups have no access-type check and always
				// use the plain interface.
				response.setSuccessable(repoUser.modifyUserDesc(sID,uID, desc));
				break;
			case IOZRepositoryUser.ACCESS_GET_USERINFO:
				response.setUserInfo(new OZUserInfoImpl(repoUser.getUserInfo(sID,uID)));
				break;
			case IOZRepositoryUser.ACCESS_CHECK_USER_PWD:
				// The external path runs only when getOZRepositoryExternalLoginEx is non-null and
				// the external login reports itself enabled; otherwise the repository checks the
				// password.
				if(instance.getOZRepositoryExternalLoginEx()!=null && instance.getOZRepositoryExternalLogin().isExternalLoginEnabled()){
					String res = instance.getOZRepositoryExternalLogin().externalLoginUrl(sID,uID,pwd);
					// an empty result from the external login means the password was accepted
					boolean successable =false;
					if(!StringUtil2.isNullOrEmpty(res)){
						successable = false;
					}else{
						successable = true ;
					}
					response.setSuccessable(successable);
				}else{
					response.setSuccessable(repoUser.checkUserPwd(sID,uID, pwd));
				}
				break;
			case IOZRepositoryUser.ACCESS_GET_USERINFO_LIST:
				// The full list uses only sID, because read takes no extra fields for this type.
				response.setUserInfoList(new OZUserInfoListImpl(repoUser.getUserInfoList(sID)));
				break;
			case IOZRepositoryUser.ACCESS_GET_IS_CHECK_ADMIN:
				response.setSuccessable(repoUser.isCheckAdmin(sID,uID));
				break;
			case IOZRepositoryUser.ACCESS_GET_USERINFO_LIST_IN_GROUP:
				// Group listing needs bit 0x200; without it the request fails with 10611001 and no
				// repository call is made.
				if((repoUser.getAccessTypeUser() & 0x200) == 512){
					response.setUserInfoList(new OZUserInfoListImpl(((UserAdapter)repoUser).getUserList(sID,gID, recursive)));
				}else{
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break;
			case IOZRepositoryUser.ACCESS_GET_USER_HISTORY: {
				// Every bit in the mask must be set: an access type of 0x900 passes, while 0x800
				// alone gives 0x800, not 2304, and is rejected.
				if((repoUser.getAccessTypeUser() & 0x900)==2304){
					response.setUserHistoryInfoList(new OZUserHistoryInfoListImpl(((UserAdapter)repoUser).getUserHistoryList(sID, uID, beginTime, endTime, operType, actionType)));
				}else{
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				}
                break;
            }
			case IOZRepositoryUser.ACCESS_ADD_ADMIN: {
				// Example: 0x300 passes with 768, but 0x200 alone masks to 512 and throws the
				// unsupported error.
				if ((repoUser.getAccessTypeUser() & 0x300) == 768) {
					response.setSuccessable(((UserAdapter) repoUser)
							.addAdmin(sID,uID, getClientIP()));
				} else {
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break;
			}
			case IOZRepositoryUser.ACCESS_REMOVE_ADMIN:{
				if((repoUser.getAccessTypeUser() & 0x400)==1024){
					response.setSuccessable(((UserAdapter)repoUser).removeAdmin(sID,uID,getClientIP()));
				}else{
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break ;
			}
			case IOZRepositoryUser.ACCESS_DELETE_USER: {
				// Bit 0x10 picks the IP-aware delete; without it the plain deleteUser is used
				// instead of raising an error.
				if ((repoUser.getAccessTypeUser() & 0x10) == 16) {
					response.setSuccessable(((UserAdapter) repoUser)
							.deleteUser(sID,uID, getClientIP()));
				} else {
					response.setSuccessable(repoUser.deleteUser(sID,uID));
				}
				break;
			}
			case IOZRepositoryUser.ACCESS_MODIFY_ALLOWIP:{
				// Needs both 0x400 and 0x100; a repository with only 0x400 is rejected here even
				// though it passes the remove-admin check.
				if((repoUser.getAccessTypeUser() & 0x500)==1280){
					response.setSuccessable(((UserAdapter)repoUser).modifyAllowIP(sID,uID,allowIp,getClientIP()));
				}else{
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break ;
			}
			case IOZRepositoryUser.ACCESS_GET_ADDMIN_COUNT:{
				// Admin count needs bits 0x400, 0x200 and 0x100 all set.
				if((repoUser.getAccessTypeUser() & 0x700)==1792){
					response.setCount(((UserAdapter)repoUser).getAdminCount(sID));
				}else{
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break ;
			}
			case IOZRepositoryUser.ACCESS_GET_ADMIN_LIST:{
				if((repoUser.getAccessTypeUser() & 0x800)==2048){
					response.setUserInfoList(new OZUserInfoListImpl(((UserAdapter)repoUser).getAdminList(sID)));
				}else{
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break ;
			}
			case IOZRepositoryUser.ACCESS_GET_IS_EXTERNALLOGIN:{
				// Needs 0x400 and 0x200 together; the answer comes from the adapter and not from
				// the external-login object used for password checks.
				if((repoUser.getAccessTypeUser() & 0x600)==1536){
					response.setSuccessable(((UserAdapter)repoUser).isExternalLogin());
				}else{
					throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
				}
				break ;
			}

			}

			// Reached only when no case threw, so each successful request writes exactly one
			// response.
			response.write(out);

		} catch (IOException ioe) {
			cat.error("IOException occured during fetching", ioe);
			throw new OZCPException(10901000, ioe.getMessage());
		} catch (OZRepositoryException ozre) {
			cat.error("OZRepositoryException occured during fetching", ozre);
			// The repository's own error code and message are kept in the OZCPException.
			throw new OZCPException(ozre.getErrorCode(), ozre.getMessage());
		}

	}
}
