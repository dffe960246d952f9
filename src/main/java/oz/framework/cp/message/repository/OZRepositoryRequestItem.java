/*
 * Reads one repository request from the client's data stream, runs it against the repository
 * adapter and writes the reply. read() must run before fetchMessage(): read fills the item name,
 * category, id, modified-time, compression and local-cache fields for the request type, and
 * fetchMessage dispatches on that same type. The payload bytes read by readStream or readStream2
 * become the input stream that fetchMessage passes to the create, check-in and upload calls.
 * fetchMessage builds a fresh response per call, copies the requested items' streams and times
 * into it, writes it out, and always clears the cache binding state at the end.
 */
package oz.framework.cp.message.repository;

import com.ralreto.file.OZCommonFileHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.dm.OZBindException;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.odm.OdiListLoader;
import oz.framework.odm.ReportInfo;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ResourceManager;
import oz.server.ServerException;
import oz.util.PathUtils;
import oz.util.StringUtil2;

/**
 * Works mostly on fields it does not declare, such as type, env, itemName, modifiedTimes and
 * serviceParameter. read assigns them and fetchMessage consumes them, so both methods must agree
 * on which fields each type code uses.
 */
public class OZRepositoryRequestItem extends OZRepositoryRequestItemCM {

	/**
	 * Returned by getCacheObject; this class never assigns it.
	 */
	private byte[] cacheObject=null;
	/**
	 * Created fresh at the start of each fetchMessage; sendCachedData dereferences it, so it needs
	 * fetchMessage to have run first or it meets null.
	 */
	private OZRepositoryResponseItem response=null;
	/**
	 * Starts as the empty string and is handed to deleteCacheBindingState in fetchMessage's
	 * finally block.
	 */
	private String cacheKey = "";
	
	/**
	 * Single-item local cache length for types 403 to 405. A nonzero value makes the request ask
	 * with modified time 0, and the value is echoed back only if the item's returned time equals
	 * LoaclCacheModifiedTime.
	 */
	protected int nLoaclCacheLength = 0;
	/**
	 * Per-item local cache lengths for types 401 and 402, parallel to LoaclCacheModifiedTimes and
	 * filled together by readLoaclCacheInfo.
	 */
	protected int[] nLoaclCacheLengths;
	protected long LoaclCacheModifiedTime = 0;
	protected long[] LoaclCacheModifiedTimes;
	
	/**
	 * Reads a signed int length and then exactly that many body bytes, and installs them as the
	 * request's input stream. A length of 0 installs an empty stream. The length is returned so
	 * read can log it as the item file's byte count.
	 */
	protected int readStream(OZDataInputStream in) throws IOException {
	    int size = in.readInt();

	    // A negative length can only come from corrupt or mismatched input, so it fails before any
	    // allocation.
	    if (size < 0) throw new IOException("Invalid stream size: " + size);

	    setInputStream(new ByteArrayInputStream(readBody(in, size)));
		return size;
	}

	/** Reads size bytes in chunks, so a wrong size fails at the stream's end, not on allocation. */
	private static byte[] readBody(OZDataInputStream in, int size) throws IOException {
	    // Starting capacity is capped at 1024, so a declared size of 2,000,000,000 costs memory
	    // only as real bytes arrive.
	    ByteArrayOutputStream contents = new ByteArrayOutputStream(Math.min(size, 1024));
	    byte[] buffer = new byte[1024];
	    int remaining = size;
	    
	    while (remaining > 0) {
	        // A read may return fewer bytes than asked for, so the loop keeps going until
	        // remaining is 0. For size 2500 with full reads, it reads 1024, then 1024, then 452.
	        int readSize = in.read(buffer, 0, Math.min(buffer.length, remaining));
	        // -1 means the stream ended before the declared size was reached, which is reported as
	        // EOFException instead of returning a short body.
	        if (readSize < 0) throw new EOFException();
	        contents.write(buffer, 0, readSize);
	        remaining -= readSize;
		}
	    return contents.toByteArray();
	}

	/**
	 * Same framing as readStream, but the body is gzip data and the decompressed bytes become the
	 * input stream. Unlike readStream, a length of 0 leaves the current input stream untouched.
	 */
	protected int readStream2(OZDataInputStream in) throws IOException {
	    int size = in.readInt();
	    if (size < 0) throw new IOException("Invalid stream size: " + size);
	    if (size != 0) {
	        // only the body's bytes: the gzip reader would otherwise wait on the socket for more
	        setInputStream(unzip(new ByteArrayInputStream(readBody(in, size))));
	    }
		return size;
	}

	/**
	 * Decompresses the whole gzip stream into memory and returns a new stream over the result, so
	 * the caller never holds the gzip reader. A corrupt or truncated gzip body surfaces as the
	 * rethrown IOException.
	 */
	public InputStream unzip(InputStream inZip)
    throws IOException {
		ByteArrayOutputStream byteout = null;
		try {
			GZIPInputStream gzin;

			byteout = new ByteArrayOutputStream();
			gzin = new GZIPInputStream(inZip);

			byte buffer[] = new byte[1024];
			int count = 0;
			// GZIPInputStream.read returns -1 at the end of the data; a count of 0 just loops
			// again.
			while ((count = gzin.read(buffer)) >= 0) {
					byteout.write(buffer, 0, count);
			}
			byteout.flush();
    } catch (IOException e) {
    	throw e;
    }finally {
    	try {
    		byteout.close();
    	}catch(Exception ee) {
    		// nothing
    	}
    }
    // Wraps the buffer's full contents; byteout.size() equals the array length here.
    return new ByteArrayInputStream(byteout.toByteArray(), 0, byteout.size());
	}
	
