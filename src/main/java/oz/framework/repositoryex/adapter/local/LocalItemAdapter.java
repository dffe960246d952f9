/*
 * Maps repository item operations onto plain files under a base directory, resolving each item ID
 * as a path relative to that directory through OZFileWapper and the owning adapter's WebDAV root.
 * The write paths (create, rename, delete, check-in) refuse the guest user, reject names with a
 * ".." segment and skip files the backup filter marks as protected; when the repository has a
 * history adapter, they also record each change in its history store. Batch methods report
 * per-item failures through the parallel hResult and sReason arrays rather than throwing, so
 * callers must pass arrays at least as long as the ID array. Reads given a time limit pick an
 * older stored version from the history list, several operations throw "Not supported", and the
 * clientInfo overloads delegate to the versions without it.
 */
package oz.framework.repositoryex.adapter.local;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.ItemAdapter;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.OZServer;
import oz.util.ExceptionUtil;

public class LocalItemAdapter implements ItemAdapter {

	/**
	 * Supplies the WebDAV root for every path and, when present, the history adapter that every
	 * history call is cast to.
	 */
	private OZLocalRepositoryAdapter repositoryAdapter = null;
	
	public OZLog log=null;
	
	/**
	 * Static, so it is shared by all instances: each constructor call overwrites it, and the most
	 * recently built adapter decides the base directory for all of them.
	 */
	public static String basePath = "";

	/**
	 * Also static and overwritten by each constructor; sizes both the copy buffers and the
	 * BufferedInputStreams handed back to callers.
	 */
	public static int bufferSize = 8192;
	
	/**
	 * Turns files into base-relative strings, used both as returned item IDs and as the keys the
	 * backup filter checks.
	 */
	private FileTreeHelper pathResolver = null;

	/**
	 * Used only to fetch history lists for reads given a time limit; it stays null if the factory
	 * throws in the constructor.
	 */
	private OZRepositoryAdapterManager adapterManager = null;

	/**
	 * Decides which relative paths are protected backup files, and deletes the backup kept for an
	 * item after a rename or delete.
	 */
	private BackupFileFilter backupManager = new BackupFileFilter();
	
	
	public LocalItemAdapter( OZLocalRepositoryAdapter repositoryAdapter,OZLog log,String basePath,int bufferSize) {
		super();
		this.repositoryAdapter = repositoryAdapter;
		this.log=log;
		LocalItemAdapter.basePath = basePath;
		LocalItemAdapter.bufferSize = bufferSize;
		
		this.pathResolver = new FileTreeHelper(basePath);
		
		try {
			// Failure is swallowed and adapterManager stays null, in which case any read with
			// modifiedTimeMillis > 0 fails for each item with code 10606004.
			this.adapterManager = OZRepositoryAdapterFactory.getInstance();
		} catch (Exception e) {
		}
	}

	public IOZRepository getOZRepository() {
		return this.repositoryAdapter;
	}

	public int getAccessTypeItem() {
		return 131063;
	}
	
