package oz.framework.repository;

// group Admin
public class GroupAdmin {
  public int userId;
  public String userName;
  /**
   * The admin's ID in the repositories that key users by name (the adapters' IOZGroupInfo); the
   * same text as userName.
   */
  public String adminId;

  /**
   * Final and set only by the package-private constructor, so an admin never changes owner.
   */
  final RepositoryGroupImpl owner;

  GroupAdmin(RepositoryGroupImpl owner, int aUserId, String aUserNm) {
    this.owner = owner;
    this.userId = aUserId;
    this.userName = aUserNm;
    this.adminId = aUserNm;
  }

}