	/**
	 * Reads the element count that prefixes every array on the wire. Negative counts are rejected;
	 * a count of 0 yields an empty array.
	 */
	private static int readCount(OZDataInputStream in) throws IOException {
		int count = in.readInt();
		if (count < 0) throw new IOException("Invalid element count: " + count);
		return count;
	}

	/**
	 * Grows a buffer by doubling, but never past the declared count, so the final array length
	 * always equals count. The long arithmetic keeps 2 * capacity from overflowing, and the floor
	 * of 1 lets an empty buffer grow. Example: capacity 1024 and count 3000 gives 2048, then 3000.
	 */
	private static int nextCapacity(int capacity, int count) {
		return (int) Math.min((long) count, Math.max(2L * capacity, 1L));
	}

	/**
	 * Fails when a parallel array is shorter than the array that drives a later index loop; longer
	 * arrays pass. Example: actual 2 and required 3 throws, since fetchMessage would index
	 * position 2.
	 */
	private static void checkLength(int actual, int required) throws IOException {
		if (actual < required)
			throw new IOException("Expected at least " + required + " entries but received " + actual);
	}

	/**
	 * The list grows on its own, so only the initial capacity is capped to avoid trusting a large
	 * count up front.
	 */
	private static String[] readStrings(OZDataInputStream in) throws IOException {
		int count = readCount(in);
		List<String> values = new ArrayList<String>(Math.min(count, 1024));
		for (int i = 0; i < count; i++) values.add(in.readString());
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Starts with at most 1024 slots and grows only when the index reaches the end. An oversized
	 * count with a short stream therefore fails with an end-of-stream error after small
	 * allocations, and the returned length always equals count.
	 */
	private static int[] readInts(OZDataInputStream in) throws IOException {
		int count = readCount(in);
		int[] values = new int[Math.min(count, 1024)];
		for (int i = 0; i < count; i++) {
			if (i == values.length) values = Arrays.copyOf(values, nextCapacity(values.length, count));
			values[i] = in.readInt();
		}
		return values;
	}

	private static boolean[] readBooleans(OZDataInputStream in) throws IOException {
		int count = readCount(in);
		boolean[] values = new boolean[Math.min(count, 1024)];
		for (int i = 0; i < count; i++) {
			if (i == values.length) values = Arrays.copyOf(values, nextCapacity(values.length, count));
			values[i] = in.readBoolean();
		}
		return values;
	}

	private static long[] readLongs(OZDataInputStream in) throws IOException {
		int count = readCount(in);
		long[] values = new long[Math.min(count, 1024)];
		for (int i = 0; i < count; i++) {
			if (i == values.length) values = Arrays.copyOf(values, nextCapacity(values.length, count));
			values[i] = in.readLong();
		}
		return values;
	}

	/**
	 * Reads count pairs, each an int length followed by a long time, interleaved on the wire. Both
	 * arrays are resized together so they stay the same length, and the fields are assigned only
	 * after every pair is read, so a failed read leaves the previous values in place.
	 */
	private void readLoaclCacheInfo(OZDataInputStream in) throws IOException {
		int count = readCount(in);
		int[] lengths = new int[Math.min(count, 1024)];
		long[] times = new long[lengths.length];
		for (int i = 0; i < count; i++) {
			if (i == lengths.length) {
				int capacity = nextCapacity(lengths.length, count);
				lengths = Arrays.copyOf(lengths, capacity);
				times = Arrays.copyOf(times, capacity);
			}
			lengths[i] = in.readInt();
			times[i] = in.readLong();
		}
		nLoaclCacheLengths = lengths;
		LoaclCacheModifiedTimes = times;
	}

	@Override
	public String getCacheKey() {
		return cacheKey;
	}

	@Override
	public byte[] getCacheObject() {
		return cacheObject;
	}

	@Override
	public void sendCachedData(byte[] cacheObject){
		// Replaces the response's body with the given bytes; needs response to have been created
		// by fetchMessage.
		response.setInputStream(new ByteArrayInputStream(cacheObject));
	}
	
	@Override
	public void read(OZDataInputStream in) throws IOException {
		try {
		env.read(in);
		setType(in.readInt());
		int s = 0;
		switch (type) {
			case 120 :
				setItemName(in.readString());
				setItemType(in.readInt());
				setItemDescription(in.readString());
				setCategoryId(in.readInt());
				// Clients at or above 20060526 send the body gzipped, which readStream2 unpacks;
				// older clients send raw bytes.
				if (env.getCPYourVersion() >= 20060526) s = readStream2(in);
				else s = readStream(in);
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(itemType);
				serviceParameter.append(",item description;");
				serviceParameter.append(itemDescription);
				serviceParameter.append(",category id ;");
				serviceParameter.append(categoryId );
				serviceParameter.append(",item file;byte::");
				serviceParameter.append(s);
				break;
			case 121 :
				setItemId(in.readInt());
				serviceParameter.append("item id;");
				serviceParameter.append(itemId);
				break;
				
			case 122 :
				setItemId(in.readInt());
				setCategoryId(in.readInt());
                // The modified time is on the wire only from client version 20040715; for older
                // clients it is not read and keeps whatever value it already had.
                if (env.getCPYourVersion() >= 20040715) setModifiedTime(in.readLong());
				serviceParameter.append("item id;");
				serviceParameter.append(itemId);
				break;
				
			case 141 :
				setItemName(in.readString());
				setItemType(in.readInt());				
				setCategoryId(in.readInt());
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(itemType);
				serviceParameter.append(",category id ;");
				serviceParameter.append(categoryId );
				break;
				
			case 142 :
				setItemName(in.readString());
				setItemType(in.readInt());
				setCategoryName(in.readString());
                if (env.getCPYourVersion() >= 20040909) setModifiedTime(in.readLong());
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(itemType);
				serviceParameter.append(",category name ;");
				serviceParameter.append(categoryName );
				break;
				
			case 145 :
				setItemId(in.readInt());
				setItemName(in.readString());
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item id;");
				serviceParameter.append(itemId);
				break;
				
			case 146 :
				setItemId(in.readInt());
				serviceParameter.append("item id;");
				serviceParameter.append(itemId);
				break;
			case 147 :
				setItemName(in.readString());
				setItemType(in.readInt());
				setCategoryName(in.readString());
                if (env.getCPYourVersion() >= 20040715) setModifiedTime(in.readLong());
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(itemType);
				serviceParameter.append(",category name ;");
				serviceParameter.append(categoryName );
				break;
			case 162 : 
				setItemId(in.readInt());
				s = 0;
				if (env.getCPYourVersion() >= 20060526) s = readStream2(in);
				else s = readStream(in);
				serviceParameter.append("item id;");
				serviceParameter.append(itemId);
				serviceParameter.append(",item file;byte::");
				serviceParameter.append(s);
				break;
			case 174 :
				setItemName(in.readString());
				setItemType(in.readInt());				
				setCategoryName(in.readString());
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(itemType);
				serviceParameter.append(",category name ;");
				serviceParameter.append(categoryName );
				break;
			case 178 :
				setItemName(in.readString());
				setCategoryName(in.readString());
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",category name ;");
				serviceParameter.append(categoryName );
				break;
				
			case 180:
				setItemName(in.readString());
				setItemType(in.readInt());
				setCategoryName(in.readString());
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(itemType);
				serviceParameter.append(",categoryName;");
				serviceParameter.append(categoryName);
				break;
			case 181 : 
				setItemName(in.readString());
				setItemType(in.readInt());
				setCategoryName(in.readString());
				s = 0;
				if (env.getCPYourVersion() >= 20060526) s = readStream2(in);
				else s = readStream(in);
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(itemType);
				serviceParameter.append(",category name ;");
				serviceParameter.append(categoryName);
				serviceParameter.append(",item file;byte::");
				serviceParameter.append(s);
				break;
			case 183 : 
				setItemId(in.readInt());
				setItemDescription(in.readString());
				serviceParameter.append("item id;");
				serviceParameter.append(itemId);
				serviceParameter.append(",item description;");
				serviceParameter.append(itemDescription);
				break;
			case 186 :
				setItemName(in.readString());
				setItemType(in.readInt());
				setItemDescription(in.readString());
				setCategoryName(in.readString());
				s=0;
				if (env.getCPYourVersion() >= 20060526) s = readStream2(in);
				else s=readStream(in);
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(",item description;");
				serviceParameter.append(itemDescription);
				serviceParameter.append(itemType);
				serviceParameter.append(",category name ;");
				serviceParameter.append(categoryName );
				serviceParameter.append(",item file;byte::");
				serviceParameter.append(s);
				break;
			case 187 :
				// Older clients get no fields read here, and fetchMessage skips this type under
				// the same version test, so both sides stay in step.
				if (env.getCPYourVersion() >= 20041025) {
					itemNames = readStrings(in);
					itemTypes = readInts(in);
					categoryNames = readStrings(in);
	
					// Group names are not sent for this type, so an empty array stands in for
					// them.
					groupNames = new String[0];
					
					compressedItems = readBooleans(in);
					
                    modifiedTimes = readLongs(in);

					// fetchMessage loops over compressedItems.length and indexes itemNames,
					// categoryNames and modifiedTimes with it, so each must be at least that long.
					checkLength(itemNames.length, compressedItems.length);
					checkLength(categoryNames.length, compressedItems.length);
					checkLength(modifiedTimes.length, compressedItems.length);
         
					serviceParameter.append("item names;");
					serviceParameter.append(itemNames.length);
					serviceParameter.append(",item types;");
					serviceParameter.append(itemTypes.length);
					serviceParameter.append(",category names ;");
					serviceParameter.append(categoryNames.length );
					serviceParameter.append(",compressed Items;");
					serviceParameter.append(compressedItems.length );
				}
				break;
			case 196 : 
				setItemName(in.readString());
				setItemType(in.readInt());
				setCategoryName(in.readString());
				setCompressedItem(in.readBoolean());
                if (env.getCPYourVersion() >= 20040715) setModifiedTime(in.readLong());
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(itemType);
				serviceParameter.append(",category name ;");
				serviceParameter.append(categoryName );
				serviceParameter.append(",compressed item ;");
				serviceParameter.append(compressedItem);
				break;
				
			case 300:
                itemIds = readInts(in);
                setUserId(in.readInt());
                setCategoryId(in.readInt());
				serviceParameter.append("item ids;");
				serviceParameter.append(itemIds.length);
				serviceParameter.append(",user id ;");
				serviceParameter.append(userId );
				break;
			case 301:
				setCategoryId(in.readInt());
				setItemId(in.readInt());
				serviceParameter.append("item id;");
				serviceParameter.append(itemId);
				serviceParameter.append(",category id ;");
				serviceParameter.append(categoryId );
				break;
				
			case 309 :
				setItemId(in.readInt());
				setUserId(in.readInt());
				serviceParameter.append("item id;");
				serviceParameter.append(itemId);
				serviceParameter.append(",user id ;");
				serviceParameter.append(userId );
				break;
			case 310 :
				setItemId(in.readInt());
				setUserId(in.readInt());
				serviceParameter.append("item id;");
				serviceParameter.append(itemId);
				serviceParameter.append(",user id ;");
				serviceParameter.append(userId );
				break;
				
			case 400 :
				if (env.getCPYourVersion() >= 20041026) {
					itemNames = readStrings(in);
					itemTypes = readInts(in);
					categoryNames = readStrings(in);
					
                    modifiedTimes = readLongs(in);

					// Type 400 loops over itemNames.length in fetchMessage, so category names and
					// times must cover every item.
					checkLength(categoryNames.length, itemNames.length);
					checkLength(modifiedTimes.length, itemNames.length);
                 
					serviceParameter.append("item names;");
					serviceParameter.append(itemNames.length);
					serviceParameter.append(",item types;");
					serviceParameter.append(itemTypes.length);
					serviceParameter.append(",category names ;");
					serviceParameter.append(categoryNames.length );
				}
				break;
			case 401 :
				itemNames = readStrings(in);
				itemTypes = readInts(in);
				categoryNames = readStrings(in);
	
				groupNames = new String[0];
				
				compressedItems = readBooleans(in);
				
                modifiedTimes = readLongs(in);
        
	            // Cache keys come before the length and time pairs; readLoaclCacheInfo must run
	            // after this to match the wire order.
	            strLoaclCacheKeys = readStrings(in);
	
	            readLoaclCacheInfo(in);

				// Type 401 indexes the category names, compression flags, times and cache lengths
				// by item position, so each must cover itemNames.
				checkLength(categoryNames.length, itemNames.length);
				checkLength(compressedItems.length, itemNames.length);
				checkLength(modifiedTimes.length, itemNames.length);
				checkLength(nLoaclCacheLengths.length, itemNames.length);
				
				serviceParameter.append("item names;");
				serviceParameter.append(itemNames.length);
				serviceParameter.append(",item types;");
				serviceParameter.append(itemTypes.length);
				serviceParameter.append(",category names ;");
				serviceParameter.append(categoryNames.length );
				serviceParameter.append(",compressed Items;");
				serviceParameter.append(compressedItems.length );
				break;
			case 402 :
				itemNames = readStrings(in);
				itemTypes = readInts(in);
				categoryNames = readStrings(in);
				
                modifiedTimes = readLongs(in);
        
	            strLoaclCacheKeys = readStrings(in);
	
	            readLoaclCacheInfo(in);

				// Type 402 loops over categoryNames.length, so the item names, times and cache
				// lengths are checked against that length instead.
				checkLength(itemNames.length, categoryNames.length);
				checkLength(modifiedTimes.length, categoryNames.length);
				checkLength(nLoaclCacheLengths.length, categoryNames.length);
				
				serviceParameter.append("item names;");
				serviceParameter.append(itemNames.length);
				serviceParameter.append(",item types;");
				serviceParameter.append(itemTypes.length);
				serviceParameter.append(",category names ;");
				serviceParameter.append(categoryNames.length );
				break;
			case 403 :
				setItemName(in.readString());
				setItemType(in.readInt());
				setCategoryName(in.readString());
				setCompressedItem(in.readBoolean());
				setModifiedTime(in.readLong());
	            
	            // Single-item local cache fields; the key is stored through the setter, while the
	            // length and time go straight into this class's fields.
	            setLoaclCacheKey(in.readString());
	            nLoaclCacheLength = in.readInt();
	            LoaclCacheModifiedTime = in.readLong();
				
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(itemType);
				serviceParameter.append(",category name ;");
				serviceParameter.append(categoryName );
				serviceParameter.append(",compressed item ;");
				serviceParameter.append(compressedItem);
				break;
			case 404 :

				setItemName(in.readString());
				setItemType(in.readInt());
				setCategoryName(in.readString());
				
				setModifiedTime(in.readLong());
				
				setLoaclCacheKey(in.readString());
				nLoaclCacheLength = in.readInt();
				LoaclCacheModifiedTime = in.readLong();
				
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(itemType);
				serviceParameter.append(",category name ;");
				serviceParameter.append(categoryName );
				break;

			case 405 :
				setItemName(in.readString());
				setItemType(in.readInt());
				setCategoryName(in.readString());

				setModifiedTime(in.readLong());
				
				setLoaclCacheKey(in.readString());
				nLoaclCacheLength = in.readInt();
				LoaclCacheModifiedTime = in.readLong();
				
				serviceParameter.append("item name;");
				serviceParameter.append(itemName);
				serviceParameter.append(",item type;");
				serviceParameter.append(itemType);
				serviceParameter.append(",category name ;");
				serviceParameter.append(categoryName );
				break;

			// Reads a category name and a raw, uncompressed body whatever the client version. The
			// body length is not added to the summary.
			case 19061906:
				setCategoryName(in.readString());
				readStream(in);
				serviceParameter.append("categroy Name;");
				serviceParameter.append(getCategoryName());
				break;
		}
		} catch (IOException e) {
			// Logs and rethrows so the caller still sees the failure.
			cat.error("Error occured during reading Message via network", e);
			throw e;
		}
	}
	
