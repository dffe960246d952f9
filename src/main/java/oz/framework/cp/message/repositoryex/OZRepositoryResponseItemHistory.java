/*
 * Carries the server's answer to repository item-history operations over the wire. write emits the
 * class name, env block and operation type, then a body the type selects; read starts at env and
 * decodes the same body into fields exposed through getters. A body is one of three forms. It is a
 * single success flag, an item-content stream preceded by a compress flag (plus an object-stream
 * flag for history streams), or a history info list whose own read and write handle its layout.
 * Types outside the switch carry nothing beyond env and type.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryItemHistory;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoListImpl;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryResponseItemHistory extends OZCPResponseAbstract
{
    /**
     * Logger
     */
    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + OZRepositoryResponseItemHistory.class.getSimpleName());
    
    /** Message type */
    private int type;
    
    /** Item ID */
    private String itemID;
    
    /** If successful or not */
    private boolean successable;
    
    /** Items' data stream */
    private InputStream itemStream;
    
    /** Flag for item compression */
    private boolean compress;
    
    /** Object stream flag */
    private boolean objSteam;
    
    /** contains history objects */
    private OZHistoryInfoListImpl historyInfoList;
    
    /**
     * Constructor for OZRepositoryResponseItemHistory
     */
    public OZRepositoryResponseItemHistory()
    {
        // Records the name that write puts on the wire ahead of env; read never reads it back.
        setClassName(OZRepositoryResponseItemHistory.class.getName());
    }
    
    /**
     * Operation code from IOZRepositoryItemHistory that selects the body layout in both
     * directions.
     */
    public final int getType()
    {
        return this.type;
    }
    
    public final void setType(int type)
    {
        this.type = type;
    }
    
    public void setItemID(String itemID)
    {
        this.itemID = itemID;
    }
    
    public String getItemID()
    {
        return itemID;
    }
    
    public void setSuccessable(boolean successable)
    {
        this.successable = successable;
    }
    
    public boolean isSuccessable()
    {
        return successable;
    }
    
    public void setItemStream(InputStream itemStream)
    {
        this.itemStream = itemStream; 
    }
    
    public InputStream getItemStream()
    {
        return itemStream;
    }
    
    /**
     * Chooses the stream routine in both directions: true pairs writeZipItem with readZipItem, and
     * false pairs writeItem with readItem.
     */
    public void setCompress(boolean compress) {
        this.compress = compress;
    }
    
    public boolean isCompress() {
        return this.compress;
    }
    
    /**
     * Sent only for ACCESS_OPEN_ITEM_HISTORY_STREAM, and it does not change which stream routine
     * is used.
     */
    public void setObjSteam(boolean objSteam) {
        this.objSteam = objSteam;
    }
    
    public boolean isObjSteam() {
        return this.objSteam;
    }
    
    /**
     * Must be non-null before write for the two list types and ACCESS_GET_DELETE_HISTORY_ITEMINFO.
     */
    public void setHistoryInfoList(OZHistoryInfoListImpl historyInfoList)
    {
        this.historyInfoList = historyInfoList;
    }
    
    public IOZHistoryInfoList getHistoryInfoList()
    {
        return this.historyInfoList;
    }

    @Override
    public void read(OZDataInputStream in) throws IOException
    {
        try
        {
            // Starts at env; the class-name string that write puts first is not read here.
            env.read(in);
            this.setType(in.readInt());
            
            switch(this.type)
            {
                // Rollback, remove, restore and comment-update responses each carry just one
                // success flag.
                case IOZRepositoryItemHistory.ACCESS_ROLLBACK_ITEM:
                    this.successable = in.readBoolean();
                    break;
                case IOZRepositoryItemHistory.ACCESS_GET_ITEM_BY_VERSION:
                    this.compress = in.readBoolean();
                    // The compress flag read just before this decides how the content that follows
                    // is decoded.
                    if(this.compress) {
                        this.itemStream = StreamUtil.readZipItem(in);
                    } else {
                        this.itemStream = StreamUtil.readItem(in);   
                    }
                    break;
                // Both list types share one layout, and ACCESS_GET_DELETE_HISTORY_ITEMINFO below
                // uses it too: a fresh OZHistoryInfoListImpl reads itself.
                case IOZRepositoryItemHistory.ACCESS_GET_HISTORY_ITEM_LIST:
                case IOZRepositoryItemHistory.ACCESS_GET_ITEM_HISTORY_LIST:
                    historyInfoList = new OZHistoryInfoListImpl();
                    historyInfoList.read(in);
                    break;
                case IOZRepositoryItemHistory.ACCESS_GET_DELETE_HISTORY_ITEMINFO:
                    this.historyInfoList = new OZHistoryInfoListImpl();
                    this.historyInfoList.read(in);
                    break;
                case IOZRepositoryItemHistory.ACCESS_REMOVE_HISTORY_ITEM:
                   this.successable = in.readBoolean();
                    break;
                case IOZRepositoryItemHistory.ACCESS_OPEN_ITEM_HISTORY_STREAM:
                    // The compress flag comes first, then the object-stream flag, then the
                    // content; only compress affects decoding.
                    this.compress = in.readBoolean();
                    this.objSteam = in.readBoolean();
                    if(this.compress) {
                        this.itemStream = StreamUtil.readZipItem(in);
                    } else {
                        this.itemStream = StreamUtil.readItem(in);
                    }
                    break;
                case IOZRepositoryItemHistory.ACCESS_RESTORE_ITEM_HISTORY:
                    this.successable = in.readBoolean();
                    break;
                case IOZRepositoryItemHistory.ACCESS_UPDATE_ITEM_HISTORY_COMMENT:
                    this.successable = in.readBoolean();
                    break;
                // Unknown types consume nothing past env and type.
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            // The error is logged and then rethrown, so the caller still sees the failure.
            log.error("Error occured during reading Message via network", e);
            throw e;
        }
    }
    
    /* (non-Javadoc)
     * @see oz.framework.cp.message.OZCPResponseAbstract#write(oz.framework.cp.io.OZDataOutputStream)
     */
    @Override
    public void write(OZDataOutputStream out) throws IOException
    {
        try
        {
            // Header order is class name, env, type, matching what read expects after the name.
            out.writeString(this.getClassName());
            this.env.write(out);
            
            out.writeInt(this.getType());
            
            switch(this.type)
            {
                case IOZRepositoryItemHistory.ACCESS_ROLLBACK_ITEM:
                    out.writeBoolean(this.successable);
                    break;
                case IOZRepositoryItemHistory.ACCESS_GET_ITEM_BY_VERSION:
                    out.writeBoolean(this.compress);
                    if(this.compress) {
                        StreamUtil.writeZipItem(out, this.getItemStream());
                    } else {
                        StreamUtil.writeItem(out, this.getItemStream());
                    }
                    break;
                case IOZRepositoryItemHistory.ACCESS_GET_HISTORY_ITEM_LIST:
                case IOZRepositoryItemHistory.ACCESS_GET_ITEM_HISTORY_LIST:
                    // Throws NullPointerException if historyInfoList was never set.
                    this.historyInfoList.write(out);
                    break;
                case IOZRepositoryItemHistory.ACCESS_GET_DELETE_HISTORY_ITEMINFO:
                    this.historyInfoList.write(out);
                    break;
                case IOZRepositoryItemHistory.ACCESS_REMOVE_HISTORY_ITEM:
                    out.writeBoolean(this.successable);
                    break;
                case IOZRepositoryItemHistory.ACCESS_OPEN_ITEM_HISTORY_STREAM:
                    // Both flags must precede the content, in the order read consumes them.
                    out.writeBoolean(this.compress);
                    out.writeBoolean(this.objSteam);
                    
                    if(this.compress) {
                        StreamUtil.writeZipItem(out, this.getItemStream());
                    } else {
                        StreamUtil.writeItem(out, this.getItemStream());
                    }
                    break;
                case IOZRepositoryItemHistory.ACCESS_RESTORE_ITEM_HISTORY:
                    out.writeBoolean(this.successable);
                    break;
                case IOZRepositoryItemHistory.ACCESS_UPDATE_ITEM_HISTORY_COMMENT:
                    out.writeBoolean(this.successable);
                    break;
                default:
                    break;
            }
            // Flushed once, after the whole body has been written.
            out.flush();
        }
        catch(IOException e)
        {
            log.error("Error occured in writing Message on network", e);
            throw e;
        }
    }
}
