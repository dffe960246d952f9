/*
 * Maps a report source, data name and parameter set to files below a root directory, and reads and
 * writes those files. Parameters are sorted into a text key. The source/data key plus that key is
 * hashed into a hex string, two characters of which pick a two-level subdirectory. File names
 * start with the hash, followed by a sequence number, the source/data key and a timestamp. Lookups
 * list a subdirectory and keep names that have the hash prefix and contain the source/data key.
 * Parameters are compared either through sdmNameCodec or through the OZParam data set inside a
 * read module. Reads skip files whose second-truncated modified time is not newer than the
 * caller's.
 */
package oz.framework.schedule;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.dm.Parameter;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCBatchSetList;
import oz.dm.hc.HCDataModule;
import oz.dm.hc.HCDataModuleFactory;
import oz.dm.hc.HCField;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataModuleFactory;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.log.OZLogManager;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 
 * <p>OZSchedule</p>
 * <p>기능 리스트<br>
 *   	1) SdmFile 에 대해 컨트롤할 수 있는 라이브러리 함수 제공<br>
 *      2) SdmFile 에 대해 Read/Write
 *    </p>
 */
public class ScheduledDataStore {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".UserScheduledData");
	
    /**
     * Root directory without a trailing slash; most paths below are built as sdm_home + "/" +
     * relative path.
     */
    protected String sdm_home;
    
    /**
     * Timestamp pattern appended to new file names.
     */
    private SimpleDateFormat dateFormat = null;
    private SdmReader sdmNameCodec      = null;
                                                           
	// Constructor
    public ScheduledDataStore(String sdm_path){
    	// Only one trailing slash is removed; for example, "/data/sdm/" becomes "/data/sdm".
    	if (sdm_path.endsWith("/"))
    		this.sdm_home = sdm_path.substring(0, sdm_path.length()-1);
    	else
    		this.sdm_home = sdm_path;    	
    	    	
    	dateFormat   = new SimpleDateFormat("yyMMddHHmmss");
    	sdmNameCodec = new SdmReader();
    }
    
    /**
     * sourceName, dataName, parameterKey를 조합하여 HashKey를 생성한다.
     */
    protected String makeHashCode(String sourceName, String dataName, String parameterKey) {
    	String        key      = buildHashInput(sourceName, dataName, parameterKey);
    	int           hashcode = 0;
	    int           hashcode2 = 0;
	    byte          ch []        = null;
	    
	    // The bytes come from the platform default charset.
	    ch = key.getBytes();
    	
		for (int i = 0; i < ch.length; i++) {
		    // Both hashes compute h*33 + b with int wrap-around. For a byte b, b >> 8 is 0 when b
		    // is in 0..127 and -1 when b is negative. So hashcode stays 0 for an all-ASCII key,
		    // and only bytes of 0x80 and above change it.
		    hashcode = (hashcode << 5) + hashcode + (ch[i] >> 8);
		    hashcode2 = (hashcode2 << 5) + hashcode2  + ch[i];
		}
		
		// A zero first part is written as eight zeros. For an ASCII key the result is therefore
		// "00000000" followed by the hex of hashcode2, for example "000000001a2b3c4d".
		return (( hashcode == 0 ? "00000000" : Integer.toHexString(hashcode))
		         +Integer.toHexString(hashcode2));
    }    
    
    /**
     * HashKey를 조합하여 Filepath로 사용할 수 있도록 변환한다.
     */
    public String toDirectoryPath(String hashcode) {    
    	char[] c = hashcode.toCharArray();
    	StringBuffer buffer = new StringBuffer();
    	// Takes characters 0 and 8, so "000000001a2b3c4d" becomes "0/1/". The trailing slash
    	// matters because listSdmFiles appends names directly to this path.
    	buffer.append( c[0] + "/" );
    	buffer.append( c[8] + "/" );
    	return buffer.toString();    	
    }
    
    /**
     * SDM Directory를 생성한다.
     */
    public boolean createDirectory(String directory) {
    	// mkdirs returns false when the directory already exists, so false does not by itself mean
    	// failure.
    	String dir = sdm_home+"/"+directory;
    	dir = PathNormalizer.normalize(dir);
    	File f = new File(dir);
    	return f.mkdirs();
    }
    
    /**
     * SdmFileName을 생성한다.
     */
    public String newSdmFileName(String fileNamePrefix, String dirPath, String sourceName, String dataName
    , Parameter[] parameters)
    throws ScheduledDataException {
    	// Candidates are the files in dirPath that start with the hash prefix and contain the
    	// source/data key, in descending name order.
    	String key          = buildDirKey(sourceName,dataName);    	    	    	
    	Vector files        = listSdmFiles(dirPath, fileNamePrefix, key);    	
    	int match     = 0;
    	int   i       = 0,
    	      j       = 0;
    	String   sdmFileName = "";
    	// Cleared for each candidate file, so a match from an earlier file does not carry into
    	// later ones.
    	boolean[] paramMatch = new boolean[parameters.length];
    	
    	sdmFileName = "";
    	
    	for (i = 0; i<files.size(); i++) {    		
    		sdmFileName = (String)files.elementAt(i);   
    		// The parameters recorded for this candidate, as read by sdmNameCodec from the store
    		// root and the slash-prefixed relative name.
    		Parameter[] params = sdmNameCodec.readParameters(this.sdm_home, sdmFileName);             

    		paramMatch = new boolean[parameters.length];
    		// A requested parameter counts as matched when a stored one with the same name has an
    		// equal value; if several stored ones share the name, the last one decides. Stored
    		// parameters with no requested counterpart are ignored.
    		for (j=0; j<parameters.length;j++) {
    			for (int k=0; k<params.length; k++) {
    				if (parameters[j].name.equals(params[k].name))
    					paramMatch[j]= parameters[j].value.equals(params[k].value);    				
    			}
    		}
    		// With no requested parameters this stays true, so the first candidate is reused.
    		boolean allMatch = true;
    		for (j=0; j<paramMatch.length; j++){
    			if (!paramMatch[j]) allMatch = false;
    		}
    		if (allMatch) {
    			match = 1;
    			break;
    		}
    	}
		       
        if (match == 1) {
        	// Candidates have the form "/" + dirPath + name, so dropping dirPath.length()+1
        	// characters leaves the bare name; for example, "/0/1/f.sdm" with dirPath "0/1/" gives
        	// "f.sdm".
        	sdmFileName = sdmFileName.substring(dirPath.length()+1);
        	return sdmFileName;
        	
        } else {
        	// New names follow prefix_sequence_key_yyMMddHHmmss.sdm; for example, a hash, sequence
        	// 3 and key "[r]d" give "<hash>_3_[r]d_<timestamp>.sdm".
        	StringBuffer buffer = new StringBuffer(fileNamePrefix+"_");
        	buffer.append(nextSequenceNumber(dirPath, fileNamePrefix)+"_");
        	buffer.append(key + "_");
        	buffer.append(dateFormat.format(new Date()));
        	buffer.append(".sdm");
        	return buffer.toString();
        }        
	}       
    
    /**
     * hascode, key를 가지고 해당 SdmFile 을 가져온다.
     */
    public Vector findSdmFiles(String sourceName, String dataName, String parameterKey) {
    	// Uses the same hash, directory and key derivation as writing, so files written for the
    	// same source, data name and parameter key are listed here.
    	String  hashcode   = makeHashCode(sourceName, dataName, parameterKey);
    	String  directory  = toDirectoryPath(hashcode);
    	String  key        = buildDirKey(sourceName, dataName);
    	return listSdmFiles(directory, hashcode, key);
    }
    
    /**
     * SdmFile 을 Write 한다.
     */
    public boolean writeFile(String fileName, byte[] data) {
		FileOutputStream outFile = null;
		boolean result = false;
		try {
			// FileOutputStream truncates an existing file, so writing to the same name replaces
			// its content. Names passed by the manager already begin with a slash.
			outFile = new FileOutputStream(sdm_home + "/" + fileName);
			outFile.write(data);
			result = true;
		} catch (Exception e){
			cat.error("can't write SDM file:", e);
		} finally {
			if (outFile != null) {
				try {
					outFile.close();
				} catch(Exception e){
					cat.error("can't close SDM file:", e);
				}
			}
		}

		return result;
	}
    
    /**
     * SdmFile 을 Read 한다.
     */
	public IDataModule readDataModule(String fileName, long[] lastModifiedTime) 
	throws ScheduledDataException {	
		OZDataInputStream in = null;
		try {
		    
		    File f=new File(sdm_home+fileName);
		    // Truncated to whole seconds, so 1234567 ms becomes 1234000 and comparisons work at
		    // one-second resolution.
		    long lastModified= (f.lastModified()/1000)*1000;


			// When the file is not newer than what the caller has seen, nothing is read. A missing
			// file has time 0, so with a caller time of 0 this returns null instead of throwing.
			if (lastModifiedTime[0] >= lastModified) { 
				return null;
			}
			// Stored before the read, so the caller's time is advanced even if reading then fails.
			lastModifiedTime[0] = lastModified;
		    in = new OZDataInputStream(new BufferedInputStream(new FileInputStream(sdm_home+fileName)));
    		IDataModule idm = IDataModuleFactory.GetInstance(1);
    		idm.Read(in);
		
    		return idm;
		} catch (FileNotFoundException fne) {
			String msg = "can't found " + fileName;
			throw new ScheduledDataException(15001004, msg);
		} catch (IOException ioe) {
			throw new ScheduledDataException(15001005, ioe.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					cat.error("can't close SDM file:", e);
				}
			}
		}
	}
    
    /**
     * SdmFile 내의 Parameter 와 Parameter[] 를 비교한다.
     */
    public boolean matchesParameters(IDataModule sdmFile, Parameter[] parameters) { 
    	boolean matches         = false; 

    	try {
			// The module is converted into an HC module so that its OZParam set list can be walked
			// batch by batch.
			HCDataModule     dm        = HCDataModuleFactory.GetInstance(1);
			ConvertI2HC      cvt = new ConvertI2HC(sdmFile, dm);
			       
			cvt.Transe();
			dm.InitBatchReportStream(sdmFile);

			HCBatchSetList   batches   = (HCBatchSetList)dm.getSetList("OZParam");
			batches.init();
			HCAbstractDataSet hcSet;
			HCField     []    paramF; 
			int               i;
			boolean     []    paramMatches;
			int               n         = 0;
			
			// GetDataSet takes the running index n, which advances once per batch.
			while (batches.next()) {			  
			  hcSet = batches.GetDataSet(n++);
				
			  // Sets that are not set, or whose field count differs from the number of parameters,
			  // are skipped and leave the result unchanged.
			  if (hcSet.GetIsSet() == false) { 
					continue;
				}

				hcSet.first();

				paramF = hcSet.getFields();
				
				if (parameters.length != paramF.length) {
					continue;
				}
				
				paramMatches = new boolean [paramF.length];
				
				// Each row overwrites the flags, so when there are several rows the last row
				// decides; a null field compares as the empty string.
				while (hcSet.next()) {
				  for (i = 0; i < paramF.length; i++) { 
				  	for (int j=0; j<parameters.length;j++){
				  		if (paramF[i].getFieldName().equals(parameters[j].name)) paramMatches[i]= parameters[j].value.equals((paramF[i].isNull()) ? ("") : (paramF[i].getString()));
				  	}	
				  }
				  
				}		
				
				hcSet.first();	
				
		  		// Each examined set replaces the result, so the last set that passed the checks
		  		// decides. A field with no parameter of the same name leaves its flag false and
		  		// fails the match.
		  		matches = true;
		  				
				for (i = 0; i < paramMatches.length; i++) {
					if (paramMatches[i] == false) {
					    matches = false;
					} 
				}
			}		
		} catch (IOException e) {
			cat.error("checkParameters(): ", e);
		} catch (Exception e1) {
			cat.error("checkParameters(): ", e1);
			e1.printStackTrace();
    	}     

    	return matches;
    }      
        
    /**
     * Parameter Array를 기초로 Parameter Key를 생성한다.
     */
    public synchronized String buildParameterKey(oz.dm.Parameter[] parameters) {
    	// Scratch holder for the swap: the Parameter objects stay in place and only their name and
    	// value fields are exchanged.
    	oz.dm.Parameter temp    = new oz.dm.Parameter();
    	StringBuffer paramBuffer = new StringBuffer("Parameter");
    	
    	// Sorts the caller's array in place, ascending by name. For example, b=2, a=1 becomes a=1,
    	// b=2 and gives the key "Parameter[a=1][b=2]"; an empty array gives "Parameter".
    	for (int j=0; j<parameters.length-1; j++) {
			for (int i=j; i<parameters.length; i++) {
				if (parameters[j].name.compareTo(parameters[i].name)>0){					
					temp.name = parameters[j].name;
					temp.value = parameters[j].value;
					parameters[j].name = parameters[i].name;
					parameters[j].value = parameters[i].value;
					parameters[i].name   = temp.name; 
					parameters[i].value   = temp.value;
				}				
			}		
		}
    	
		for (int i=0; i<parameters.length; i++) {
			paramBuffer.append("["+parameters[i].name+"=");
			paramBuffer.append(parameters[i].value+"]");
		}	
		
		return paramBuffer.toString();
    }
    
    /**
     * SDM Files 에 대한 정렬된 Vector 를 생성한다.
     */
    private Vector listSdmFiles(String directory, String fileNamePrefix, String key) {    	
     	String[] fileNames = null;
     	String   temp;
     	Vector   list      = new Vector();
     	Vector   filtered  = new Vector();    	
     	File dir = new File(sdm_home + "/" + directory);
    	
    	fileNames = dir.list();
 	    // dir.list returns null when the directory does not exist or cannot be read, and that case
 	    // yields an empty list.
 	    if (fileNames == null) {
 	    	return new Vector();
 	    }    	
    	
    	// Sorts in descending lexical order.
    	for (int j=0; j<fileNames.length-1; j++) {
			for (int i=j+1; i<fileNames.length; i++) {
				if (fileNames[j].compareTo(fileNames[i])<0){					
					temp = fileNames[j];
					fileNames[j] = fileNames[i];
					fileNames[i] = temp;									
				}				
			}		
		}    		
    	
    	for (int i=0; i<fileNames.length; i++) {
    		if (fileNames[i].startsWith(fileNamePrefix)) {
    			list.add(fileNames[i]);
    		}
    	}   
    	
    	for (int i=0; i<list.size(); i++) {
    		temp = (String)list.elementAt(i);    		
    		// The key is looked for after the start of the name. Matches are returned as "/" +
    		// directory + name, so directory is expected to end with a slash.
    		if (temp.indexOf(key) > 0)
    			filtered.add("/" + directory + temp);
    	}
    	list.removeAllElements();
    	
    	return filtered;
    }
    
    /**
     * HashKey 생성에 사용할 문자열을 얻는다.
     */
    private String buildHashInput(String sourceName,String dataName,String parameterKey) {
        // The hash input is the source/data key followed by the parameter key, for example
        // "[r_a.ozr]d" + "Parameter[x=1]".
        StringBuffer hashBuffer = new StringBuffer();
        hashBuffer.append(buildDirKey(sourceName,dataName));
        hashBuffer.append(parameterKey);                
        return hashBuffer.toString();
    }    
    
    /**
     * 다음 Sequence를 가져온다.
     */
    private int nextSequenceNumber(String directory, String sdmFileNamePrefix) {
        String[] fileNames = null;
        int i          = 0;
        int seq        = 0;
        String   prefix  = sdmFileNamePrefix + "_";
        
        File dir = new File(sdm_home + "/" + directory);
        // Names come in descending order, so the first one with the prefix is taken as the highest
        // and its number plus one is returned.
        fileNames = sortedFileNames(dir);

        if (fileNames != null) {
        	for (i = 0; i < fileNames.length; i++) {
        		// Example: "abc_4_[r]d_<timestamp>.sdm" gives 5. No match, no directory, or an
        		// unparseable number (read as -1) gives 0.
        		if (fileNames[i].startsWith(prefix)) 
        			return parseSequenceNumber(fileNames[i], prefix) + 1;
        	}
        }
        return seq;
    }
    
    
    /**
     * 파일명으로부터 Sequence 값을 얻는다. 얻을 수 없으면 -1을 리턴한다.
     */
    private int parseSequenceNumber(String fileName, String sdmFileNamePrefix) {
            int seq = -1;
            // Reads the text after the prefix up to the next underscore; for example, prefix
            // "abc_" and "abc_12_[r]d" give 12. A missing underscore or non-numeric text gives -1.
            String sequnceNumber = ((fileName.substring(sdmFileNamePrefix.length())));
            int end = sequnceNumber.indexOf("_");
            if (end > -1) {
                try {
                    seq = Integer.parseInt(sequnceNumber.substring(0,end));
                } catch (Exception e) {}
            }
            return seq;
    }
    
    /**
     * 입력받은 매개변수를 [@@@@_@@@@_@@@@...] 형태로 변환한다.
     */
    private String toBracketedPath(String sourcePath) {  
    	StringBuffer bacedPath = new StringBuffer("[");
    	String o;
    	
    	// Empty tokens are skipped, so "/reports/sales/a.ozr" becomes "[reports_sales_a.ozr]" and
    	// "" becomes "[]".
    	StringTokenizer st = new StringTokenizer(sourcePath, "/");    
    	while (st.hasMoreTokens()) {
    		bacedPath.append(st.nextToken() + "_");
    	}
    	o = bacedPath.toString();

    	if (o.toString().endsWith("_"))
    		o=o.substring(0, o.length() - 1);
    	
    	o=o+"]";
    	
    	return o;
    }
    
    /**
     * 입력된 데이터명에서 .odi를 자른다.
     */
    private String stripOdiExtension(String dataName) {
		int point = dataName.lastIndexOf(".");
		String result = "";

		// Only a final ".odi" is removed, in any case: "data.ODI" gives "data" and "data.xml"
		// stays as it is. A name with no dot gives an empty string.
		if (point > -1) {
			if (dataName.substring(point).equalsIgnoreCase(".odi")) {
				result = dataName.substring(0, point);
			} else {
				result = dataName;
			}
		}
		return result;
    }    
    
    /**
     * Key를 구한다.
     */
    private String buildDirKey(String sourceName, String dataName) {    	    	
           	
    	// Example: "/r/a.ozr" and "d.odi" give "[r_a.ozr]d". The result is used in file names and
    	// as the filter in listSdmFiles.
    	return toBracketedPath(sourceName)+stripOdiExtension(dataName);     
    }  
    
    
    private String[] sortedFileNames(File dir) {
       	String[] fileNames = dir.list();
    	String   temp      = "";
    	 
    	
 	    // Uses the same descending sort as listSdmFiles, and returns null when the directory
 	    // cannot be listed.
 	    if (fileNames != null) {
 	        for (int j=0; j<fileNames.length-1; j++) {
   				for (int i=j+1;i<fileNames.length; i++) {
   					if (fileNames[j]. compareTo(fileNames[i])<0){  					
   						temp=fileNames[j]; 
   						fileNames[j]=fileNames[i];  
   						fileNames[i]=temp;  
   					}
   				}
   		    }
	   	} else {
	   		return null;
	   	}
	    return fileNames;
  }
 
}
