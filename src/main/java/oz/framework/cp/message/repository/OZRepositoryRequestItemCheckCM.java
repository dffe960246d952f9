/*
 * Carries the fields of an item check request and moves them over the stream. read takes the
 * environment, an int type, then the fields that type needs. write puts out the class name,
 * environment, type and the same fields in the same order, so the two switches must change
 * together. read also appends each field as name;value to serviceParameter. Types 166 and 170
 * share one layout, as do types 165, 167 and 169.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestItemCheckCM extends OZCPRequestAbstract implements OZRepositoryConst{
	//******************************************************************************************
	// Static Variables
	//******************************************************************************************
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+ ".OZRepositoryRequestItemCheck");

	//******************************************************************************************
	// Instance Variables
	//******************************************************************************************
	protected int userId = -1;
	public int getUserId(){return userId;}
	public void setUserId(int userId){this.userId = userId;}
	
	/**
	 * Stays -1 until set; every type handled by read carries it.
	 */
	protected int itemId = -1;
	public int getItemId(){return itemId;}
	public void setItemId(int itemId){this.itemId = itemId;}
	
	/**
	 * Sent only with types 165, 167 and 169; it stays -1 otherwise.
	 */
	protected int itemVersion = -1;
	/**
	 * Sent only with type 164, ahead of the item ID.
	 */
	protected boolean keepCheckOut;
	/**
	 * Item content for type 164; read fills it from the stream.
	 */
	protected InputStream itemInput;
	
	public int getItemVersion(){return itemVersion;}
	public void setItemVersion(int itemVersion){this.itemVersion = itemVersion;}
	
	public boolean getKeepCheckOut(){return keepCheckOut;}
	public void setKeepCheckOut(boolean keepCheckOut){this.keepCheckOut = keepCheckOut;}
	
	public InputStream getInputStream(){return itemInput;}
	public void setInputStream(InputStream itemInput){this.itemInput = itemInput;}

	protected int itemSize = -1;
	public int getItemSize(){return itemSize;}
	public void setItemSize(int itemSize){this.itemSize = itemSize;}
	/**
	 * Sent only with type 163; it is an empty string by default.
	 */
	protected String checkoutFolder = "";

	public void setCheckoutFolder(String checkoutFolder){this.checkoutFolder = checkoutFolder;}
	public String getCheckoutFolder(){return checkoutFolder;}
	

	//******************************************************************************************
	// Constructors
	//******************************************************************************************
	public OZRepositoryRequestItemCheckCM(){
		super();
		// The name that write sends first is that of the subclass OZRepositoryRequestItemCheck,
		// which holds fetchMessage, not the name of this class.
		setClassName("oz.framework.cp.message.repository.OZRepositoryRequestItemCheck");		
	}
	
	//	******************************************************************************************
	//	* Method : read
	//	******************************************************************************************
	public void read(OZDataInputStream reader) throws IOException {
		try {
			// The environment has to be read before the type, because the type-164 branch consults
			// env.getCPYourVersion().
			env.read(reader);
			setType(reader.readInt());
			// A type with no case reads nothing more and leaves every field at its default.
			switch (type) {				
				case 163:
					setItemId(reader.readInt());
					setUserId(reader.readInt());
					setCheckoutFolder(reader.readString());									
					
					serviceParameter.append("item id;");serviceParameter.append(itemId);
					serviceParameter.append(",user id;");serviceParameter.append(userId);
					serviceParameter.append(",check out folder;");serviceParameter.append(checkoutFolder);					
					break;					
				case 164:
					setKeepCheckOut(reader.readBoolean());
					setItemId(reader.readInt());					
					setUserId(reader.readInt());
					// write makes the same comparison, so for a given environment both sides use
					// the zipped form when the version is 20060526 or above and the plain form
					// below it.
					if ( env.getCPYourVersion() >= 20060526){
						setInputStream(StreamUtil.readZipItem(reader));	
						
					}else{
						setInputStream(StreamUtil.readItem(reader));
					}				
					
					serviceParameter.append("keep check out;");serviceParameter.append(keepCheckOut);
					serviceParameter.append(",item id;");serviceParameter.append(itemId);
					serviceParameter.append(",user id;");serviceParameter.append(userId);
					// Only a marker is logged for the content, not its bytes.
					serviceParameter.append(",item file;byte::;");
					break;					
				case 166:
				case 170:
					setItemId(reader.readInt());
					setUserId(reader.readInt());
					
					serviceParameter.append("item id;");serviceParameter.append(itemId);
					serviceParameter.append(",user id;");serviceParameter.append(userId);
					break;
				case 165:
				case 167:
				case 169:
					setItemId(reader.readInt());
					setItemVersion(reader.readInt());
					
					serviceParameter.append("item id;");serviceParameter.append(itemId);
					serviceParameter.append(",item version;");serviceParameter.append(itemVersion);
					
					break;
				case 168:
					setItemId(reader.readInt());
					
					serviceParameter.append("item id;");serviceParameter.append(itemId);
					break;
			}
		} catch (IOException e) {
			cat.error("Error occured during reading Message via network",e);
			// Logged, then rethrown unchanged so the caller still sees the failure.
			throw e;
		}	
	}
	//******************************************************************************************
	// Method : write
	//******************************************************************************************
	public void write(OZDataOutputStream writer) throws IOException{
		try{
			// read does not consume this name; read starts at the environment.
			writer.writeString(getClassName());
			env.write(writer);
			writer.writeInt(getType());
			switch(type){				
				case 163:
					writer.writeInt(getItemId());
					writer.writeInt(getUserId());
					writer.writeString(getCheckoutFolder());
					break;		
				case 164:
					writer.writeBoolean(getKeepCheckOut());
					writer.writeInt(getItemId());
					writer.writeInt(getUserId());
					
					// This check must match the one in read for the item bytes to decode.
					if ( env.getCPYourVersion() >= 20060526){
						StreamUtil.writeZipItem(writer,getInputStream());	
					}else{
						StreamUtil.writeItem(writer,getInputStream());	
					}	
					break;
				
				case 166:
				case 170:
					writer.writeInt(getItemId());
					writer.writeInt(getUserId());
					break;
				case 165:
				case 167:
				case 169:
					writer.writeInt(getItemId());
					writer.writeInt(getItemVersion());
					break;
				case 168:
					writer.writeInt(getItemId());
					break;
			}
			// Flushed so the whole message leaves the buffer before the method returns.
			writer.flush();
		}catch(IOException e){
			cat.error("Error occured in writing Message on network",e);	
			throw e;
		}
	}

	
}
