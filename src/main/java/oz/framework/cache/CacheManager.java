/*
 * Keeps byte arrays for cache keys either in memory or in numbered files under a cache root,
 * following per-service rules read from a properties file. lookup finds the service whose name is
 * the longest prefix of the key. It returns a CacheResult that records the hit, the data and where
 * any entry was found. store takes the same request and result and writes the new bytes to memory
 * or disk, based on that recorded source and on how much heap is free. One lazily built instance
 * holds the service table, the index maps and the temp values. updateProperties and
 * removeEntriesWithPrefix drop entries from them.
 */
package oz.framework.cache;

import com.ralreto.log4oz.OZLog;
import com.ralreto.util.OZSemaphore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.Helper;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ServerException;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

public class CacheManager {
    OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZCachManager");

    /**
     * The single instance, built by getInstance and set back to null by destroy.
     */
    static CacheManager instance = null;

    /**
     * Maps each service name to its CacheConfig and is rebuilt by loadServices; the serverbind
     * settings are kept in their own fields instead of here.
     */
    public Hashtable services = new Hashtable();
    private Hashtable memoryEntries = new Hashtable();	// key: cachekey, value: CacheBlob
    private Hashtable timestamps = new Hashtable();		// key: cachekey, value: timestamp string
    private Hashtable fileIndexes = new Hashtable();	// key: origin cachekey, value: index integer

    /**
     * Integer versions per cache key, set by putTempValue.
     */
    private Hashtable tempValues = new Hashtable();

    /**
     * Grows by one on each disk write, so file names stay distinct even when two writes fall in
     * the same second.
     */
    private int fileCounter = 0;

    /**
     * Used when the property is missing or empty; %OZ_HOME% is expanded by
     * PathProperties.replaceOZHOME.
     */
    private String defaultCachePath = "%OZ_HOME%/caches/cache/";
    private String defaultDmCachePath = "%OZ_HOME%/caches/dm_cache/";

    private String cacheRoot;
    /**
     * Static, so getDmCacheRoot returns whatever the last constructor or applyCachePaths run set,
     * and null before either has run.
     */
    private static String dmCacheRoot;

    /**
     * Path of the properties file that is read at startup and overwritten by saveProperties; it is
     * left unset in bare standalone mode.
     */
    protected String configureFilePath;

    public boolean isServerBindActive() {
        return serverBindActive;
    }

    public int getServerBindValidTime() {
        return serverBindValidTime;
    }

    public ServerBindCache getServerBind() {
        return serverBind;
    }

    /**
     * Set only by loadServices when a serverbind.active key exists; a later reload without that
     * key keeps the earlier values.
     */
    private boolean serverBindActive = false;
    private int serverBindValidTime = 0;

    private ServerBindCache serverBind = null;

    /**
     * Current settings, replaced as a whole by updateProperties.
     */
    protected SortProperties props;

