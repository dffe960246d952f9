/*
 * Stores scheduled data modules on disk, one file per report source, data name and parameter set,
 * and finds them again. A lazily created singleton reads its settings once, from the schedule
 * configuration file or, in bare stand-alone mode, from built-in defaults. It then passes path
 * building, naming and file I/O to a ScheduledDataStore rooted at the resolved directory. Reads
 * and writes go through OZSemaphore instances obtained by a slash-prefixed file name, with a limit
 * taken from the configuration. Lookups cache the file found for each source, data and parameter
 * key, and every lookup logs running timing statistics.
 */
package oz.framework.schedule;

import com.ralreto.log4oz.OZLog;
import com.ralreto.util.OZSemaphore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oz.dm.Parameter;
import oz.dm.intermediate.IDataModule;
import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ServerException;
import oz.server.ServerException2;
import oz.server.StringHelper;
import oz.util.SortProperties;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 
 * <p>Class: ScheduledDataManager</p>
 * <p>OZSchedule</p>
 * <p>기능 리스트<br>
 *    	1) Report 파일을 파라미터별로 하나씩 저장
 *    	2) 저장된 파일을 읽어서 OZParam 으로 파라미터 값을 비교하여 record set 을 보내줌.
 *    	3) SDM File Store의 매니저 역할 (Interface) 
 *      4) 설정(configure) 데이타를 읽는다.
 *    </p>
 *    
 * <p>[설정 파일]<br>
 *    	1) use_scheduled_data : SDM 사용유무 설정 flag true/false<br>
 *      2) datamodule_path    : SDM 저장경로<br>
 *      3) max_concurrent_process_per_sdm : SDM 파일에 한꺼번에 접근할 수 있는 최대 사용자 수<br>
 *    </p>
 */
