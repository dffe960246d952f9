/*
 * Records one administrator of a repository item as a user id and name, linked to its owning item.
 */
package oz.framework.repository;

// item의 Admin 정보를 관리하는 클래스
public class ItemAdminEntry {
  public int  userId;
  public String userName;

  final RepositoryItemImpl owner;

  public ItemAdminEntry(RepositoryItemImpl owner, int aUserId, String aUserName) {
    this.owner = owner;
    userId     = aUserId;
    userName   = aUserName;
  }

}
