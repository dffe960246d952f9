/*
 * Serves item history for the local repository by delegating to a LocalBackUpHistory store. Most
 * public calls check that a store was given, reject the guest session where writing is involved,
 * and then call the store. historyPath and bufferSize are static but are set by the constructor,
 * so the last instance constructed sets them for every instance. putItemHistory writes nothing: it
 * reads the item's history list and copies a chosen check-in time into the item info.
 */
package oz.framework.repositoryex.adapter.local;

import com.ralreto.log4oz.OZLog;

import java.io.InputStream;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.ItemHistoryAdapter;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;

public class LocalItemHistoryAdapter implements ItemHistoryAdapter {

    private IOZRepository repository = null;
    public OZLog log = null;
    /**
     * Static and assigned through this in the constructor, so creating a second adapter changes
     * the value seen by the first.
     */
    public static String historyPath = "";
    public static int bufferSize = 8192;
    /**
     * Null means history is off. The public methods that check it throw 10611001, while the
     * protected helpers below call it without a check.
     */
    public LocalBackUpHistory historyStore = null;

    public LocalItemHistoryAdapter(IOZRepository repository,String historyPath,LocalBackUpHistory historyStore,int bufferSize) {
        this.repository = repository;
        this.historyPath = historyPath;
        this.historyStore = historyStore;
        this.bufferSize = bufferSize;
    }

    public IOZRepository getOZRepository() {
        return repository;
    }

    public int getAccessTypeItemHistory() {
        return 503;
    }

    /**
     * The only permission test is whether session.toString() equals GUEST_ID; any other session
     * may roll back, and a null session throws NullPointerException. The comment argument is not
     * used.
     */
    public boolean rollBackItem(Object session, String itemID, int versionIndex, String comment) throws OZRepositoryException {
        if (historyStore == null){
            throw new OZRepositoryException(10611001, "Not supported.");
        }
        // Permission Verify
        if (OZLocalRepositoryAdapter.GUEST_ID.equals(session.toString())) {
            throw new OZRepositoryException(10606014, "To roll back item user must have WRITE permission to item");
        } else {
            long nVersionID = historyStore.rollbackItem(itemID, versionIndex);
            // The store signals failure with a negative version ID, which maps to false here
            // rather than to an exception.
            if ( nVersionID >= 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    public InputStream getItemByVersion(Object session, String itemID, int versionIndex) throws OZRepositoryException {
        if (historyStore == null){
            throw new OZRepositoryException(10611001, "Not supported.");
        }
        return historyStore.getHistoryItemStream(itemID, versionIndex);
    }

    public IOZHistoryInfoList getHistoryItemList(Object session, String itemID) throws OZRepositoryException {
        if (historyStore == null){
            throw new OZRepositoryException(10611001, "Not supported.");
        }
        return historyStore.getHistory(itemID);
    }

    public IOZHistoryInfoList getDeleteHistoryItemInfo(Object session, String itemID) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public boolean removeHistoryItem(Object session, String itemID, int versionIndex) throws OZRepositoryException {
        if (historyStore == null){
            throw new OZRepositoryException(10611001, "Not supported.");
        }
   // Same guest-only check as rollBackItem. Otherwise removal always reports true once the store
   // call returns.
   if (OZLocalRepositoryAdapter.GUEST_ID.equals(session.toString())) {
            throw new OZRepositoryException(10606016, "To remove history item user must have WRITE permission to item");
        } else {
            historyStore.clearHistoryVersion(itemID, versionIndex);
            return true;
        }
    }

    protected String getDescription(String sPath) throws OZRepositoryException {
        return historyStore.getDescription(sPath);
    }

    protected String getComment(String sPath) throws OZRepositoryException {
        return historyStore.getComment(sPath);
    }

    protected void setDescription(String sPath, String sDesc) throws OZRepositoryException {
        historyStore.setDescription(sPath, sDesc);
    }

    public InputStream openItemHistoryStream(Object session, String itemID, long revision) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public boolean restoreItemHistory(Object session, String itemID, int versionIndex, long revision) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    public boolean updateItemHistoryComment(Object session, String itemID, int versionIndex, String comment) throws OZRepositoryException {
        if (historyStore == null){
            throw new OZRepositoryException(10611001, "Not supported.");
        }
        // Note the order: the store takes the comment before the version index.
        return historyStore.setHistoryComment(itemID,comment, versionIndex);
    }

    protected OZHistoryInfoImpl getHistoryItemLastVersion(String itemID) throws OZRepositoryException {
        return historyStore.getHistoryItemLastVersion(itemID);
    }

    public IOZHistoryInfoList getItemHistoryList(Object session,String itemID) throws OZRepositoryException {
        throw new OZRepositoryException(10611001, "Not supported.");
    }

    /**
     * Picks an update time from check-in times. Traced with times [100, 200, 300]: for currentTime
     * 250, index 2 (300) is skipped and index 1 (200) matches. It is not the last record, so the
     * time of index 2, 300, is used. For currentTime 350 the last record matches and its own time,
     * 300, is used. For 50 nothing matches and itemInfo is left as it was. itemInfo must be an
     * OZItemInfoImpl, or the cast throws ClassCastException.
     */
    public void putItemHistory(Object session,String itemID,IOZItemInfo itemInfo,long currentTime) throws OZRepositoryException {
        IOZHistoryInfoList historyInfo = getHistoryItemList(session,itemID);

        // Number of history records
        int historyRecordNum = historyInfo.getSize();

        // Search from the newest record backwards
        int searchIndex = historyRecordNum - 1 ;

        while(searchIndex >= 0 ){
            if(historyInfo.getHistoryInfo(searchIndex).getHistoryCheckInTime()  <= currentTime) {
                if(searchIndex == (historyRecordNum - 1 )){
                    ((OZItemInfoImpl)itemInfo).setUpdateTime(historyInfo.getHistoryInfo(searchIndex).getHistoryCheckInTime());
                }else{
                    ((OZItemInfoImpl)itemInfo).setUpdateTime(historyInfo.getHistoryInfo(searchIndex + 1 ).getHistoryCheckInTime());
                }
                break;
            }
            searchIndex --;
        }
	}

}