	/**
	 * Splits on both '/' and '\\' and trims each segment, so "a/ .. /b" is caught (" .. " trims to
	 * ".."), while "a..b/c" is not, because no segment equals "..". A null name returns false.
	 */
	private static boolean isParentReference(String name) {
		if (name == null) {
			return false;
		}
		String[] parts = name.split("[/\\\\]");
		for (int k = 0; k < parts.length; k++) {
			if ("..".equals(parts[k].trim())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes each stream to a new file and rewrites itemName in place with the base-relative ID,
	 * or "" for a failed slot; the same array is returned. A ".." or protected name throws and
	 * ends the whole batch, leaving files from earlier slots already written.
	 */
	public String[] createItem(Object user, String[] itemName, String[] itemDesc,
			InputStream[] stream, String comment, int[] hResult,
			String[] sReason) throws OZRepositoryException {
		if (itemName==null){
			throw new OZRepositoryException("ERROR : Item Name is null.");	
		}
		// The guest check runs before any file is touched, so a guest call writes nothing.
		if (OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString())) {
			throw new OZRepositoryException(10606001, "To create item user must have WRITE permission to item");
		}
		
		OZFileWapper realFile = null;
		BufferedOutputStream bos = null;
		for (int i=0;i<itemName.length;i++) {
			if (isParentReference(itemName[i])) {
				throw new OZRepositoryException(10606001, "ERROR : Item file name is not exists :" +itemName[i]);
			}
			realFile = new OZFileWapper(this.repositoryAdapter.getRootWebDAV(),basePath,itemName[i]);

			// The protection test uses getRelativePath rather than the ID form, so it matches the
			// backup filter's own naming.
			if(this.backupManager.isBackupFile(pathResolver.getRelativePath(realFile))){
				throw new OZRepositoryException(10606030,"'"+itemName[i]+"' is System protection file");
			}
			
			try {
				bos = new BufferedOutputStream(realFile.getOutputStream());
				
				byte[] buff = new byte[bufferSize];
				
				int read = 0;
				// A null stream skips the copy, but the output stream has already been opened, so
				// the item is still created with no bytes written by this loop.
				while (stream[i]!=null&&(read = stream[i].read(buff))>=0){
					bos.write(buff, 0, read);
				}
				// Replaces the caller's name with the base-relative form that the other methods
				// accept as an item ID.
				itemName[i] = this.pathResolver.getRelativeToBase(realFile);
				
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				hResult[i] = 10606001;
				StringBuffer buf = new StringBuffer();
				buf.append(e.getMessage());
				buf.append("//");	
				buf.append(ExceptionUtil.toDetailString(e));
				sReason[i] = buf.toString();
				// An empty name marks this slot as failed in the returned array.
				itemName[i] = "";
			} finally {
				if (bos!=null) {
					try {
						bos.close();
					} catch (IOException e) {
					}
				}
			}
			
			//Add History Information
			if(this.repositoryAdapter.getRepositoryItemHistory()!=null){
				LocalItemHistoryAdapter history = (LocalItemHistoryAdapter)this.repositoryAdapter.getRepositoryItemHistory();
				history.historyStore.backUpHistory(user.toString(),itemName[i],comment);
			}
		}
		return itemName;
	}

	/**
	 * Renames within the same parent directory only: the target is built from the source's parent,
	 * made relative to the base, plus the new name. An existing target is refused. On success the
	 * history entries are renamed and the old ID's backup is removed, and the new base-relative ID
	 * is returned.
	 */
	public String modifyItemName(Object user, String itemID, String itemName,
			String comment) throws OZRepositoryException {
		if (itemID==null||"".equals(itemID)){
			throw new OZRepositoryException("ERROR : Item ID :" +itemID);
		}
		if (itemName==null||"".equals(itemName)){
			throw new OZRepositoryException("ERROR : New ItemName :" +itemName);
		}
		if (OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString())) {
			throw new OZRepositoryException(10606008, "To modify item name user must have WRITE permission to item");
		}
		// Both the old ID and the new name are screened, so the rename cannot leave the base
		// directory through either one.
		if (isParentReference(itemID) || isParentReference(itemName)) {
			throw new OZRepositoryException("ERROR : Item file name is not exists :" +itemID);
		}
		
		OZFileWapper sourceFile = new OZFileWapper(this.repositoryAdapter.getRootWebDAV(),basePath,itemID);
		
		if (sourceFile.exists()){
			
			
			// For itemID "reports/a.ozr" and itemName "b.ozr", the target is "b.ozr" inside the
			// parent's base-relative path, i.e. "reports/b.ozr".
			OZFileWapper targetFile =new OZFileWapper(this.repositoryAdapter.getRootWebDAV(),basePath,this.pathResolver.getRelativeToBase(sourceFile.getParentFile()), itemName);
			
			if (targetFile.exists()){
				throw new OZRepositoryException("ERROR : Target file name is exists.");	
			}
			
			if(!sourceFile.renameToFile(targetFile)){
				throw new OZRepositoryException("ERROR : Fail to rename item :" +itemID);
			} else {
				//Add History Information
				if(this.repositoryAdapter.getRepositoryItemHistory()!=null){
					LocalItemHistoryAdapter history = (LocalItemHistoryAdapter)this.repositoryAdapter.getRepositoryItemHistory();
					history.historyStore.renameHistory(basePath,itemID,this.pathResolver.getRelativeToBase(targetFile));
				}	
			}
			
			// Drops the backup kept in the temp directory under the old ID; after the rename, that
			// ID no longer names a file.
			this.backupManager.removeBackupFile(OZRepositoryAdapterManager.getTempDirectory(),itemID);
			
			return this.pathResolver.getRelativeToBase(targetFile);
		}
		
		throw new OZRepositoryException("ERROR : Source file name is not exists.");
	}

	/**
	 * Each item is handled in its own try, so a bad name or a protected file fails only its slot,
	 * not the batch. A null ID array returns an empty result before the guest check.
	 */
	public boolean[] deleteItem(Object user, String[] itemID, boolean[] destroy,
			String comment, int[] hResult, String[] sReason)
			throws OZRepositoryException {
		if (itemID==null){
			return new boolean[0];
		}
		if (OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString())) {
			throw new OZRepositoryException(10606002, "To delete item user must have WRITE permission to item");
		}
		
		OZFileWapper sourceFile = null;
		
		boolean[] results = new boolean[itemID.length];
		
		for(int i=0;i<itemID.length;i++)  {
			
			try {
				if (isParentReference(itemID[i])) {
					throw new OZRepositoryException("ERROR : Item file name is not exists :" +itemID[i]);
				}
				sourceFile = new OZFileWapper(this.repositoryAdapter.getRootWebDAV(),basePath,itemID[i]);
				
				if(this.backupManager.isBackupFile(pathResolver.getRelativePath(sourceFile))){
					throw new OZRepositoryException(10606030,"'"+itemID[i]+"' is System protection file");
				}
				
				// The history entry and backup are removed only when delete() reports success, so
				// a file that could not be deleted keeps its history.
				results[i] = sourceFile.delete(); 
				
				if (results[i]) {
					//Add History Information
					if(this.repositoryAdapter.getRepositoryItemHistory()!=null){
						LocalItemHistoryAdapter history = (LocalItemHistoryAdapter)this.repositoryAdapter.getRepositoryItemHistory();
						history.historyStore.deleteItem(basePath,itemID[i]);						
					}
				}
				
				if (results[i]) {
					this.backupManager.removeBackupFile(OZRepositoryAdapterManager.getTempDirectory(),itemID[i]);
				}
				

				// Covers delete() returning false without throwing, which the catch below would
				// not record.
				if (!results[i]) {
					hResult[i] = 10606002;
					sReason[i] = "fail to delete item : "+itemID[i];
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				hResult[i] = 10606002;
				StringBuffer buf = new StringBuffer();
				buf.append(e.getMessage());
				buf.append("//");	
				buf.append(ExceptionUtil.toDetailString(e));
				sReason[i] = buf.toString();
				results[i] = false;
			}
		}
		return results;
	}

	public boolean[] unDeleteItem(Object user, String[] itemID, String comment,
			int[] hResult, String[] sReason) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Descriptions are stored only by the history adapter, so without one this operation is
	 * unsupported; guest refusal here carries no error code.
	 */
	public boolean modifyItemDesc(Object user, String itemID, String itemDesc)
			throws OZRepositoryException {
		if (OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString())) {
			throw new OZRepositoryException("To modify item description user must have WRITE permission to item");
		}
		if (this.repositoryAdapter.getRepositoryItemHistory()==null){
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		LocalItemHistoryAdapter history = (LocalItemHistoryAdapter)this.repositoryAdapter.getRepositoryItemHistory();
		
		history.setDescription(itemID,itemDesc);
		
		return true;
	}
	
	
	/**
	 * Builds item info from the file itself, plus the description and last check-in comment when
	 * history exists; a missing file throws instead of returning null.
	 */
	public IOZItemInfo getItemInfo(Object user, String itemID)
			throws OZRepositoryException {
		if (itemID==null||"".equals(itemID)){
			throw new OZRepositoryException("ERROR : Item ID :" +itemID);
		}
		
		// This test only matches ".." followed by a separator, which is narrower than
		// isParentReference; a trailing ".." segment is not caught here.
		if (itemID.indexOf("../")>=0 || itemID.indexOf("..\\")>=0) {
			throw new OZRepositoryException("ERROR : Item file name is not exists :" +itemID);	
		}
		
		OZFileWapper sourceFile = new OZFileWapper(this.repositoryAdapter.getRootWebDAV(),basePath,itemID);
		
		IOZItemInfo info = null;
		
		if (sourceFile.exists()){
			OZItemInfoImpl itemInfo = new OZItemInfoImpl();
			itemInfo.setCategoryID(this.pathResolver.getRelativeToBase(sourceFile.getParentFile()));
			itemInfo.setCategoryName(this.pathResolver.getRelativePath(sourceFile.getParentFile()));
			// Every existing item is reported as checked out to the caller, matching
			// isCheckOutUser, which returns true for all items.
			itemInfo.setCheckOut(true);
			itemInfo.setCheckOutLocalPath("");
			itemInfo.setCheckOutUser(user.toString());
			itemInfo.setComment("");
			itemInfo.setComment("");
			itemInfo.setCreateUserID("");
			itemInfo.setCreateUserName("");
			itemInfo.setDeletable(false);
			itemInfo.setDesc("");
			itemInfo.setItemID(this.pathResolver.getRelativeToBase(sourceFile));
			itemInfo.setItemName(this.pathResolver.getRelativePath(sourceFile));
			
			// A bare standalone server gives every user 7; otherwise the guest gets 3 and everyone
			// else gets 7.
			if (OZServer.isBareStandAlone){
				itemInfo.setPerm(7);
			} else {
				if (OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString())) {
					itemInfo.setPerm(3);
				} else {
					itemInfo.setPerm(7);
				}
			}
			itemInfo.setUpdateTime(sourceFile.lastModified());
			itemInfo.setSize(sourceFile.length());
			
			// History values overwrite the empty description and comment set above.
			if(null!=this.repositoryAdapter.getRepositoryItemHistory()){
				LocalItemHistoryAdapter history = (LocalItemHistoryAdapter)this.repositoryAdapter.getRepositoryItemHistory();
				itemInfo.setDesc(history.getDescription(itemID));
				
				OZHistoryInfoImpl historyInfo = history.getHistoryItemLastVersion(itemID);
				if (historyInfo != null) {
					itemInfo.setComment(historyInfo.getHistoryCheckInComment());
				}
			}
			
			info = itemInfo;
			itemInfo = null;
		}else{
			throw new OZRepositoryException("ERROR : Item file name is not exists :" +itemID);	
		}
		return info;
	}

