/*
 * Holds a group name and its parent group name, and serializes them as an attribute list under the
 * keys "gN" and "pgN".
 */
package oz.scheduler.group;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.OZAttributeList;

public class GroupInfo {
	private String groupName;
    private String parentGroupName;

	
	public GroupInfo() {
		
	}
	
	/**
	 * Copies both names from another instance, which must not be null.
	 */
	public GroupInfo(GroupInfo groupInfo) {
		setGroupName(groupInfo.getGroupName());
		setParentGroupName(groupInfo.getParentGroupName());
	}
	
	public void setGroupName(String groupName){this.groupName = groupName;}
	public String getGroupName(){return groupName;}
    
    public void setParentGroupName(String parentGroupName){this.parentGroupName = parentGroupName;}
	public String getParentGroupName(){return parentGroupName;}

	/**
	 * Reads the same keys that write stores and replaces both fields with their values.
	 */
	public void read(OZDataInputStream in) throws IOException {
		OZAttributeList attr = new OZAttributeList();
		attr.read(in);
		setGroupName(attr.get("gN"));
        setParentGroupName(attr.get("pgN"));
    }

	public void write(OZDataOutputStream out) throws IOException {
		OZAttributeList attr = new OZAttributeList();
		
        attr.put("gN", getGroupName());
        attr.put("pgN", getParentGroupName());

		attr.write(out);
	}

	/**
	 * Debug text with one "key = value" line per field; a null field prints as "null".
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("gN = "+getGroupName()+"\n");
		buf.append("pgN = "+getParentGroupName()+"\n");
		return buf.toString();
	}
}
