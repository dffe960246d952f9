/*
 * Holds the fields of a permission request and defines its wire format. read parses the
 * environment, the type code and then a type-specific sequence of ints, plus a permission byte for
 * change types. write emits the class name followed by the same sequence. For each type, read and
 * write must list the fields in the same order, or every value after the first mismatch is
 * misread. read also records the parsed values as text in serviceParameter, and on a fresh
 * instance any field a type does not use keeps -1 (permission keeps 0).
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestAuthorityCM  extends OZCPRequestAbstract implements OZRepositoryConst{
	/**
	 * With the -1 default, OZCompatiblizer resolves user and category to the empty string, but
	 * group and item -1 have no entry and their lookups throw.
	 */
	protected int groupId = -1;

	protected int itemId = -1;

	protected int userId = -1;
	protected byte permission;
	/**
	 * 생성자
	 */
	public OZRepositoryRequestAuthorityCM() {
		super();
		// Every instance, this class included, reports the subclass's name, which write sends
		// first.
		super.setClassName("oz.framework.cp.message.repository.OZRepositoryRequestAuthority");
	}
	/**
	 * Shared logger, also used by the subclass.
	 */
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestAuthority");

	
	public int getGroupId() {
		return groupId;
	}
	
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	
	public int getItemId() {
		return itemId;
	}
	
	public void setItemId(int itemId) {
		this.itemId = itemId;
	}
	
	public byte getPermission() {
		return permission;
	}
	
	public void setPermission(byte permission) {
		this.permission = permission;
	}

	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}

	protected int categoryId = -1;

	public int getCategoryId() {
		return categoryId;
	}
	
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	

    @Override
    public void read(OZDataInputStream oDIS) throws java.io.IOException
    {
    	try
    	{
    		super.env.read(oDIS);
    		this.setType(oDIS.readInt());
    		// For an unknown type code nothing more is read, so the stream stays right after the
    		// type and the ID fields keep their current values.
    		switch(this.type){
    			case 133 : // 아이템에 대한 사용자 권한 변경
    				 setUserId(oDIS.readInt());
    				 setItemId(oDIS.readInt());
    				 setPermission(oDIS.readByte());
    				 
    				 super.serviceParameter.append("user id;");
    				 super.serviceParameter.append(this.userId);
    				 super.serviceParameter.append(",item id;");
    				 super.serviceParameter.append(this.itemId);
    				 super.serviceParameter.append(",permission;");
    				 super.serviceParameter.append(this.permission);    				 
    				 break;
    			case 135 : // 아이템에 대한 사용자 권한 조회
    				 // Query types send the target first and the user second, the reverse of the
    				 // change types, while the log text still lists the user first.
    				 setItemId(oDIS.readInt());
    				 setUserId(oDIS.readInt());
    				 
    				 super.serviceParameter.append("user id;");
    				 super.serviceParameter.append(this.userId);
    				 super.serviceParameter.append(",item id;");
    				 super.serviceParameter.append(this.itemId);
    				 break;
    			case 134 : // 아이템에 대한 그룹 권한 변경
    				 setGroupId(oDIS.readInt());
    				 setItemId(oDIS.readInt());
    				 setPermission(oDIS.readByte());
    				 
    				 super.serviceParameter.append("group id;");
    				 super.serviceParameter.append(this.groupId);
    				 super.serviceParameter.append(",item id;");
    				 super.serviceParameter.append(this.itemId);
    				 super.serviceParameter.append(",permission;");
    				 super.serviceParameter.append(this.permission);      				 
    				 break;    				 
    			case 136 : // 아이템에 대한 그룹 권한 조회
    				 // Read order is item then group, but serviceParameter lists the group first.
    				 setItemId(oDIS.readInt());
    				 setGroupId(oDIS.readInt());
    				 
    				 super.serviceParameter.append("group id;");
    				 super.serviceParameter.append(this.groupId);
    				 super.serviceParameter.append(",item id;");
    				 super.serviceParameter.append(this.itemId);
    				 break;    				 
    			case 148 : // 카테고리에 대한 사용자 권한 변경
    				 setUserId(oDIS.readInt());
    				 setCategoryId(oDIS.readInt());
    				 // The permission is a single byte, so on this side it ranges from -128 to
    				 // 127.
    				 setPermission(oDIS.readByte());
    				 
    				 super.serviceParameter.append("user id;");
    				 super.serviceParameter.append(this.userId);
    				 super.serviceParameter.append(",category id;");
    				 super.serviceParameter.append(this.categoryId);
    				 super.serviceParameter.append(",permission;");
    				 super.serviceParameter.append(this.permission);     				 
    				 break;    				 
    			case 149 : // 카테고리에 대한 그룹 권한 변경
    				 setGroupId(oDIS.readInt());
    				 setCategoryId(oDIS.readInt());
    				 setPermission(oDIS.readByte());
    				 
    				 super.serviceParameter.append("group id;");
    				 super.serviceParameter.append(this.groupId);
    				 super.serviceParameter.append(",category id;");
    				 super.serviceParameter.append(this.categoryId);
    				 super.serviceParameter.append(",permission;");
    				 super.serviceParameter.append(this.permission);    				 
    				 break;    				 
    			case 150 : // 카테고리에 대한 사용자 권한 조회
    				 // Here the log text follows the read order, category then user.
    				 setCategoryId(oDIS.readInt());
    				 setUserId(oDIS.readInt());
    				 
    				 super.serviceParameter.append("category id;");
    				 super.serviceParameter.append(this.categoryId);
    				 super.serviceParameter.append(",user id;");
    				 super.serviceParameter.append(this.userId);
    				 break;    				 
    			case 151 : // 카테고리에 대한 그룹 권한 조회
    				 setCategoryId(oDIS.readInt());
    				 setGroupId(oDIS.readInt());
    				 
    				 super.serviceParameter.append("group id;");
    				 super.serviceParameter.append(this.groupId);
    				 super.serviceParameter.append(",category id;");
    				 super.serviceParameter.append(this.categoryId);
    				 break;
    				 
    		}
    	}catch(java.io.IOException ioe)
    	{
    	   cat.error("Error occured during reading Message via network", ioe);
    	   // Logged and rethrown unchanged, so the caller sees the original IOException.
    	   throw ioe;
    	}
   }
    
    @Override
    public void write(OZDataOutputStream oDOS) throws java.io.IOException
    {
        try
        {
        	// read starts at the environment and does not consume this string.
        	oDOS.writeString(super.getClassName());
        	super.env.write(oDOS);
			oDOS.writeInt(this.getType());
        	// Each case must mirror the matching case in read; an unknown type writes only the
        	// class name, environment and type.
        	switch(this.type){
        		case 133 :
					 oDOS.writeInt(this.getUserId());
					 oDOS.writeInt(this.getItemId());
					 oDOS.writeByte(this.getPermission());   				 
    				 break;
        		case 135 :
					 oDOS.writeInt(this.getItemId());
					 oDOS.writeInt(this.getUserId());
    				 break;
        		case 134 :
					 oDOS.writeInt(this.getGroupId());
					 oDOS.writeInt(this.getItemId());
					 oDOS.writeByte(this.getPermission());   				 
    				 break;
        		case 136 :
					 oDOS.writeInt(this.getItemId());
					 oDOS.writeInt(this.getGroupId());
    				 break;
        		case 148 :
					 oDOS.writeInt(this.getUserId());
					 oDOS.writeInt(this.getCategoryId());
					 oDOS.writeByte(this.getPermission());
    				 break;
         		case 149 :
					 oDOS.writeInt(this.getGroupId());
					 oDOS.writeInt(this.getCategoryId());
					 oDOS.writeByte(this.getPermission());   				 
    				 break;
         		case 150 :
					 oDOS.writeInt(this.getCategoryId());
					 oDOS.writeInt(this.getUserId());
    				 break;
         		case 151 :
					 oDOS.writeInt(this.getCategoryId());
					 oDOS.writeInt(this.getGroupId());
    				 break;        		        		   				 
        	}
        }catch(java.io.IOException ioe)
        {
            cat.error("Error occured in writing Message on network", ioe);
           throw ioe;
        }
    }
}
