/*
 * Keeps process-wide maps between the repository's string IDs and the int keys used by older
 * int-based callers, and converts repository info objects and lists into the older Repository*
 * types. Each convert call registers the string IDs it meets (item, category, group, user) through
 * registerIdIn, so the int keys it writes are the ones the getXxxID lookups later turn back into
 * strings. The static block seeds fixed entries before any registration, so those strings resolve
 * to their seeded keys. A lookup throws OZRepositoryException for an int that no seed or register
 * call produced, so callers must obtain keys from a prior convert or register call.
 */
package oz.framework.cp.message.repository;

import java.util.Date;
import java.util.Iterator;

import oz.framework.repository.RepositoryCategoryImpl;
import oz.framework.repository.RepositoryCategoryList;
import oz.framework.repository.RepositoryGroupImpl;
import oz.framework.repository.RepositoryGroupList;
import oz.framework.repository.RepositoryHistoryImpl;
import oz.framework.repository.RepositoryHistoryList;
import oz.framework.repository.RepositoryItemImpl;
import oz.framework.repository.RepositoryItemList;
import oz.framework.repository.RepositoryUser;
import oz.framework.repository.UserList;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZHistoryInfo;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.util.ExecutionState;

/**
 * 현재 Repositoryex 는 ID 가 String 형태이므로
 * 기존 int 형태를 사용하는 시스템과 호환성 검증을 위한 class
 */
public class OZCompatiblizer {
  /**
   * Four separate key spaces: one string may get different int keys in different maps, and a key
   * means something only to the getter of its own kind.
   */
  private static ExecutionState userIds = new ExecutionState();
  private static ExecutionState groupIds = new ExecutionState();
  private static ExecutionState itemIds = new ExecutionState();
  private static ExecutionState categoryIds = new ExecutionState();

  
  
  static {
    // admin 은 미리 생성되는 관리자 ID 이므로
    // 특정한 값으로 맵핑 해준다.
    userIds.put(1048576, "admin");
    
    // Root "/" takes key 0 in both the group and category maps; -1 is seeded only for categories
    // and users (as the empty string), so a -1 group or item key is not found and its getter
    // throws.
    groupIds.put(0, "/");
    
    // 최상단 디렉토리
    categoryIds.put(0, "/");
    // -1 은 빈 문자열로 맵핑한다.
    categoryIds.put(-1, ""); 
    // -1 은 빈 문자열로 맵핑한다.
    userIds.put(-1, "");
  }

  /**
   * 유저 아이디
   * @param id 실제 정의된 아이디
   * @return 변환된 아이디
   * @throws OZRepositoryException 존재하지 않는 아이디일 경우 에러 반환
   */
  public static String getUserID(int id) throws OZRepositoryException
  {
    // Fails fast on unknown keys instead of returning null.
    if(!userIds.containsKey(id)){
      throw new OZRepositoryException("Cannot find user id of "+id);
    }
    return (String)userIds.get(id);
  }
  
  /**
   * Returns the existing key when the string is already mapped (e.g. "admin" gets its seeded key
   * back), else allocates a new key from the string's hash.
   */
  public static int registerUserID(String id) 
  {
    return registerIdIn(userIds, id);
  }
  
  /**
   * Rebinds the key of id to newId, so callers still holding the old int key now resolve it to the
   * new string.
   */
  public static void updateUserID(String id, String newId) 
  {
    updateIdIn(userIds, id, newId);
  }
  
  public static String getGroupID(int id) throws OZRepositoryException
  {
    if(!groupIds.containsKey(id)){
      throw new OZRepositoryException("Cannot find group id of "+id);
    }
    return (String)groupIds.get(id);
  }
  
  public static int registerGroupID(String id)
  {
    return registerIdIn(groupIds, id);
  }
  
  public static void updateGroupID(String id, String newId) 
  {
    updateIdIn(groupIds, id, newId);
  }

  public static String getItemID(int id) throws OZRepositoryException
  {
    if(!itemIds.containsKey(id)){
      throw new OZRepositoryException("Cannot find item id of "+id);
    }
    return (String)itemIds.get(id);
  }
  
  public static int registerItemID(String id)
  {
    return registerIdIn(itemIds, id);
  }

  public static void updateItemID(String id, String newId) 
  {
    updateIdIn(itemIds, id, newId);
  }
  
  /**
   * Key 0 resolves to "/" and key -1 to the empty string through the seeded entries.
   */
  public static String getCategoryID(int id) throws OZRepositoryException
  {
    if(!categoryIds.containsKey(id)){
      throw new OZRepositoryException("Cannot find item id of "+id);
    }
    return (String)categoryIds.get(id);
  }
  
