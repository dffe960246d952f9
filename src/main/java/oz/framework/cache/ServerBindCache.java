/*
 * Caches server-bind output on disk, keyed by the request parameters. writeCache writes the full
 * key, write time, dependent item IDs with their update times, the content bytes and session
 * attributes to a temp file, then renames it to a path built from a hashed key and records that
 * path in cachePaths. readCache rebuilds the key, finds the path only through cachePaths, and
 * rejects the file if the stored key differs, an item changed or the valid time passed. On a hit
 * it restores the session attributes and returns the contents.
 */
package oz.framework.cache;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.server.ResourceManager;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * OZServerBind servlet caching method.
 */
public class ServerBindCache 
{
	OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZServerBindCache");				
	/**
	 * Maps a hashed key to its cache file path; it is filled only by writeCache, so files from
	 * before a clear() or another instance are never found.
	 */
	private Hashtable cachePaths = new Hashtable();
		
	/** Generate cache key from request parameter. */
	private String buildRequestKey(Hashtable params)
	{
		// The TreeMap sorts the keys, so the same parameters in any order give the same key; e.g.
		// {b=2, A=1} gives "a=1$OZ$b=2$OZ$". Keys are lowercased only in the output, and the value
		// is read with the original key.
		SortedMap map = Collections.synchronizedSortedMap(new TreeMap(params));		
		Set keys   = map.keySet();
		StringBuffer key = new StringBuffer();
		Iterator it = keys.iterator();
		while(it.hasNext())
		{
			String k = it.next().toString();
			key.append(k.toLowerCase()).append("=").append(params.get(k)).append("$OZ$");
		}
		return key.toString();
	}
	
	/** Convert cache key with hash code. */
	private String hashKey(String key)
	{
		// Folds the 32-bit hash into 16 bits by XORing its low and high halves.
		short h = (short)((short)key.hashCode() ^ (short)(key.hashCode() >> 16)); 
		StringBuffer ret = new StringBuffer();
		// The first digit is 0 for a positive hash and 1 for zero or negative; the magnitude is
		// padded to five digits, e.g. -42 gives "100042" and 7 gives "000007".
		if (h > 0){
			ret.append("0");
		}else{
			ret.append("1");
			h = (short)(Math.abs(h));
		}
		int len = (h + "").length();
		switch(len)
		{
			case 1 :
				ret.append("0000").append(h);
				break;
			case 2 : 
				ret.append("000").append(h);
				break;
			case 3 :
				ret.append("00").append(h);
				break;
			case 4 :
				ret.append("0").append(h);
				break;
			default : 
				ret.append(h);
		}
		return ret.toString();
	}
	
	/** Cache file path. */
	private String getCacheFilePath(String key) throws IOException
	{
		String cacheHome = ResourceManager.getInstance().getCacheFramworkManager().getCacheRoot();
		// The first two and next two characters become nested directories, e.g. "100042" maps to
		// cacheRoot/10/00/100042.serverbind_cache; the key needs at least four characters.
		String a = key.substring(0, 2);
		String b = key.substring(2, 4);				

		String dirPath = PathNormalizer.normalize(cacheHome + "/" + a + "/" + b);
		File dir = new File(dirPath);
		if(!dir.exists())
		{
			if(!dir.mkdirs())
				throw new IOException("Server bind cache directory does not created :" + dir.getAbsolutePath());
		}
		
		return dirPath + "/" + key + ".serverbind_cache";
	}
	
	/** Create temp cache file. */
	private File createTempCacheFile(String key) throws IOException
	{
		String cacheHome = ResourceManager.getInstance().getCacheFramworkManager().getCacheRoot();
		String a = key.substring(0, 2);
		String b = key.substring(2, 4);				
		String dirPath = PathNormalizer.normalize(cacheHome + "/" + a + "/" + b);
		File tmp  = new File(dirPath);
		if(!tmp.exists())
		{
			if(!tmp.mkdirs())
				throw new IOException("Server bind cache directory does not created :" + tmp.getAbsolutePath());
		}
		// The temp file goes in the same directory as the final file, so writeCache can move it
		// into place with a rename.
		tmp = File.createTempFile("oz_", "_temp", tmp);
		return tmp;
	}
	
	/** Find exists cached file name. */
	private String findCachedFile(String k)
	{
		// Drops an entry whose file was deleted, so later lookups skip the disk check.
		if(this.cachePaths.containsKey(k)){
			String file = this.cachePaths.get(k).toString();
			if(new File(file.toString()).exists())
				return file;
			else
				this.cachePaths.remove(k);
		}
		return null;
	}
	
