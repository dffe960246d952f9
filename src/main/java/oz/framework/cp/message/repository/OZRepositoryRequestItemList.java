/*
 * Serves item list queries. fetchMessage uses the type and fields decoded by the parent's read and
 * asks the repository adapter manager's category, group-authorization, user-authorization or item
 * service for the matching items. It converts the result with OZCompatiblizer into an
 * OZRepositoryResponseItemList carrying the same type, then writes it. Exceptions are logged and
 * rethrown as OZCPException; repository errors keep their code and I/O errors get 10901000.
 */
package oz.framework.cp.message.repository;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ServerException;

public class OZRepositoryRequestItemList extends OZRepositoryRequestItemListCM{
		
	public void fetchMessage(	OZDataOutputStream writer
								,HttpServlet servlet
								,HttpServletRequest request
	) throws OZCPException{
		try{
			cat.debug("Reading Message is successfully completed");
			OZRepositoryResponseItemList response = new OZRepositoryResponseItemList();
						
			cat.debug("Function Type ["+OZRepositoryRequestUser.getRepositoryTypeName(getType())+"]");
			
			OZRepositoryAdapterManager oZRepositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
			// Its return value is not kept.
			oZRepositoryAdapterManager.getOZRepository();			

			// Type and environment are set before the switch so they are present in every
			// response.
			response.setType(getType());			
			translateEnv(response.getEnvironment());
			
			// Type 127 has no fields beyond the type. Type 161, which read decodes, has no case
			// here, so its response carries only the type and environment.
			switch(getType()){
				// The root category is addressed by the path "/".
				case 127:// Root Category 내의 Item list
					response.setItemInfoList(OZCompatiblizer.convert(oZRepositoryAdapterManager.getOZRepositoryCategory().getItemListInCategory(sID, "/")));
					break;
				case 131:// Category 내의 Item list
					response.setItemInfoList(OZCompatiblizer.convert(oZRepositoryAdapterManager.getOZRepositoryCategory().getItemListInCategory(sID, OZCompatiblizer.getCategoryID(getCategoryId()))));
					break;
				case 138: //그룹 권한에 따른 Item List 
					// Types 138 and 137 filter by group or user permission within the root "/";
					// types 191 and 193 do the same within a category ID, and types 198 and 199
					// within a category name.
					response.setItemInfoList(OZCompatiblizer.convert(oZRepositoryAdapterManager.getOZRepositoryAuthGroupCategory().getItemListAuthToGroupInCategory(sID, OZCompatiblizer.getGroupID(getGroupId()),"/", getPermission())));
					break;
				case 137: //유저 권한에 따른 Item List
					response.setItemInfoList(OZCompatiblizer.convert(oZRepositoryAdapterManager.getOZRepositoryAuthUserCategory().getItemListAuthToUserInCategory(sID, OZCompatiblizer.getUserID(getUserId()),"/", getPermission())));					
					break;		
				case 191://Category Auth에 따른 Item List
					response.setItemInfoList(OZCompatiblizer.convert(oZRepositoryAdapterManager.getOZRepositoryAuthUserCategory().getItemListAuthToUserInCategory(sID,  OZCompatiblizer.getUserID(getUserId()), OZCompatiblizer.getCategoryID(getCategoryId()), getPermission())));
					break;
				case 193://Category의 Item List
					response.setItemInfoList(OZCompatiblizer.convert(oZRepositoryAdapterManager.getOZRepositoryAuthGroupCategory().getItemListAuthToGroupInCategory(sID, OZCompatiblizer.getGroupID(getGroupId()), OZCompatiblizer.getCategoryID(getCategoryId()), getPermission())));
					break;				
				case 197:	//Category 이름으로 Item 정보를 가져온다.
					// Type 197 looks the category up by name and applies no permission filter.
					response.setItemInfoList(OZCompatiblizer.convert(oZRepositoryAdapterManager.getOZRepositoryCategory().getItemListInCategory(sID, getCategoryName())));
					break;
				case 199:
					response.setItemInfoList(OZCompatiblizer.convert(oZRepositoryAdapterManager.getOZRepositoryAuthGroupCategory().getItemListAuthToGroupInCategory(sID, OZCompatiblizer.getGroupID(getGroupId()),getCategoryName(), getPermission())));
					break;	
				case 198:
					response.setItemInfoList(OZCompatiblizer.convert(oZRepositoryAdapterManager.getOZRepositoryAuthUserCategory().getItemListAuthToUserInCategory(sID, OZCompatiblizer.getUserID(getUserId()),getCategoryName(), getPermission())));
					break;
				case 172:		
					// Only this type sets a single item's info instead of a list.
					response.setItemInfo(OZCompatiblizer.convert(oZRepositoryAdapterManager.getOZRepositoryItem().getItemInfo(sID, OZCompatiblizer.getItemID(getItemId()))));
					break;
			}	
            // Written even when the type matched no case.
            response.write(writer);
        } catch(OZRepositoryException e){
			cat.error("Exception occured during fetching",e);
			throw new OZCPException(e.getErrorCode(),e.getMessage());			
		}catch(ServerException e){
			cat.error("Exception occured during fetching",e);
			throw new OZCPException(e.getMessage());
		}catch(IOException e){
			cat.error("Exception occured during fetching",e);
			throw new OZCPException(10901000,e.getMessage());
		}
	}	
}