  public static int registerCategoryID(String id)
  {
    return registerIdIn(categoryIds, id);
  }

  public static void updateCategoryID(String id, String newId) 
  {
    updateIdIn(categoryIds, id, newId);
  }

  /**
   * 아이디를 등록하고 그에 대응하는 정수 키를 반환해준다.
   * 이미 등록된 아이디면 기존 키를 반환한다.
   */
  private static int registerIdIn(ExecutionState idMap, String id)  {
    // keyOf searches by value; the code treats Integer.MIN_VALUE as "not present".
    int key = idMap.keyOf(id);
    
    if(key != Integer.MIN_VALUE) {
      return key;
    }
    
    // New keys start at the string's hashCode, so with no collisions a string gets the same key on
    // every run; id must be non-null at this point or hashCode throws.
    int newKey = findFreeId(idMap, id.hashCode(), 1);
    idMap.put(newKey, id);
    return newKey;
  }
  
  private static void updateIdIn(ExecutionState idMap, String id, String newId) {
    // The key is found through the old string, so newId replaces the value in place under the same
    // int key.
    int key = idMap.keyOf(id);
    
    idMap.put(key, newId);
  }
  

  /**
   * 빈공간을 찾아서 키를 반환해준다.
   */
  private static int findFreeId(ExecutionState idMap, int start, int increase) {
    // Probes with a doubling step, so the offsets from start are 0, 1, 3, 7, 15 and so on. For
    // start 500 with 500 and 501 taken, it tries 500, then 501, then 503, and returns 503 if that
    // is free. The int additions wrap on overflow.
    if(idMap.containsKey(start)){
      return findFreeId(idMap, (start + increase), increase*2);
    } else {
      return start;
    }
  }
  
  /**
   * 기존 쿼리 서비스로 부터 반환받은 결과셋을 변환한다.
   */
  public static RepositoryCategoryImpl convert(IOZCategoryInfo info) {
    RepositoryCategoryImpl dest = new RepositoryCategoryImpl();
    // Registering both the category and its parent keeps their int keys consistent; a parent of
    // "/" gives 0 and an empty parent gives -1 from the seeded entries.
    dest.setCategoryId(registerCategoryID(info.getCategoryID()));
    dest.setCategoryName(info.getCategoryName());  
    dest.setParentCategoryId(registerCategoryID(info.getParentCategoryID()));

    // The cast keeps only the low eight bits of the permission, and the same value fills both the
    // direct and the indirect permission.
    dest.setDirectPermission( (byte)info.getPerm() );
    dest.setInDirectPermission( (byte)info.getPerm() );
    
    dest.setDescription(info.getDesc());   
    
    // The string ID itself serves as the full path.
    dest.setFullPath(info.getCategoryID());
    return dest;
  }
  
  /**
   * 기존 쿼리 서비스로 부터 반환받은 결과셋을 변환한다.
   */
  public static RepositoryGroupImpl convert(IOZGroupInfo info) {
    RepositoryGroupImpl dest = new RepositoryGroupImpl();
    dest.setGroupId(registerGroupID(info.getGroupID()));
    dest.setGroupName(info.getGroupName());    
    dest.setParentGroupId(registerGroupID(info.getParentGroupID()));
    dest.setDescription(info.getDesc());
    
    // Only the keys of the admin map are used; each admin string is registered as a user to get an
    // int key and is stored alongside that key.
    Iterator iter = info.getGroupAdminList().keySet().iterator();
    while(iter.hasNext()) {
      String id = (String)iter.next();
      dest.addGroupAdmin(registerUserID(id), 
          id );
    }
    dest.setFullPath(info.getGroupID());
    dest.setDirectPermission((byte)info.getPerm());
    
    return dest;
  }

  /**
   * 기존 쿼리 서비스로 부터 반환받은 결과셋을 변환한다.
   */
  public static RepositoryUser convert(IOZUserInfo info) {
    RepositoryUser dest = new RepositoryUser();

    // admin 의 경우 고정된 키로 등록되어 있으므로 등록된 키를 바로 입력
    dest.setUserId(registerUserID(info.getUserID()));
    
    dest.setUserName(info.getUserName());
    dest.setDescription(info.getDesc());
    
    // Integer.parseInt throws NumberFormatException when the session ID is not a decimal int,
    // which aborts this conversion and any list conversion that calls it.
    dest.setSessionID(Integer.parseInt(info.getSessionID()));    
    
    dest.setIsLoggedIn(info.isLoggedIn());
    dest.setIsLoginEnabled(info.isLoginEnabled());
    
    
    
    // Only the info's single group is added, registered first so its key resolves later through
    // getGroupID.
    dest.addGroup( registerGroupID(info.getGroupID()), info.getGroupID() );     
    dest.setDirectPermission( (byte)info.getPerm());
    return dest;
  }
  
