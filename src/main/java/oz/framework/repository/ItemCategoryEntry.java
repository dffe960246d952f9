/*
 * Records one category assigned to a repository item as an id and name, linked to its owning item.
 */
package oz.framework.repository;

// item의 Category 정보를 관리하는 클래스
public class ItemCategoryEntry {
  public int  categoryId;
  public String categoryName;

  final RepositoryItemImpl owner;

  public ItemCategoryEntry(RepositoryItemImpl owner, int cid, String cname) {
    this.owner = owner;
    categoryId     = cid;
    categoryName   = cname;
  }

}
