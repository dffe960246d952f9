/*
 * Declares the item-history operations a repository adapter offers on top of
 * IOZRepositoryItemHistory: reading one stored revision as a stream, restoring a version, changing
 * a revision's comment, listing an item's revisions, and filling an item's update time from its
 * check-in history. Every method takes a key object as its first argument and reports failure
 * through OZRepositoryException.
 */
package oz.framework.repositoryex.adapter;

import java.io.InputStream;

import oz.framework.repositoryex.IOZRepositoryItemHistory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;

/**
 * An implementation must also supply whatever IOZRepositoryItemHistory declares; history entries
 * are identified here both by an int version and by a long revision.
 */
public interface ItemHistoryAdapter extends IOZRepositoryItemHistory
{


    /**
        * Get the history of a file.
        *
        */
        public InputStream                      openItemHistoryStream (Object objKey, String strID,
                                                                       long revision)
                                                        throws OZRepositoryException;



    /**
        * Rollback a version.
        *
        */
    public boolean                          restoreItemHistory (Object objKey, String strID, int iVersion,
                                                                long lRevision)
                                                        throws OZRepositoryException;



    /**
        * Modify the comment of a revision.
        *
        */
    public boolean                          updateItemHistoryComment (Object objKey, String strID,
                                    int iVersion, String strComment)
                                                        throws OZRepositoryException;



    /**
        * Get the revision history of a file.
        *
        */
    public IOZHistoryInfoList                       getItemHistoryList (Object objKey, String part)
                                                        throws OZRepositoryException;


    /**
     * Sets the item info's update time from the item's check-in history as of time.
     */
    public void                             putItemHistory (Object objKey, String itemID,
                                                            IOZItemInfo item, long time)
                                                        throws OZRepositoryException;



}