    /**
     * Loads the settings, creates both cache roots and empties the cache root. Any files already
     * there could never be found, because the index maps start empty.
     */
    private CacheManager() throws CacheException {
        try {
            props = new SortProperties();
            // Bare standalone mode uses a fixed in-memory configuration and skips path setup and
            // service loading, so the service table stays empty and no key is ever cached.
            if (OZServer.isBareStandAlone) {
                String sb = "CACHE_FILE_PATH = %OZ_HOME%/cache/\n" +
                        "DM_CACHE_FILE_PATH = %OZ_HOME%/cache_dm/\n" +
                        "repository.active=false\n" +
                        "datamodule.active=false\n";
                BufferedReader br = new BufferedReader(new StringReader(sb));
                props.loadByLastIndexOf(br);
            } else {
                // 1. Get property file name
                configureFilePath = PathProperties.getInstance().getCacheConfigureFileName();

                // 2. Read configuration from file.
                props.loadByLastIndexOf(new BufferedInputStream(new FileInputStream(configureFilePath)));

                // 3. Check cache file path existing
                String tmp = props.getProperty("CACHE_FILE_PATH");
                if (tmp == null || tmp.length() == 0) tmp = defaultCachePath;

                // Backslashes become slashes and a trailing slash is added, so C:\oz\cache turns
                // into C:/oz/cache/ and file names can be appended directly.
                tmp = replaceAll(PathProperties.getInstance().replaceOZHOME(tmp).trim(), "\\", "/");
                if (!tmp.endsWith("/")) tmp += "/";

                String tmpDmPath = props.getProperty("DM_CACHE_FILE_PATH");
                if (tmpDmPath == null || tmpDmPath.length() == 0) tmpDmPath = defaultDmCachePath;
                tmpDmPath = replaceAll(PathProperties.getInstance().replaceOZHOME(tmpDmPath).trim(), "\\", "/");
                if (!tmpDmPath.endsWith("/")) tmpDmPath += "/";

                // The trailing slash keeps this test exact: /a/cache/ with /a/cache/dm/ is
                // rejected, while /a/cache/ with /a/cache2/ passes because neither string starts
                // with the other.
                if (tmpDmPath.startsWith(tmp) || tmp.startsWith(tmpDmPath)) {
                    throw new CacheException("Neither cacheFilePath nor dmCacheFilePath can be subdirectory of the other; ");
                } else {
                    cacheRoot = tmp;
                    dmCacheRoot = tmpDmPath;
                }

                // The trailing slash is cut off before normalizing, and mkdirs also creates any
                // missing parent folders.
                File f = new File(PathNormalizer.normalize(cacheRoot.substring(0, cacheRoot.length() - 1)));
                if (!f.exists()) {
                    if (!f.mkdirs()) {
                        throw new CacheException(10301004, "can not create Cache Root :" + cacheRoot);
                    }
                }
                f = new File(PathNormalizer.normalize(dmCacheRoot.substring(0, dmCacheRoot.length() - 1)));
                if (!f.exists()) {
                    if (!f.mkdirs()) {
                        throw new CacheException(10301004, "can not create DataModule Cache Root :" + dmCacheRoot);
                    }
                }

                // 4. Register all services
                loadServices(props);

                clearCacheFiles();
            }
        } catch (java.io.FileNotFoundException err) {
            throw new CacheException(10301001, "Can't find property file; " + err.getMessage());
        } catch (java.io.IOException err) {
            throw new CacheException(10301002, "Failed read the property file; " + err.getMessage());
        }
    }

    public static String getDmCacheRoot() {
        return dmCacheRoot;
    }

    public String getCacheRoot() {
        return cacheRoot;
    }

    /**
     * Copies every setting except the two serverbind keys, which saveProperties writes separately
     * from the live fields.
     */
    public SortProperties getFilteredProperties() {
        SortProperties result = new SortProperties();
        Vector nameV = props.propertyNames();
        for (int i = 0; i < nameV.size(); i++) {
            if (!"serverbind.active".equals(nameV.elementAt(i).toString()) &&
                    !"serverbind.validtime".equals(nameV.elementAt(i).toString())) {
                result.put(nameV.elementAt(i), props.getProperty(nameV.elementAt(i) + ""));
            }
        }
        return result;
    }

    /**
     * Paths are checked and created first, so bad paths throw before the settings or services
     * change. Because the three index maps are then emptied, every key misses until it is stored
     * again.
     */
    public void updateProperties(SortProperties newProps) throws OZCPException {
        applyCachePaths(newProps);

        this.props = newProps;
        loadServices(props);

        memoryEntries.clear();
        timestamps.clear();
        fileIndexes.clear();
    }

    /**
     * Uses the same normalization and nesting check as the constructor, but assigns the roots only
     * after both folders exist or have been created.
     */
    private void applyCachePaths(SortProperties p) throws OZCPException {
        String tmp = p.getProperty("CACHE_FILE_PATH");
        if (tmp == null || tmp.length() == 0) tmp = defaultCachePath;
        tmp = replaceAll(PathProperties.getInstance().replaceOZHOME(tmp).trim(), "\\", "/");
        if (!tmp.endsWith("/")) tmp += "/";

        String tmpDmPath = p.getProperty("DM_CACHE_FILE_PATH");
        if (tmpDmPath == null || tmpDmPath.length() == 0) tmpDmPath = defaultDmCachePath;
        tmpDmPath = replaceAll(PathProperties.getInstance().replaceOZHOME(tmpDmPath).trim(), "\\", "/");
        if (!tmpDmPath.endsWith("/")) tmpDmPath += "/";

        if (tmpDmPath.startsWith(tmp) || tmp.startsWith(tmpDmPath)) {
            throw new OZCPException(10301004,
                    "Neither cacheFilePath nor dmCacheFilePath can't be subdirectory of the other; ");
        }

        File f = new File(PathNormalizer.normalize(tmp.substring(0, tmp.length() - 1)));
        if (!f.exists()) {
            if (!f.mkdirs()) {
                throw new OZCPException(10301004,
                        "can not create Cache Root :" + tmp);
            }
        }
        f = new File(PathNormalizer.normalize(tmpDmPath.substring(0, tmpDmPath.length() - 1)));
        if (!f.exists()) {
            if (!f.mkdirs()) {
                throw new OZCPException(10301004,
                        "can not create DataModule Cache Root :" + tmpDmPath);
            }
        }
        this.cacheRoot = tmp;
        this.dmCacheRoot = tmpDmPath;
    }