	/**
	 * Unlike the other methods, a ".." name returns false here instead of throwing.
	 */
	public boolean hasTheItem(Object user, String itemID)
			throws OZRepositoryException {
		if (itemID==null||"".equals(itemID)){
			throw new OZRepositoryException("ERROR : Item ID :" +itemID);
		}
		
		
		OZFileWapper sourceFile = new OZFileWapper(this.repositoryAdapter.getRootWebDAV(),basePath,itemID);
		
		if (isParentReference(itemID)) {
			return false;
		}
		
		if (sourceFile.exists()){
			return true;
		}
		
		return false;
	}

	public InputStream[] getItems(Object user, String[] itemID, int[] hResult,
			String[] sReason) throws OZRepositoryException {
		return this.readItemStreamsAt(user, itemID, hResult,  sReason,0);
	}

	/**
	 * Opens one stream per ID and returns them open; the caller owns and must close them. Failed
	 * slots get null, code 10606004 and a reason. When modifiedTimeMillis <= 0, the current file
	 * is read.
	 */
	public InputStream[] readItemStreamsAt(Object user, String[] itemID,
			int[] hResult, String[] sReason, long modifiedTimeMillis)
			throws OZRepositoryException {
		if (itemID==null){
			throw new OZRepositoryException("ERROR : Item ID is null.");	
		}
		
		OZFileWapper itemPath = null;
		
		BufferedInputStream[] stream = new BufferedInputStream[itemID.length];
		
		for (int i=0;i<itemID.length;i++){
			try {
				if (isParentReference(itemID[i])) {
					throw new OZRepositoryException("ERROR : Item file name is not exists :" +itemID[i]);
				}
				try {
					if (modifiedTimeMillis>0) {
						
						IOZHistoryInfoList historyInfoList = this.adapterManager.getOZRepositoryItemHistory().getHistoryItemList(user, itemID[i]);
						
						boolean find = false;
						
						int size = historyInfoList.getSize();
						
						// Scans backwards for the newest entry checked in at or before the limit.
						// With check-in times [100, 200, 300], a limit of 250 stops at j=1, a
						// limit of 300 or more stops at j=2, and a limit of 50 finds nothing.
						int j = size-1;
						
						// newest version checked in at or before the requested time
						for (; j>=0; j--) {
							if (historyInfoList.getHistoryInfo(j).getHistoryCheckInTime() > modifiedTimeMillis) {
								continue;
							}
							
							find = true;
							
							break;
						}
						
						if (!find) {
							throw new OZRepositoryException(10606004, "File Not Found :"+itemID[i]);
						}
						
						// When the match is the last entry, the current file is read; otherwise
						// the stored file of entry j+1 is read. In the example above, a limit of
						// 250 reads entry 2's item path.
						if (j==(size-1)) {
							itemPath = new OZFileWapper(this.repositoryAdapter.getRootWebDAV(),basePath,itemID[i]);
						} else {
							itemPath = ((OZHistoryInfoImpl)historyInfoList.getHistoryInfo(j+1)).getItemPath();
						}
					} else {
						itemPath = new OZFileWapper(this.repositoryAdapter.getRootWebDAV(),basePath,itemID[i]);
					}
					
					if (!itemPath.exists()) throw new OZRepositoryException(10606004, "File Not Found :"+itemPath.getAbsolutePath());
					stream[i] = new BufferedInputStream(itemPath.getInputStream(),bufferSize);
					
				}catch (Exception e) {
					// Every inner failure, including a history lookup error, is rethrown as "File
					// Not Found"; the outer catch then turns it into this slot's error entry.
					throw new OZRepositoryException(10606004, "File Not Found :"+itemPath.getAbsolutePath());
				}
			}catch (Exception e) {
				log.error(e.getMessage(), e);
				hResult[i] = 10606004;
				StringBuffer buf = new StringBuffer();
				buf.append(e.getMessage());
				buf.append("//");	
				buf.append(ExceptionUtil.toDetailString(e));
				sReason[i] = buf.toString();
				stream[i] = null;
			}
		}		
		return stream;
	}

