/*
 * Loads data-binding settings from a properties file, or from built-in defaults, into static
 * fields that the static getters and a single shared instance expose. The constructor picks the
 * source, and applyProperties parses and clamps each key. When both extra image formats are valid,
 * it also registers TIFF reader and writer providers with ImageIO. update re-applies new
 * properties in memory, and save writes the current values back to the stored path. toProperties
 * and save cover only part of the settings.
 */
package oz.framework.config;

import com.ralreto.log4oz.OZLog;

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

import oz.Helper;
import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.ServerException;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class DataBindInfoManager {

    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".DataBindInfo");

    /**
     * Stays null only when a bare stand-alone server has no file; save needs it non-null.
     */
    private String path = null;

    /**
     * All settings are static, so the static getters and the instance getters read whatever
     * applyProperties last wrote.
     */
    private static int fetchSize = 0x1000; // bytes

    private static int firstRow = 0; // row

    private static boolean gcEnabled = false;

    private static int zeroDisplayMode = 0; // default

    private static DataBindInfoManager instance = null;

    private static boolean fileStoreXmlDataSet = false;

    private static String inputFileFormat = "";

    private static String outputFileFormat = "";

    // 1: multi-byte, 2: UTF
    private static int sdmType = 1;

    /**
     * Only the first call's path is used; later calls return the same object until release clears
     * the reference.
     */
    public static synchronized DataBindInfoManager getInstance(String path) throws ServerException {
        if (instance == null) {
            instance = new DataBindInfoManager(path);
        }
        return instance;
    }

    /**
     * Constructor DataBindInfoManager
     *
     * @param path 'log.properties' file path.
     * @throws ServerException
     */
    private DataBindInfoManager(String path) throws ServerException {
        SortProperties prop = null;
        // Bare stand-alone with no file: defaults are used and path stays null, so a later save
        // fails with code 17001001.
        if (OZServer.isBareStandAlone && !new File(path).exists()) {
            prop = loadDefaultProperties();
        } else {
            File file = new File(path);
            this.path = path;
            // Path is kept even if the file is missing, so save can later create it.
            if (file.exists()) {
            	prop = readProperties(path);
            } else {
            	logger.debug("can't find " + path);
                prop = loadDefaultProperties();
            }
        }
        applyProperties(prop);
    }

    public void release() {
        // Clears only the reference; the static settings keep their values until the next
        // applyProperties.
        instance = null;
    }

    /**
     * Applies the data binding settings from the given properties.
     *
     * @param prop
     */
    private void applyProperties(SortProperties prop) {
        int _tmp = 0;

        String str = null;
        //fetch size를 지정하는 부분.
        str = prop.getProperty("ConcurrentFetchSize", "4096");
        try {
            // "100" gives 256 and "8192" gives 8192. A non-number throws and is ignored, leaving
            // the previous value (4096 before any load).
            _tmp = Integer.parseInt(str);
            fetchSize = (_tmp > 256) ? _tmp : 256;
        } catch(Exception ignore) {}

        logger.debug("ConcurrentFetchSize : " + fetchSize +"byte.");

        // fetch first row index.
        str = prop.getProperty("ConcurrentFirstRow", "0");
        try {
            _tmp = Integer.parseInt(str);
            // Negative values clamp to zero, e.g. "-3" gives 0; a non-number keeps the previous
            // value.
            firstRow = (_tmp < 0) ? 0 : _tmp;
        } catch(Exception ignore) {}
        logger.debug("ConcurrentFirstRow : " + firstRow + "row.");

        // system garbage collection
        str = prop.getProperty("gc","false");
        // Any value other than "true", in any case, turns it off.
        gcEnabled = "true".equalsIgnoreCase(str);

        if (gcEnabled) {
            logger.debug("System Garbage Collection : " + gcEnabled);
        }

        // Numeric/Decimal Type zero display mode
        str = prop.getProperty("NumericDecimalDisplayZero", "Default");
        // "TRUE" gives 1, "false" gives 2, and anything else, including "Default", gives 0. The
        // text from zeroDisplayText parses back to the same mode.
        if ("true".equalsIgnoreCase(str)) {  // true
            zeroDisplayMode = 1;
        } else if ("false".equalsIgnoreCase(str)) { // false
            zeroDisplayMode = 2;
        } else { // default
            zeroDisplayMode = 0;
        }
        logger.debug("Numeric/Decimal Type zero display  : " + zeroDisplayText());

        // FileStoreXmlDataSet behavior setting value.
        str = prop.getProperty("FileStoreXmlDataSet", "");
        // Only "new", in any case, enables it; missing or other values disable it.
        fileStoreXmlDataSet = "new".equalsIgnoreCase(str);

        str = prop.getProperty("sdmType","");
        // "UTF" in any case gives 2; a missing key reads as "" and gives 1.
        if(str.equalsIgnoreCase("utf")){
        	sdmType=2;
        }else{
        	sdmType=1;
        }
        // Extra image formats; they take effect only when both are set
        str = prop.getProperty("InputFileFormat","");
        // Substring match, so "bmp,tiff" is accepted. A non-matching value leaves the previous one
        // in place, so an earlier accepted value can still count on update.
        if(str.indexOf("bmp") >= 0 || str.indexOf("tiff") >= 0){
        	inputFileFormat = str;
        }
        str = prop.getProperty("OutputFileFormat","");
        // Only "jpg", ignoring case, is accepted.
        if(str.equalsIgnoreCase("jpg")){
        	outputFileFormat = str;
        }
        
        // Registration runs only when both formats are set; otherwise both are cleared, so a lone
        // format never stays.
        if(!StringUtil2.isNullOrEmpty(inputFileFormat) && !StringUtil2.isNullOrEmpty(outputFileFormat)){
        	// Register the TIFF reader/writer SPIs with ImageIO through reflection
        	try {
        		Class clsIIORegistry = Class.forName("javax.imageio.spi.IIORegistry");

        		// getDefaultInstance takes no arguments and is static, so the class object passed
        		// to invoke serves only as an ignored target.
        		java.lang.reflect.Method instanceMethod = clsIIORegistry.getDeclaredMethod("getDefaultInstance", (Class[]) null);
        		if(instanceMethod != null) {
        			Object reg1 = instanceMethod.invoke(clsIIORegistry);
        			// Providers are loaded by name; if they are not on the classpath, the
        			// exception is caught below and the formats stay set.
        			Object tiffWriterSPI = Class.forName("com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriterSpi").newInstance();
        			Object tiffReaderSPI = Class.forName("com.sun.media.imageioimpl.plugins.tiff.TIFFImageReaderSpi").newInstance();
        			// registerServiceProvider is declared on the registry's superclass
        			java.lang.reflect.Method register = reg1.getClass().getSuperclass().getDeclaredMethod("registerServiceProvider", new Class[]{Object.class});

        			register.invoke(reg1, new Object[]{tiffWriterSPI});
        			register.invoke(reg1, new Object[]{tiffReaderSPI});
        		}
        	} catch (Throwable te) {
        		// Catching Throwable also covers linkage errors; only the message is logged, and
        		// loading continues.
        		logger.warn(te.getMessage());
        	}
        } else {
        	inputFileFormat = "";
        	outputFileFormat = "";
        }
    }

    private SortProperties readProperties(String iniPath) throws ServerException {
        SortProperties prop = null;
        FileInputStream fis = null;
        try {
            System.out.println(" use '"+iniPath+"' as log.properites");
            prop = new SortProperties();
            // Any IOException while opening or loading becomes ServerException 17001000, with the
            // absolute working directory in the message; the finally block closes the stream
            // either way.
            fis = new FileInputStream(iniPath);
            prop.load(fis);
            return prop;
        } catch(IOException ioe) {
            File f = new File(".");
            String msg = "oz currnet path: " + f.getAbsolutePath()+" [File Name : " + iniPath + "] I/O Error. "
            + "Fail to read this configuration file.";
            logger.error(Helper.msg(17001000, msg), ioe);
            throw new ServerException(17001000, "DataBindInfo", msg, ioe);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                    fis = null;
                }
            } catch(IOException ignore) {}

        }
    }

    private SortProperties loadDefaultProperties() throws ServerException {
        SortProperties prop = null;
        try {
            logger.debug("loading default properties");
            // defaults

            prop = new SortProperties();
            StringBuffer buf = new StringBuffer();
            buf.append("ConcurrentFetchSize=4096\n"); // ConcurrentFetchSize

            // Only the fetch size is given; every other key falls back to the defaults passed to
            // getProperty in applyProperties.
            prop.load(new BufferedReader(new StringReader(buf.toString())));
            return prop;
        } catch(IOException ioe) {
            throw new ServerException(17001000, "DataBindInfo", "fail to read properties");
        }
    }
    
    /**
     * FetchSize를 반환
     */
    public static int getFetchSize() {
        return fetchSize;
    }
    
    /**
     * FirstRow를 반환
     */
    public static int getFirstRow() {
        return firstRow;
    }
    
    /**
     * GC모드인지 반환
     */
    public static boolean isGcEnabled() {
    	return gcEnabled;
    }

    /**
     *  get zero display mode.
     * @return Returns the zeroDisplayMode.
     */
    public static int getZeroDisplayMode() {
        return zeroDisplayMode;
    }

    public static boolean isFileStoreXmlDataSet() {
        return fileStoreXmlDataSet;
    }

    /**
     * Any mode outside 0 to 2 prints as "default".
     */
    private String zeroDisplayText() {
        switch (zeroDisplayMode) {
        case 0:
            return "default";
        case 1:
            return "true";
        case 2:
            return "false";
        default:
            return "default";
        }
    }

    public int getSdmType() {
        return sdmType;
    }

    public String getInputFileFormat() {
        return inputFileFormat;
    }

    public String getOutputFileFormat() {
        return outputFileFormat;
    }

    /**
     * Holds only fetch size, first row and zero-display text. Passing it to update resets gc,
     * FileStoreXmlDataSet and sdmType to their defaults because those keys are absent.
     */
    public SortProperties toProperties() {
        SortProperties props = new SortProperties();
        props.setProperty("ConcurrentFetchSize", "" + fetchSize);
        props.setProperty("ConcurrentFirstRow", "" + firstRow);
        props.setProperty("NumericDecimalDisplayZero", "" + zeroDisplayText());
        return props;
    }
    
    /**
     * Parses exactly as at startup but writes nothing to disk; save must be called to persist.
     */
    public void update(SortProperties prop) {
        logger.debug("update DataBind configuration.");
        applyProperties(prop);
    }

    public void save() throws DataBindException {
        FileOutputStream fos = null;
        PrintWriter pw = null;
        try {
            logger.info("Start save properties...");
            // A null path takes the same route as an unopenable file and becomes DataBindException
            // 17001001.
            if (path == null) {
                throw new FileNotFoundException("no configuration file path");
            }
            // false overwrites the file rather than appending.
            fos = new FileOutputStream(path, false);
            pw = new PrintWriter(new OutputStreamWriter(fos));

            // title
            pw.println("###");
            pw.println("###    Configuraion of DataBindInfo Manager");
            pw.println("###    Last Modified : " + new Date());
            pw.println("###");
            pw.println();

            // ConcurrentFetchSize
            pw.println("ConcurrentFetchSize=" + fetchSize);
            // ConcurrentFirstRow
            pw.println("ConcurrentFirstRow=" + firstRow);            
            // NumericDecimalDisplayZero
            pw.println("NumericDecimalDisplayZero=" + zeroDisplayText());
            pw.println();
            
            // Only mode 2 is written, since a missing key reads back as mode 1.
            if(sdmType==2){
	            // sdmType
	            pw.println("sdmType=UTF");
	            pw.println();
            }

            pw.println("###    End.");
            pw.flush();
            logger.info("End save properties.");
        } catch(FileNotFoundException fnfe) {
            String msg = "Fail to save cache configuration to file. ";
            logger.error(Helper.msg(17001001, msg), fnfe);
            throw new DataBindException(17001001, msg);
        } finally {
            try {
                // Closing the writer closes the wrapped stream too; the second close is guarded,
                // and errors from either close are ignored.
                if (pw != null) pw.close();
            } catch (Exception ignore) {}
            try {
                if (fos != null) fos.close();
            } catch (Exception ignore) {}
        }
    }
}
