/*
 * Pairs a group id and name with the RepositoryUser whose group list holds it.
 */
package oz.framework.repository;

public class UserGroup{
	public int    groupId;
	public String groupName;
	final RepositoryUser owner;
	public UserGroup(RepositoryUser owner, int groupId, String groupName){
		this.owner		= owner;
		this.groupId	= groupId;
		this.groupName	= groupName;
	}
}