	public InputStream[] getItems(Object user, String[] itemID, boolean[] changed,
			long[] modifiedTime, int[] hResult, String[] sReason)
			throws OZRepositoryException {
		return this.readItemStreams(user, itemID, changed, modifiedTime, hResult, sReason, 0);
	}

	/**
	 * Works like readItemStreamsAt, but also compares against the caller's copy: modifiedTime[i]
	 * is the caller's timestamp on input and the file's timestamp on output. If the caller passes
	 * 5000 and the file's time is 5000, the slot gets a null stream and 0; if the file's time is
	 * 6000, the slot gets a stream and 6000.
	 */
	public InputStream[] readItemStreams(Object user, String[] itemIDs,
			boolean[] update, long[] modifiedTime, int[] hResult, String[] sReason,
			long modifiedTimeMillis) throws OZRepositoryException {
		if (itemIDs==null){
			throw new OZRepositoryException("ERROR : Item ID is null.");	
		}
		
		OZFileWapper itemPath = null;
		
		BufferedInputStream[] stream = new BufferedInputStream[itemIDs.length];
		
		for (int i=0;i<itemIDs.length;i++){
			try {
				// This uses the same separator-only ".." test as getItemInfo, not
				// isParentReference.
				if (itemIDs[i].indexOf("../")>=0 || itemIDs[i].indexOf("..\\")>=0) {
					throw new OZRepositoryException("ERROR : Item file name is not exists :" +itemIDs[i]);	
				}
				try{
				if (modifiedTimeMillis>0) {
					
					IOZHistoryInfoList historyInfoList = this.adapterManager.getOZRepositoryItemHistory().getHistoryItemList(user, itemIDs[i]);
					
					boolean find = false;
					
					int size = historyInfoList.getSize();
					
					int j = size-1;
					
					// newest version checked in at or before the requested time
					for (; j>=0; j--) {
						if (historyInfoList.getHistoryInfo(j).getHistoryCheckInTime() > modifiedTimeMillis) {
							continue;
						}
						
						find = true;
						
						break;
					}
					
					if (!find) {
						throw new OZRepositoryException(10606004, "File Not Found :"+itemIDs[i]);
					}
					
					if (j==(size-1)) {
						itemPath = new OZFileWapper(this.repositoryAdapter.getRootWebDAV(),basePath,itemIDs[i]);
					} else {
						itemPath = ((OZHistoryInfoImpl)historyInfoList.getHistoryInfo(j+1)).getItemPath();
					}
				} else {
					itemPath = new OZFileWapper(this.repositoryAdapter.getRootWebDAV(),basePath,itemIDs[i]);
				}
			
				if (itemPath.exists()) {
					// same modification time as the caller's copy: nothing to send
					if (modifiedTime[i]==FileTreeHelper.getLastModified(itemPath)) {
						modifiedTime[i] = 0;
						stream[i] = null;
					} else {
						stream[i] = new BufferedInputStream(itemPath.getInputStream(),bufferSize);
						modifiedTime[i] = FileTreeHelper.getLastModified(itemPath);
					}
				} else {
					throw new OZRepositoryException(10606004, "File Not Found :"+itemPath.getAbsolutePath());
				}
				}catch (Exception e) {
					throw new OZRepositoryException(10606004, "File Not Found :"+itemPath.getAbsolutePath());
				}
			
			itemPath = null;
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			hResult[i] = 10606004;
			StringBuffer buf = new StringBuffer();
			buf.append(e.getMessage());
			buf.append("//");	
			buf.append(ExceptionUtil.toDetailString(e));
			sReason[i] = buf.toString();
			stream[i] = null;
			// Zeroing the time keeps a failed slot from looking like an up-to-date copy.
			modifiedTime[i] = 0;
		}
	}		
		return stream;
	}