  /**
   * 기존 쿼리 서비스로 부터 반환받은 결과셋을 변환한다.
   */
  public static RepositoryItemImpl convert(IOZItemInfo info) {
    RepositoryItemImpl dest = new RepositoryItemImpl();
    dest.setItemId(registerItemID(info.getItemID()));
    
    dest.setCheckOutFolder(info.getCheckOutLocalPath());
    // The check-out user's string is registered for an int key and also kept as the user name.
    dest.setCheckOutUserId(registerUserID(info.getCheckOutUser()));
    dest.setCheckOutUserName(info.getCheckOutUser());
    
    dest.setDescription(info.getDesc());
    dest.setItemName(info.getItemName());
    
    dest.setUpdateTimeMillis( info.getUpdateTime() );
    
    // Registered before use so the key added below matches later getCategoryID lookups.
    int iCategoryId = registerCategoryID(info.getCategoryID());
    dest.setDirectPermission((byte) info.getPerm());
    dest.setInDirectPermission((byte) info.getPerm());
    
    // The type is taken from the extension of the item's string ID.
    dest.setItemType(RepositoryItemImpl.getItemTypeByExtension(info.getItemID()));
    dest.addCategory(iCategoryId, info.getCategoryID());
    
    return dest;
  }

  /**
   * 기존 쿼리 서비스로 부터 반환받은 결과셋을 변환한다.
   */
  public static RepositoryHistoryImpl convert(IOZHistoryInfo info) {
    RepositoryHistoryImpl dest = new RepositoryHistoryImpl();
    
    dest.setCheckInUser(info.getHistoryCheckInUser());
    // The check-in time is used as epoch milliseconds and formatted by Date.toString, which
    // applies the JVM's default time zone.
    dest.setDate( new Date(info.getHistoryCheckInTime()).toString() );
    
    // The item's string ID is stored as its path; history entries register no int keys.
    dest.setItemPath(info.getItemID());
    dest.setItemVersion(info.getHistoryItemVersion());  
    return dest;
  }

  /**
   * 기존 쿼리 서비스로 부터 반환받은 결과셋을 변환한다.
   */
  public static RepositoryCategoryList convert(IOZCategoryInfoList list) {
    RepositoryCategoryList res = new RepositoryCategoryList();
    // Converts entries in index order; each element's conversion registers its IDs as a side
    // effect, so converting a list fills the shared maps.
    for(int i=0;i<list.getSize();i++) {
      res.add(convert(list.getCategoryInfo(i)));
    }
    return res;
  }

  /**
   * 기존 쿼리 서비스로 부터 반환받은 결과셋을 변환한다.
   */
  public static RepositoryGroupList convert(IOZGroupInfoList list) {
    RepositoryGroupList res = new RepositoryGroupList();
    for(int i=0;i<list.getSize();i++) {
      res.add(convert(list.getGroupInfo(i)));
    }
    return res;
  }
  
  /**
   * 기존 쿼리 서비스로 부터 반환받은 결과셋을 변환한다.
   */
  public static UserList convert(IOZUserInfoList list) {
    // Users go in through addUser; one entry with a non-numeric session ID stops the whole list.
    UserList res = new UserList();
    for(int i=0;i<list.getSize();i++) {
      res.addUser(convert(list.getUserInfo(i)));
    }
    return res;
  }

  /**
   * 기존 쿼리 서비스로 부터 반환받은 결과셋을 변환한다.
   */
  public static RepositoryItemList convert(IOZItemInfoList list) {
    RepositoryItemList res = new RepositoryItemList();
    for(int i=0;i<list.getSize();i++) {
      res.add(convert(list.getItemInfo(i)));
    }
    return res;
  }

  /**
   * 기존 쿼리 서비스로 부터 반환받은 결과셋을 변환한다.
   */
  public static RepositoryHistoryList convert(IOZHistoryInfoList list) {
    RepositoryHistoryList res = new RepositoryHistoryList();
    for(int i=0;i<list.getSize();i++) {
      res.add(convert(list.getHistoryInfo(i)));
    }
    return res;
  }
}