	/**
	 * Passes the stream through OZCommonFileHeader.FetchHeader with the given charset and returns
	 * the stream it produces. Any exception is turned into an OZCPException carrying the charset
	 * and the original message.
	 */
	private InputStream fetchFileHeader(InputStream is, String charset) throws OZCPException {
		try {
			return new OZCommonFileHeader(charset).FetchHeader(is);
		}
		catch(Exception ex) {
			throw new OZCPException("Error occured during file header fatching "+charset+" :: "+ex.getMessage());
		}
	}
	
	@Override
	public void fetchMessage(OZDataOutputStream out,HttpServlet servlet,HttpServletRequest req) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			// The check runs only when USL is enabled and both names are set. A non-empty server
			// USL value for that category and item rejects any request that is not a USL request,
			// with error 11101003.
			if (ResourceManager.getInstance().getUSLManager().isUseUSL()) {
				if( getItemName() != null && getCategoryName() != null) {
					String uslValue = ResourceManager.getInstance().getUSLManager().getServerUSL(getItemName(), getCategoryName());
					
					if( uslValue != null && !uslValue.equals("") ) {
						if( !isUSLRequest() ) {
							throw new OZCPException(11101003, 
									"Security violation: category [" + getCategoryName() + "] and item [" + getItemName() +
							"]" + " has been enabled USL. But Client does not do USL enabled " +
							"request.");						
						}
					}
				}
			}
			
