/*
 * Carries one item-history call of the repository. write sends the class name, environment, type
 * and that type's fields, read decodes the same layout, and fetchMessage runs the call on the
 * repository item-history adapter and writes an OZRepositoryResponseItemHistory. Some types go
 * straight to IOZRepositoryItemHistory, while others first test a bit of getAccessTypeItemHistory
 * and then cast to ItemHistoryAdapter or go through the adapter manager. The field order of each
 * type must match between read and write.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.IOZRepositoryItemHistory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.ItemHistoryAdapter;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoListImpl;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestItemHistory extends OZCPRequestAbstract {	
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestItemHistory");
		
	private String iID;					// 항목 ID
	private String iComment;	
	/**
	 * Version sent with rollback, get by version, remove, restore and comment update.
	 */
	private int itemVersion;
	private boolean compress;
	/**
	 * Sent as a long with the open-stream and restore types and handed to the adapter unchanged.
	 */
	private long dateTime;
	private boolean objStream;	// 개체/본문 스트림 지정
	
	public OZRepositoryRequestItemHistory() { 
		this.setClassName("oz.framework.cp.message.repositoryex.OZRepositoryRequestItemHistory"); 
	}
	
	public void setiID(String iID)  	   { this.iID= iID; }
	public String getiID()  			   { return iID; }
	
	public void setiComment(String iComment)  	   { this.iComment= iComment; }
	public String getiComment()  			       { return iComment; }
	
	public void setItemVersion(int version)        { this.itemVersion = version; }
	public int getItemVersion() 				   { return this.itemVersion; }
	
	public void setCompress(boolean compress)      { this.compress = compress; }
	public boolean isCompress()                    { return this.compress; }
	
	public void setDateTime(long dateTime)         { this.dateTime = dateTime; }
	public long getDateTime()                      { return this.dateTime; }
	
	public void setObjStream(boolean objStream) { this.objStream = objStream; }
	public boolean isObjStream() 				{ return this.objStream; }
	
	
	/**
	 * Reads environment, type, then the type's fields; the class name that write puts first is not
	 * read here, so the stream must already be past it. A type no case matches reads nothing more.
	 */
	public void read(OZDataInputStream in) throws IOException {
		try {
			env.read(in);
			this.setType(in.readInt());
			
			switch(this.type) {
				case IOZRepositoryItemHistory.ACCESS_ROLLBACK_ITEM:					
					iID = in.readString();
					itemVersion = in.readInt();
					iComment = in.readString();
					serviceParameter.append("iID=" + iID + ", itemVersion=" + itemVersion+ ", Comment" + iComment);
					break;
					
				case IOZRepositoryItemHistory.ACCESS_GET_ITEM_BY_VERSION:
					iID = in.readString();
					itemVersion = in.readInt();
					compress = in.readBoolean();
					serviceParameter.append("iID=" + iID + ", itemVersion=" + itemVersion+ ", isCompress" + compress);
					break;
	
				// Both list types share the one-string layout, but fetchMessage gates only
				// ACCESS_GET_ITEM_HISTORY_LIST behind an access bit.
				case IOZRepositoryItemHistory.ACCESS_GET_HISTORY_ITEM_LIST:
				case IOZRepositoryItemHistory.ACCESS_GET_ITEM_HISTORY_LIST:
					iID = in.readString();
					serviceParameter.append("iID=" + iID);
					break;
				
				case IOZRepositoryItemHistory.ACCESS_GET_DELETE_HISTORY_ITEMINFO:
					iID = in.readString();
					serviceParameter.append("iID=" + iID);
					break;								

				case IOZRepositoryItemHistory.ACCESS_REMOVE_HISTORY_ITEM:					
					iID = in.readString();
					itemVersion = in.readInt();
					serviceParameter.append("iID=" + iID + ", itemVersion=" + itemVersion);
					break;			
				
				// Layout is iID, a long, then compress and objStream in that order.
				case IOZRepositoryItemHistory.ACCESS_OPEN_ITEM_HISTORY_STREAM:
					iID = in.readString();
					dateTime = in.readLong();
					compress = in.readBoolean();
					objStream = in.readBoolean();
					serviceParameter.append("iID=" + iID + ", datetime=" + dateTime + ",isCompress=" + compress + ",isObjStream=" + objStream);
					break;
				case IOZRepositoryItemHistory.ACCESS_RESTORE_ITEM_HISTORY:
					iID = in.readString();
					itemVersion = in.readInt();
					dateTime = in.readLong();
					serviceParameter.append("iID=" + iID + ", itemVersion=" + itemVersion + ",datetime=" + dateTime);
					break;
				// Layout is iID, version, then the comment string.
				case IOZRepositoryItemHistory.ACCESS_UPDATE_ITEM_HISTORY_COMMENT:
					iID = in.readString();
					itemVersion = in.readInt();
					iComment = in.readString();
					serviceParameter.append("iID=" + iID + ", itemVersion=" + itemVersion + ",iComment=" + iComment);
				default:
					break;
			}
		}
		catch(IOException e) {
			cat.error("Error occured during reading Message via network", e);
			throw e;			
		}
	}
	
	/**
	 * Writes class name, environment and type, then the fields in the exact order read consumes
	 * them, and flushes once at the end.
	 */
	public void write(OZDataOutputStream out) throws IOException {
		try {
			out.writeString(this.getClassName());
			env.write(out);
			out.writeInt(this.getType());
			
			switch(this.type) {
				case IOZRepositoryItemHistory.ACCESS_ROLLBACK_ITEM:	
					out.writeString(iID);
					out.writeInt(itemVersion);
					out.writeString(iComment);
					break;
					
				case IOZRepositoryItemHistory.ACCESS_GET_ITEM_BY_VERSION:
					out.writeString(iID);
					out.writeInt(itemVersion);
					out.writeBoolean(compress);
					break;					

				case IOZRepositoryItemHistory.ACCESS_GET_HISTORY_ITEM_LIST:
				case IOZRepositoryItemHistory.ACCESS_GET_ITEM_HISTORY_LIST:					
					out.writeString(iID);				
					break;
	
				case IOZRepositoryItemHistory.ACCESS_GET_DELETE_HISTORY_ITEMINFO:
					out.writeString(iID);
					break;

				case IOZRepositoryItemHistory.ACCESS_REMOVE_HISTORY_ITEM:				
					out.writeString(iID);				
					out.writeInt(itemVersion);
					break;
					
				case IOZRepositoryItemHistory.ACCESS_OPEN_ITEM_HISTORY_STREAM:
					out.writeString(iID);
					out.writeLong(dateTime);
					out.writeBoolean(compress);
					out.writeBoolean(objStream);
					break;	
					
				case IOZRepositoryItemHistory.ACCESS_RESTORE_ITEM_HISTORY:
					out.writeString(iID);
					out.writeInt(itemVersion);
					out.writeLong(dateTime);
					break;
				case IOZRepositoryItemHistory.ACCESS_UPDATE_ITEM_HISTORY_COMMENT:
					out.writeString(iID);
					out.writeInt(itemVersion);
					out.writeString(iComment);
					break;
				default:
					break;
			}
			
			out.flush();
		}
		catch(IOException e) {
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}

	/**
	 * Runs after read: fetches the item-history repository, copies type and environment into a new
	 * response, dispatches on type and writes the response. An IOException maps to OZCPException
	 * 10901000, and an OZRepositoryException keeps its own error code.
	 */
	public void fetchMessage(OZDataOutputStream out, HttpServlet servlet, HttpServletRequest request) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");
			
			// Kept in a local because the open-stream case calls the manager directly, not only to
			// obtain rep.
			OZRepositoryAdapterManager adapterManager = OZRepositoryAdapterFactory.getInstance();
			IOZRepositoryItemHistory rep = adapterManager.getOZRepositoryItemHistory();
			
			OZRepositoryResponseItemHistory res = new OZRepositoryResponseItemHistory();
			
 			if(cat.isDebugEnabled()) {
				// The task ID prefixes the type name so log lines from concurrent requests can be
				// told apart.
				cat.debug(this.getTaskID() + "Function Type [" + SecurityPolicy.getInstance().findConstantName(IOZRepositoryItemHistory.class, this.getType()) + "]"); 				
			}
			res.setType(this.getType());
			this.translateEnv(res.getEnvironment());
			
			// Extended functions are only available when the adapter's access type bit is set
			switch(this.getType()){
				
								
				case IOZRepositoryItemHistory.ACCESS_ROLLBACK_ITEM:	
					res.setSuccessable(rep.rollBackItem(sID, iID, itemVersion, iComment));
					break;
					
				case IOZRepositoryItemHistory.ACCESS_GET_ITEM_BY_VERSION:					
					// compress is not passed to getItemByVersion; it is only copied to the
					// response alongside the stream.
					res.setItemStream(rep.getItemByVersion(sID, iID, itemVersion));
					res.setCompress(compress);
					break;										
					
				case IOZRepositoryItemHistory.ACCESS_GET_HISTORY_ITEM_LIST:
					res.setHistoryInfoList(new OZHistoryInfoListImpl(rep.getHistoryItemList(sID, iID)));	
					break;	
					
				case IOZRepositoryItemHistory.ACCESS_GET_DELETE_HISTORY_ITEMINFO:
					res.setHistoryInfoList(new OZHistoryInfoListImpl(rep.getDeleteHistoryItemInfo(sID, iID)));
					break;
					
				case IOZRepositoryItemHistory.ACCESS_REMOVE_HISTORY_ITEM:	
					res.setSuccessable(rep.removeHistoryItem(sID, iID, itemVersion));					
					break;				
						
				case IOZRepositoryItemHistory.ACCESS_OPEN_ITEM_HISTORY_STREAM:
					// Bit 0x20 (32) gates the datetime stream. For example, with an access type of
					// 0x60 this case and restore run, while comment update and item history list
					// throw 10611001.
					if((rep.getAccessTypeItemHistory() & 0x20) 
						== 32) {
						// rep itself is handed to the manager together with both flags, and both
						// flags are then echoed into the response.
						res.setItemStream(adapterManager.getHistoryItemByDatetime(rep, sID, iID, dateTime, compress, objStream));
						res.setObjSteam(objStream);
						res.setCompress(compress);
					}
					else
						throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");						
					break;
					
				case IOZRepositoryItemHistory.ACCESS_RESTORE_ITEM_HISTORY:
					// Bit 0x40 (64) gates restore; without it nothing is written back and the
					// exception leaves the method.
					if((rep.getAccessTypeItemHistory() & 0x40) == 64)
						res.setSuccessable(((ItemHistoryAdapter)rep).restoreItemHistory(sID, iID, itemVersion, dateTime));
						else
							throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
					break;
					
				case IOZRepositoryItemHistory.ACCESS_UPDATE_ITEM_HISTORY_COMMENT:
					// Bit 0x80 (128) gates comment update through the ItemHistoryAdapter cast.
					if((rep.getAccessTypeItemHistory() & 0x80) == 128)
						res.setSuccessable(((ItemHistoryAdapter)rep).updateItemHistoryComment(sID, iID, itemVersion, iComment));
					else
						throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
					break;
				case IOZRepositoryItemHistory.ACCESS_GET_ITEM_HISTORY_LIST:
					// Bit 0x100 (256) gates this list, unlike ACCESS_GET_HISTORY_ITEM_LIST, which
					// shares its wire layout but always runs.
					if((rep.getAccessTypeItemHistory() & 0x100) == 256)
						res.setHistoryInfoList(new OZHistoryInfoListImpl(((ItemHistoryAdapter)rep).getItemHistoryList(sID, iID)));
					else
						throw new OZCPException(10611001, "MNGR_REPOSITORY_NOT_SUPPORT");
					break;
				default:
					// Unmatched types run nothing, yet a response with only type and environment
					// is still written.
					break;
			}
			
			// Not reached when a bit check throws, so the client receives no response body in that
			// case.
			res.write(out);
		}
		catch(IOException e) {
			cat.error("IOException occured during fetching", e);
			throw new OZCPException(10901000, e.getMessage());
		}
		catch(OZRepositoryException e) {
			cat.error("OZRepositoryException occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		}
		
	}	
}