    /**
     * Rewrites the whole config file: a header, then each setting except the serverbind keys, then
     * serverbind.active and serverbind.validtime taken from the fields, so each of those two
     * appears exactly once.
     */
    public void saveProperties() throws CacheException {
        FileOutputStream FOS = null;
        PrintWriter PW = null;
        try {
            log.info("Start save properties...");
            FOS = new FileOutputStream(configureFilePath, false);
            PW = new PrintWriter(new OutputStreamWriter(FOS));

            PW.println("###");
            PW.println("###    Configuraion of Cache Manager");
            PW.println("###    Last Modified : " + new Date());
            PW.println("###");
            PW.println();

            Vector key = props.propertyNames();
            for (int i = 0; i < key.size(); i++) {
                if (!"serverbind.active".equals(key.elementAt(i).toString()) &&
                        !"serverbind.validtime".equals(key.elementAt(i).toString())) {
                    PW.println(key.elementAt(i) + "=" + props.getProperty(key.elementAt(i) + ""));
                }
            }
            PW.println();

            PW.println("serverbind.active=" + serverBindActive);
            PW.println("serverbind.validtime=" + serverBindValidTime);

            PW.println();
            PW.println("###    End.");
            PW.flush();
            log.info("End save properties.");
        } catch (FileNotFoundException err) {
            String msg = "Fail to save cache configuration to file. ";
            // Only a file that cannot be opened is reported; errors on close are ignored in the
            // finally block.
            log.error(Helper.msg(10301001, msg), err);
            throw new CacheException(10301001, msg);
        } finally {
            try {
                if (FOS != null) FOS.close();
            } catch (Exception e) {
            }
            try {
                if (PW != null) PW.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Synchronized so that concurrent first calls build only one instance. A CacheException from
     * the constructor becomes a ServerException with the same code, and because instance stays
     * null the next call tries again.
     */
    public static synchronized CacheManager getInstance() throws ServerException {
        try {
            if (instance != null) return instance;
            instance = new CacheManager();
            return instance;
        } catch (CacheException err) {
            throw new ServerException(err.getCode(), "cache manager", err.getMessage());
        }
    }

    /**
     * After this, getInstance builds a new manager and rereads the configuration.
     */
    public void destroy() {
        releaseResources();
        instance = null;
    }

    /**
     * Empties every map and the server-bind cache, calls OZSemaphore.dispose and asks the JVM for
     * a garbage collection.
     */
    private void releaseResources() {
        services.clear();
        memoryEntries.clear();
        timestamps.clear();
        fileIndexes.clear();
        tempValues.clear();

        if (serverBind != null) {
            serverBind.clear();
        }

        OZSemaphore.dispose();

        System.gc();
    }

    /**
     * Simple search for tar inside src, starting at startIndex; it returns the first match
     * position or -1. endI is the last start where tar still fits, so searching ab in xab tests
     * starts 0 and 1 and returns 1.
     */
    private int indexOf(char[] src, char[] tar, int startIndex) {
        int stI = startIndex;
        int endI = src.length - tar.length;
        int sz = tar.length;

        readWords:
        while (stI <= endI) {
            for (int i = 0; i < sz; i++) {
                if (src[i + stI] != tar[i]) {
                    stI++;
                    continue readWords;
                }
            }
            return stI;
        }
        return -1;
    }

    /**
     * Plain-text replacement of every occurrence, scanning left to right without overlaps:
     * replacing backslash with slash in a\b\c gives a/b/c.
     */
    private String replaceAll(String s, String from, String to) {
        char[] ss = s.toCharArray();
        StringBuffer sb = new StringBuffer();

        char[] tt = from.toCharArray();
        int i, pos = 0;
        while ((i = indexOf(ss, tt, pos)) >= 0) {
            sb.append(new String(ss, pos, i - pos));
            sb.append(to);
            // Resumes after the match, so replaced text is never searched again.
            pos = i + tt.length;
        }
        if (i < 0) i = 0;
        sb.append(new String(ss, pos, ss.length - pos));
        return new String(sb.toString());
    }

    /**
     * Each key ending in active names a service by the part before its last dot, so
     * report.sales.active yields report.sales. That name is trimmed; serverbind fills the
     * server-bind fields, and any other name gets a CacheConfig loaded from the same properties.
     */
    private void loadServices(SortProperties f) {
        String tmpServiceName;
        // Cleared first, so services missing from the new settings disappear.
        services.clear();

        // extract all service paths
        Vector nameV = f.propertyNames();
        String tmpStr = "";
        for (int i = 0, sz = nameV.size(); i < sz; i++) {
            tmpStr = (String) nameV.elementAt(i);
            if (tmpStr.endsWith("active")) {
                tmpServiceName = tmpStr.substring(0, tmpStr.lastIndexOf("."));
                if (tmpServiceName == null || tmpServiceName.length() == 0) {
                    log.warn("[Cache]No service name specified; ");
                } else {
                    tmpServiceName = tmpServiceName.trim();

                    if ("serverbind".equals(tmpServiceName)) {
                        this.serverBindActive = StringUtil2.isTrue(f.getProperty(tmpServiceName + ".active"));
                        this.serverBindValidTime = StringUtil2.parseIntOrZero(f.getProperty(tmpServiceName + ".validtime"));

                        // A new, empty ServerBindCache replaces any earlier one on every reload.
                        this.serverBind = new ServerBindCache();
                    } else {
                        CacheConfig CC = new CacheConfig();
                        CC.load(tmpServiceName, f);
                        services.put(tmpServiceName, CC);
                    }
                }
            }
        }
    }

    /**
     * Deletes the contents of the cache root but keeps the root folder itself; it returns early
     * when listFiles gives null, for example when the folder is missing.
     */
    private void clearCacheFiles() {
        File F = new File(cacheRoot.substring(0, cacheRoot.length() - 1));
        File[] FL = F.listFiles();
        if (FL == null) return;
        deleteFilesRecursively(FL);

        // the data module cache folder is not listed; the cache file list is passed again
        File dmF = new File(dmCacheRoot.substring(0, dmCacheRoot.length() - 1));
        if (FL == null) return;
        deleteFilesRecursively(FL);
    }

    /**
     * Works depth first, deleting a folder's contents before the folder, because File.delete fails
     * on a non-empty directory. Only file deletions are logged.
     */
    private void deleteFilesRecursively(File[] FL) {
        for (int i = 0; i < FL.length; i++) {
            if (FL[i].isDirectory()) {
                deleteFilesRecursively(FL[i].listFiles());
                FL[i].delete();
            } else {
                if (FL[i].delete()) {
                    log.debug("Delete cache file : " + FL[i].getAbsolutePath());
                }
            }
        }

    }

    /**
     * Writes the bytes to cacheRoot + counter + _ + seconds + .cah, for example 3_5000.cah, then
     * records the counter and seconds for the key. Lookup and removal rebuild the file name from
     * these two map entries. The maps change only after a successful write, and a new write for
     * the same key replaces them.
     */
    private void writeCacheFile(byte[] cacheObject, String cacheKey) throws CacheException {
        FileOutputStream FOS = null;
        // Incremented before the attempt, so a failed write still uses up a number.
        fileCounter++;
        try {
            String ts = (System.currentTimeMillis() / 1000) + "";
            FOS = new FileOutputStream(cacheRoot + fileCounter + "_" + ts + ".cah");
            FOS.write(cacheObject);
            FOS.flush();

            fileIndexes.put(cacheKey, new Integer(fileCounter));
            timestamps.put(cacheKey, ts);
        } catch (java.io.IOException err) {
            throw new CacheException(10301005, "Failed makeCacheFile; " + err.getMessage());
        } finally {
            try {
                if (FOS != null) FOS.close();
            } catch (java.io.IOException i) {
            }
        }
    }

    // return -1 if not able to check; 0 if not found; 1 if ok.
    public synchronized int checkCacheStatus(String cacheKey) {
        // 1. Find service name which is a prefix to the specified cacheKey (parent cacheKey)
        Enumeration cacheServiceKeys = services.keys();
        String tmpKey = "";
        String serviceName = "";
        boolean bFound = false;
        while (cacheServiceKeys.hasMoreElements()) {
            tmpKey = (String) cacheServiceKeys.nextElement();
            // The longest matching prefix wins whatever the Hashtable order: with services report
            // and report/sales, the key report/sales/q1 uses report/sales.
            if (cacheKey.startsWith(tmpKey)) {
                if (tmpKey.length() > serviceName.length()) {
                    serviceName = tmpKey;
                }
                bFound = true;
            }
        }

        // 2. No cache action for this cacheKey. Get out of the method
        if (bFound == false) return -1;

        // 3. Check if the service is active
        CacheConfig config = (CacheConfig) services.get(serviceName);
        if (!config.isEnabled()) {
            return -1;
        }

        // 4. Check memory first
        if (config.getMemoryValidTime() > 0) // if memory valid time is 0, there is no memory cache
        {
            if (memoryEntries.containsKey(cacheKey)) {
                CacheBlob CM = (CacheBlob) memoryEntries.get(cacheKey);
                // Ages are counted in whole seconds and the bound is inclusive: for an entry
                // stored at 1000 with a 60-second limit, a check at 1060 hits and one at 1061 does
                // not.
                if (((System.currentTimeMillis() / 1000) - CM.getTime()) <= config.getMemoryValidTime()) {
                    // memory is OK yet
                    return 1;
                }
            }
        }

        // 5. Check disk if not found in memory
        if (config.getDiskValidTime() > 0) // if valid time is 0, there is no disk cache
        {
            if (timestamps.containsKey(cacheKey)) {
                String timestampStr = (String) timestamps.get(cacheKey);
                // timestamps holds the seconds as a string, as written by writeCacheFile.
                long diff = (System.currentTimeMillis() / 1000) - Long.parseLong(timestampStr);
                if (diff <= config.getDiskValidTime()) {
                    // disk cache is OK yet
                    return 1;
                }
            }
        }

        // 6. Not found in memory or on disk. Return 0.
        return 0;
    }

    public synchronized void putTempValue(String cacheKey, int version) {
        tempValues.put(cacheKey, new Integer(version));
    }

    /**
     * -1 marks a key with no stored version.
     */
    public synchronized int getTempValue(String cacheKey) {
        if (tempValues.containsKey(cacheKey)) {
            return ((Integer) tempValues.get(cacheKey)).intValue();
        } else
            return -1;
    }

    public synchronized void removeTempValue(String cacheKey) {
        tempValues.remove(cacheKey);
    }


// [ATTENTION] This method should be SYNCHRONIZED !!!
    public synchronized CacheResult lookup(CacheRequest cacheRequest)
            throws CacheException {
        // Starts as a miss with source 0 and no config; it is returned unchanged when no service
        // matches, and store then does nothing with it.
        CacheResult cacheResult = new CacheResult();

        String cacheKey_cahce = cacheRequest.getCacheKey();

        // 1. Find service name which is a prefix to the specified cacheKey (parent cacheKey)
        Enumeration cacheServiceKeys = services.keys();
        String tmpKey = "";
        String serviceName = "";
        boolean bFound_cahce = false;
        while (cacheServiceKeys.hasMoreElements()) {
            tmpKey = (String) cacheServiceKeys.nextElement();
            if (cacheKey_cahce.startsWith(tmpKey)) {
                if (tmpKey.length() > serviceName.length()) {
                    serviceName = tmpKey;
                }
                bFound_cahce = true;
            }
        }

        // 2. No cache action for this cacheKey_cahce. Get out of the method
        if (bFound_cahce == false) {
            return cacheResult;
        }

        CacheConfig config = (CacheConfig) services.get(serviceName);
        // The config is attached before the enabled check, so store sees the disabled config and
        // returns.
        cacheResult.setConfig(config);

        // 3. Check if the service is active
        if (!config.isEnabled())
            return cacheResult;

        // 4. Check memory first
        if (config.getMemoryValidTime() > 0) // if memory valid time is 0, there is no memory cache
        {
            if (memoryEntries.containsKey(cacheKey_cahce)) {
                // Source is set as soon as the key is present, even if the entry has expired, so
                // store knows to replace the memory entry.
                cacheResult.setSource(1); // memory

                CacheBlob CM = (CacheBlob) memoryEntries.get(cacheKey_cahce);
                if (((System.currentTimeMillis() / 1000) - CM.getTime()) <= config.getMemoryValidTime()) {
                    // memory is OK yet
                    cacheResult.setHit(true);
                    cacheResult.setData(CM.getData());
                    return cacheResult;
                }
            }
        }

        // 5. Check disk if not found in memory
        if (config.getDiskValidTime() > 0) // if valid time is 0, there is no disk cache
        {
            if (timestamps.containsKey(cacheKey_cahce)) {
                // Also set for an expired file, so store deletes that file before writing the new
                // data.
                cacheResult.setSource(2); // file
                String timestampStr = (String) timestamps.get(cacheKey_cahce);
                long diff = (System.currentTimeMillis() / 1000) - Long.parseLong(timestampStr);
                if (diff <= config.getDiskValidTime()) {
                    // disk cache is OK yet
                    cacheResult.setHit(true);

                    FileInputStream FIS = null;
                    try {
                        FIS = new FileInputStream(cacheRoot + fileIndexes.get(cacheKey_cahce) + "_" + timestampStr + ".cah");
                        byte[] b = new byte[FIS.available()];
                        FIS.read(b);
                        cacheResult.setData(b);
                    } catch (java.io.FileNotFoundException err) {
                        // A key that is indexed here but whose file is gone is reported as an
                        // error, not as a miss.
                        throw new CacheException(10301006, cacheRoot + fileIndexes.get(cacheKey_cahce) + "_" + timestampStr + ".cah file is not found; " + err.getMessage());
                    } catch (IOException err) {
                        throw new CacheException(10301007, "failed read " + cacheRoot + fileIndexes.get(cacheKey_cahce) + "_" + timestampStr + ".cah file" + err.getMessage());
                    } finally {
                        try {
                            if (FIS != null)
                                FIS.close();
                        } catch (java.io.IOException i) {
                        }
                    }
                    return cacheResult;
                }
            }
        }

        // 6. Not found both memory and disk. Return the result without data
        return cacheResult;
    }

    // [ATTENTION] This method should be SYNCHRONIZED.
    public synchronized void store(CacheRequest cacheRequest, CacheResult cacheResult)
            throws CacheException {
        // Acts on the source recorded by lookup: 0 adds a new entry, 1 replaces a memory entry and
        // 2 replaces a disk entry.
        String cacheKey_cahce = cacheRequest.getCacheKey();

        CacheConfig config = cacheResult.getConfig();
        // A null config means lookup found no service for this key.
        if (config == null) return;
        if (!config.isEnabled()) {
            return;
        }

        if (cacheResult.getSource() == 0) { // not found
            if (config.getMemoryValidTime() > 0) { // if memory valid time is 0, there is no memory cache
                CacheBlob CM = new CacheBlob();
                CM.setData(cacheRequest.getCacheObject());
                CM.setTime((System.currentTimeMillis() / 1000));

                Runtime T = Runtime.getRuntime();
                double free = T.freeMemory();
                double total = T.totalMemory();
                // Percentage of the current heap that is free: 20 MB free of 100 MB gives 20. That
                // is under a limit of 25, so the data goes to disk, or is not kept at all when
                // disk caching is off.
                double percentage = (free / total) * 100;

                if (percentage < config.getFreeMemoryPercentage()) {
                    CM = null;
                    if (config.getDiskValidTime() > 0) {
                        writeCacheFile(cacheRequest.getCacheObject(), cacheKey_cahce);
                    }
                } else {
                    memoryEntries.put(cacheKey_cahce, CM);
                }
            } else if (config.getDiskValidTime() > 0) { // if valid time is 0, there is no disk cache
                writeCacheFile(cacheRequest.getCacheObject(), cacheKey_cahce);
            }
        } else if (cacheResult.getSource() == 1) { // memory
            // Memory valid time needs no check here, since source 1 only arises when it is above
            // 0.
            CacheBlob CM = new CacheBlob();
            CM.setData(cacheRequest.getCacheObject());
            CM.setTime((System.currentTimeMillis() / 1000));

            Runtime T = Runtime.getRuntime();
            double free = T.freeMemory();
            double total = T.totalMemory();
            double percentage = (free / total) * 100;

            if (percentage < config.getFreeMemoryPercentage()) {
                CM = null;
                if (config.getDiskValidTime() > 0) {
                    writeCacheFile(cacheRequest.getCacheObject(), cacheKey_cahce);
                }
            } else {
                memoryEntries.put(cacheKey_cahce, CM);
            }
        } else if (cacheResult.getSource() == 2) { // file
            // The old file name is rebuilt from the maps before they change; a failed delete is
            // only logged.
            String fileName = cacheRoot + fileIndexes.get(cacheKey_cahce)
                    + "_" + timestamps.get(cacheKey_cahce) + ".cah";

            if (new File(fileName).delete()) {
                log.debug("Delete cache file : " + fileName);
            } else {
                log.debug("Failed delete cache file : " + fileName);
            }

            if (config.getMemoryValidTime() > 0) {
                CacheBlob CM = new CacheBlob();
                CM.setData(cacheRequest.getCacheObject());
                CM.setTime((System.currentTimeMillis() / 1000));

                Runtime T = Runtime.getRuntime();
                double free = T.freeMemory();
                double total = T.totalMemory();
                double percentage = (free / total) * 100;

                if (percentage < config.getFreeMemoryPercentage()) {
                    CM = null;
                    // This write replaces the old counter and seconds in the maps.
                    writeCacheFile(cacheRequest.getCacheObject(), cacheKey_cahce);
                } else {
                    memoryEntries.put(cacheKey_cahce, CM);
                    // Drops the disk entry so the key no longer points at the deleted file.
                    timestamps.remove(cacheKey_cahce);
                    fileIndexes.remove(cacheKey_cahce);
                }
            } else {
                // Disk valid time is above 0 here, since source 2 is only set in that case.
                writeCacheFile(cacheRequest.getCacheObject(), cacheKey_cahce);
            }
        }
    }

    /**
     * Removes every entry whose key starts with the request key, turning a CacheException into a
     * ServerException with the same code.
     */
    public void removeCache(CacheRequest cacheRequest)
            throws ServerException {
        try {
            removeEntriesWithPrefix(cacheRequest.getCacheKey());
        } catch (CacheException err) {
            String msg = err.getMessage();
            throw new ServerException(err.getCode(), "OZCacheManager", msg);
        }
    }

    /**
     * Memory entries are dropped by prefix, and disk entries also lose their file, any further
     * file named inside it and their temp value. Because matching is by prefix, key report removes
     * report, report/a and reportX alike.
     */
    public synchronized void removeEntriesWithPrefix(String key)
            throws CacheException {
        String keyPrefix = key;

        Enumeration enumeration = memoryEntries.keys();
        String tmpKey_inner = "";
        while (enumeration.hasMoreElements()) {
            tmpKey_inner = (String) enumeration.nextElement();
            if (tmpKey_inner.startsWith(keyPrefix)) {
                memoryEntries.remove(tmpKey_inner);
            }
        }

        enumeration = timestamps.keys();
        tmpKey_inner = "";
        while (enumeration.hasMoreElements()) {
            tmpKey_inner = (String) enumeration.nextElement();
            if (tmpKey_inner.startsWith(keyPrefix)) {
                File f_inner = new File(cacheRoot + fileIndexes.get(tmpKey_inner)
                        + "_" + timestamps.get(tmpKey_inner) + ".cah");
                OZDataInputStream odis = null;
                try {
                    odis = new OZDataInputStream(new FileInputStream(f_inner));
                    int dataVer = odis.readInt();
                    // any other version carries the name of an extra file to delete
                    if (dataVer != 32) {
                        int offset = odis.readInt();
                        String delFileName = odis.readUTF2();
                        File delFile = new File(delFileName);
                        if (delFile.exists()) delFile.delete();
                    }
                } catch (FileNotFoundException e) {
                    log.error("Cannot find " + f_inner.getName());
                    // Throwing here leaves this key's map entries and any later matching keys in
                    // place, while other read errors are only logged and removal continues.
                    throw new CacheException(10301006,
                            "Cache file is not found: " + f_inner.getName());
                } catch (IOException e) {
                    log.error("Cannot read from " + f_inner.getName());
                } finally {
                    try {
                        if (odis != null) odis.close();
                    } catch (IOException e) {
                        log.error("Failed to close OZDataInputStream: " + f_inner.getName());
                    }
                }
                // Deleted whether or not its header could be read.
                f_inner.delete();

                timestamps.remove(tmpKey_inner);
                fileIndexes.remove(tmpKey_inner);
                tempValues.remove(tmpKey_inner);
            }
        }
    }

}
