/*
 * Carries a repository permission request. write sends the class name, the environment, an int
 * type code and then the IDs and permission value that type needs; read restores them in the same
 * order. fetchMessage routes the type code to one of four adapter interfaces, covering group or
 * user rights on categories or items. Modify types answer with a success flag, single-lookup types
 * with a permission value, and list types with group, user, item or category info lists wrapped in
 * their Impl classes. Which of cID, gID, iID, uID and perm matter depends entirely on the type,
 * which must be set before write.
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
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZGroupInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZUserInfoListImpl;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestAuth extends OZCPRequestAbstract {
  protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestAuth");

  public OZRepositoryRequestAuth() {
    // write sends this name first, ahead of the environment, as the message header.
    setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestAuth");
  }

  //-----------------------------------------
  // Functions
  //-----------------------------------------
  /**
   * RequestAuthInfo - modifyCategoryGroupAuth()
   * @param _cID String
   */
  private String cID;
  /**
   * cID is also used by the list and lookup types for categories, for both groups and users, not
   * only by the modify call named above.
   */
  public void setcID(String _cID) {
    cID = _cID;
  }
  public String getcID() {
    return cID;
  }

  /**
   * RequestAuthInfo - modifyCategoryGroupAuth()
   * @param _gID String
   */
  private String gID;
  /**
   * gID is also sent by the group-item types, where it precedes iID on the wire, and by the group
   * list queries.
   */
  public void setgID(String _gID) {
    gID = _gID;
  }
  public String getgID() {
    return gID;
  }

  /**
   * RequestAuthInfo - modifyItemGroupAuth()
   * @param _iID String
   */
  private String iID;
  /**
   * iID is used by every group-item and user-item type that names an item, not only by
   * modifyItemGroupAuth.
   */
  public void setiID(String _iID) {
    iID = _iID;
  }
  public String getiID() {
    return iID;
  }

  /**
   * RequestAuthInfo - modifyCategoryUserAuth()
   * @param _uID String
   */
  private String uID;
  /**
   * uID is used by every user-category and user-item type that names a user, including the lookup
   * and list queries.
   */
  public void setuID(String _uID) {
    uID = _uID;
  }
  public String getuID() {
    return uID;
  }

  /**
   * RequestAuthInfo - modifyCategoryGroupAuth()
   * RequestAuthInfo - modifyItemGroupAuth()
   * @param _perm int
   */
  private int perm;
  /**
   * perm is the new permission for modify types and an extra argument for list types.
   * Single-lookup types neither send nor read it, so for them the field keeps whatever value it
   * already had.
   */
  public void setPerm(int _perm) {
    perm = _perm;
  }
  public int getPerm() {
    return perm;
  }

  //-----------------------------------------
  // Methods
  //-----------------------------------------
  public void read(OZDataInputStream stream) throws IOException {
    try {
      // read starts at the environment block. The class name written first by write must already
      // have been consumed before this call.
      env.read(stream);

      // Method Type
      setType(stream.readInt());
      // The cases must mirror write() field for field. Note that 256 and 512 send uID before cID,
      // and 16 and 32 send gID before iID. Swapping either side alone would corrupt the message.
      switch (type) {

        /******************************************************/
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_MODIFY_CATEGORY_GROUPAUTH:
          cID = stream.readString();
          gID = stream.readString();
          perm = stream.readInt();
          serviceParameter.append("cID="+cID+", gID="+gID+",perm="+perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_GROUPAUTH_TO_CATEGORY:
          // Lookup types carry no perm; the permission is what the adapter returns, and it travels
          // back in the response.
          cID = stream.readString();
          gID = stream.readString();
          serviceParameter.append("cID="+cID+", gID="+gID);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_CATEGORY:
          // The group list for a category sends only the category and perm; no group ID is on the
          // wire.
          cID = stream.readString();
          perm = stream.readInt();
          serviceParameter.append("cID="+cID+",perm="+perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP_IN_CATEGORY:
        // The item-list and category-list queries share this layout. Only the type code tells them
        // apart, and fetchMessage uses it to call different adapter methods.
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_GROUP_IN_CATEGORY:
          cID = stream.readString();
          gID = stream.readString();
          perm = stream.readInt();
          serviceParameter.append("cID="+cID+", gID="+gID+",perm="+perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupItem.ACCESS_TYPE_MODIFY_ITEM_GROUPAUTH:
          gID = stream.readString();
          iID = stream.readString();
          perm = stream.readInt();
          serviceParameter.append("gID="+gID+", iID="+iID+",perm="+perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_GROUPAUTH_TO_ITEM:
          gID = stream.readString();
          iID = stream.readString();
          serviceParameter.append("gID="+gID+", iID="+iID);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_ITEM:
          // The group list for an item sends only the item and perm.
          iID = stream.readString();
          perm = stream.readInt();
          serviceParameter.append("iID="+iID+",perm="+perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP:
          // The item list for a group sends gID and perm, with no category or item ID.
          gID = stream.readString();
          perm = stream.readInt();
          serviceParameter.append("gID="+gID+",perm="+perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_MODIFY_CATEGORY_USERAUTH:
          uID = stream.readString();
          cID = stream.readString();
          perm = stream.readInt();
          serviceParameter.append("uID="+uID+", cID="+cID+",perm="+perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_USERAUTH_TO_CATEGORY:
          uID = stream.readString();
          cID = stream.readString();
          serviceParameter.append("uID="+uID+", cID="+cID);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_USERLIST_AUTH_TO_CATEGORY:
          // Like the group variant, the user list for a category sends only cID and perm.
          cID = stream.readString();
          perm = stream.readInt();
          serviceParameter.append("cID="+cID+",perm="+perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER_IN_CATEGORY:
        // As with the group pair above, the item-list and category-list queries for a user share
        // one layout and differ only in the type code.
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_USER_IN_CATEGORY:
          uID = stream.readString();
          cID = stream.readString();
          perm = stream.readInt();
          serviceParameter.append("uID="+uID+", cID="+cID+",perm="+perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserItem.ACCESS_TYPE_MODIFY_ITEM_USERAUTH:
          uID = stream.readString();
          iID = stream.readString();
          perm = stream.readInt();
          serviceParameter.append("uID="+uID+", iID="+iID+",perm="+perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_USERAUTH_TO_ITEM:
          uID = stream.readString();
          iID = stream.readString();
          serviceParameter.append("uID="+uID+", iID="+iID);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_USERLIST_AUTH_TO_ITEM:
          // The user list for an item sends only iID and perm.
          iID = stream.readString();
          perm = stream.readInt();
          serviceParameter.append("iID="+iID+",perm="+perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER:
          // The item list for a user sends uID and perm only.
          uID = stream.readString();
          perm = stream.readInt();
          serviceParameter.append("uID="+uID+",perm="+perm);
          break;
        /******************************************************/
      }

    } catch (IOException e){
      // Logs the error and rethrows the same IOException unchanged.
      cat.error("Error occured during reading Message via network", e);
      throw e;
    }
  }

  public void write(OZDataOutputStream stream) throws IOException {
    try{
      // Message Class Name
      stream.writeString(getClassName());
      // The environment follows the class name and precedes the type code, the same order read
      // expects after the header.
      env.write(stream);

      // Method Type
      stream.writeInt(getType());
      // Constants from four interfaces share one switch, so Java requires their values to be
      // distinct; a new constant that collides with another interface's value will not compile
      // here. Each case must mirror read field for field, and an unknown type writes nothing after
      // the type code.
      switch(type){

        /******************************************************/
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_MODIFY_CATEGORY_GROUPAUTH:
          stream.writeString(cID);
          stream.writeString(gID);
          stream.writeInt(perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_GROUPAUTH_TO_CATEGORY:
          stream.writeString(cID);
          stream.writeString(gID);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_CATEGORY:
          stream.writeString(cID);
          stream.writeInt(perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP_IN_CATEGORY:
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_GROUP_IN_CATEGORY:
          stream.writeString(cID);
          stream.writeString(gID);
          stream.writeInt(perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupItem.ACCESS_TYPE_MODIFY_ITEM_GROUPAUTH:
          stream.writeString(gID);
          stream.writeString(iID);
          stream.writeInt(perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_GROUPAUTH_TO_ITEM:
          stream.writeString(gID);
          stream.writeString(iID);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_ITEM:
          stream.writeString(iID);
          stream.writeInt(perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP:
          stream.writeString(gID);
          stream.writeInt(perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_MODIFY_CATEGORY_USERAUTH:
          stream.writeString(uID);
          stream.writeString(cID);
          stream.writeInt(perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_USERAUTH_TO_CATEGORY:
          stream.writeString(uID);
          stream.writeString(cID);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_USERLIST_AUTH_TO_CATEGORY:
          stream.writeString(cID);
          stream.writeInt(perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER_IN_CATEGORY:
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_USER_IN_CATEGORY:
          stream.writeString(uID);
          stream.writeString(cID);
          stream.writeInt(perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserItem.ACCESS_TYPE_MODIFY_ITEM_USERAUTH:
          stream.writeString(uID);
          stream.writeString(iID);
          stream.writeInt(perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_USERAUTH_TO_ITEM:
          stream.writeString(uID);
          stream.writeString(iID);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_USERLIST_AUTH_TO_ITEM:
          stream.writeString(iID);
          stream.writeInt(perm);
          break;
        /******************************************************/
        case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER:
          stream.writeString(uID);
          stream.writeInt(perm);
          break;
        /******************************************************/
      }
      // flush runs once every field for the type has been written.
      stream.flush();
    } catch(IOException e){
      cat.error("Error occured in writing Message on network", e);
      throw e;
    }
  }

  /**
   * 1) Repository 카테고리에 대한 권한 설정
   * 
   * 2) Repository 아이템에 대한 권한 설정
   */
  public void fetchMessage(OZDataOutputStream stream, HttpServlet servlet,  HttpServletRequest req) throws OZCPException {
    try{
      cat.debug("Reading Message is successfully completed");
      OZRepositoryAdapterManager adapter = OZRepositoryAdapterFactory.getInstance();
      adapter.getOZRepository().getRepositoryCategory();
      
      if(cat.isDebugEnabled()){
        // The type code is looked up across all four interfaces only to name it in the debug log,
        // and the lookup is skipped when debug logging is off.
        String functionName = SecurityPolicy.getInstance().findConstantName(new Class[]{
            IOZRepositoryAuthGroupCategory.class,
            IOZRepositoryAuthGroupItem.class,
            IOZRepositoryAuthUserCategory.class,
            IOZRepositoryAuthUserItem.class
        }, getType());  
        cat.debug("Function Type ["+functionName+"]");
      }

      OZRepositoryResponseAuth response = new OZRepositoryResponseAuth();
      // The response echoes the request's type code, and its environment is passed to translateEnv
      // before the adapter is called.
      response.setType(getType());
      translateEnv(response.getEnvironment());
      
      // There is no default branch. An unrecognised type raises no exception and reaches
      // response.write with no result field set by this method.
      switch (getType()) {

        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_MODIFY_CATEGORY_GROUPAUTH:
          // Modify calls also receive getClientIP() and report a success flag rather than data.
          response.setSuccessable(adapter.getOZRepositoryAuthGroupCategory().modifyCategoryGroupAuth(sID, cID, gID, perm, getClientIP()));
          break;
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_GROUPAUTH_TO_CATEGORY:
          // Single-lookup calls return the permission value that becomes the response's perm.
          response.setPerm(adapter.getOZRepositoryAuthGroupCategory().getGroupAuthToCategory(sID,cID,gID));
          break;
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_CATEGORY:
          // List results are wrapped in an info-list Impl before being set on the response, here
          // OZGroupInfoListImpl for groups.
          response.setGroupInfoList(
              new OZGroupInfoListImpl(adapter.getOZRepositoryAuthGroupCategory().getGroupListAuthToCategory(sID,cID, perm))
          );
          break;
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP_IN_CATEGORY:
          // The adapter takes gID before cID here, while the wire sends cID first. Only the field
          // names link the two orders, so reordering either side needs care.
          response.setItemInfoList(
              new OZItemInfoListImpl(adapter.getOZRepositoryAuthGroupCategory().getItemListAuthToGroupInCategory(sID,gID,cID, perm))
          );
          break;
  
  
        case IOZRepositoryAuthGroupItem.ACCESS_TYPE_MODIFY_ITEM_GROUPAUTH:
          // modifyItemGroupAuth takes gID then iID, the same order in which the group-item types
          // send them.
          response.setSuccessable(adapter.getOZRepositoryAuthGroupItem().modifyItemGroupAuth(sID, gID, iID, perm, getClientIP()));
          break;
        case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_GROUPAUTH_TO_ITEM:
          response.setPerm(adapter.getOZRepositoryAuthGroupItem().getGroupAuthToItem(sID,gID,iID));
          break;
        case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_GROUPLIST_AUTH_TO_ITEM:
          response.setGroupInfoList(
              new OZGroupInfoListImpl(adapter.getOZRepositoryAuthGroupItem().getGroupListAuthToItem(sID,iID, perm))
          );
          break;
        case IOZRepositoryAuthGroupItem.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_GROUP:
          response.setItemInfoList(
              new OZItemInfoListImpl(adapter.getOZRepositoryAuthGroupItem().getItemListAuthToGroup(sID,gID, perm))
          );
          break;
          
          
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_MODIFY_CATEGORY_USERAUTH:
          // modifyCategoryUserAuth takes uID then cID, matching the wire order for this type.
          response.setSuccessable(adapter.getOZRepositoryAuthUserCategory().modifyCategoryUserAuth(sID,uID,cID,perm, getClientIP()));
          break;
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_USERAUTH_TO_CATEGORY:
          response.setPerm(adapter.getOZRepositoryAuthUserCategory().getUserAuthToCategory(sID, uID,cID));
          break;
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_USERLIST_AUTH_TO_CATEGORY:
          // The user list for a category is wrapped in OZUserInfoListImpl, the same wrapper used
          // for the user list for an item below.
          response.setUserInfoList(
              new OZUserInfoListImpl(adapter.getOZRepositoryAuthUserCategory().getUserListAuthToCategory(sID,cID, perm))
          );
          break;
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER_IN_CATEGORY:
          // Like the group variant, the adapter receives uID before cID, and the wire sends them
          // in that order as well.
          response.setItemInfoList(
              new OZItemInfoListImpl(adapter.getOZRepositoryAuthUserCategory().getItemListAuthToUserInCategory(sID,uID,cID, perm))
          );
          break;
  
          
        case IOZRepositoryAuthUserItem.ACCESS_TYPE_MODIFY_ITEM_USERAUTH:
          // modifyItemUserAuth takes uID then iID plus the client IP, again answered with a
          // success flag.
          response.setSuccessable(adapter.getOZRepositoryAuthUserItem().modifyItemUserAuth(sID, uID, iID, perm, getClientIP()));
          break;
        case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_USERAUTH_TO_ITEM:
          response.setPerm(adapter.getOZRepositoryAuthUserItem().getUserAuthToItem(sID, uID, iID));
          break;
        case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_USERLIST_AUTH_TO_ITEM:
          response.setUserInfoList(
              new OZUserInfoListImpl(adapter.getOZRepositoryAuthUserItem().getUserListAuthToItem(sID,iID, perm))
          );
          break;
        case IOZRepositoryAuthUserItem.ACCESS_TYPE_GET_ITEMLIST_AUTH_TO_USER:
          response.setItemInfoList(
              new OZItemInfoListImpl(adapter.getOZRepositoryAuthUserItem().getItemListAuthToUser(sID,uID, perm))
          );
          break;

          
        // The two category-list types share their wire layout with the item-list types but are
        // handled here at the end of the switch. Their position does not matter, because every
        // case ends in break.
        case IOZRepositoryAuthGroupCategory.ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_GROUP_IN_CATEGORY:
          // The group-based category query passes gID before cID to the adapter and wraps the
          // result in OZCategoryInfoListImpl.
          response.setCategoryInfoList(
              new OZCategoryInfoListImpl(adapter.getOZRepositoryAuthGroupCategory().getCategoryListAuthToGroupInCategory(sID,gID, cID, perm))
          );
          break;
        case IOZRepositoryAuthUserCategory.ACCESS_TYPE_GET_CATEGORYLIST_AUTH_TO_USER_IN_CATEGORY:
          response.setCategoryInfoList(
              new OZCategoryInfoListImpl(adapter.getOZRepositoryAuthUserCategory().getCategoryListAuthToUserInCategory(sID,uID, cID, perm))
          );
          break;
      }
      // The response is written to the same output stream passed in by the caller.
      response.write(stream);
    } catch (IOException e) {
      cat.error("IOException occured during fetching" ,e);
      // I/O failures map to the fixed code 10901000.
      throw new OZCPException(10901000, e.getMessage());
    } catch (OZRepositoryException e) {
      cat.error("OZRepositoryException occured during fetching" ,e);
      // Repository failures keep their own error code and message; exceptions of other kinds are
      // not caught here.
      throw new OZCPException(e.getErrorCode(), e.getMessage());
    }
  }
}
