/*
 * Runs the server side of a category list request: fetchMessage picks the adapter call by type
 * code, converts integer user, group and category IDs to repository IDs through OZCompatiblizer,
 * and converts the returned category info back before writing an OZRepositoryResponseCategoryList.
 * Most types fill a category list; type 171 fills a single category info instead. Repository
 * errors keep their code, I/O errors become 10901000 and a ServerException keeps only its message.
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
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.server.ServerException;

public class OZRepositoryRequestCategoryList extends OZRepositoryRequestCategoryListCM {

	@Override
	public void fetchMessage(OZDataOutputStream out, HttpServlet callingServlet,
			HttpServletRequest request) throws OZCPException {

			try {
			cat.debug("Reading Message is successfully completed");
			OZRepositoryResponseCategoryList res = new OZRepositoryResponseCategoryList();
			cat.debug("Function Type ["+OZRepositoryRequestUser.getRepositoryTypeName(getType())+"]");
			
				OZRepositoryAdapterManager adapterManager = OZRepositoryAdapterFactory
						.getInstance();
				res.setType(getType());
				// set Un-common class
				translateEnv(res.getEnvironment());
				// infolist gathers entries by hand for types 192 and 195.
				OZCategoryInfoListImpl infolist = new OZCategoryInfoListImpl();
				// A type with no case writes a response carrying only the type and environment.
				switch (getType()) {
					case 132: 
						String categoryID = OZCompatiblizer.getCategoryID(getCategoryId());
						IOZCategoryInfo catInfo = adapterManager.getOZRepositoryCategory().getCategoryInfo(sID, categoryID);
						infolist.addCategoryInfo(catInfo);
						// The list sent for 132 is what getCategoryListInCategory returns with
						// true for the given category, wrapped in a new OZCategoryInfoListImpl
						// before conversion.
						res.setCategoryInfoList(OZCompatiblizer.convert(new OZCategoryInfoListImpl(adapterManager.getOZRepositoryCategory().getCategoryListInCategory(sID, categoryID, true))));
						break;
					case 152: 
						// Types 152 and 192 filter by a user's permission, 153 and 194 by a
						// group's; the permission byte is passed through exactly as read.
						res.setCategoryInfoList(OZCompatiblizer.convert(adapterManager.getOZRepositoryAuthUserCategory().getCategoryListAuthToUserInCategory(sID, OZCompatiblizer.getUserID(getUserId()), OZCompatiblizer.getCategoryID(getCategoryId()), getPermission())));
						break;
					case 153: 
						res.setCategoryInfoList(OZCompatiblizer.convert(adapterManager.getOZRepositoryAuthGroupCategory().getCategoryListAuthToGroupInCategory(sID, OZCompatiblizer.getGroupID(getGroupId()), OZCompatiblizer.getCategoryID(getCategoryId()), getPermission())));
						break;
					case 171: // カテゴリ情報を取得する
						res.setCategoryInfo(OZCompatiblizer.convert(adapterManager.getOZRepositoryCategory().getCategoryInfo(sID, OZCompatiblizer.getCategoryID(getCategoryId()))));
				    	break;
					case 192: 
						categoryID = OZCompatiblizer.getCategoryID(getCategoryId());
						// For the root "/" only the permitted subcategories are listed; any other
						// category is put first, ahead of its permitted subcategories.
						if(!categoryID.equals("/"))
							infolist.addCategoryInfo(adapterManager.getOZRepositoryCategory().getCategoryInfo(sID, categoryID));
						IOZCategoryInfoList catList = adapterManager.getOZRepositoryAuthUserCategory().getCategoryListAuthToUserInCategory(sID, OZCompatiblizer.getUserID(getUserId()), categoryID, getPermission());
						for(int i = 0;i < catList.getSize();i++){
							infolist.addCategoryInfo(catList.getCategoryInfo(i));
						}
						res.setCategoryInfoList(OZCompatiblizer.convert(infolist));
						break;
					case 194: 
						res.setCategoryInfoList(OZCompatiblizer.convert(adapterManager.getOZRepositoryAuthGroupCategory().getCategoryListAuthToGroupInCategory(sID, OZCompatiblizer.getGroupID(getGroupId()), OZCompatiblizer.getCategoryID(getCategoryId()), getPermission())));
						break;
					case 195:
						// Type 195 returns just the root category, whatever user name was read.
						infolist.addCategoryInfo(adapterManager.getOZRepositoryCategory().getCategoryInfo(sID, "/"));
						res.setCategoryInfoList(OZCompatiblizer.convert(infolist));
						break;
				}
				res.write(out);
			} catch (OZRepositoryException e) {
				cat.error("Exception occured during fetching", e);
				throw new OZCPException(e.getErrorCode(), e.getMessage());
			} catch (IOException e) {
				cat.error("Exception occured during fetching", e);
				throw new OZCPException(10901000, e.getMessage());
			} catch (ServerException e) {
				cat.error("Exception occured during fetching", e);
				throw new OZCPException(e.getMessage());
			}

		}
}
