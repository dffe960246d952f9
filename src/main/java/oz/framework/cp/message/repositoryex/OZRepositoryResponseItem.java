/*
 * Carries the server's answer to a repository item operation and moves it over the wire. write
 * emits the class name, the env block and the operation type, then a body whose layout that type
 * picks; read rebuilds the fields from env onward in the same order. Most multi-item bodies are a
 * count followed by per-item records, held in parallel arrays that share one index: IDs, success
 * flags or streams, plus errorCode and errorMsg. Item contents travel as streams through
 * StreamUtil. Per-item compress and object-stream flags choose between its plain, optional-zip and
 * zip routines. A type that matches no case sends and receives nothing beyond env and type.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryItem;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.util.StreamUtil;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryResponseItem extends OZCPResponseAbstract {

    /**
     * Logger
     */
    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + OZRepositoryResponseItem.class.getSimpleName());
    
    /** Message type */
    private int type;

    /** ID of the repository item */
    private String itemID;

    /** If successful or not */
    private boolean successable;

    /** Replace flag for each item */
    private boolean[] isReplaces;

    /** boolean array to check for each item if successful */
    private boolean[] successables;

    /** If the item already exists */
    private boolean exists;

    /** Items' data stream */
    private InputStream itemStream;

    /** Items' data stream - multiple items */
    private InputStream[] itemStreams;

    /** ID of repository items for multiple items */
    private String[] itemIDs;

    /** Modification time of repository items */
    private long[] modifiedTimes;

    /** Created time of repository items */
    private long[] createdTimes;

    /** Repository Item Information instance */
    private OZItemInfoImpl itemInfoImpl;

    /** Flag for item compression */
    private boolean[] compress;

    /** Object stream flag for each item */
    private boolean[] objStreams;

    /** error code - multiple items */
    private int[] errorCode;

    /** error msg - multiple items */
    private String[] errorMsg;

    /** Flag if the items are sent as local cache entries */
    private boolean isPartialItem;

    /**
     * The identifier of the local cache - multiple items
     */
    protected String[] strLoaclCacheKeys;

    /**
     * The length of cache stream
     */
    protected int[] nLoaclCacheLengths;
    
    /** Stack Trace */
    private String[] stackTrace;
    
    /** Check out comment */
    private String[] checkOutCmts;

    private long dateTime;

    /**
     * Item information list
     */
    private OZItemInfoListImpl itemInfoList;

    /**
     * Constructor for OZRepositoryResponseItem
     */
    public OZRepositoryResponseItem() {
        // Records the name that write puts on the wire ahead of env; read starts at env and never
        // reads this name back.
        setClassName(OZRepositoryResponseItem.class.getName());
    }

    /**
     * Operation code from IOZRepositoryItem that selects the body layout in both read and write.
     * read sets it from the stream before dispatching on it.
     */
    public final int getType() {
        return this.type;
    }

    /**
     * Must be set before write so the matching case is chosen; otherwise only the header goes out.
     */
    public final void setType(int type) {
        this.type = type;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getItemID() {
        return itemID;
    }

    /**
     * Single-result flag, sent only for ACCESS_MODIFY_ITEM_DESC and ACCESS_SET_ITEM_SIZE.
     */
    public void setSuccessable(boolean successable) {
        this.successable = successable;
    }

    public boolean isSuccessable() {
        return successable;
    }

    /**
     * Used only by ACCESS_UNDO_CHECKOUT_ITEM. write indexes it up to itemStreams.length, so it
     * must be at least that long.
     */
    public void setIsReplaces(boolean[] isReplaces) {
        this.isReplaces = isReplaces;
    }
    
    public boolean[] getIsReplaces() {
        return this.isReplaces;
    }
    
    /**
     * Per-item results for delete, undelete, check-in, check-out-user and write-contents
     * responses. For those types its length is the count that write sends.
     */
    public void setSuccessables(boolean[] successables) {
        this.successables = successables;
    }

    public boolean[] isSuccessables() {
        return successables;
    }

    /**
     * Sent only for ACCESS_HAS_THE_ITEM.
     */
    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isExists() {
        return exists;
    }

    public void setItemStream(InputStream itemStream) {
        this.itemStream = itemStream;
    }

    public InputStream getItemStream() {
        return itemStream;
    }

    /**
     * Its length is the item count for ACCESS_GET_ITEMS, ACCESS_CHECKOUT_ITEM and
     * ACCESS_UNDO_CHECKOUT_ITEM. write hands each entry to a StreamUtil routine, or to writeStream
     * for partial items.
     */
    public void setItemStreams(InputStream[] itemStreams) {
        this.itemStreams = itemStreams;
    }

    public InputStream[] getItemStreams() {
        return itemStreams;
    }

    /**
     * Its length is the count for ACCESS_CREATE_ITEM, ACCESS_ADD_ITEM_DATA and
     * ACCESS_GET_ITEMS_AT. For ACCESS_GET_ITEMS_AT only the length is used, because no ID is
     * written.
     */
    public void setItemIDs(String[] itemIDs) {
        this.itemIDs = itemIDs;
    }

    public String[] getItemIDs() {
        return itemIDs;
    }

    /**
     * Per-item times, written only in the two ACCESS_GET_ITEMS_AT layouts.
     */
    public void setModifiedTimes(long[] modifiedTimes) {
        this.modifiedTimes = modifiedTimes;
    }

    public long[] getModifiedTimes() {
        return modifiedTimes;
    }

    public OZItemInfoImpl getItemInfoImpl() {
        return itemInfoImpl;
    }

    /**
     * Must be non-null before write when the type is ACCESS_GET_ITEMINFO, because write calls its
     * write method directly.
     */
    public void setItemInfoImpl(OZItemInfoImpl itemInfoImpl) {
        this.itemInfoImpl = itemInfoImpl;
    }

    /**
     * Per-item flag whose effect on the stream routine differs by type; see the matching cases in
     * read and write.
     */
    public void setCompress(boolean[] compress) {
        this.compress = compress;
    }

    public boolean[] getCompress() {
        return compress;
    }

    /**
     * Consulted only by ACCESS_GET_ITEMS and ACCESS_GET_ITEMS_AT, where it is written just after
     * compress for each item.
     */
    public void setObjStreams(boolean[] objStreams) {
        this.objStreams = objStreams;
    }

    /**
     * Parallel to the item arrays. write indexes errorCode and errorMsg with the same i in every
     * multi-item type except ACCESS_IS_CHECKOUT_USER, which sends no error fields.
     */
    public void setErrorCode(int[] errorCode) {
        this.errorCode = errorCode;
    }

    public int[] getErrorCode() {
        return this.errorCode;
    }

    public void setErrorMsg(String[] errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String[] getErrorMsg() {
        return this.errorMsg;
    }

    /**
     * Chooses between the two ACCESS_GET_ITEMS_AT layouts. False sends full item records; true
     * sends a local cache key and length ahead of each stream.
     */
    public void setIsPartialItem(boolean isPartialItem) {
        this.isPartialItem = isPartialItem;
    }

    public boolean getIsPartialItem() {
        return isPartialItem;
    }

    public String[] getLoaclCacheKeys() {
        return strLoaclCacheKeys;
    }

    /**
     * Needed only when isPartialItem is true; write indexes it with the itemIDs count.
     */
    public void setLoaclCacheKeys(String[] strLoaclCacheKeys) {
        this.strLoaclCacheKeys = strLoaclCacheKeys;
    }

    public int[] getLoaclCacheLengths() {
        return nLoaclCacheLengths;
    }

    /**
     * Each length is written ahead of its stream and is also passed to writeStream along with that
     * stream.
     */
    public void setLoaclCacheLengths(int[] nLoaclCacheLengths) {
        this.nLoaclCacheLengths = nLoaclCacheLengths;
    }

    public void setStackTrace(String[] stackTrace) {
        this.stackTrace = stackTrace;
    }
    
    public String[] getStackTrace() {
        return this.stackTrace;
    }

    /**
     * May be null or hold null entries. For peers at version 20101030 or above, write then sends
     * an empty string for that item.
     */
    public void setCheckOutCmts(String[] checkOutCmts) {
        this.checkOutCmts = checkOutCmts;
    }
    
    public void setCreatedTimes(long[] createdTimes) {
        this.createdTimes = createdTimes;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Must be non-null before write when the type is ACCESS_GET_ITEMINFO_LIST.
     */
    public void setItemInfoList(OZItemInfoListImpl itemInfoList) {
        this.itemInfoList = itemInfoList;
    }

    public IOZItemInfoList getItemInfoList() {
        return this.itemInfoList;
    }

    /**
     * Rejects a negative count before any array is sized with it. Sizing an array with a negative
     * value would throw NegativeArraySizeException, which read's IOException handler does not log.
     * Example: a wire value of -1 fails here with "Invalid item count: -1"; a value of 0 yields
     * empty arrays and skipped loops.
     */
    private static int readCount(OZDataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid item count: " + count);
        }
        return count;
    }

    @Override
    public void read(OZDataInputStream in) throws IOException {
        try {
            // Starts at env; the stream must already be past the class-name string that write puts
            // first.
            this.env.read(in);
            // The type is read before anything else in the body because it decides every later
            // field.
            this.setType(in.readInt());
            
            int nCount = 0;
            
            switch (this.type) {
                case IOZRepositoryItem.ACCESS_CREATE_ITEM:
                    // Create responses carry one record per item: the ID, an error code and an
                    // error message.
                    nCount = readCount(in);
                    itemIDs = new String[nCount];
                    errorCode = new int[nCount];
                    errorMsg = new String[nCount];
                    for(int i = 0; i < nCount; i++) {
                        itemIDs[i] = in.readString();
                        errorCode[i] = in.readInt();
                        errorMsg[i] = in.readString();
                    }
                    break;
                case IOZRepositoryItem.ACCESS_MODIFY_ITEM_NAME:
                    itemID = in.readString();
                    break;
                case IOZRepositoryItem.ACCESS_DELETE_ITEM:
                case IOZRepositoryItem.ACCESS_UNDELETE_ITEM:
                    // Delete and undelete share one layout: a success flag, error code and message
                    // per item.
                    nCount = readCount(in);
                    successables = new boolean[nCount];
                    errorCode = new int[nCount];
                    errorMsg = new String[nCount];
                    for(int i = 0; i < nCount; i++) {
                        successables[i] = in.readBoolean();
                        errorCode[i] = in.readInt();
                        errorMsg[i] = in.readString();
                    }
                    break;
                case IOZRepositoryItem.ACCESS_MODIFY_ITEM_DESC:
                    successable = in.readBoolean();
                    break;
                case IOZRepositoryItem.ACCESS_HAS_THE_ITEM:
                    exists = in.readBoolean();
                    break;
                case IOZRepositoryItem.ACCESS_GET_ITEMINFO:
                    // A fresh instance is built each time, so a reused response never keeps fields
                    // from an earlier item info.
                    itemInfoImpl = new OZItemInfoImpl();
                    itemInfoImpl.read(in);
                    break;
                case IOZRepositoryItem.ACCESS_GET_ITEMS:
                    nCount = readCount(in);
                    compress = new boolean[nCount];
                    objStreams = new boolean[nCount];
                    itemStreams = new InputStream[nCount];
                    errorCode = new int[nCount];
                    errorMsg = new String[nCount];
                    
                    // Each record is compress flag, object-stream flag, content, error code, error
                    // message, the same order the ACCESS_GET_ITEMS case of write uses.
                    for(int i = 0; i < nCount; i++) {
                        compress[i] = in.readBoolean();
                        objStreams[i] = in.readBoolean();
                        
                        // Compressed items arrive as a zip and object streams as is; plain items
                        // were gzipped by writeZipItem.
                        if(compress[i] && !objStreams[i]) {
                            // Reader choice by flags: compress true with objStreams false uses the
                            // optional-zip reader with true, objStreams true uses readItem, and
                            // both false uses readZipItem. write sends every compress or
                            // object-stream item with writeItem and only both-false items with
                            // writeZipItem.
                            itemStreams[i] = StreamUtil.readItemOptionalZip(in, true);
                        }
                        else if(objStreams[i]) {
                            itemStreams[i] = StreamUtil.readItem(in);
                        }
                        else {
                            itemStreams[i] = StreamUtil.readZipItem(in);
                        }
                        errorCode[i] = in.readInt();
                        errorMsg[i] = in.readString();
                    }
                    break;
                case IOZRepositoryItem.ACCESS_GET_ITEMS_AT:
                    // The partial flag comes before the count, as write sends it, and picks one of
                    // the two record layouts below.
                    isPartialItem = in.readBoolean();
                    nCount = readCount(in);
                    // Sized to the count but never filled here, because neither layout carries
                    // IDs, so every entry stays null.
                    itemIDs = new String[nCount];
                    modifiedTimes = new long[nCount];
                    compress = new boolean[nCount];
                    objStreams = new boolean[nCount];
                    itemStreams = new InputStream[nCount];
                    errorCode = new int[nCount];
                    errorMsg = new String[nCount];

                    if (!isPartialItem) {
                        // mulititem
                        for (int i = 0; i < nCount; i++) {
                            // A full record is time, flags, content, then error fields. An object
                            // stream is read by the optional-zip reader with false whatever
                            // compress says; otherwise compress picks the optional-zip reader with
                            // true or readZipItem.
                            modifiedTimes[i] = in.readLong();
                            compress[i] = in.readBoolean();
                            objStreams[i] = in.readBoolean();
                            if (objStreams[i]) {
                                itemStreams[i] = StreamUtil.readItemOptionalZip(in, false);
                            }
                            else {
                                if(compress[i]) {
                                    itemStreams[i] = StreamUtil.readItemOptionalZip(in, true);
                                }
                                else {
                                    itemStreams[i] = StreamUtil.readZipItem(in);
                                }
                            }
                            errorCode[i] = in.readInt();
                            errorMsg[i] = in.readString();
                        }
                    }
                    else {
                        // only retrive to local cache
                        strLoaclCacheKeys = new String[nCount];
                        // The cache arrays are allocated only in this branch; the full-item branch
                        // leaves them holding whatever they held before.
                        nLoaclCacheLengths = new int[nCount];
                        for (int i = 0; i < nCount; i++) {
                            modifiedTimes[i] = in.readLong();
                            compress[i] = in.readBoolean();
                            objStreams[i] = in.readBoolean();
                            // The cache key and declared length precede the content, and the
                            // content is always read with readItem, whatever the compress flag
                            // says.
                            strLoaclCacheKeys[i] = in.readString();
                            nLoaclCacheLengths[i] = in.readInt();
                            itemStreams[i] = StreamUtil.readItem(in);
                            errorCode[i] = in.readInt();
                            errorMsg[i] = in.readString();
                        }
                    }
                    break;
                case IOZRepositoryItem.ACCESS_CHECKOUT_ITEM:
                    nCount = readCount(in);
                    compress = new boolean[nCount];
                    itemStreams = new InputStream[nCount];
                    errorCode = new int[nCount];
                    errorMsg = new String[nCount];
                    checkOutCmts = new String[nCount];

                    for(int i = 0; i < nCount; i++) {
                        // Here compress true pairs readZipItem with write's writeZipItem, and
                        // false pairs readItem with writeItem, unlike the ACCESS_GET_ITEMS
                        // mapping.
                        compress[i] = in.readBoolean();
                        
                        if(compress[i]) {
                            itemStreams[i] = StreamUtil.readZipItem(in);
                        }
                        else {
                            itemStreams[i] = StreamUtil.readItem(in);
                        }
                        errorCode[i] = in.readInt();
                        errorMsg[i] = in.readString();
                        
                        // check-out comments are only sent by peers of this protocol version or newer
                        if (env.getCPYourVersion() >= 20101030){
                            checkOutCmts[i] = in.readString();
                        } else {
                            // Older peers send no comment, so each slot gets an empty string
                            // instead of null and the array is always fully populated.
                            checkOutCmts[i] = "";
                        }
                    }
                    break;
                case IOZRepositoryItem.ACCESS_CHECKIN_ITEM:
                    // Check-in uses the same flag, code and message record as delete.
                    nCount = readCount(in);
                    successables = new boolean[nCount];
                    errorCode = new int[nCount];
                    errorMsg = new String[nCount];
                    for(int i = 0; i < nCount; i++) {
                        successables[i] = in.readBoolean();
                        errorCode[i] = in.readInt();
                        errorMsg[i] = in.readString();
                    }
                    break;
                case IOZRepositoryItem.ACCESS_UNDO_CHECKOUT_ITEM:
                    nCount = readCount(in);
                    // In each record the replace flag comes before the compress flag; content
                    // handling matches check-out.
                    isReplaces = new boolean[nCount];
                    compress = new boolean[nCount];
                    itemStreams = new InputStream[nCount];
                    errorCode = new int[nCount];
                    errorMsg = new String[nCount];
                    
                    for(int i = 0; i < nCount; i++) {
                        isReplaces[i] = in.readBoolean();
                        compress[i] = in.readBoolean();
                        
                        if(compress[i]) {
                            itemStreams[i] = StreamUtil.readZipItem(in);
                        }
                        else {
                            itemStreams[i] = StreamUtil.readItem(in);
                        }
                        errorCode[i] = in.readInt();
                        errorMsg[i] = in.readString();
                    }
                    break;
                    
                case IOZRepositoryItem.ACCESS_IS_CHECKOUT_USER:
                    // Only success flags are sent for this type, with no error code or message.
                    nCount = readCount(in);
                    successables = new boolean[nCount];
                    
                    for(int i = 0; i < nCount; i++) {
                        successables[i] = in.readBoolean();
                    }
                    break;
                case IOZRepositoryItem.ACCESS_ADD_ITEM_DATA:
                    // Same layout as ACCESS_CREATE_ITEM: ID, error code, message per item.
                    nCount = readCount(in);
                    itemIDs = new String[nCount];
                    errorCode = new int[nCount];
                    errorMsg = new String[nCount];
                    for(int i = 0; i < nCount; i++) {
                        itemIDs[i] = in.readString();
                        errorCode[i] = in.readInt();
                        errorMsg[i] = in.readString();
                    }
                    break;
                case IOZRepositoryItem.ACCESS_SET_ITEM_SIZE:
                    successable = in.readBoolean();
                    break;
                case IOZRepositoryItem.ACCESS_WRITE_ITEM_CONTENTS:
                    nCount = readCount(in);
                    successables = new boolean[nCount];
                    errorCode = new int[nCount];
                    errorMsg = new String[nCount];
                    for(int i = 0; i < nCount; i++) {
                        successables[i] = in.readBoolean();
                        errorCode[i] = in.readInt();
                        errorMsg[i] = in.readString();
                    }
                    break;
                case IOZRepositoryItem.ACCESS_GET_ITEMINFO_LIST:
                    // The list object reads its own layout from the stream.
                    itemInfoList = new OZItemInfoListImpl();
                    itemInfoList.read(in);
                    break;
                // Unknown types consume nothing past env and type.
                default:
                    break;
            } 
        }
        catch (IOException e) {
            // The error is logged and then rethrown, so the caller still sees the failure.
            log.error("Error occured during reading Message via network", e);
            throw e;
        }

    }

    @Override
    public void write(OZDataOutputStream out) throws IOException {
        try {
            // Header order is class name, env, type, followed by the type-specific body.
            out.writeString(this.getClassName());
            this.env.write(out);

            out.writeInt(this.getType());
            
            int nCount = 0;
            
            switch (this.type) {
                case IOZRepositoryItem.ACCESS_CREATE_ITEM:
                    // The count is taken from itemIDs. errorCode and errorMsg must be at least as
                    // long, or the loop throws ArrayIndexOutOfBoundsException.
                    nCount = itemIDs.length;
                    out.writeInt(nCount);
                    
                    for(int i = 0; i < nCount; i++) {
                        out.writeString(getItemIDs()[i]);
                        out.writeInt(errorCode[i]);
                        out.writeString(errorMsg[i]);
                    }
                    break;
                case IOZRepositoryItem.ACCESS_MODIFY_ITEM_NAME:
                    out.writeString(itemID);
                    break;
                case IOZRepositoryItem.ACCESS_DELETE_ITEM:
                case IOZRepositoryItem.ACCESS_UNDELETE_ITEM:
                    // For delete and undelete the count comes from successables.
                    nCount = successables.length;
                    out.writeInt(nCount);
                    
                    for(int i = 0; i < nCount; i++) {
                        out.writeBoolean(successables[i]);
                        out.writeInt(errorCode[i]);
                        out.writeString(errorMsg[i]);
                    }
                    break;
                case IOZRepositoryItem.ACCESS_MODIFY_ITEM_DESC:
                    out.writeBoolean(this.isSuccessable());
                    break;
                case IOZRepositoryItem.ACCESS_HAS_THE_ITEM:
                    out.writeBoolean(this.isExists());
                    break;
                case IOZRepositoryItem.ACCESS_GET_ITEMINFO:
                    // Requires itemInfoImpl to be set; a null here throws NullPointerException.
                    itemInfoImpl.write(out);
                    break;
                case IOZRepositoryItem.ACCESS_GET_ITEMS:
                    // The count comes from itemStreams; compress, objStreams and the error arrays
                    // must cover the same indexes.
                    nCount = itemStreams.length;
                    out.writeInt(nCount);
                    for(int i = 0; i < nCount; i++) {
                        out.writeBoolean(compress[i]);
                        out.writeBoolean(objStreams[i]);
                        
                        // Items flagged as compressed or as object streams go out unchanged via
                        // writeItem. Only plain items pass through writeZipItem, which read pairs
                        // with readZipItem.
                        if(compress[i] || objStreams[i]) {
                            StreamUtil.writeItem(out, itemStreams[i]);
                        }
                        else {
                            StreamUtil.writeZipItem(out, itemStreams[i]);
                        }
                        out.writeInt(errorCode[i]);
                        out.writeString(errorMsg[i]);
                    }
                    break;
                case IOZRepositoryItem.ACCESS_GET_ITEMS_AT:
                    // The partial flag goes ahead of the count. The count is itemIDs.length even
                    // though no ID is written, so every other array used below must be at least
                    // that long.
                    out.writeBoolean(this.isPartialItem);
                    nCount = itemIDs.length;
                    out.writeInt(itemIDs.length);
                    if (!isPartialItem) {
                        // Mulititems
                        for (int i = 0; i < itemIDs.length; i++) {
                            out.writeLong(modifiedTimes[i]);
                            out.writeBoolean(compress[i]);
                            out.writeBoolean(objStreams[i]);
                            if (compress[i] || objStreams[i]) {
                                StreamUtil.writeItem(out, itemStreams[i]);
                            }
                            else {
                                StreamUtil.writeZipItem(out, itemStreams[i]);
                            }
                            out.writeInt(errorCode[i]);
                            out.writeString(errorMsg[i]);
                        }
                    }
                    else {
                        // Local cache entries
                        for (int i = 0; i < itemIDs.length; i++) {
                            out.writeLong(modifiedTimes[i]);
                            out.writeBoolean(compress[i]);
                            out.writeBoolean(objStreams[i]);
                            // Key and length precede the content. The inherited writeStream
                            // receives that same length, and read takes the content back with
                            // readItem.
                            out.writeString(strLoaclCacheKeys[i]);
                            out.writeInt(nLoaclCacheLengths[i]);
                            this.writeStream(out, itemStreams[i], nLoaclCacheLengths[i]);
                            out.writeInt(errorCode[i]);
                            out.writeString(errorMsg[i]);
                        }
                    }
                    break;
                case IOZRepositoryItem.ACCESS_CHECKOUT_ITEM:
                    // The count comes from itemStreams; compress and the error arrays are indexed
                    // with it.
                    nCount = itemStreams.length;
                    out.writeInt(nCount);
                    for(int i = 0; i < nCount; i++) {
                        out.writeBoolean(compress[i]);
                        
                        if(compress[i]) {
                            StreamUtil.writeZipItem(out, itemStreams[i]);
                        }
                        else {
                            StreamUtil.writeItem(out, itemStreams[i]);
                        }
                        out.writeInt(errorCode[i]);
                        out.writeString(errorMsg[i]);
                        
                        // check-out comments are only sent to peers of this protocol version or newer
                        if (env.getCPYourVersion() >= 20101030) {
                            // A null array or a null entry is sent as an empty string, so a peer
                            // at this version always finds a string in this position.
                            if(checkOutCmts != null && checkOutCmts[i] != null) {
                                out.writeString(checkOutCmts[i]);
                            } else {
                                out.writeString("");
                            }
                        }
                    }
                    break;
                case IOZRepositoryItem.ACCESS_CHECKIN_ITEM:
                    // For check-in the count comes from successables.
                    nCount = successables.length;
                    out.writeInt(nCount);
                    for(int i = 0; i < nCount; i++) {
                        out.writeBoolean(successables[i]);
                        out.writeInt(errorCode[i]);
                        out.writeString(errorMsg[i]);
                    }
                    break;
                case IOZRepositoryItem.ACCESS_UNDO_CHECKOUT_ITEM:
                    // The count comes from itemStreams; isReplaces, compress, errorCode and
                    // errorMsg are all indexed with it.
                    nCount = itemStreams.length;
                    out.writeInt(nCount);
                    
                    for(int i = 0; i < nCount; i++) {
                        out.writeBoolean(isReplaces[i]);
                        out.writeBoolean(compress[i]);
                        
                        if(compress[i]) {
                            StreamUtil.writeZipItem(out, itemStreams[i]);
                        }
                        else {
                            StreamUtil.writeItem(out, itemStreams[i]);
                        }
                        out.writeInt(errorCode[i]);
                        out.writeString(errorMsg[i]);
                    }
                    break;
                case IOZRepositoryItem.ACCESS_IS_CHECKOUT_USER:
                    // Only the flags are sent, with no error fields, matching read.
                    nCount = successables.length;
                    out.writeInt(nCount);
                    
                    for(int i = 0; i < nCount; i++) {
                        out.writeBoolean(successables[i]);
                    }
                    break;
                case IOZRepositoryItem.ACCESS_ADD_ITEM_DATA:
                    // The count is taken from itemIDs, as in ACCESS_CREATE_ITEM.
                    nCount = itemIDs.length;
                    out.writeInt(nCount);
                    
                    for(int i = 0; i < nCount; i++) {
                        out.writeString(getItemIDs()[i]);
                        out.writeInt(errorCode[i]);
                        out.writeString(errorMsg[i]);
                    }
                    break;
                case IOZRepositoryItem.ACCESS_SET_ITEM_SIZE:
                    out.writeBoolean(this.isSuccessable());
                    break;
                case IOZRepositoryItem.ACCESS_WRITE_ITEM_CONTENTS:
                    nCount = successables.length;
                    out.writeInt(nCount);
                    for(int i = 0; i < nCount; i++) {
                        out.writeBoolean(successables[i]);
                        out.writeInt(errorCode[i]);
                        out.writeString(errorMsg[i]);
                    }
                    break;
                case IOZRepositoryItem.ACCESS_GET_ITEMINFO_LIST:
                    // Requires itemInfoList to be set; the list writes its own layout.
                    itemInfoList.write(out);
                    break;
                default:
                    break;
            }
            // Flushed once, after the whole body has been written.
            out.flush();
        }
        catch (IOException e) {
            // The error is logged and then rethrown, so the caller still sees the failure.
            log.error("Error occured in writing Message on network", e);
            throw e;
        }
    }
}
