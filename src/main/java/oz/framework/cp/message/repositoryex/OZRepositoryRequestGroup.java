/*
 * Carries one group-management call of the repository between client and server. The client sets
 * the fields for a chosen operation type and calls write; the server fills the same fields in
 * read, then fetchMessage runs the operation on the repository group adapter and writes an
 * OZRepositoryResponseGroup to the stream. The type integer decides both which fields go on the
 * wire and which repository method runs, so read, write and fetchMessage must agree case by case.
 * The fields are mutable state shared by all types, and a field the current type does not use
 * keeps whatever it last held.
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
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.GroupAdapter;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestGroup extends OZCPRequestAbstract {	
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestGroup");
		
	/**
	 * Group the operation acts on; for create and modify-name, fetchMessage overwrites it with the
	 * ID the repository returns.
	 */
	private String gID;
	private String oldgID;		//그룹ID변경시 기존그룹ID
	/**
	 * Target group for ACCESS_TRANSFER_USER and ACCESS_TRANSFER_GROUP, sent right after the uID or
	 * gID it applies to.
	 */
	private String newgID;	
	private String gName;
	/**
	 * Sent only with ACCESS_CREATE_GROUP, between gName and desc.
	 */
	private String pgID;
	private String desc;
	private String uID;
	private String uName;
	/**
	 * Travels only with ACCESS_CREATE_USER_IN_GROUP; unlike the other fields read with it, read
	 * does not append it to serviceParameter.
	 */
	private String pwd;
	/**
	 * Sent only with type 0x10000, as a boolean after gID; it has a setter but no getter, so it is
	 * filled by setRecursive on the sending side and by read on the receiving side.
	 */
	private boolean recursive;
	
	
	public OZRepositoryRequestGroup() { 
		// Registers the fully qualified name that write puts first on the wire.
		this.setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestGroup"); 
	}
	
	public void setgID(String gID)  	{ this.gID= gID; }
	public String getgID()  			{ return gID; }

	public void setOldgID(String oldgID)  	{ this.oldgID= oldgID; }
	public String getOldgID()  			{ return oldgID; }
	
	public void setNewgID(String newgID)  	{ this.newgID= newgID; }
	public String getNewgID()  			{ return newgID; }	
	
	public void setgName(String gName)  	{ this.gName= gName; }
	public String getgName()  			{ return gName; }

	public void setpgID(String pgID)  		{ this.pgID= pgID; }
	public String getpgID()  			{ return pgID; }

	public void setDesc(String desc)  		{ this.desc= desc; }
	public String getDesc()  			{ return desc; }	
	
	public void setuID(String uID)  	{ this.uID= uID; }
	public String getuID()  			{ return this.uID; }	
	
	public void setuName(String uName)  	{ this.uName= uName; }
	public String getuName()  			{ return this.uName; }

	public void setPwd(String pwd)  	{ this.pwd= pwd; }
	public String getPwd()  			{ return pwd; }	

	public void setRecursive(boolean recursive)  { this.recursive= recursive; }
		
	/**
	 * Decodes in the order write encodes, minus the class name: the stream must already be
	 * positioned at the environment block, then comes the type int, then that type's fields. Each
	 * case also appends a readable summary to serviceParameter; a type no case matches reads
	 * nothing more.
	 */
	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			// The type must be stored before the switch, which branches on this.type.
			this.setType(in.readInt());
			
			switch(this.type) {
				case IOZRepositoryGroup.ACCESS_CREATE_GROUP:
					gName	= in.readString();
					pgID	= in.readString();
					desc	= in.readString();
					serviceParameter.append("gName=" + gName + ", pgID=" + pgID + " desc=" + desc);
					break;
				
				case IOZRepositoryGroup.ACCESS_MODIFY_GROUP_NAME:
					gID 	= in.readString();
					gName	= in.readString();					
					serviceParameter.append("gID=" + gID + ", gName=" + gName);
					break;
					
				case IOZRepositoryGroup.ACCESS_MODIFY_GROUP_DESC:
					gID 	= in.readString();
					desc 	= in.readString();
					serviceParameter.append("gID=" + gID + ", desc=" + desc);
					break;
				case IOZRepositoryGroup.ACCESS_DELETE_GROUP:
					gID 	= in.readString();
					serviceParameter.append("gID=" + gID);
					break;
					
				case IOZRepositoryGroup.ACCESS_CREATE_USER_IN_GROUP:
					uName	= in.readString();
					pwd 	= in.readString();
					gID 	= in.readString();
					desc	= in.readString();
					
					serviceParameter.append("uName=" + uName + ", gID=" + gID + ", desc=" + desc);
					break;					
					
				case IOZRepositoryGroup.ACCESS_TRANSFER_USER:
					uID 	= in.readString();
					newgID	= in.readString();					
					serviceParameter.append("uID=" + uID + ", target_gID=" + newgID);
					break;								
				
				// Four lookup types share one layout, a single gID string.
				case IOZRepositoryGroup.ACCESS_GET_USERINFO_LIST_IN_GROUP:
				case IOZRepositoryGroup.ACCESS_GET_GROUPINFO:
				case IOZRepositoryGroup.ACCESS_GET_PARENT_GROUPINFO:
				case IOZRepositoryGroup.ACCESS_GET_SUBGROUPINFO_LIST:
					gID 	= in.readString();					
					serviceParameter.append("gID=" + gID);
					break;															
					
				case IOZRepositoryGroup.ACCESS_GET_GROUPID_OF_USER:					
					uID 	= in.readString();					
					serviceParameter.append("uID=" + uID);
					break;
							
				case IOZRepositoryGroup.ACCESS_ADD_GROUP_ADMIN:
				case IOZRepositoryGroup.ACCESS_REMOVE_GROUP_ADMIN:
				case IOZRepositoryGroup.ACCESS_IS_USER_GROUP_ADMIN:
					uID 	= in.readString();
					gID 	= in.readString();					
					serviceParameter.append("uID=" + uID + ", gID=" + gID);
					break;							
					
				case IOZRepositoryGroup.ACCESS_GET_USER_ADMIN_LIST_IN_GROUP:
					gID 	= in.readString();					
					serviceParameter.append("gID=" + gID);
					break;	
					
				case IOZRepositoryGroup.ACCESS_TRANSFER_GROUP:
					gID 	= in.readString();					
					newgID 	= in.readString();											
					serviceParameter.append("gID=" + gID + ", target_gID=" + newgID);
					break;
					
				// Type code with no named constant; its layout is gID followed by a boolean, and
				// the same literal is used in write and fetchMessage.
				case 0x10000:
					gID 	= in.readString();					
				recursive	= in.readBoolean();
					serviceParameter.append("gID=" + gID + ", isRecursive=" + recursive);
					break;					
					
				default:
					break;
			}
		}
		catch(IOException e) {
			// The IOException is logged and rethrown unchanged, so the caller sees the original
			// failure.
			cat.error("Error occured during reading Message via network", e);
			throw e;			
		}
	}
	
	/**
	 * Writes class name, environment, type, then the type's fields in the order read consumes
	 * them; reordering a case without changing read shifts every later field on the receiving
	 * side. The stream is flushed once at the end.
	 */
	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(this.getClassName());
			env.write(out);
			out.writeInt(this.getType());
			
			switch(this.type) {
				case IOZRepositoryGroup.ACCESS_CREATE_GROUP:
					out.writeString(gName);
					out.writeString(pgID);
					out.writeString(desc);
					break;
				
				case IOZRepositoryGroup.ACCESS_MODIFY_GROUP_NAME:
					out.writeString(gID);
					out.writeString(gName);
					break;	
					
				case IOZRepositoryGroup.ACCESS_MODIFY_GROUP_DESC:
					out.writeString(gID);
					out.writeString(desc);
					break;
				case IOZRepositoryGroup.ACCESS_DELETE_GROUP:
					out.writeString(gID);
					break;
					
				case IOZRepositoryGroup.ACCESS_CREATE_USER_IN_GROUP:
					out.writeString(uName);
					out.writeString(pwd);
					out.writeString(gID);
					out.writeString(desc);					
					break;			
					
				case IOZRepositoryGroup.ACCESS_TRANSFER_USER:
					out.writeString(uID);
					out.writeString(newgID);					
					break;								
				
				case IOZRepositoryGroup.ACCESS_GET_USERINFO_LIST_IN_GROUP:
				case IOZRepositoryGroup.ACCESS_GET_GROUPINFO:
				case IOZRepositoryGroup.ACCESS_GET_PARENT_GROUPINFO:
				case IOZRepositoryGroup.ACCESS_GET_SUBGROUPINFO_LIST:
					out.writeString(gID);					
					break;															
					
				case IOZRepositoryGroup.ACCESS_GET_GROUPID_OF_USER:					
					out.writeString(uID);
					break;
							
				case IOZRepositoryGroup.ACCESS_ADD_GROUP_ADMIN:
				case IOZRepositoryGroup.ACCESS_REMOVE_GROUP_ADMIN:
				case IOZRepositoryGroup.ACCESS_IS_USER_GROUP_ADMIN:
					out.writeString(uID);
					out.writeString(gID);									
					break;							
					
				case IOZRepositoryGroup.ACCESS_GET_USER_ADMIN_LIST_IN_GROUP:
					out.writeString(gID);					
					break;										
					
				case IOZRepositoryGroup.ACCESS_TRANSFER_GROUP:
					out.writeString(gID);					
					out.writeString(newgID);
					break;
					
				// Writes gID then recursive, mirroring the read case.
				case 0x10000:
					out.writeString(gID);
					out.writeBoolean(recursive);
					
				default:
					break;
			}
			out.flush();
		}
		catch(IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

	/**
	 * Runs on the receiving side after read: looks up the repository group through the adapter
	 * factory, copies type and environment into a new response, dispatches on type and writes the
	 * response to out. An IOException becomes OZCPException 10901000 with the same message, while
	 * an OZRepositoryException keeps its own error code.
	 */
	public void fetchMessage(OZDataOutputStream out, HttpServlet servlet, HttpServletRequest request) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");
			
			IOZRepositoryGroup rep = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup();
			OZRepositoryResponseGroup res = new OZRepositoryResponseGroup();
			
 			if(cat.isDebugEnabled()) {
				cat.debug("Function Type [" + SecurityPolicy.getInstance().findConstantName(IOZRepositoryGroup.class, this.getType()) + "]"); 				
			}
			res.setType(this.getType());
			this.translateEnv(res.getEnvironment());
			
			// The access type bits tell whether the adapter offers the variant that also takes the client IP
			switch(this.getType()){				
				case IOZRepositoryGroup.ACCESS_CREATE_GROUP:
					// Bit 1 of the access type selects the GroupAdapter form that also takes the
					// client IP. For example, 0x13 has bits 1, 2 and 0x10 set, so create, modify
					// name, delete and every 0x10 case take the client IP form, while 0x12 sends
					// create through the plain call.
					if((rep.getAccessTypeGroup() & 1) == 1)
						gID = ((GroupAdapter)rep).createGroup(sID, gName, pgID, desc, getClientIP());
					else
						gID = rep.createGroup(sID, gName, pgID, desc);
						
					// gID now holds the ID returned by the repository, and that is what goes back
					// to the client.
					res.setGroupID(gID);
					break;
					
				case IOZRepositoryGroup.ACCESS_MODIFY_GROUP_NAME:
					// Modify name and delete share bit 2; the returned ID replaces gID as in
					// create.
					if((rep.getAccessTypeGroup() & 2) == 2)
						gID = ((GroupAdapter)rep).modifyGroupName(sID, gID, gName, getClientIP());
					else
						gID = rep.modifyGroupName(sID, gID, gName);
					
					res.setGroupID(gID);
					break;
					
				case IOZRepositoryGroup.ACCESS_MODIFY_GROUP_DESC:
					// No access-type check here: description changes always use the plain
					// repository call.
					res.setSuccessable( rep.modifyGroupDesc(sID, gID, desc) );
					break;
					
				case IOZRepositoryGroup.ACCESS_DELETE_GROUP:
					if((rep.getAccessTypeGroup() & 2) == 2)
						res.setSuccessable( ((GroupAdapter)rep).deleteGroup(sID, gID, getClientIP()));
					else
						res.setSuccessable( rep.deleteGroup(sID, gID) );
						
					break;
					
				case IOZRepositoryGroup.ACCESS_CREATE_USER_IN_GROUP:
					// Bit 0x10 (16) gates the client IP form for user creation, user transfer,
					// admin add and remove, and group transfer.
					if((rep.getAccessTypeGroup() & 0x10) 
						== 16)
						res.setUserID(((GroupAdapter)rep).createUserInGroup(sID, uName, pwd, gID, desc, getClientIP()));
					else
						res.setUserID(rep.createUserInGroup(sID, uName, pwd, gID, desc));
						
					break;
					
				case IOZRepositoryGroup.ACCESS_TRANSFER_USER:
					if((rep.getAccessTypeGroup() & 0x10)
						== 16)
						res.setSuccessable(((GroupAdapter)rep).transferUser(sID, uID, newgID, getClientIP()));
					else
						res.setSuccessable(rep.transferUser(sID, uID, newgID));
						
					break;
					
				case IOZRepositoryGroup.ACCESS_GET_USERINFO_LIST_IN_GROUP:
					// Lookups have no bit check; the raw results are wrapped in the Impl list or
					// info classes before being set on the response.
					res.setUserInfoList( new OZUserInfoListImpl( rep.getUserInfoListInGroup(sID, gID) ));
					break;
	
				case IOZRepositoryGroup.ACCESS_GET_GROUPINFO:
					res.setGroupInfo(new OZGroupInfoImpl(rep.getGroupInfo(sID, gID)));
					break;
					
				case IOZRepositoryGroup.ACCESS_GET_SUBGROUPINFO_LIST:
					res.setGroupInfoList(new OZGroupInfoListImpl(rep.getSubGroupInfoList(sID, gID)));
					break;					
					
				case IOZRepositoryGroup.ACCESS_GET_PARENT_GROUPINFO:
					res.setGroupInfo(new OZGroupInfoImpl(rep.getParentGroupInfo(sID, gID)));
					break;
					
				case IOZRepositoryGroup.ACCESS_GET_GROUPID_OF_USER:
					res.setGroupID(rep.getGroupIdOfUser(sID, uID));
					break;					
					
				case IOZRepositoryGroup.ACCESS_ADD_GROUP_ADMIN:
					if((rep.getAccessTypeGroup() & 0x10) == 16)
						res.setSuccessable(((GroupAdapter)rep).addGroupAdmin(sID, uID, gID, getClientIP()));
					else
						res.setSuccessable(rep.addGroupAdmin(sID, uID, gID));				
					
					break;
					
				case IOZRepositoryGroup.ACCESS_REMOVE_GROUP_ADMIN:
					if((rep.getAccessTypeGroup() & 0x10) == 16)
						res.setSuccessable(((GroupAdapter)rep).removeGroupAdmin(sID, uID, gID, getClientIP()));
					else
						res.setSuccessable(rep.removeGroupAdmin(sID, uID, gID));
					
					break;
					
				case IOZRepositoryGroup.ACCESS_IS_USER_GROUP_ADMIN:
					// The yes or no result goes to setGroupable rather than setSuccessable.
					res.setGroupable(rep.isUserGroupAdmin(sID, uID, gID));
					break;
					
				case IOZRepositoryGroup.ACCESS_GET_USER_ADMIN_LIST_IN_GROUP:
					res.setUserInfoList(new OZUserInfoListImpl(rep.getUserAdminListInGroup(sID, gID)));
					break;									
					
				case IOZRepositoryGroup.ACCESS_TRANSFER_GROUP:
					if((rep.getAccessTypeGroup() & 0x10)
						== 16)
					res.setSuccessable(((GroupAdapter)rep).transferGroup(sID, gID, newgID, getClientIP()));	
					else						
						res.setSuccessable(rep.transferGroup(sID, gID, newgID));
					
					break;
				
				case 0x10000:
					// The only case with no plain fallback: without bit 0x10000 an OZCPException
					// 10611001 is thrown before res.write, so no response is written.
					if((rep.getAccessTypeGroup() & 0x10000)
						== 0x10000)
						res.setGroupInfoList(new OZGroupInfoListImpl(((GroupAdapter)rep).getGroupInfoList(sID, gID, recursive)));
					else
						throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
					
					break;						
			
			}
			
			// Also reached when no case matches the type, in which case the response carries only
			// type and environment.
			res.write(out);
		}
		catch(IOException e) {
			cat.error("IOException occured during fetching", e);
			throw new OZCPException(10901000, e.getMessage());
		}
		catch(OZRepositoryException e) {
			cat.error("OZRepositoryException occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		}
		
	}	

}