			// Each call builds a new response with the request's type and environment, and copies
			// the request's compression flag in before any branch overrides it.
			response = new OZRepositoryResponseItem();
			cat.debug("Function Type ["+OZRepositoryRequestUser.getRepositoryTypeName(getType())+"]");
			response.setType(getType());
			// 클라이언트와 환경변수를 맞춘다.
			this.translateEnv(response.getEnvironment());
			response.setCompressedItem(compressedItem);
			
			OZRepositoryAdapterManager repositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
	    	// One-element arrays serve as output slots through which the adapter reports an error
	    	// code and message.
	    	int[] pnErrorCode = new int[1];
	    	String[] pszErrorInfo = new String[1];
	    	String[] sItemNames = null;
	    	boolean[] bUseVersion;
	    	int i, cnt = 0;
	    	
			switch (getType()) {
				
			case 19061906:
				repositoryAdapterManager.upLoadZipItem(sID, getCategoryName(),getInputStream());
				break;

				case 120 : // item insert(register)
					sItemNames = repositoryAdapterManager.createItems(sID,
							new String[] { getItemName() },
							new String[] { getItemDescription() },
							new String[] { OZCompatiblizer.getCategoryID(getCategoryId())},
							new InputStream[] {getInputStream()}, "",
							pnErrorCode ,pszErrorInfo);
			        // A null or empty created name is the adapter's failure signal, and the error
			        // comes from the output slots.
			        if (StringUtil2.isNullOrEmpty(sItemNames[0])) {
						throw new OZRepositoryException(pnErrorCode[0],pszErrorInfo[0]);
					} else response.setItemId(OZCompatiblizer.registerItemID(sItemNames[0]));
					
					break;
					
				case 121 : // delete item
					boolean[] bItem = repositoryAdapterManager.getOZRepositoryItem().deleteItem(sID,
							new String[] {	OZCompatiblizer.getItemID(getItemId()) },
							new boolean[] { true }, "", pnErrorCode ,pszErrorInfo);
					if (!bItem[0]) {
											//item delete fail
						throw new OZRepositoryException(pnErrorCode[0],pszErrorInfo[0]);
					}
					break;
				case 162 : // item check in request
					repositoryAdapterManager.getOZRepositoryItem().checkInItem(sID,
							new String[] { OZCompatiblizer.getItemID(getItemId()) },
							new InputStream[] { getInputStream()}, "",	new boolean[] { false }, pnErrorCode ,pszErrorInfo);
					break;
				case 181 : // item check in request 2
					repositoryAdapterManager.getOZRepositoryItem().checkInItem(sID,
							new String[] { PathUtils.joinPath(getCategoryName(), getItemName())},	
							new InputStream[] {getInputStream()}, "", new boolean[] { false }, pnErrorCode ,pszErrorInfo);
					break;
				case 186 :
					String[] strODiPath=repositoryAdapterManager.createItems(sID,
							new String[] { getItemName() },
							new String[] { getItemDescription() },
							new String[] { getCategoryName() },
							new InputStream[] { getInputStream() }, "",
							pnErrorCode , pszErrorInfo);
					
			        if (StringUtil2.isNullOrEmpty(strODiPath[0])) {
						throw new OZRepositoryException(pnErrorCode[0],pszErrorInfo[0]);
					} else response.setItemId(OZCompatiblizer.registerItemID(strODiPath[0]));
			        break;    
			
				case 122 :
					// The time array is passed into getItems and read back afterwards, so the
					// response carries whatever value element 0 holds after the call.
					modifiedTimes = new long[] {getModifiedTime()};
					response.setInputStream(repositoryAdapterManager.getItems(sID,
							new String[] {OZCompatiblizer.getItemID(getItemId())},
							new boolean[] {false}, new boolean[] {false}, modifiedTimes, pnErrorCode , pszErrorInfo, env.getViewerType())[0]);
					// A null stream counts as an error only when error info was also set; a null
					// stream with no error info is passed on unchanged.
					if (null == response.getInputStream() && pszErrorInfo[0] != null) {
						throw new OZRepositoryException(pnErrorCode[0],pszErrorInfo[0]);
					}
					response.setModifiedTime(modifiedTimes[0]);
					cat.info("GetItem[N]: "+OZCompatiblizer.getItemID(getItemId()));
					break;
				case 141 : // getItemId
					response.setItemId(OZCompatiblizer.registerItemID(PathUtils.joinPath(
							OZCompatiblizer.getCategoryID(getCategoryId()), getItemName())));
					
					break;
				case 142 : // getItem
					
	                modifiedTimes = new long[] {getModifiedTime()};
			    	response.setInputStream(repositoryAdapterManager.getItems(sID,
		    				new String[] {PathUtils.joinPath(getCategoryName(), getItemName())},
		    				new boolean[] {env.getCPYourVersion()>=20040630}, new boolean[] {true}, modifiedTimes , pnErrorCode , pszErrorInfo, env.getViewerType())[0]);
			    	if (null == response.getInputStream() && pszErrorInfo[0] != null) {
						throw new OZRepositoryException(pnErrorCode[0],pszErrorInfo[0]);
					}
			    	response.setModifiedTime(modifiedTimes[0]);
			    	cat.info("GetODI: "+PathUtils.joinPath(getCategoryName(), getItemName()));
					break;
				case 145 : // rename item
					{
					String sItemID=OZCompatiblizer.getItemID(getItemId());
					OZCompatiblizer.updateItemID(sItemID, repositoryAdapterManager.getOZRepositoryItem().modifyItemName(sID, 
							sItemID
							, getItemName()
							, ""));
					}
					break;
				case 146 :
					response.setItemPath(OZCompatiblizer.getItemID(getItemId()));
					break;
				case 147 :
					{
					long[] itemModifiedTimes = {getModifiedTime()};
			    	response.setInputStream(repositoryAdapterManager.getItems(sID,
		    				new String[] {PathUtils.joinPath(getCategoryName(), getItemName())},
		    				new boolean[] {false}, new boolean[] {false}, itemModifiedTimes, pnErrorCode , pszErrorInfo, env.getViewerType())[0]);
					if (null == response.getInputStream() && pszErrorInfo[0] != null) {
						throw new OZRepositoryException(pnErrorCode[0],pszErrorInfo[0]);
					}
					response.setModifiedTime(itemModifiedTimes[0]);
		
					cat.debug("GetItem[D]: "+PathUtils.joinPath(getCategoryName(), getItemName()));
					}
					break;
				case 174 :
					// 해당 항목이 있는지 확인한다.
					response.setHasItem(repositoryAdapterManager.getOZRepositoryCategory().
							hasTheItemInCategory(sID,PathUtils.joinPath(getCategoryName(), getItemName())));
					break;
				case 178 :
					// Fetches the item, runs its stream through fetchFileHeader with "OZR" as the
					// charset, and parses the result to get the ODI list returned to the client.
					OdiListLoader loader = new OdiListLoader(getCategoryName(),getItemName());
					ReportInfo reportInfo=loader.loadWithFx(fetchFileHeader(repositoryAdapterManager.getItem(sID,PathUtils.joinPath(getCategoryName(), getItemName()), env.getViewerType()),"OZR"),true);
					
					response.setODIList(reportInfo.getODIs());
				
					break;
				case 180 :
					response.setItemId(OZCompatiblizer.registerItemID(PathUtils.joinPath(getCategoryName(), getItemName())));
					break;
				case 183 :
					repositoryAdapterManager.getOZRepositoryItem().modifyItemDesc(sID,OZCompatiblizer.getItemID(getItemId()), getItemDescription());
					break;
				case 187 :
					if (env.getCPYourVersion() >= 20041025) {
	    				// Each item gets its own compression flag, a version flag of false and a
	    				// category/item path. The per-item error slots let the loop below abort
	    				// the whole request on the first item that came back null with error info.
	    				boolean[] isCompressedItem = new boolean[compressedItems.length];
	    				bUseVersion = new boolean[compressedItems.length];
	    				sItemNames = new String[compressedItems.length];
	    				// one error slot per requested item
	    				int[] pnErrorCodes = new int[compressedItems.length];
	    				String[] pszErrorInfos = new String[compressedItems.length];
		                
	    				cnt = 0;
		                for (i = 0; i < isCompressedItem.length; i++, cnt++) {
		                	isCompressedItem[i] = compressedItems[i];
		                	bUseVersion[i] = false;
		                	sItemNames[i] = PathUtils.joinPath(getCategoryNames()[i], getItemNames()[i]);
		                }
		                response.setInputStreams(repositoryAdapterManager.getItems(
		                		sID, sItemNames, isCompressedItem, bUseVersion, getModifiedTimes(),
		                		pnErrorCodes , pszErrorInfos, env.getViewerType()));
						response.setCompressedItems(isCompressedItem);

						response.setModifiedTimes(getModifiedTimes());
						for (i = 0; i < cnt; i++) {
			    			if (null == response.getInputStreams()[i] && pszErrorInfos[i] != null) {
								throw new OZRepositoryException(pnErrorCodes[i],pszErrorInfos[i]);
							}
			    			cat.info("GetItem["+i+"]: "+sItemNames[i]);
	    				}
					}
				
					break;
				case 196 : 
					{
					long[] itemModifiedTimes = {getModifiedTime()};
					boolean[] isCompressed = {getCompressedItem()};
					bUseVersion = new boolean[] {false};
	
					response.setInputStream(repositoryAdapterManager.getItems(sID,
				    				new String[] {PathUtils.joinPath(getCategoryName(), getItemName())},
				    				isCompressed, bUseVersion, itemModifiedTimes , pnErrorCode , pszErrorInfo, env.getViewerType())[0]);
					if (null == response.getInputStream() && pszErrorInfo[0] != null) {
						throw new OZRepositoryException(pnErrorCode[0],pszErrorInfo[0]);
					}
					response.setCompressedItem(isCompressed[0]);
					response.setModifiedTime(itemModifiedTimes[0]);
					}
					break;
				case 300: 
					throw new OZRepositoryException(10611001,"Not supported.");
				case 301:
					bItem = repositoryAdapterManager.getOZRepositoryItem().deleteItem(sID,
							new String[] { OZCompatiblizer.getItemID(getItemId()) },
							new boolean[] { true }, "", pnErrorCode ,pszErrorInfo);
					if (!bItem[0]) {
								//item delete fail
						throw new OZRepositoryException(pnErrorCode[0],pszErrorInfo[0]);
					} 
					break;
				case 309 :
					throw new OZRepositoryException(10611001,"Not supported.");

				case 310 :
					throw new OZRepositoryException(10611001,"Not supported.");
					
				case 400 :
					if (env.getCPYourVersion() >= 20041026) {
	    				bUseVersion = new boolean[getItemNames().length];
	    				boolean[] ignoreOZD = new boolean[getItemNames().length];
	    				sItemNames = new String[getItemNames().length];
	    				int[] pnErrorCodes = new int[getItemNames().length];
	    				String[] pszErrorInfos = new String[getItemNames().length];
						// cnt counts the items that the log loop below walks.
						for (i = 0; i < sItemNames.length; i++, cnt++) {
		                	bUseVersion[i] = true;
		                	ignoreOZD[i] = true;
							sItemNames[i] = PathUtils.joinPath(getCategoryNames()[i], getItemNames()[i]);
						}
		                response.setInputStreams(repositoryAdapterManager.getItems(
		                		sID, sItemNames, bUseVersion, ignoreOZD, getModifiedTimes(),
		                		pnErrorCodes , pszErrorInfos, env.getViewerType()));

						response.setModifiedTimes(getModifiedTimes());
						for (i = 0; i < cnt; i++) {
			    			cat.info("GetODI["+i+"]: "+sItemNames[i]);
	    				}
					}
					break;
				case 401 :
					bUseVersion = new boolean[getItemNames().length];
					boolean[] isCompressedItem = new boolean[getItemNames().length];
					sItemNames = new String[getItemNames().length];
					int[] pnErrorCodes = new int[getItemNames().length];
					String[] pszErrorInfos = new String[getItemNames().length];
					cnt = 0;
	                
	                for (i = 0; i < sItemNames.length; i++, cnt++) {
	                	// An item the client already caches, shown by a nonzero length, is
	                	// requested with modified time 0 instead of the client's time.
	                	if (nLoaclCacheLengths[i]!=0) modifiedTimes[i] = 0;
	                	sItemNames[i] = PathUtils.joinPath(getCategoryNames()[i], getItemNames()[i]);
	                	isCompressedItem[i] = compressedItems[i];
	                	bUseVersion[i] = false;
	                }
	                
	                response.setInputStreams(repositoryAdapterManager.getItems(
			                sID, sItemNames, isCompressedItem, bUseVersion, getModifiedTimes(),
			                pnErrorCodes , pszErrorInfos, env.getViewerType())
			        );
	                
					response.setCompressedItems(isCompressedItem);

					response.setModifiedTimes(getModifiedTimes());
	                response.setLoaclCacheKeys(getLoaclCacheKeys());

					for (i = 0; i < cnt; i++) {
		    			cat.info("GetItem["+i+"]: "+sItemNames[i]);
		    			// A cached length survives only if the item's time after the fetch equals
		    			// the time the client cached. Example: length 500 and cached time 1000
		    			// stays 500 if modifiedTimes[i] is 1000, and becomes 0 otherwise.
		    			if (nLoaclCacheLengths[i]!=0 && modifiedTimes[i] != LoaclCacheModifiedTimes[i]) nLoaclCacheLengths[i] = 0;
	    			}
	                response.setLoaclCacheLengths(nLoaclCacheLengths);
	                
	                break;
				case 402 :
					bUseVersion = new boolean[getCategoryNames().length];
					// compression flags are not sent with this request
					isCompressedItem = null;
					sItemNames = new String[getCategoryNames().length];
					pnErrorCodes = new int[getCategoryNames().length];
					pszErrorInfos = new String[getCategoryNames().length];
					cnt = 0;
	                
	                for (i = 0; i < sItemNames.length; i++, cnt++) {
	                	sItemNames[i] = PathUtils.joinPath(getCategoryNames()[i], getItemNames()[i]);
	                	bUseVersion[i] = true;
	                	if (nLoaclCacheLengths[i]!=0) modifiedTimes[i] = 0;
	                }
	                
	                response.setInputStreams(repositoryAdapterManager.getItems(
			                sID, sItemNames, isCompressedItem, bUseVersion, getModifiedTimes(),
			                pnErrorCodes , pszErrorInfos, env.getViewerType())
			        );

					response.setModifiedTimes(getModifiedTimes());
	                response.setLoaclCacheKeys(getLoaclCacheKeys());

					for (i = 0; i < cnt; i++) {
						// Unlike type 401, a null stream with error info here aborts the request
						// before any cache lengths are adjusted.
						if (null == response.getInputStreams()[i] && pszErrorInfos[i] != null) {
							throw new OZRepositoryException(pnErrorCodes[i],pszErrorInfos[i]);
						}
		    			if (nLoaclCacheLengths[i]!=0 && modifiedTimes[i] != LoaclCacheModifiedTimes[i]) nLoaclCacheLengths[i] = 0;
	    			}
	                response.setLoaclCacheLengths(nLoaclCacheLengths);
					for (i = 0; i < cnt; i++) {
		    			cat.info("GetODI["+i+"]: "+sItemNames[i]);
	    			}
					break;
				case 403 :
					{
					// A client holding a cached copy sends time 0; otherwise the request's own
					// modified time is used.
					long[] itemModifiedTimes = new long[] {nLoaclCacheLength==0 ? getModifiedTime() : 0};
					boolean[] isCompressed = new boolean[] {getCompressedItem()};
					bUseVersion = new boolean[] {false};

					response.setInputStream(repositoryAdapterManager.getItems(sID,
				    				new String[] {PathUtils.joinPath(getCategoryName(), getItemName())},
				    				isCompressed, bUseVersion, itemModifiedTimes, pnErrorCode, pszErrorInfo, env.getViewerType())[0]);

					if (null == response.getInputStream() && pszErrorInfo[0] != null) {
						throw new OZRepositoryException(pnErrorCode[0], pszErrorInfo[0]);
					}
					response.setCompressedItem(isCompressed[0]);
					response.setModifiedTime(itemModifiedTimes[0]);

					response.setLoaclCacheKey(getLoaclCacheKey());
					response.setLoaclCacheLength(nLoaclCacheLength);
					// Example: a cached length of 800 with cached time 5000 is cleared to 0 if the
					// fetched time is 6000, and reported as 800 if it is 5000.
					if (nLoaclCacheLength!=0 && itemModifiedTimes[0] != LoaclCacheModifiedTime) response.setLoaclCacheLength(0);
					}
	                
					break;
				case 404:
					long[] itemModifiedTimes = new long[] {nLoaclCacheLength==0 ? getModifiedTime() : 0};
					bUseVersion = new boolean[] {false};
					boolean[] ignoreOZD = new boolean[] {false};

					response.setInputStream(repositoryAdapterManager.getItems(
							sID, new String[] {PathUtils.joinPath(getCategoryName(), getItemName())},
							ignoreOZD, bUseVersion, itemModifiedTimes, pnErrorCode , pszErrorInfo, env.getViewerType())[0]);
					if (null == response.getInputStream() && pszErrorInfo[0] != null) {
						throw new OZRepositoryException(pnErrorCode[0],pszErrorInfo[0]);
					}
					response.setModifiedTime(itemModifiedTimes[0]);

					response.setLoaclCacheKey(getLoaclCacheKey());
					response.setLoaclCacheLength(nLoaclCacheLength);
					if (nLoaclCacheLength!=0 && itemModifiedTimes[0] != LoaclCacheModifiedTime) response.setLoaclCacheLength(0);

					cat.debug("GetItem[D]: "+PathUtils.joinPath(getCategoryName(), getItemName()));
					break;
				case 405 :
					// Same cache rule as 403 and 404, but with both flags true and no compression
					// state sent back.
					modifiedTimes = new long[] {nLoaclCacheLength==0 ? getModifiedTime() : 0};
					ignoreOZD = new boolean[] {true};
					bUseVersion = new boolean[] {true};
					sItemNames = new String[] {PathUtils.joinPath(getCategoryName(), getItemName())};
	                
					response.setInputStream(repositoryAdapterManager.getItems(
							sID, sItemNames, ignoreOZD, bUseVersion, modifiedTimes, pnErrorCode , pszErrorInfo, env.getViewerType())[0]);
					if (null == response.getInputStream() && pszErrorInfo[0] != null) {
						throw new OZRepositoryException(pnErrorCode[0],pszErrorInfo[0]);
					}
					response.setModifiedTime(modifiedTimes[0]);

					response.setLoaclCacheKey(getLoaclCacheKey());
					response.setLoaclCacheLength(nLoaclCacheLength);
					if (nLoaclCacheLength !=0 && modifiedTimes[0] != LoaclCacheModifiedTime) response.setLoaclCacheLength(0);
	                
					cat.info("GetODI: "+sItemNames[0]);
					break;
			}
			// Reached only when the branch finished without throwing, so a failed request writes
			// nothing here.
			response.write(out);
		} catch (OZRepositoryException ozre) {
			cat.error("Exception occured during fetching", ozre);
			throw new OZCPException(ozre.getErrorCode(), ozre.getMessage());
		} catch (ServerException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getMessage());
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(10901000,e.getMessage());
		} catch (OZBindException oze) {
			cat.error("Exception occured during fetching", oze);
			throw new OZCPException(oze.getErrorCode(), oze.getMessage());
		} finally {
			// Runs on both success and failure, using the cacheKey field.
			deleteCacheBindingState(getCacheKey());
		}
	}
	
}