public class ScheduledDataManager {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".SDMManager");

    //  config file의 값                                       
    private final String useScheduledDataKey   = "use_scheduled_data",	// use_scheduled_data
                         dataModulePathKey     = "datamodule_path",	// datamodule_path
                         maxConcurrentKey      = "max_concurrent_process_per_sdm";	// max_concurrent_process_per_sdm

    /**
     * Fallback used when max_concurrent_process_per_sdm is missing, is not an integer or is not
     * positive.
     */
    private final String defaultMaxConcurrent  = "10";
    
    private int maxConcurrentProcess;
    
    //  변수명
    private boolean useScheduledData = false;   
    /**
     * These are placeholders until loadProperties runs. After that, realDmPath holds the
     * configured path with %OZ_HOME% unexpanded and sdmPath holds the expanded path, both with
     * forward slashes.
     */
    private String realDmPath ="REAL_DM_PATH";
    private String sdmPath="SDM_PATH";
    private String configFileName = "./";
    private static ScheduledDataManager instance = null;
    /**
     * Null until the constructor finishes; every file operation below dereferences it.
     */
    private ScheduledDataStore      store = null;
    
    /**
     * 파일 검색 및 시간 체크를 빨리하기 위함
     */
    private Hashtable fileNameCache = new Hashtable();
   
    // Constructor
    public synchronized static ScheduledDataManager getInstance() throws ServerException{
        // Runs under the class lock, so concurrent first calls build only one instance; if the
        // constructor throws, instance stays null and the next call retries.
        if (instance == null){
            instance = new ScheduledDataManager();
        }
        return instance;
    }    

    //Private Constructor                                                                    
    private ScheduledDataManager() throws ServerException {            
        try {
        	SortProperties properties = new SortProperties();
            // Bare stand-alone mode reads no file; it uses an in-memory configuration that turns
            // scheduled data off and puts the directory at %OZ_HOME%/scheduled_data.
            if (OZServer.isBareStandAlone) {
            	BufferedReader re = new BufferedReader(new StringReader(useScheduledDataKey+"=false\n"+dataModulePathKey+"=%OZ_HOME%/scheduled_data\n"));
            	properties.load(re);
            } else {
            	configFileName = PathProperties.getInstance().getScheduleConfigureFileName();            	
            	properties.load(new BufferedInputStream(new FileInputStream(configFileName)));       
            }
            
            // loadProperties must run before the store is created, because it sets sdmPath, which
            // the store takes as its root.
            loadProperties(properties);               
            store = new ScheduledDataStore(sdmPath);
        } catch (ServerException2 e) {
            throw new ServerException(e.getErrorCode(), "", e.getMessage());
        } catch (FileNotFoundException e) {
        	throw new ServerException(15001001, "", "Can't find property file; "+ e.getMessage(), e); 
        } catch (IOException e) {
        	throw new ServerException(15001002, "", "Failed read the property file; "+ e.getMessage(), e);
        } 
    }
    
    /**
     * useScheduledData(설정 파일에서 설정한 use_scheduled_data 값)을 리턴한다.
     */
    public boolean isUseScheduledData(){
        return this.useScheduledData;
    }
    
    /**
     * ScheduledData가 저장되는 실(제) 경로를 리턴한디. 
     */
    public String getSdmPath(){
        return sdmPath;
    }
    
       
    /**
     * SdmDirectory 생성
     */
    public boolean createSdmDirectory(String str){    	      	
    	// The path is relative to the store root. File.mkdirs returns false when the directory
    	// already exists as well as when creation fails.
    	return store.createDirectory(str);
    }            
    
    
    /**
     * 각 SdmFiles 에 대해, Paramter별로 구분된 리포트 데이타를 저장한다.
     * @param sourceName Report Designer File
     * @param dataName DataSource
     * @param params parameter values
     * @return 성공하면 true, 실패하면 false
     * @throws ScheduledDataException
     */
    public boolean writeDataModule(String sourceName, String dataName, Parameter[] params, byte[] bytesData)
    throws ScheduledDataException {
    	// buildParameterKey sorts the caller's params in place by name, so the key, the hash and
    	// the later matching do not depend on argument order.
    	String paramKey     = store.buildParameterKey(params);    	
    	String hashcode     = store.makeHashCode(sourceName,dataName,paramKey);
    	// Shadows the field; this is the two-level subdirectory taken from the hash, such as
    	// "0/1/".
    	String sdmPath      = store.toDirectoryPath(hashcode);
    	String fname        = "" ;
    	
    	
    	// The result is ignored; false here can simply mean the directory already exists.
    	store.createDirectory(sdmPath);
    	// Yields either the name of an existing file with the same parameters, which is then
    	// overwritten, or a new sequenced name.
    	fname = store.newSdmFileName(hashcode, sdmPath, sourceName,dataName,params);
    	cat.debug("write ScheduledDataModule :"+fname);
    	return writeFile(sdmPath+fname, bytesData);        
    }          
    
    /**
     * SdmFile 을 Write 한다.
     */
    public boolean writeFile(String fileName, byte[] data) {    	                
        boolean result = false;
        
    	// Adds a leading slash so that writers and readDataModule pass the same string to
    	// OZSemaphore.getInstance for one file.
    	if (!fileName.startsWith("/")) fileName="/"+fileName;
    	    	
    	OZSemaphore ozs = OZSemaphore.getInstance(fileName);
    	
    	// Released in finally, so the semaphore is given back even if the store call throws.
    	ozs.lock();
    	try {
    		result=store.writeFile(fileName,data);
    	} finally {
    		ozs.unlock();
    	}
    	    	    	
    	return result;
    }    
    
    
    
    /**
     * 저장된 DM 검색 시 사용
     * @param parameters
     * @return 찾은 DataModule, 없으면 null
     * @throws ScheduledDataException
     */
    public IDataModule findDataModule(String sourceName, String dataName, Parameter[] parameters)
    throws ScheduledDataException {
        String    fname     = "";
        long start;
        long end;
    	
    	start = System.currentTimeMillis();
    	    	
    	String paramKey = store.buildParameterKey(parameters);
    	// The cache key. For example, "/r/a.ozr", "d.odi" and the key "Parameter[x=1]" give
    	// "/r/a.ozr/d.odiParameter[x=1]".
    	String hKey = sourceName+"/"+dataName+paramKey;
    	IDataModule dm=null;
    	Object lockObject = null;
    	
    	// The whole search runs under this lock, including file reads, so concurrent lookups wait
    	// for one another and a key is searched and cached by one thread at a time.
    	synchronized(fileNameCache) {
    		fname = (String)fileNameCache.get(hKey);
    		
    		if (fname == null){
    			cat.debug("Searching SDM file : "+hKey);
    			// Candidates share the hash prefix and the source/data key. They are tried in
    			// descending name order, and the first whose stored OZParam values match wins.
    			Vector files = store.findSdmFiles(sourceName, dataName, paramKey);
    			
    			for (Iterator iter=files.iterator();iter.hasNext();) {
    				String file = (String)iter.next();   
					// A fresh zero time forces readDataModule to load the file; it returns null
					// only when the file's time is not after zero, as for a missing file.
					long[] lastModifiedTime = new long[]{0};
					cat.debug("Read :"+file);
					dm= readDataModule(file, lastModifiedTime);
					if (dm != null) {						
						if (store.matchesParameters(dm, parameters)){
							fname = file;
							fileNameCache.put(hKey, fname);
							cat.debug("Found SDM file : "+fname);    
							break;
						} else {
							// A module that was read but does not match is dropped so it is not
							// returned.
							dm=null;
						}					
					}
				}
    			
			} else {
				cat.debug("Got "+dataName+"'(s) SDM file name from the hash table");
    		}
    	}
    	
    	// Reached on a cache hit, where nothing was read inside the lock. If the cached file has
    	// since been removed, its modified time reads as 0 and readDataModule returns null.
    	if (fname != null && dm == null) {
    		dm= readDataModule(fname, new long[] {0});
    	}
    	
    	if (dm != null) cat.debug("Hit ScheduledDataModule");
    	
    	end = System.currentTimeMillis();
    	cat.debug(formatReadStats(start, end));
    	
    	return dm;
    }  
	// SDM 상태 통계
	private static long readCount = 0;
	/**
	 * These statistics are static, shared by all instances, and changed only inside the
	 * synchronized formatReadStats.
	 */
	private static long totalReadTime = 0;
	/**
	 * Start at opposite extremes so the first sample sets both the maximum and the minimum.
	 */
	private static long maxReadTime = Long.MIN_VALUE;
	private static long minReadTime = Long.MAX_VALUE;
	/**
	 * Example: reads of 5 ms and 15 ms give an average of 20/2 = 10 (integer division) and a max
	 * diff of 15 - 5 = 10.
	 */
	private static synchronized String formatReadStats(long start, long end) {
		long readTime = end - start;
		maxReadTime = Math.max(maxReadTime, readTime);
		minReadTime = Math.min(minReadTime, readTime);
		totalReadTime += readTime;
		readCount++;

		StringBuffer msg = new StringBuffer();

		msg.append("SDM read speed : " + readTime);
		msg.append(", average : " + (totalReadTime / readCount) + "/" + readCount
			+ " request");
		msg.append(", max diff : " + (maxReadTime - minReadTime));

		return msg.toString();
	}
    /**
     * 저장된 DM 등을 Read 시 사용 
     * @return 읽은 DataModule, 파일이 변경되지 않았으면 null
     * @throws ScheduledDataException
     */
	public IDataModule readDataModule(String fileName, long[] lastModifiedTime) 
	throws ScheduledDataException {	
		IDataModule result = null;
		
        // Uses the same slash normalization as writeFile, so both sides obtain the semaphore by
        // the same name for a file.
        if (!fileName.startsWith("/")) fileName="/"+fileName;
       	Object lockObject=null;
    	
    	OZSemaphore ozs = OZSemaphore.getInstance(fileName);
    	
    	// Readers use acquire/release and writers use lock/unlock on the instance obtained for the
    	// same name. The limit comes from max_concurrent_process_per_sdm through loadProperties.
    	ozs.acquire();
    	try {
    		// lastModifiedTime is in/out: the store returns null without reading when the file is
    		// not newer than element 0, and otherwise writes the file time there.
    		result=store.readDataModule(fileName,lastModifiedTime);
    	} finally {
    		ozs.release();
    	}
    	
		return result;
    	
	}    
	
    
    /**
     * Reads in the properties file and initializes parameters.
     * 
     * @param properties the properties file to read.
     * 
     * @throws ServerException2 if there is a problem.
     */
    public void loadProperties(SortProperties properties) throws ServerException2 {
    	String paramValue, tempPath, maxConcurrent;
    	StringHelper sh=StringHelper.getInstance();
    	
    	// A missing key means false; any value that StringHelper does not accept as a boolean
    	// string fails with 14001002.
    	paramValue=properties.getProperty(useScheduledDataKey, "false");
        if (sh.isBooleanString(paramValue))
            useScheduledData = paramValue.equalsIgnoreCase("true");
        else throw new ServerException2(14001002, paramValue + " is incorrect value.");  
    	
    	// The configured text is kept as realDmPath with %OZ_HOME% unexpanded, while sdmPath gets
    	// the expanded form; both have their backslashes turned into forward slashes.
    	tempPath = properties.getProperty(dataModulePathKey, "%OZ_HOME%/scheduled_data");    	
    	paramValue=PathProperties.getInstance().replaceOZHOME(tempPath);
    	
		realDmPath = sh.replaceAll(tempPath.trim(), "\\", "/");    	
		sdmPath = sh.replaceAll(paramValue.trim(), "\\", "/");
		
        // In bare stand-alone mode the directory is neither checked nor created.
        if (!OZServer.isBareStandAlone) {
    	    	
        	File f=new File(PathNormalizer.normalize(sdmPath));
    		if (!f.exists()) {		
    			// If the missing directory cannot be created, start-up stops with 15001000.
    			if (!f.mkdirs()) {
    				String err="can not create ScheduledData :"+sdmPath;
    				cat.debug(err);
    				throw new ServerException2(15001000,err);
    			}
    			cat.debug("ScheduledData file directory: '"+sdmPath+"' not exist. create it.");					
    		}
        }
	
		maxConcurrent = properties.getProperty(maxConcurrentKey, defaultMaxConcurrent);
		
		int intMax;
		// Examples: "25" gives 25, while "abc", "0" or "-3" all fall back to 10.
		try {
		    intMax = Integer.parseInt(maxConcurrent);
		} catch (NumberFormatException nfe){
		    String err="Value of "+ maxConcurrentKey+" is illegal. ("+maxConcurrent+")"+" Default value will be applied.";
		    cat.debug(err);
		    intMax = Integer.parseInt(defaultMaxConcurrent);
		}
		
		if (intMax <=0 ){
		    String err="Value of "+maxConcurrentKey+" must be positive. ("+maxConcurrent+")"+" Default value will be applied.";
		    cat.debug(err);
		    intMax = Integer.parseInt(defaultMaxConcurrent);
		    
		}
		
		maxConcurrentProcess = intMax;
	
		// A static setting on OZSemaphore, so it is not tied to this manager instance.
		OZSemaphore.setMaxConcurrentProcess(maxConcurrentProcess);
    }
    
    /**
     * Only drops the static reference. Callers already holding the old manager keep using it, and
     * the next getInstance builds a new one and rereads the configuration.
     */
    public void clearInstance() {
    	ScheduledDataManager.instance = null;
    }
}