	/** 
	 * Read cache file.
	 * @param params					request parameters used as the cache key
	 * @param req						the request
	 * @param serverBindLastModified	receives the cache time, or -1 when the browser cache is still valid
	 * @return the cached contents, or null when no valid cache is available
	 */
	public byte[] readCache(Hashtable params, HttpServletRequest req, long[] serverBindLastModified)
	{
		// The valid time comes from a request parameter in seconds; 0 disables reading the cache,
		// and a negative or unparsable value falls back to the server default.
		int defaultTime = -1;
	    String cacheValidTime = req.getParameter("ozservercachevalidtime");
	    if(cacheValidTime != null)
	    {
	    	try
	    	{
	    		defaultTime = Integer.parseInt(cacheValidTime.toString());
	    	}catch(Exception e){ defaultTime = -1;}
	    }
	    if(defaultTime == 0 )
	    {
	    	this.logger.debug("ServerBind cache valid time is zero. Created the cache.");
	    	return null;
	    }
	    
	    if(defaultTime < 0)
	    	defaultTime = ResourceManager.getInstance().getCacheFramworkManager().getServerBindValidTime();
	    
	    // Converts to milliseconds, e.g. 60 becomes 60000.
	    defaultTime = defaultTime * 1000;
	    
		String key = buildRequestKey(params);
	    String file = findCachedFile(hashKey(key));
		if(file == null) 
		{
			this.logger.debug("ServerBind Cache is not exist.");
			return null;	
		}
		FileInputStream fis = null;
		OZDataInputStream in = null;
		try{
			fis = new FileInputStream(file);
			in = new OZDataInputStream(new BufferedInputStream(fis));
			// Skips the format number that writeCache writes first; it is not checked.
			in.readInt();
			String k = in.readString();
			// Different keys can share a hash and so a file; comparing the full key rejects such a
			// file.
			if(!k.equals(key)) 
			{
				this.logger.debug("ServerBind cache key is not equals.");
				return null;
			}
			
			long time = in.readLong();
			
			int size = in.readInt();
			String[] oids = new String[size];
			long[] lastModifieds = new long[size];
			// Each dependent item's stored update time must equal its current repository time, or
			// the cache is treated as stale.
			for(int i=0; i < size; i++)
			{
				oids[i] = in.readString();
				lastModifieds[i] = in.readLong();
				IOZItemInfo itemInfo = null;
				itemInfo = ResourceManager.getInstance().getRepositoryAdapter().getOZRepositoryItem().getItemInfo("guest", oids[i]);
				long lmd = itemInfo.getUpdateTime();
				if(lastModifieds[i] != lmd)
				{
					this.logger.debug("ServerBind this item has been changed :" + oids[i]);
					return null;
				}
			}

			long now 			= System.currentTimeMillis();
			long webCacheTime 	= -1;
			// An If-None-Match value takes precedence; the text from index 2 up to the first '-'
			// is read as a time in milliseconds.
			String hd 			= req.getHeader("If-None-Match");
			if(!StringUtil2.isNullOrEmpty(hd))
			{
				int n = hd.indexOf("-");
				if( -1 < n)
					webCacheTime = StringUtil2.parseLongOrZero(hd.substring(2, n));
				
			}else if(!StringUtil2.isNullOrEmpty(req.getHeader("If-Modified-Since"))){
				
				// A parse failure here leaves webCacheTime at -1, as if no header were sent.
				SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				String ims = req.getHeader("If-Modified-Since");
				try 
				{
					Date date  = sdf.parse(ims);
					webCacheTime = date.getTime();
				} catch (Exception e) {
					webCacheTime = -1;
				} 
			}
			
			// If the browser's time is still within the valid window, -1 tells the caller the
			// browser copy is usable and no contents are returned; e.g. a window of 60000 and an
			// age of 30000 takes this branch. Otherwise the file's own write time decides.
			if(webCacheTime >= 0) //  browser cache
			{
				if(now - webCacheTime <= defaultTime)
				{
					serverBindLastModified[0] = -1;
					this.logger.debug("ServerBind WebCache used.");
					return null;
				}else{
					if(now - time > defaultTime) 
					{
						this.logger.debug("ServerBind Cache timeout.");
						return null;
					}
				}
			}else{
				if(now - time > defaultTime)
				{
					this.logger.debug("ServerBind Cache timeout.");
					return null;
				}
			}
			
			// The content and session blocks are read in the order writeCache writes them.
			int cacheSize = in.readInt();
			byte[] contents = new byte[cacheSize];
			in.read(contents);
			
			int sessionSize = in.readInt();
			if(sessionSize > 0)
			{
				HttpSession session = req.getSession();

				for(int i=0; i < sessionSize; i++)
				{
					String k2 = in.readString();
					int len2  = in.readInt();
					byte[] bytes = new byte[len2];
					in.read(bytes);
					session.setAttribute(k2, bytes);
				}
			}

			this.logger.debug("use the cache file :" + file);

			serverBindLastModified[0] = time;

			return contents;
		}catch(Throwable e){
			this.logger.error("Server Bind Cache Error : " + e.getMessage(), e);
			return  null;
		}finally{
			if(in != null) try{in.close();}catch(Exception e){}
			if(fis != null) try{fis.close();}catch(Exception e){}
		}
	}
	