	/**
	 * No lock is taken: checking out only returns the current file when it is newer than the
	 * caller's time. With a caller time of 5000, a file time of 6000 returns a stream, while 5000
	 * returns null without setting hResult.
	 */
	public InputStream[] checkOutItem(Object user, String[] itemIDs,
			String[] localPath, long[] modifiedTime, String[] comment,
			int[] hResult, String[] sReason) throws OZRepositoryException {
		if (itemIDs==null){
			throw new OZRepositoryException("ERROR : Item ID is null.");	
		}
		if (OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString())) {
			throw new OZRepositoryException(10606012, "To checkout item user must have WRITE permission to item");
		}
		
		OZFileWapper itemPath = null;
		
		BufferedInputStream[] stream = new BufferedInputStream[itemIDs.length];
		
		for (int i=0;i<itemIDs.length;i++){
			try {
				
				itemPath = new OZFileWapper(this.repositoryAdapter.getRootWebDAV(),basePath,itemIDs[i]);
				
				if (isParentReference(itemIDs[i])) {
					throw new OZRepositoryException("ERROR : Item file name is not exists :" +itemIDs[i]);
				}
				
				if (FileTreeHelper.getLastModified(itemPath) > modifiedTime[i]) {
					stream[i] = new BufferedInputStream(itemPath.getInputStream(),bufferSize);
				} else {
					stream[i] = null;
				}
				
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				hResult[i] = 10606012;
				StringBuffer buf = new StringBuffer();
				buf.append(e.getMessage());
				buf.append("//");	
				buf.append(ExceptionUtil.toDetailString(e));
				sReason[i] = buf.toString();
				stream[i] = null;
			}
		}
		
