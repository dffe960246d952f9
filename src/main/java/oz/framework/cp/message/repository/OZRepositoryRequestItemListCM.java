/*
 * Carries the fields of an item list request and moves them over the stream. read takes the
 * environment, an int type, then the fields that type needs. write puts out the class name,
 * environment, type and the same fields in the same order, so both switches must change together.
 * Permissions are single bytes, and categories go by ID or by name. Type 161 carries a
 * count-prefixed list of index strings and another of int operators. read also appends a
 * name;value trace of each field to serviceParameter.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.ArrayList;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestItemListCM extends OZCPRequestAbstract implements OZRepositoryConst {
    //******************************************************************************************
    // Static Variables
    //******************************************************************************************
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+ ".OZRepositoryRequestItemList");
  
    //******************************************************************************************
    // Instance Variables
    //******************************************************************************************
    // Groups
    
    protected int groupId = -1;
    public int getGroupId(){return groupId;}
    public void setGroupId(int groupId){this.groupId = groupId;}
     
    // Categories

    protected int categoryId = -1;
    /**
     * Sent with types 131, 191 and 193; it stays -1 otherwise.
     */
    public int getCategoryId(){return categoryId;}
    public void setCategoryId(int categoryId){this.categoryId = categoryId;}
      
    // Permission
    
    protected byte permission;
    /**
     * Sent as a single byte with types 137, 138, 191, 193, 198 and 199.
     */
    public byte getPermission(){return permission;}
    public void setPermission(byte permission){this.permission = permission;}
    
    // Users
    
    protected int userId = -1;
    public int getUserId(){return userId;}
    public void setUserId(int userId){this.userId = userId;}
    
    // Item Index
	private String[] itemIndexes;
	/**
	 * Filled only by type 161 in read or by setOperator; write for type 161 needs both itemIndexes
	 * and operators set, because it reads their lengths.
	 */
	private int[] operators;

	public String[] getItemIndex(){return itemIndexes;}
	public void setItemIndex(String[] itemIndex){ this.itemIndexes = itemIndex;}
	public int[] getOperator(){return operators;}
	public void setOperator(int[] operator){ this.operators = operator;}

	// Item ID		
	protected int itemId = -1;
	public int getItemId(){return itemId;}
	public void setItemId(int itemId){this.itemId = itemId;}
		
	// Category Name
	
	protected String categoryName;
	/**
	 * Sent with types 197, 198 and 199, and null until then.
	 */
	public String getCategoryName(){return categoryName;}
	public void setCategoryName(String categoryName){this.categoryName = categoryName;}
		
	//******************************************************************************************
	// Constructors
	//******************************************************************************************
	public OZRepositoryRequestItemListCM(){
		super();
		// Names the subclass OZRepositoryRequestItemList, which holds fetchMessage.
		setClassName("oz.framework.cp.message.repository.OZRepositoryRequestItemList");		
	}
	
	//	******************************************************************************************
	//	* Method : read
	//	******************************************************************************************
	public void read(OZDataInputStream reader) throws IOException {
		try {
			env.read(reader);
			setType(reader.readInt());
			// A type with no case, such as 127, reads nothing more.
			switch (type) {
				case 131:
					setCategoryId(reader.readInt());
				
					serviceParameter.append("category id;"); serviceParameter.append(categoryId);
					break;
				case 138: //그룹 권한에 따른 Item List 
				{
					setGroupId(reader.readInt());
					// Read as a single byte, matching writeByte in write.
					setPermission(reader.readByte());
					
					serviceParameter.append("group id;"); serviceParameter.append(groupId);
					serviceParameter.append(",permission;"); serviceParameter.append(permission);
					break;
				}
				case 137:
				{
					
					//유저 권한에 따른 Item List
					setUserId(reader.readInt());
					setPermission(reader.readByte());
					
					serviceParameter.append("user id;"); serviceParameter.append(userId);
					serviceParameter.append(",permission;"); serviceParameter.append(permission);
					break;
				}
				case 191:
				{
					//Category Auth에 따른 Item List
					setCategoryId(reader.readInt());
					setUserId(reader.readInt());
					setPermission(reader.readByte());
					
					serviceParameter.append("category id;");serviceParameter.append(categoryId);
					serviceParameter.append(",user id;");serviceParameter.append(userId);
					serviceParameter.append(",permission;");serviceParameter.append(permission);
					
					break;
				}
				case 193:
				{
					//Category의 Item List
					setCategoryId(reader.readInt());
					setGroupId(reader.readInt());
					setPermission(reader.readByte());
					
					serviceParameter.append("category id;"); serviceParameter.append(categoryId);
					serviceParameter.append(",group id;"); serviceParameter.append(groupId);
					serviceParameter.append(",permission;"); serviceParameter.append(permission);
						
					break;
				}
				case 172: //Item ID
    			{
    				setItemId(reader.readInt());
    					
    				serviceParameter.append("item id;"); serviceParameter.append(itemId);
    				break;
    			}
				case 197: //Category 이름으로 Item 정보를 가져온다.
				{
					setCategoryName(reader.readString());
					
					serviceParameter.append("category name;");serviceParameter.append(categoryName);
					break;
				}
				case 199: //그룹 permission에 따른 item 정보를 가져온다.
				{
					// Name-based layouts put the string before the int ID, unlike types 191 and
					// 193, where the category ID leads; write keeps the same order.
					setCategoryName(reader.readString());
					setGroupId(reader.readInt());
					setPermission(reader.readByte());
					
					serviceParameter.append("category name;"); serviceParameter.append(categoryName);
					serviceParameter.append(",group id;"); serviceParameter.append(groupId);
					serviceParameter.append(",permission;"); serviceParameter.append(permission);
					
					break;
				}
				case 198:
				{
					setCategoryName(reader.readString());
					setUserId(reader.readInt());
					setPermission(reader.readByte());
					
					serviceParameter.append("category name;"); serviceParameter.append(categoryName);
					serviceParameter.append(",user id;"); serviceParameter.append(userId);
					serviceParameter.append(",permission;"); serviceParameter.append(permission);
					
					break;
				}
				case 161:
				{
					
					// A negative count is rejected before any allocation; a count of zero gives an
					// empty array.
					int itemIndexLen = reader.readInt();
					if (itemIndexLen < 0) throw new IOException("Invalid item index count: " + itemIndexLen);
					// Strings are collected in a list that grows as each one arrives, so the array
					// is sized by what was actually read, not by the count alone.
					ArrayList readIndexes = new ArrayList();
					
					for(int i=0;i<itemIndexLen;i++) readIndexes.add(reader.readString());
					itemIndexes = (String[]) readIndexes.toArray(new String[readIndexes.size()]);
					
					// Only the count is traced, not the index strings.
					serviceParameter.append("item index;String::"); serviceParameter.append(itemIndexLen);
					
					int operatorLen = reader.readInt();
					if (operatorLen < 0) throw new IOException("Invalid operator count: " + operatorLen);
					// Starting with at most 16 slots and growing on demand keeps a large declared
					// count from allocating a large array before the ints arrive.
					int[] readOperators = new int[Math.min(operatorLen, 16)];
					
					for(int i=0;i<operatorLen;i++){
						// When the array is full it doubles, but never past the declared count.
						// For a count of 40 the sizes go 16, then 32 at i = 16, then min(40, 64) =
						// 40 at i = 32, so the array ends exactly at the count.
						if (i == readOperators.length){
							// The product is computed as a long, so doubling a length near
							// Integer.MAX_VALUE cannot overflow to a negative size.
							int[] grown = new int[(int) Math.min((long) operatorLen, (long) readOperators.length * 2)];
							System.arraycopy(readOperators, 0, grown, 0, readOperators.length);
							readOperators = grown;
						}
						readOperators[i] = reader.readInt();
					}
					// The array length now equals the count, which write relies on when it sends
					// operators.length.
					operators = readOperators;
					
					serviceParameter.append(",operator;int::"); serviceParameter.append(operatorLen);
					
					break;
				}
							
			}
		} catch (IOException e) {
			// Logged, then rethrown unchanged.
			cat.error("Error occured during reading Message via network",e);
			throw e;
		}	
	}
	//******************************************************************************************
	// Method : write
	//******************************************************************************************
	public void write(OZDataOutputStream writer) throws IOException{
		try{
			// read does not consume this class name; it starts at the environment.
			writer.writeString(getClassName());
			env.write(writer);
			writer.writeInt(getType());
			switch(type){
				case 131:
					writer.writeInt(getCategoryId());
					break;
				case 138: //그룹 권한에 따른 Item List 
				{
					writer.writeInt(getGroupId());
					writer.writeByte(getPermission());
					break;
				}
				case 137: //유저 권한에 따른 Item List
				{
					writer.writeInt(getUserId());
					writer.writeByte(getPermission());
					break;
				}
				case 191: //Category Auth에 따른 Item List
				{
					writer.writeInt(getCategoryId());
					writer.writeInt(getUserId());
					writer.writeByte(getPermission());
					break;
				}
				case 193: //Category의 Item List
				{
					writer.writeInt(getCategoryId());
					writer.writeInt(getGroupId());
					writer.writeByte(getPermission());
					break;
				}
				case 197: //Category 이름으로 Item 정보를 가져온다.
				{
					writer.writeString(getCategoryName());
					break;
				}
				case 199:
				{
					writer.writeString(getCategoryName());
					writer.writeInt(getGroupId());
					writer.writeByte(getPermission());
					break;
				}
				case 198:
				{
					writer.writeString(getCategoryName());
					writer.writeInt(getUserId());
					writer.writeByte(getPermission());
					break;
				}
				case 172: //Item ID
				{    								
					writer.writeInt(getItemId());
					break;
				}
				case 161:
				{    								
					// Each count precedes its elements, matching read, so the receiver can reject
					// negative counts and size its arrays.
					writer.writeInt(itemIndexes.length);
						 	
					for(int i=0; i < itemIndexes.length;i++){
						writer.writeString(itemIndexes[i]);
					}
					
					writer.writeInt(operators.length);
					
					for(int i=0; i < operators.length;i++){
						writer.writeInt(operators[i]);
					}
					
					break;
				}
			}
			// Flushed so the whole message leaves the buffer before the method returns.
			writer.flush();
		}catch(IOException e){
			cat.error("Error occured in writing Message on network",e);	
			throw e;
		}
	}

}