	/** 
	 * Write cache file.
	 * @param params			request parameters used as the cache key
	 * @param i					item info arrays the contents depend on
	 * @param contents			the contents to cache
	 * @param serverBindTime	receives the write time, or -1 on failure
	 * @param hashSession		session attributes stored with the cache
	 */
	public void writeCache(	Hashtable params, Vector i, 
							byte[] contents, long[] serverBindTime, Hashtable hashSession)
	{
		long now 		= System.currentTimeMillis();
		String key 		= buildRequestKey(params);
		String hashKey	= hashKey(key);
		
		FileOutputStream out = null;
		OZDataOutputStream sout = null;
		File tmpFile = null;
		String cacheFile = "";
		try
		{
			cacheFile 	= getCacheFilePath(hashKey);
			
			tmpFile 	= createTempCacheFile(hashKey);
			// The path is registered before writing; the catch block removes it again if writing
			// fails.
			this.cachePaths.put(hashKey, cacheFile);
			out 		= new FileOutputStream(tmpFile);
			sout = new OZDataOutputStream(new BufferedOutputStream(out));
			// Format number that readCache reads and skips.
			sout.writeInt(20100801);
			sout.writeString(key);
			sout.writeLong(now);
			// Flattens the Vector of item arrays so their count can be written before the entries.
			int size = 0;
			for(int k =0; k < i.size(); k++)
				size += ((IOZItemInfo[])i.elementAt(k)).length;

			IOZItemInfo[] ii = new IOZItemInfo[size];
			int x =0;
			for(int k =0; k < i.size(); k++)
			{
				IOZItemInfo[] bb = (IOZItemInfo[])i.elementAt(k);
				for(int j=0; j < bb.length; j++)
					ii[x++] = bb[j];
			}
			sout.writeInt(size);
			for(int k =0; k < size; k++)
			{
				sout.writeString(ii[k].getItemID());
				sout.writeLong(ii[k].getUpdateTime());
			}
			
			sout.writeInt(contents.length);
			sout.write(contents);
			// A count of zero is written when there are no session attributes, so readCache always
			// finds the count.
			if(hashSession != null && hashSession.size() > 0)
			{
				sout.writeInt(hashSession.size());
				Enumeration e = hashSession.keys();
				
				while(e.hasMoreElements())
				{
					String k2 = (String)e.nextElement();
					byte[] v2 = (byte[])hashSession.get(k2);
					sout.writeString(k2);
					sout.writeInt(v2.length);
					sout.write(v2);
				}
			}else{
				sout.writeInt(0);
			}

			// Closing before the rename flushes all data, and the null stops finally from closing
			// the stream again.
			sout.flush();
		    sout.close();
		    sout = null;
		    serverBindTime[0] = now;
		    try
		    {
		    	// Replaces any old file; errors here are swallowed, and the finally block deletes
		    	// the temp file if it is still at its temp path.
		    	File file = new File(cacheFile);
		    	if(file.exists())
		    		file.delete();
		    	tmpFile.renameTo(file);
		    	new File(cacheFile).setLastModified(now);
		    }catch(Exception e){}
		    
		    return;
		}catch(Throwable e)
		{
			this.logger.error("ServerBind cache does not registered." + e.getMessage(), e);
			if(this.cachePaths.containsKey(hashKey))
				this.cachePaths.remove(hashKey);
			
			// -1 tells the caller the cache was not written.
			serverBindTime[0] = -1;
		}finally{
			if(sout != null) try{sout.close();}catch(Exception e){}
			sout = null;
			if(out != null) try{out.close();}catch(Exception e){}
			out = null;
			if(tmpFile != null)
				try{tmpFile.delete();}catch(Exception e){}
		}
	}
	
	/** Clear cache. */
	public void clear()
	{
		// Only the path map is emptied; files stay on disk but readCache can no longer find them.
		this.cachePaths.clear();
	}
}
