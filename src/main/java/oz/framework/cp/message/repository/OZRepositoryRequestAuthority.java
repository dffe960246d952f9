/*
 * Serves a permission request on the server by turning the int user, group, item and category keys
 * read by the parent class back into repository string IDs. It then calls the adapter that matches
 * the type code to change or read a permission, and writes the result as a response. Query types
 * put the fetched permission on the response, while change types leave it unset. Repository,
 * server and I/O failures are logged and rethrown as OZCPException.
 */
package oz.framework.cp.message.repository;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ServerException;

public class OZRepositoryRequestAuthority extends OZRepositoryRequestAuthorityCM{

  
	/**
	 * 생성자
	 */
	public OZRepositoryRequestAuthority() {
		super();
	}

  @Override
  public void fetchMessage(OZDataOutputStream connectionData, HttpServlet servlet, HttpServletRequest request) throws oz.framework.cp.OZCPException {
	try
	{
		cat.debug("Reading Message is successfully completed");
		OZRepositoryResponseAuthority resRepo = new OZRepositoryResponseAuthority();
		cat.debug("Function Type [" + OZRepositoryRequestUser.getRepositoryTypeName(this.getType()) + "]");
		
		OZRepositoryAdapterManager repositoryAdapatorMgr = OZRepositoryAdapterFactory.getInstance();
		// The response copies the request's type and environment before the switch, so it is still
		// written for a type code that no case handles.
		resRepo.setType(this.getType());
		this.translateEnv(resRepo.getEnvironment());
			
		// Each getXxxID call throws OZRepositoryException when the int key was never registered,
		// which ends up in the first catch with the repository's error code.
		switch(this.getType())
		{
			case 133 : // 아이템에 대한 사용자 권한 변경
				repositoryAdapatorMgr.getOZRepositoryAuthUserItem().modifyItemUserAuth(super.sID, 
						OZCompatiblizer.getUserID(getUserId()),
						OZCompatiblizer.getItemID(this.getItemId()),
						this.getPermission(), 
						super.getClientIP());
				 break;
			case 135 : // 아이템에 대한 사용자 권한 조회
				// The returned permission is cast to byte, keeping only its low eight bits.
				resRepo.setPermission((byte)repositoryAdapatorMgr.getOZRepositoryAuthUserItem().getUserAuthToItem(super.sID, 
						OZCompatiblizer.getUserID(getUserId()),
						OZCompatiblizer.getItemID(this.getItemId())));
				break;
			case 134 : // 아이템에 대한 그룹 권한 변경
				repositoryAdapatorMgr.getOZRepositoryAuthGroupItem().modifyItemGroupAuth(super.sID, 
						OZCompatiblizer.getGroupID(getGroupId()),
						OZCompatiblizer.getItemID(this.getItemId()),
						this.getPermission(), 
						super.getClientIP());
				break;
			case 136 : // 아이템에 대한 그룹 권한 조회
				resRepo.setPermission((byte)repositoryAdapatorMgr.getOZRepositoryAuthGroupItem().getGroupAuthToItem(super.sID, 
						OZCompatiblizer.getGroupID(getGroupId()),
						OZCompatiblizer.getItemID(this.getItemId())));
				 break;
			case 148 : // 카테고리에 대한 사용자 권한 변경
				repositoryAdapatorMgr.getOZRepositoryAuthUserCategory().modifyCategoryUserAuth(super.sID, 
						OZCompatiblizer.getUserID(getUserId()),
						OZCompatiblizer.getCategoryID(this.getCategoryId()),
						this.getPermission(), 
						super.getClientIP());
				 break;
			case 150 : // 카테고리에 대한 사용자 권한 조회
				resRepo.setPermission((byte)repositoryAdapatorMgr.getOZRepositoryAuthUserCategory().getUserAuthToCategory(super.sID, 
						OZCompatiblizer.getUserID(getUserId()),
						OZCompatiblizer.getCategoryID(this.getCategoryId())));	
				 break;
			case 149 : // 카테고리에 대한 그룹 권한 변경
				// In the category-group cases the category ID is passed before the group ID.
				repositoryAdapatorMgr.getOZRepositoryAuthGroupCategory().modifyCategoryGroupAuth(super.sID, 
						OZCompatiblizer.getCategoryID(this.getCategoryId()),
						OZCompatiblizer.getGroupID(this.getGroupId()),
						this.getPermission(), 
						super.getClientIP());
				break;
			case 151 : // 카테고리에 대한 그룹 권한 조회
				resRepo.setPermission((byte)repositoryAdapatorMgr.getOZRepositoryAuthGroupCategory().getGroupAuthToCategory(super.sID, 
						OZCompatiblizer.getCategoryID(this.getCategoryId()),
						OZCompatiblizer.getGroupID(this.getGroupId())));
				 break;
		}	
		// Reached only after the adapter call succeeds; any exception skips the response and
		// surfaces as OZCPException instead.
		resRepo.write(connectionData);
	}catch(OZRepositoryException adminException){
		cat.error("Exception occured during fetching", adminException);			
		// Keeps the repository's error code, whereas a ServerException below passes only its
		// message and an I/O error gets a fixed code.
		throw new oz.framework.cp.OZCPException(adminException.getErrorCode(), adminException.getMessage());
	}catch(ServerException e) {
		cat.error("Exception occured during fetching", e);			
		throw new oz.framework.cp.OZCPException(e.getMessage());
	}catch(java.io.IOException e) {
		cat.error("Exception occured during fetching", e);			
		throw new oz.framework.cp.OZCPException(10901000, e.getMessage());
	}
  }
}