		return stream;
	}

	/**
	 * Overwrites each file with its stream and returns true for each slot written. keepCheckOut
	 * has no effect, since nothing is locked.
	 */
	public boolean[] checkInItem(Object user, String[] itemIDs,
			InputStream[] stream, String comment, boolean[] keepCheckOut, int[] hResult,
			String[] sReason) throws OZRepositoryException {
		if (itemIDs==null){
			throw new OZRepositoryException("ERROR : Item IDs is null.");	
		}
		if (OZLocalRepositoryAdapter.GUEST_ID.equals(user.toString())) {
			throw new OZRepositoryException(10606011, "To checkin item user must have WRITE permission to item");
		}
		
		boolean[] results = new boolean[itemIDs.length];
		
		OZFileWapper sourceFile = null;
		BufferedOutputStream bos = null;
		for (int i=0;i<itemIDs.length;i++) {
			try {
				if (isParentReference(itemIDs[i])) {
					throw new OZRepositoryException("ERROR : Item file name is not exists :" +itemIDs[i]);
				}
				sourceFile = new OZFileWapper(this.repositoryAdapter.getRootWebDAV(),basePath,itemIDs[i]);
				
				if(this.backupManager.isBackupFile(pathResolver.getRelativePath(sourceFile))){
					throw new OZRepositoryException(10606030,"'"+itemIDs[i]+"' is System protection file");
				}
				
				// History is recorded before the output stream is opened, so it runs while the
				// file still holds its previous content.
				if(this.repositoryAdapter.getRepositoryItemHistory()!=null){
					//Add History Information
					LocalItemHistoryAdapter history = (LocalItemHistoryAdapter)this.repositoryAdapter.getRepositoryItemHistory();
					history.historyStore.backUpHistory(user.toString(),itemIDs[i],comment);
				}	
				
				bos = new BufferedOutputStream(sourceFile.getOutputStream());
				
				byte[] buff = new byte[bufferSize];
				
				int read = 0;
				while (stream[i]!=null&&(read = stream[i].read(buff))>=0){
					bos.write(buff, 0, read);
				}
				results[i] = true;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				hResult[i] = 10606011;
				StringBuffer buf = new StringBuffer();
				buf.append(e.getMessage());
				buf.append("//");
				buf.append(ExceptionUtil.toDetailString(e));
				sReason[i] = buf.toString();
				results[i] = false;
			} finally {
				// Closing flushes the buffered bytes, so a close failure also marks the slot
				// failed and replaces its reason.
				if (bos!=null) {
					try {
						bos.close();
					} catch (IOException e) {
						log.error(e.getMessage(), e);
						hResult[i] = 10606011;
						sReason[i] = e.getMessage();
						results[i] = false;
					}
				}
			}
		}
		return results;
	}

	public InputStream[] undoCheckOutItem(Object user, String[] itemIDs,
			boolean[] replace, int[] hResult, String[] sReason)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * No checkout state is kept, so every item reports true.
	 */
	public boolean[] isCheckOutUser(Object user, String[] itemID)
			throws OZRepositoryException {
		boolean[] res = new boolean[itemID.length];
		Arrays.fill(res, true);
		return res;
	}

	public String[] createItem(Object user, String[] itemNames, String[] itemDescs,
			InputStream[] stream, String comment, long[] updateTimes,
			int[] hResult, String[] sReason) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean[] checkInItem(Object user, String[] itemIDs,
			InputStream[] stream, String comment, boolean[] keepCheckOut,
			long[] updateTimes, int[] hResult, String[] sReason)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean setItemUpdateTime(Object user, String itemID, long time)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public IOZItemInfoList getItemInfoList(Object user, String categoryID,
			boolean recursive) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public int getLatestVersion(Object user, String itemID)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * clientInfo is ignored here and in the other overloads below; each one delegates to its
	 * counterpart without it.
	 */
	public String[] createItem(Object user, String[] itemNames,
			String[] itemDescs, InputStream[] stream, String comment,
			int[] hResult, String[] sReason, String clientInfo)
			throws OZRepositoryException {
		return this.createItem(user, itemNames, itemDescs, stream, comment, hResult, sReason);
	}

	public String modifyItemName(Object user, String itemID, String itemName,
			String comment, String clientInfo) throws OZRepositoryException {
		return this.modifyItemName(user, itemID, itemName, comment);
	}

	public boolean[] deleteItem(Object user, String[] itemIDs,
			boolean[] destroy, String comment, int[] hResult,
			String[] sReason, String clientInfo) throws OZRepositoryException {
		
		return this.deleteItem(user, itemIDs, destroy, comment, hResult, sReason);
	}

	public boolean[] checkInItem(Object user, String[] itemIDs,
			InputStream[] data, String comment, boolean[] keepCheckOut, int[] hResult, String[] sReason, String clientInfo) throws OZRepositoryException {
		return this.checkInItem(user, itemIDs, data, comment, keepCheckOut, hResult, sReason);
	}

}
