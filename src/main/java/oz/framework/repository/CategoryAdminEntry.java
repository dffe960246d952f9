/*
 * Holds one category administrator's user id and name, linked to the RepositoryCategoryImpl that
 * created it.
 */
package oz.framework.repository;

// category Admin
public class CategoryAdminEntry {
  public int userId;
  public String userName;

  final RepositoryCategoryImpl owner;

  CategoryAdminEntry(RepositoryCategoryImpl owner, int aUserId, String aUserNm) {
    this.owner = owner;
    this.userId = aUserId;
    this.userName = aUserNm;
  }

}
