/*
 * Acts as the single entry point through which server code reaches a pluggable repository back
 * end. init reads REPOSITORY_TYPE and REPOSITORY_CLASS and creates the adapter by reflection;
 * setClassName then caches each sub-interface the adapter exposes, and each getter throws a
 * not-supported exception when its sub-interface is absent. On top of those interfaces it reads
 * items through a temp-directory cache of compiled object streams and compressed copies, kept in
 * step by file modification times and per-path lock counters. It also zips items and item
 * versions, exports group users as CSV, searches items, rewrites report resources through a
 * user-defined resource class, encrypts and decrypts report files in place, and saves the
 * repository properties file. The type, temp directory, ROOT_PATH and HTTP GET flags are static
 * and shared, so init and setClassName must run before the item and cache methods.
 */
package oz.framework.repositoryex.adapter;

import com.ralreto.file.OZCommonFileHeader;
import com.ralreto.file.VERSION_INFO;
import com.ralreto.log4oz.OZLog;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jazzlib.ZipEntry;
import net.sf.jazzlib.ZipOutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.AttributeList;

import oz.dm.MemoryOutputStream;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZDataStore;
import oz.dm.meta.OZField;
import oz.dm.meta.OZIncludeField;
import oz.dm.meta.OZIncludeSet;
import oz.dm.meta.OZParameterStore;
import oz.dm.meta.OZRSDataSet;
import oz.dm.meta.OZWSDAC;
import oz.dm.meta.OZWSInputField;
import oz.dm.meta.OZWSSet;
import oz.dm.meta.OZWSStore;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.EncryptingOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.db.ConnectionPool;
import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.ExternalLogin;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.IOZRepositoryItem;
import oz.framework.repositoryex.IOZRepositoryItemHistory;
import oz.framework.repositoryex.IOZRepositoryMultiLoginUser;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZSearchResult;
import oz.framework.repositoryex.adapter.local.FileTreeHelper;
import oz.framework.repositoryex.adapter.local.OZLocalRepositoryAdapter;
import oz.framework.repositoryex.adapter.local.RepositoryFileFilter;
import oz.framework.repositoryex.adapter.rdb.FileItemRepository;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZHistoryInfo;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.framework.repositoryex.info.ISearchResult;
import oz.framework.udr.UserDefinedResourceEntry;
import oz.framework.udr.UserDefinedResourceManager;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.udr.IOZUserDefinedResource;
import oz.udr.OZUDRInfo;
import oz.udr.OZUDRResult;
import oz.udr.Resource;
import oz.util.OZAttributeList;
import oz.util.PathUtils;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.util.StringSplitter;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.util.archive.Unzipper;
import oz.util.regex.RegexMatcher;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Instance state holds the adapter and its sub-interfaces, while the type, temp directory,
 * ROOT_PATH and HTTP GET flags are static. Each init or setClassName call overwrites those static
 * values, so the most recently initialised instance decides them for every instance.
 */
public class OZRepositoryAdapterManager {
	/**
	 * Codes returned by getRepositoryTypeAsInt, which returns -1 when no adapter class or type
	 * string matches.
	 */
	public static final int DEFAULT = 0;
	
	public static final int BARE_SERVER = 1;
	
	public static final int FROM_SERVER = 2;
	
	/**
	 * Path templates containing an %OZ_HOME% placeholder. init resolves the temp directory one
	 * through PathProperties.replaceOZHOME, and getRepositoryProperties stores the hybrid one
	 * unresolved as a default value.
	 */
	public static String DEFAULT_REPOSITORY_FILE_PATH = "%OZ_HOME%/repository_files/";
	
	public static String DEFAULT_REPOSITORY_HYBRID_PATH = "%OZ_HOME%/repository_hybrid_files/";
	
	public static String DEFAULT_REPOSITORY_TEMP_DIRECTORY = "%OZ_HOME%/temp/";
	
	/**
	 * Adapter classes that init falls back to when REPOSITORY_CLASS is missing or empty. RDB and
	 * BUILTIN share the RDB class, and USER has no fallback, so a USER setup must name its class.
	 */
	public static final String DEFAULT_NONE_CLASS = "oz.framework.repositoryex.adapter.local.OZLocalRepositoryAdapter";
	public static final String DEFAULT_RDB_CLASS = "oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter";
	public static final String DEFAULT_HYBRID_CLASS = "oz.framework.repositoryex.adapter.hybrid.OZHYBRIDRepositoryAdapter";
	// repository type
	public static final String OZNONE_TYPE = "NONE";
	public static final String OZRDB_TYPE = "RDB";
	public static final String OZBUILTIN_TYPE = "BUILTIN";
	public static final String OZUSER_TYPE = "USER";
	
	public static final String OZHYBRID_TYPE = "HYBRID";
	
	/**
	 * Static, so getRepositoryType on any instance reports the value read by the latest init. It
	 * holds the raw property text in any case, which is why every comparison against it uses
	 * equalsIgnoreCase.
	 */
	private static String repositoryType = OZNONE_TYPE;
	
	public final static String OZSTORAGE_FILE_TYPE = "LOCAL";
	public final static String OZSTORAGE_WEBDAV_TYPE = "WEBDAV";
	
	public static String DEFAULT_REPOSITORY_STORAGE_TYPE = OZSTORAGE_FILE_TYPE;
	
	/**
	 * Returns the shared static type rather than a per-instance value. getItem and getItemsChooses
	 * use it to pick the read path.
	 */
	public String getRepositoryType() {
		return repositoryType;
	}
	
	/**
	 * Set by init from REPOSITORY_TEMP_DIRECTORY after %OZ_HOME% is replaced. Every
	 * .obj_stream.zip and .czo cache path below is joined onto it, so it must be set before any
	 * cached read.
	 */
	private static String tempDirectory;	
	public static void setTempDirectory(String p) {
		tempDirectory = p;
	}
	
	public static String getTempDirectory() {
		return tempDirectory;
	}
	
	/**
	 * Filled by init through StringUtil2.isTrue on REPOSITORY_ACCESS_BY_HTTP_GET; it stays false
	 * until init runs.
	 */
	private static boolean allowAccessByHttpGet;
	/**
	 * Parameter to allow/disallow HTTP GET
	 */
	public static boolean isAllowedAccessByHttpGet() {
		return allowAccessByHttpGet;
	}
	
	/**
	 * Parameter to allow/disallow using Http Session
	 * for HTTP GET access
	 */
	private static boolean httpGetCheckSession;
	public static boolean checkHttpSession() {
		return httpGetCheckSession;
	}
	
	/**
	 * Adapter instance created by init. setClassName asks it for each sub-interface below, and any
	 * that it returns as null makes the matching getter throw code 10611001.
	 */
	private IOZRepository repository = null;
	private IOZRepositoryAuthGroupCategory authGroupCategory = null;
	private IOZRepositoryAuthGroupItem  authGroupItem = null;
	private IOZRepositoryAuthUserCategory authUserCategory = null;
	private IOZRepositoryAuthUserItem  authUserItem = null;
	private IOZRepositoryCategory repositoryCategory = null;
	private IOZRepositoryItem repositoryItem = null;
	private IOZRepositoryItemHistory repositoryItemHistory = null;
	private IOZRepositoryGroup repositoryGroup = null;
	private IOZRepositoryUser repositoryUser = null;
	private IOZRepositoryMultiLoginUser repositoryMultiLoginUser = null;
	private ExternalLogin externalLogin = null;
	/**
	 * Static root directory copied from a local or RDB adapter in setClassName. encryptItem and
	 * decryptItem join item IDs onto it when the item interface is not a FileItemRepository.
	 */
	public static String ROOT_PATH = "";
	/**
	 * properties is the live set. savedProperties holds the set that the last
	 * setRepositoryProperties call replaced, so saveRepositoryProperty can roll back to it.
	 */
	private SortProperties properties;
	private SortProperties savedProperties;
	
	/**
	 * Fills in defaults for missing keys and normalises present ones in place, then returns the
	 * same live object, so callers see and later save the normalised values. Numeric keys pass
	 * through getDefaultValue, which swaps a non-integer value for the default, and boolean keys
	 * become exactly "true" or "false".
	 */
	public SortProperties getRepositoryProperties() {
		if(properties.getProperty("REPOSITORY_HYBRID_FILE_PATH") == null) {
			properties.setProperty("REPOSITORY_HYBRID_FILE_PATH", DEFAULT_REPOSITORY_HYBRID_PATH);
		}
		if(properties.getProperty("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY") == null) {
			properties.setProperty("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY", "500");
		} else {
			// Example: a stored "abc" fails Integer.parseInt in getDefaultValue and is replaced by
			// "500", while "0700" is rewritten as "700".
			properties.setProperty("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY", getDefaultValue("REPOSITORY_ITEM_NUMBER_PER_DIRECTORY", "500"));
		}
		if(properties.getProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS") == null) {
			properties.setProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS", "30");
		} else {
			properties.setProperty("REPOSITORY_HISTORY_ITEM_VALID_DAYS", getDefaultValue("REPOSITORY_HISTORY_ITEM_VALID_DAYS", "30"));
		}
		if(properties.getProperty("REPOSITORY_QUERY_MAXBACKUPINDEX") == null) {
			properties.setProperty("REPOSITORY_QUERY_MAXBACKUPINDEX", "5");
		} else {
			properties.setProperty("REPOSITORY_QUERY_MAXBACKUPINDEX", getDefaultValue("REPOSITORY_QUERY_MAXBACKUPINDEX", "5"));
		}
		if(properties.getProperty("REPOSITORY_QUERY_MAXFILESIZE") == null) {
			properties.setProperty("REPOSITORY_QUERY_MAXFILESIZE", "10MB");
		}
		
		if(properties.getProperty("REPOSITORY_QUERY_IMMEDIATEFLUSH") == null) {
			properties.setProperty("REPOSITORY_QUERY_IMMEDIATEFLUSH", "true");
		} else {
			// A blank value counts as true here; any other text that is not "true" in some case
			// becomes false.
			String value = properties.getProperty("REPOSITORY_QUERY_IMMEDIATEFLUSH", "true").trim();
			boolean b = true;
			if(value.length() != 0) {
				b = value.equalsIgnoreCase("true");
			}
			
			properties.setProperty("REPOSITORY_QUERY_IMMEDIATEFLUSH", b + "");
		}
		
		if(properties.getProperty("REPOSITORY_DB_ALIAS") == null) {
			properties.setProperty("REPOSITORY_DB_ALIAS", "");
		}
		
		if(properties.getProperty("REPOSITORY_NONE_BACKUP") == null) {
			properties.setProperty("REPOSITORY_NONE_BACKUP", "false");
		} else {
			// Unlike the flush flag, a blank value means false here; only "true" in any case turns
			// backup on.
			String value = properties.getProperty("REPOSITORY_NONE_BACKUP", "false").trim();
			boolean b = false;
			if(value.length() != 0) {
				b = value.equalsIgnoreCase("true");
			}
			
			properties.setProperty("REPOSITORY_NONE_BACKUP", b + "");
		}
		if(properties.getProperty("REPOSITORY_NONE_BACKUP_PATH") == null) {
			properties.setProperty("REPOSITORY_NONE_BACKUP_PATH", "");
		}
		
		if(properties.getProperty("REPOSITORY_NONE_BACKUP_ITEM_COUNT") == null) {
			properties.setProperty("REPOSITORY_NONE_BACKUP_ITEM_COUNT", "10");
		} else {
			properties.setProperty("REPOSITORY_NONE_BACKUP_ITEM_COUNT", getDefaultValue("REPOSITORY_NONE_BACKUP_ITEM_COUNT", "10"));
		}
		
		if(properties.getProperty("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS") == null) {
			properties.setProperty("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS", "0");
		} else {
			properties.setProperty("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS", getDefaultValue("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS", "0"));
		}
		if(properties.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS") == null) {
			properties.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "true");
		} else {
			// When the key exists, its stored text is ignored and replaced by the RDB adapter's
			// current static guest-access flag. The returned property therefore reflects the
			// running state, not the file.
			properties.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", String.valueOf(OZRDBRepositoryAdapter.isRDBGuestAccess()));
		}
		if(properties.getProperty("OZ_EXTERNAL_LOGIN.Active") == null) {
			properties.setProperty("OZ_EXTERNAL_LOGIN.Active", "false");
		} else {
			// As with the backup flag, a blank value or any text other than "true" gives false.
			String value = properties.getProperty("OZ_EXTERNAL_LOGIN.Active", "false").trim();
			boolean b = false;
			if(value.length() != 0) {
				b = value.equalsIgnoreCase("true");
			}
			
			properties.setProperty("OZ_EXTERNAL_LOGIN.Active", b + "");
		}
		if(properties.getProperty("OZ_EXTERNAL_LOGIN.Class") == null) {
			properties.setProperty("OZ_EXTERNAL_LOGIN.Class", "");
		}
		
		return properties;
	}
	
	/**
	 * Keeps the outgoing set in savedProperties before swapping. Only that one previous set can be
	 * restored; a second call overwrites it.
	 */
	public void setRepositoryProperties(SortProperties properties) {
		this.savedProperties = this.properties;
		this.properties = properties;
	}
	
	/**
	 * Returns the property as a decimal string when it parses as an int, and otherwise the
	 * default. Example: "30" yields "30" and "30d" yields defaultValue. A missing key makes the
	 * lookup return defaultValue itself, which is then parsed.
	 */
	public String getDefaultValue(String key, String defaultValue) {
		String value = this.properties.getProperty(key, defaultValue);
		
		String result = null;
		
		try {
			result = Integer.parseInt(value) + "";
			
		} catch(Exception e) {
			result = defaultValue;
		}
		
		return result;
	}
	
	/**
	 * Shared logger whose category is the framework log version prefix followed by
	 * ".RepositoryAdapter".
	 */
	public static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".RepositoryAdapter");
	public static int SERVER_START_TIME = 0;
	
	/**
	 * Policy values replaced through the setters below; the password length bounds start at 4 and
	 * 16.
	 */
	public boolean enable_login_when_user_create = true;
	public boolean with_G = true;
	public boolean with_GIPG = true;
	public boolean with_C = true;
	public boolean with_CIPC = true;
	public int min_passwd_length = 4;
	public int max_passwd_length = 16;
	
	public OZRepositoryAdapterManager() {
	}
	
	/**
	 * Overwrites all four inheritance switches in one call; there is no setter for a single
	 * switch.
	 */
	public void setPermInheritRule(
		boolean p_with_G, boolean p_with_GIPG, boolean p_with_C, boolean p_with_CIPC) {
		with_G = p_with_G;
		with_GIPG = p_with_GIPG;
		with_C = p_with_C;
		with_CIPC = p_with_CIPC;
	}
	
	public void setLoginEnableWhenCreateUser(boolean p_enable) {
		enable_login_when_user_create = p_enable;
	}
	
	/**
	 * Only the minimum has a setter here; max_passwd_length keeps 16 unless the public field is
	 * assigned directly.
	 */
	public void setMinimumPasswordLength(int min) {
		min_passwd_length = min;
	}
	
	/**
	 * Stores the given set as the live properties and picks the adapter class from
	 * REPOSITORY_CLASS, or from a default for the type. It then instantiates that class through
	 * its no-argument constructor. Sub-interfaces are not fetched here, so setClassName must
	 * follow before the item, category or auth getters return anything.
	 */
	public void init(SortProperties properties) throws OZRepositoryException {
		OZRepositoryAdapterManager.cat.debug("Repository Manager init...");
	    
		String repositoryClassName = null;
		this.properties = properties;
		repositoryClassName = properties.getProperty("REPOSITORY_CLASS");
		// Written to the static field before validation, so even an init that throws changes
		// getRepositoryType for every instance.
		repositoryType = properties.getProperty("REPOSITORY_TYPE");
		
		if(OZNONE_TYPE.equalsIgnoreCase(repositoryType)) {
			if(repositoryClassName == null || "".equals(repositoryClassName)) {
				repositoryClassName = DEFAULT_NONE_CLASS;
			}
		}
		else if(OZRDB_TYPE.equalsIgnoreCase(repositoryType)) {
			if(repositoryClassName == null || "".equals(repositoryClassName)) {
				repositoryClassName = DEFAULT_RDB_CLASS;
			}
		}
		else if(OZBUILTIN_TYPE.equalsIgnoreCase(repositoryType)) {
			if(repositoryClassName == null || "".equals(repositoryClassName)) {
				repositoryClassName = DEFAULT_RDB_CLASS;
			}
		}
		else if(OZHYBRID_TYPE.equalsIgnoreCase(repositoryType)) {
			if(repositoryClassName == null || "".equals(repositoryClassName)) {
				repositoryClassName = DEFAULT_HYBRID_CLASS;
			}
		}
		else if(OZUSER_TYPE.equalsIgnoreCase(repositoryType)) {
		}
		else {
			throw new OZRepositoryException("Repository type is unsupported :" + repositoryType);
		}
		
		// Only the USER type can reach this point without a class name, since every other accepted
		// type has a default.
		if(repositoryClassName == null || "".equals(repositoryClassName)) {
			OZRepositoryException ex = new OZRepositoryException("oz repository class name is null.");
			OZRepositoryAdapterManager.cat.error("OZ Repository class name is null.");
			throw ex;
		}
		
		try {
			// Any reflection failure, including a class that does not implement IOZRepository, is
			// logged and rethrown as OZRepositoryException carrying only the cause's message.
			this.repository = (IOZRepository) Class.forName(repositoryClassName).newInstance();
		} catch(Exception e) {
			OZRepositoryAdapterManager.cat.error("OZ Repository class loading error : " + e.getMessage(), e);
			throw new OZRepositoryException("OZ Repository class loading error : " +
					e.getMessage());
		}
		
		// Resolved once here. Later changes to REPOSITORY_TEMP_DIRECTORY take effect only on the
		// next init or setTempDirectory call.
		tempDirectory = PathProperties.getInstance().replaceOZHOME(
				properties.getProperty("REPOSITORY_TEMP_DIRECTORY", DEFAULT_REPOSITORY_TEMP_DIRECTORY));
		
		// read parameters on HTTP GET access
		allowAccessByHttpGet = StringUtil2.isTrue( properties.getProperty("REPOSITORY_ACCESS_BY_HTTP_GET"));
		// Read the same way as the GET flag; missing or non-true text leaves session checking off.
		httpGetCheckSession = StringUtil2.isTrue( properties.getProperty("REPOSITORY_HTTP_GET_CHECK_SESSION"));
	}
	
	/**
	 * Copies each sub-interface of the adapter into fields so that the typed getters and the item
	 * methods can use them directly. It must run after init; before init the adapter is null and
	 * code 10611001 is thrown.
	 */
	public void setClassName() throws OZRepositoryException {
		if(this.repository == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		this.authGroupCategory = this.repository.getRepositoryAuthGroupCategory();
		this.authGroupItem = this.repository.getRepositoryAuthGroupItem();
		this.authUserCategory = this.repository.getRepositoryAuthUserCategory();
		this.authUserItem = this.repository.getRepositoryAuthUserItem();
		this.repositoryCategory = this.repository.getRepositoryCategory();
		this.repositoryItem = this.repository.getRepositoryItem();
		this.repositoryItemHistory = this.repository.getRepositoryItemHistory();			
		this.repositoryGroup = this.repository.getRepositoryGroup();
		this.repositoryUser = this.repository.getRepositoryUser();
		this.repositoryMultiLoginUser = this.repository.getRepositoryMultiLoginUser();
		
		// Only local and RDB adapters supply ROOT_PATH; for any other adapter the static ROOT_PATH
		// keeps its earlier value.
		if(this.repository instanceof OZLocalRepositoryAdapter) {
			OZLocalRepositoryAdapter tmp = (OZLocalRepositoryAdapter) this.repository;
			ROOT_PATH = tmp.ROOT_PATH;
		} else if(this.repository instanceof OZRDBRepositoryAdapter) {
			OZRDBRepositoryAdapter tmp = (OZRDBRepositoryAdapter) this.repository;
			ROOT_PATH = tmp.ROOT_PATH;
		}
		
		// Fetched last, after ROOT_PATH, and may be null; getOZRepositoryExternalLoginEx passes
		// that null through.
		this.externalLogin = this.repository.getRepositoryExternalLogin();
	}
	
	/**
	 * Each getter from here to the external-login ones follows one rule: return the cached object,
	 * or throw code 10611001 "Not supported." when it is null. Callers can therefore test for
	 * support by catching the exception.
	 */
	public IOZRepository getOZRepository() throws OZRepositoryException
	{
		if(this.repository == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		return this.repository;
	}
	
	public IOZRepositoryAuthGroupCategory getOZRepositoryAuthGroupCategory() throws OZRepositoryException
	{
		if(this.authGroupCategory == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		return this.authGroupCategory; 
	}
	
	public IOZRepositoryAuthGroupItem getOZRepositoryAuthGroupItem() throws OZRepositoryException
	{
		if(this.authGroupItem == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		return this.authGroupItem; 
	}
	
	public IOZRepositoryAuthUserCategory getOZRepositoryAuthUserCategory() throws OZRepositoryException
	{
		if(this.authUserCategory == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		return this.authUserCategory; 
	}
	
	public IOZRepositoryAuthUserItem getOZRepositoryAuthUserItem() throws OZRepositoryException
	{
		if(this.authUserItem == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		return this.authUserItem;
	}
	
	public IOZRepositoryCategory getOZRepositoryCategory() throws OZRepositoryException
	{
		if(this.repositoryCategory == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		return this.repositoryCategory;
	}
	
	public IOZRepositoryItem getOZRepositoryItem() throws OZRepositoryException
	{
		if(this.repositoryItem == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		return this.repositoryItem;
	}
	
	public IOZRepositoryItemHistory getOZRepositoryItemHistory() throws OZRepositoryException
	{
		if(this.repositoryItemHistory == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		return this.repositoryItemHistory;
	}
	
	public IOZRepositoryGroup getOZRepositoryGroup() throws OZRepositoryException
	{
		if(this.repositoryGroup == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		return this.repositoryGroup;
	}
	
	public IOZRepositoryUser getOZRepositoryUser() throws OZRepositoryException
	{
		if(this.repositoryUser == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		return this.repositoryUser;
	}
	
	public IOZRepositoryMultiLoginUser getOZRepositoryMultiLoginUser() throws OZRepositoryException
	{
		if(this.repositoryMultiLoginUser == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		return this.repositoryMultiLoginUser;
	}
	
	public ExternalLogin getOZRepositoryExternalLogin() throws OZRepositoryException
	{
		if(this.externalLogin == null) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		return this.externalLogin;
	}

	/**
	 * Unlike getOZRepositoryExternalLogin, this returns null instead of throwing, for callers that
	 * treat external login as optional.
	 */
	public ExternalLogin getOZRepositoryExternalLoginEx()
	{
		return this.externalLogin;
	}

	/**
	 * Delegates to the category interface when the adapter has one, passing itemIDs along.
	 * Otherwise it delegates to the item interface, whose createItem takes no itemIDs, so supplied
	 * IDs play no part on that path. errorNos and errorMsgs are per-item output arrays filled by
	 * the delegate.
	 */
	public String[] createItems(Object obj, String[] parentIds, String[] itemNames, String[] itemIDs,
			InputStream[] is, String comment, int[] errorNos, String[] errorMsgs) throws OZRepositoryException
	{
		
		if( null != this.repositoryCategory)
		{
			return this.repositoryCategory.createItemInCategory(obj, parentIds, itemNames, itemIDs, is, comment, errorNos, errorMsgs); 	
		}
		else if(null != this.repositoryItem)
		{
			return this.repositoryItem.createItem(obj, parentIds, itemNames, is, comment, errorNos, errorMsgs);
		}

		throw new OZRepositoryException("There's no implementation for item creation. "); 
	}
	
	/**
	 * user check 하지 않고 get
	 * @param itemID
	 * @return
	 * @throws OZRepositoryException
	 */
	public InputStream getItem(String itemID) throws OZRepositoryException {
		// Normalises the path first so the back-end call and the error message use the same ID.
		// Only HYBRID, RDB and BUILTIN types are served, through FileItemRepository's no-user
		// read, so the item interface must be a FileItemRepository for those types.
		String localItemID = PathNormalizer.normalize(itemID);
		String[] localItemIDs = new String[] {localItemID};
		InputStream[] is = null;
		int[] errorNo = new int[1];	
		String[] errorMsg = new String[1];
		
		if(getRepositoryType().equalsIgnoreCase(OZHYBRID_TYPE) || getRepositoryType().equalsIgnoreCase(OZRDB_TYPE)
				|| getRepositoryType().equalsIgnoreCase(OZBUILTIN_TYPE)) {
			is = ((FileItemRepository) this.repositoryItem).getItemStreamsNoUser(localItemIDs, errorNo, errorMsg, 0);
		} else {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		// A null stream means the delegate failed and filled errorMsg[0]. When the message
		// contains "//" after its first character, only the text after it is logged, while the
		// thrown exception keeps the full message. Example: "E1//disk full" logs "disk full".
		if(null == is[0]){
			String errorMessage = "Failed to get item : [" + localItemID + "] " + errorMsg[0];
			int idx = errorMsg[0].indexOf("//");
			
			if(idx > 0) {
				cat.error("Failed to get item : [" + localItemID + "] " + errorMsg[0].substring(idx+2));
			} else {
				cat.error(errorMsg[0]);
			}
			
			throw new OZRepositoryException(errorNo[0], errorMessage);
		}
		
		return is[0];
	}
	
	/**
	 * item data 의 inputstream 을 얻는다. 
	 * @param obj
	 * @param itemID : item ID (path)
	 * @param option
	 * @return
	 * @throws OZRepositoryException
	 */
	public InputStream getItem(Object obj, String itemID, int option) throws OZRepositoryException {
		// Delegates with checkTime 0, so ItemAdapter back ends read the current version.
		return getItem(obj, itemID, 0, option);
	}

	/**
	 * @param obj
	 * @param itemID
	 * @param checkTime
	 * @param option
	 * @return
	 * @throws OZRepositoryException
	 */
	public InputStream getItem(Object obj, String itemID, long checkTime, int option) throws OZRepositoryException {
		// Picks the read path by back end. HYBRID reads local streams with checkTime and option,
		// an ItemAdapter reads as of checkTime, and any other back end uses the plain getItems,
		// which ignores both.
		String localItemID = PathNormalizer.normalize(itemID);
		String[] localItemIDs = new String[] {localItemID};
		InputStream[] is = null;
		int[] errorNo = new int[1];	
		String[] errorMsg = new String[1];
		
		if(getRepositoryType().equalsIgnoreCase(OZHYBRID_TYPE)) {
			is = ((FileItemRepository) this.repositoryItem).getLocalItemStreams(obj, localItemIDs, errorNo, errorMsg, checkTime, option);
		} else if(this.repositoryItem instanceof ItemAdapter) 
			is = ((ItemAdapter) this.repositoryItem).readItemStreamsAt(obj, localItemIDs, errorNo, errorMsg, checkTime);
		else
			is = this.repositoryItem.getItems(obj, localItemIDs, errorNo, errorMsg);
			
		if(null == is[0]){
			String errorMessage = "Failed to get item : [" + localItemID + "] " + errorMsg[0];
			int idx = errorMsg[0].indexOf("//");
			
			if(idx > 0) {
				cat.error("Failed to get item : [" + localItemID + "] " + errorMsg[0].substring(idx+2));
			} else {
				cat.error(errorMsg[0]);
			}
			
			throw new OZRepositoryException(errorNo[0], errorMessage);
		}
		
		return is[0];
	}

	/**
	 * Calls getItemInfo once per ID, in order. The first exception ends the loop, and no partial
	 * array is returned.
	 */
	public IOZItemInfo[] getItemInfos(Object obj, String[] itemIDs) throws OZRepositoryException {
		IOZItemInfo[] infos = new IOZItemInfo[itemIDs.length];
		for(int i=0; i<itemIDs.length; i++) {
			infos[i] = this.repositoryItem.getItemInfo(obj, itemIDs[i]);
		}
		return infos;
	}

	/**
	 * 
	 * @param obj
	 * @param itemIDs
	 * @param returnObjStreams
	 * @param checkCaches
	 * @param lastModTime
	 * @param errorNo
	 * @param errorMsg
	 * @param option
	 * @return
	 * @throws OZRepositoryException
	 */
	public InputStream[] getItems(Object obj, String[] itemIDs, boolean[] returnObjStreams, boolean[] checkCaches,
			long[] lastModTime, int[] errorNo, String[] errorMsg, int option) throws OZRepositoryException {
		// A datetime of 0 means current versions with no history lookup.
		return getItems(obj, itemIDs, returnObjStreams, checkCaches, lastModTime, errorNo, errorMsg, 0, option);
	}
	
	/**
	 * 여러 아이템을 동시에 읽어들인다.
	 * @param obj
	 * @param itemIDs
	 * @param returnObjStreams
	 * @param checkCaches
	 * @param lastModTime
	 * @param errorNo
	 * @param errorMsg
	 * @param datetime
	 * @param option
	 * @return
	 * @throws OZRepositoryException
	 */
	public InputStream[] getItems(Object obj, String[] itemIDs, boolean[] returnObjStreams, boolean[] checkCaches,
			long[] lastModTime, int[] errorNo, String[] errorMsg, long datetime, int option) throws OZRepositoryException {
		// lastModTime is both input and output. On entry each slot holds the client's cached
		// modification time. On return it holds the time of what was sent, or 0 when the client's
		// copy is still valid. A null array is replaced by zeros, which means the client holds
		// nothing.
		if(null == lastModTime) { 
			lastModTime = new long[itemIDs.length];
		}
		// A positive datetime asks for historic versions, which needs the history interface.
		if(null == this.repositoryItemHistory && datetime > 0) throw new OZRepositoryException(10611001, "Not supported.");

		int count = itemIDs.length;
		// Copy of the client's times, taken before validateCachedItems rewrites lastModTime. The
		// loaders compare the cache file time against this original value to decide whether to
		// send anything.
		long[] dtLastModTime = new long[lastModTime.length];
		System.arraycopy(lastModTime, 0, dtLastModTime, 0, lastModTime.length);
		IOZItemInfo[] iteminfos = new IOZItemInfo[count];
		// Runs before the back-end read so that stale cache files are deleted and lastModTime is
		// zeroed where fresh content is needed. The read below then uses the adjusted times.
		validateCachedItems(obj, itemIDs, returnObjStreams, checkCaches, lastModTime, iteminfos, datetime, option);
		
		InputStream[] is = null;
		if(this.repositoryType.equalsIgnoreCase(OZHYBRID_TYPE)) {
			is = ((FileItemRepository) this.repositoryItem).getLocalItemStreamsChecked(obj, itemIDs, checkCaches, lastModTime, errorNo, errorMsg, datetime, option);
		} else if(this.repositoryItem instanceof ItemAdapter)
			is = ((ItemAdapter) this.repositoryItem).readItemStreams(obj, itemIDs, checkCaches, lastModTime, errorNo, errorMsg, datetime);
		else			
			is = this.repositoryItem.getItems(obj, itemIDs, checkCaches, lastModTime, errorNo, errorMsg);
		// Entries with an error message keep whatever the read returned. checkCaches entries
		// become object streams, entries with only returnObjStreams become compressed .czo copies,
		// and all others are returned as read.
		for(int i=0; i<count; i++) {
			if(errorMsg[i] != null) continue;	// error 발생한 경우
			
			if(checkCaches[i]) {
				is[i] = loadObjStream(obj, iteminfos, returnObjStreams[i], is[i], dtLastModTime, lastModTime, i, false);
			} else if(returnObjStreams[i]) {
				is[i] = loadCompressedItem(iteminfos, is[i], dtLastModTime, lastModTime, i);
			}
		}
		
		return is;
	}

	/**
	 * For each object-stream or compressed request, fetches the item info into iteminfos and
	 * compares the temp cache file's modification time with the item's update time. lastModTime[i]
	 * becomes 0 when the cache must be rebuilt. It becomes the cache time rounded down to whole
	 * seconds when the client sent 0 and the cache is current. Example: a cache time of 12345
	 * becomes 12000.
	 */
	private void validateCachedItems(Object obj, String[] itemIDs, boolean[] returnObjStreams, boolean[] checkCaches,
			long[] lastModTime, IOZItemInfo[] iteminfos, long datetime, int option) throws OZRepositoryException {
		int count = itemIDs.length;
		for(int i=0; i<count; i++) {
			if(checkCaches[i]) {
				// object stream 인 경우
				if(this.repositoryType.equalsIgnoreCase(OZHYBRID_TYPE))
					iteminfos[i] = ((FileItemRepository) this.repositoryItem).getLocalItemInfo(obj, itemIDs[i], option);
				else
					iteminfos[i] = this.repositoryItem.getItemInfo(obj, itemIDs[i]);
				// With a datetime, the history adapter is given the item info for that point in
				// time before any cache decision is made.
				if(datetime > 0 && this.repositoryItemHistory instanceof ItemHistoryAdapter)
					((ItemHistoryAdapter) repositoryItemHistory).putItemHistory(obj, itemIDs[i], iteminfos[i], datetime);
				String itemPath = PathUtils.joinPath(tempDirectory, iteminfos[i].getItemID() + ".obj_stream.zip");
				if(null != iteminfos[i])
					cat.debug("obj stream itemID : " + iteminfos[i].getItemID());
				
				// Bare stand-alone mode and history reads never trust the cache. Deleting the file
				// makes the exists check below fail, which zeroes lastModTime and forces a
				// rebuild.
				if(OZServer.isBareStandAlone || datetime > 0)
					new File(itemPath).delete();

				if(!new File(itemPath).exists())
					lastModTime[i] = 0;
				else {
					long itemTime = new File(itemPath).lastModified();
					boolean changed = false;
					if(iteminfos[i].getUpdateTime() != itemTime || datetime > 0) {
						changed = true;
					}
					else {	// 포함된 ODI 의 캐시도 함께 확인한다.
						// Included ODIs are looked up first in the in-memory cache. Only on a miss
						// are they parsed out of the cached object stream, and the parsed list is
						// stored for later calls.
						String[] includedOdis = getIncludedInfo(iteminfos[i].getItemID());
						if(null == includedOdis) {
							includedOdis = getIncludeInfoFromObjstream(iteminfos[i].getItemID(),
								ZipHelper.decompressFile(itemPath));
							putIncludedInfo(iteminfos[i].getItemID(), includedOdis);
						}
						// Each included ODI's own cache file is checked the same way. A missing or
						// outdated child cache marks the parent as changed as well.
						for(int j=0; j<includedOdis.length; j++) {
							IOZItemInfo childInfo = this.repositoryItem.getItemInfo(obj, includedOdis[j]);
							String childPath = PathUtils.joinPath(tempDirectory, childInfo.getItemID() + ".obj_stream.zip");
							File childfile = new File(childPath);
							boolean includedChanged = false;
							if(childfile.exists()) {
								long childTime = childfile.lastModified();
								if(childInfo.getUpdateTime() != childTime || datetime > 0) {
									cat.debug("Included odi was modified; " + includedOdis[j]);
									includedChanged = true;
								}
							}
							else {
								includedChanged = true;
							}
							
							if(includedChanged) {
								// child 중 하나라도 변경이면 child 를 다시 만들고 parent 캐시는 삭제한다.
								int[] errorno = new int[1];
								String[] errormsg = new String[1];
								// This recursive getItems rebuilds the child's object-stream
								// cache. The returned streams are only closed and their content is
								// discarded, so a deep include chain recurses once per level.
								InputStream[] is = getItems(obj, new String[] {includedOdis[j]}, new boolean[] {true},
										new boolean[] {true}, new long[] {0}, errorno, errormsg, datetime, option);
								for(int k=0; k<is.length; k++) {
									try {
										is[k].close();
									} catch(IOException e) { }
								}
								changed = true;	// parent는 최신이지만 child가 변경된 경우가 있다.
								
								File f = new File(itemPath);
								if(f.exists())
									f.delete();
							}
						}
					}
						
					// changed forces a full send. When the client sent 0 and the cache is current,
					// the rounded cache time goes to the back-end read in place of 0. The loader
					// still sends the cache, because the original time in dtLastModTime is 0.
					if(changed)
						lastModTime[i] = 0;
					else if(lastModTime[i] == 0)
						lastModTime[i] = (itemTime / 1000) * 1000;
					
					if(!changed && cat.isDebugEnabled())
						cat.debug("Cached obj stream is valid; " + iteminfos[i].getItemID());					
				}
			} else if(returnObjStreams[i]) {
				// Clearing the flag also keeps getItems from calling loadCompressedItem, so the
				// item is returned exactly as read.
				if(itemIDs[i].endsWith(".zip")) {
					returnObjStreams[i] = false;	// zip 파일인 경우 compress 안 한다.
					continue;
				}
				try {
					if(this.repositoryType.equalsIgnoreCase(OZHYBRID_TYPE)) {
						iteminfos[i] = ((FileItemRepository) this.repositoryItem).getLocalItemInfo(obj, itemIDs[i], option);
					} else
						iteminfos[i] = this.repositoryItem.getItemInfo(obj, itemIDs[i]);
					if(datetime > 0 && this.repositoryItemHistory instanceof ItemHistoryAdapter)
						((ItemHistoryAdapter) repositoryItemHistory).putItemHistory(obj, itemIDs[i], iteminfos[i], datetime);
				} catch (Exception e) {
					lastModTime[i] = 0L;
					continue;
				}
				if(null != iteminfos[i])
					cat.debug("compress itemID : " + iteminfos[i].getItemID());
				// The compressed cache file is named after the item ID with a .czo suffix under
				// the temp directory.
				String itemPath = PathUtils.joinPath(tempDirectory, iteminfos[i].getItemID() + ".czo");
				File itemfile = new File(itemPath);
				
				// Bare stand-alone mode and history reads discard the compressed cache in the same
				// way as object streams.
				if(OZServer.isBareStandAlone || datetime > 0) {
					if(itemfile.exists())
						itemfile.delete();
					lastModTime[i] = 0;
				}
				else {
					if(itemfile.exists()) {
						long itemTime = itemfile.lastModified();
						if(iteminfos[i].getUpdateTime() != itemTime)
							lastModTime[i] = 0;
						else if(lastModTime[i] == 0)
							lastModTime[i] = (itemTime / 1000) * 1000;
					}
					else
						lastModTime[i] = 0;
				}
			}
		}
	}
	
	/**
	 * Builds the object stream for one item using throw-away time arrays. Because both times are
	 * 0, the loader always returns content: the zipped cache bytes, since returnObjStreams is
	 * true.
	 */
	private InputStream createObjStreamForItem(Object obj, IOZItemInfo iteminfo, InputStream is,
			boolean isProtect) throws OZRepositoryException {
		return loadObjStream(obj, new IOZItemInfo[] {iteminfo}, true, is, new long[] {0}, new long[] {0}, 0, isProtect);
	}
	
	/**
	 * @param obj
	 * @param iteminfos
	 * @param returnObjStreams
	 * @param is
	 * @param dtLastModTime
	 * @param lastModTime
	 * @param idx
	 * @return
	 * @throws OZRepositoryException
	 */
	private InputStream loadObjStream(Object obj, IOZItemInfo[] iteminfos,
			boolean returnObjStreams, InputStream is, long[] dtLastModTime,
			long[] lastModTime, int idx, boolean isProtect) throws OZRepositoryException {
		// Writes a fresh .obj_stream.zip cache when a source stream is given and the cache is
		// missing or outdated, or when the server is bare stand-alone, and then serves the cache.
		// It returns null, with lastModTime[idx] set to 0, when the cache time equals the client's
		// non-zero time. With returnObjStreams it returns the zip bytes; otherwise it returns the
		// decompressed object stream.
		String itemPath = 
			PathUtils.joinPath(tempDirectory, iteminfos[idx].getItemID() + ".obj_stream.zip");
		// 캐시 파일 경로별 lock 객체로 동기화한다.
		synchronized(acquireLock(itemPath)) {
			// Each acquireLock increments the path's counter, so releaseLock in the finally block
			// must run exactly once per acquire. Otherwise the map entry for the path is never
			// removed.
			try {
				if(null != is) {
					boolean write = false;

					File outfile = new File(itemPath);
					if(outfile.exists()) {
						if(outfile.lastModified() != iteminfos[idx].getUpdateTime() || OZServer.isBareStandAlone)
							write = true;	// 최신일자를 가지고 있지 않다면...
					}
					else
						write = true;
					
					// The item's update time is passed to compressToFile. The lastModified
					// comparisons here and in validateCachedItems expect the cache file's time to
					// equal that value.
					if(write) {
						cat.debug("Rebuilding obj stream; " + iteminfos[idx].getItemID());
						try {
							ByteArrayInputStream bais = new ByteArrayInputStream(
								createObjstream(obj, is, iteminfos[idx].getItemID(), isProtect));
							
							try {
								new File(PathUtils.getParentPath(itemPath)).mkdirs();
								ZipHelper.compressToFile(bais,
									itemPath, iteminfos[idx].getItemName() + ".obj_stream.zip", true, iteminfos[idx].getUpdateTime());
							}
							catch(Exception e) {
								// If writing the cache fails in bare stand-alone mode, the freshly
								// built bytes are returned directly, zipped when returnObjStreams
								// is set, and the time check below is skipped. In other modes the
								// failure is wrapped by the outer catch.
								if(OZServer.isBareStandAlone)
									if(returnObjStreams)
										return ZipHelper.compressToStream(bais, iteminfos[idx].getItemName() + ".obj_stream.zip");
									else
										return bais;
								else
									throw e;
							}
							cat.debug("New objstream file was created");
						} catch(Exception e) {
							String errorMessage = "Fail to create obj stream: " + iteminfos[idx].getItemID();
							cat.error(errorMessage, e);
							throw new OZRepositoryException(errorMessage + " " + e.getMessage());
						} finally {
							// The source stream is closed whether or not the build succeeded, so
							// callers must not reuse it.
							if(null != is) {
								try {
									is.close();
									is = null;
								} catch(Exception e) {
									
								}
							}
						}
					}
				}
				
				// When no source stream was given, nothing is rebuilt and the existing cache file
				// is served as it is.
				long itemTime = FileTreeHelper.getLastModified(new File(itemPath));
				// Example: a client time of 9000 and a cache time of 9000 mean no transfer; a
				// client time of 0 always leads to a transfer.
				if(itemTime == dtLastModTime[idx]
					&& 0 != dtLastModTime[idx]) {
					// 변경이 되지 않은 파일은 다시 받지 않는다.
					lastModTime[idx] = 0;
					cat.debug("Cached objstream file is valid; " + iteminfos[idx].getItemID());
					return null;
				}
				
				lastModTime[idx] = itemTime;
				
				try {
					if(!returnObjStreams)
						return new BufferedInputStream(ZipHelper.decompressStream(new FileInputStream(itemPath)));
						
					return new BufferedInputStream(new ByteArrayInputStream(
						StreamUtil.readAllBytes(new FileInputStream(itemPath))));
				} catch(Exception e) {
					cat.error(e.getMessage(), e);
					throw new OZRepositoryException(e.getMessage());
				}
			} finally {
				releaseLock(itemPath);
			}
		}
	}
	
	/**
	 * Maps each cache path to a Point used only as a counter in x. The counter is 0 for the first
	 * holder and is incremented for each concurrent acquirer. The same Point is the monitor for
	 * synchronized, so all threads working on one path share one lock object.
	 */
	private Hashtable itemLocks = new Hashtable();
	/**
	 * Lookup and increment happen under the itemLocks monitor, so an entry cannot be removed
	 * between the two steps.
	 */
	private Object acquireLock(String key) {
		synchronized(itemLocks) {
			if(itemLocks.containsKey(key)) {
				Point p = (Point) itemLocks.get(key);
				p.x++;
				return p;
			} else {
				Point p = new Point(0, 0);
				itemLocks.put(key, p);
				return p;
			}
		}
	}
	
	/**
	 * Example: two holders leave x at 1. The first release lowers it to 0, and the second removes
	 * the entry, so the next acquire creates a new Point.
	 */
	private void releaseLock(String key) {
		synchronized(itemLocks) {
			if(itemLocks.containsKey(key)) {
				Point p = (Point) itemLocks.get(key);
				if(p.x < 1)
					itemLocks.remove(key);
				else
					p.x--;
			}
		}
	}

	/**
	 * 압축된 item 캐시(.czo)를 읽는다.
	 * @param iteminfos
	 * @param is
	 * @param dtLastModTime
	 * @param lastModTime
	 * @param idx
	 * @return
	 */
	private InputStream loadCompressedItem(IOZItemInfo[] iteminfos, InputStream is, long[] dtLastModTime, long[] lastModTime,
			int idx) {
		// With a source stream, rewrites the .czo cache when it is missing or outdated, otherwise
		// closes the source, and then returns the cache bytes. Without a source, serves the
		// existing cache unless its time equals the client's non-zero time. Failures are logged
		// and return null, just as the unchanged case does.
		String itemPath = PathUtils.joinPath(tempDirectory, iteminfos[idx].getItemID() + ".czo");
		synchronized(acquireLock(itemPath)) {
			try {
				long itemTime = 0;
				if(null != is) {
					try {
						File f = new File(itemPath);
						if(f.exists()) {
							if(f.lastModified() != iteminfos[idx].getUpdateTime()) {
								cat.debug("Rebuilding obj stream; " + iteminfos[idx].getItemID());
								ZipHelper.compressToFile(is,
									itemPath, iteminfos[idx].getItemName(), true, iteminfos[idx].getUpdateTime());
							}
							else {
								if(is != null)
									is.close();
							}
						}
						else {
							cat.debug("Rebuilding obj stream; " + iteminfos[idx].getItemID());
								ZipHelper.compressToFile(is,
									itemPath, iteminfos[idx].getItemName(), true, iteminfos[idx].getUpdateTime());
						}
						
						// On this path the cache is returned even when its time equals the
						// client's, because the back end has already sent fresh content.
						lastModTime[idx] = FileTreeHelper.getLastModified(new File(itemPath));
						return new BufferedInputStream(new ByteArrayInputStream(
							StreamUtil.readAllBytes(new FileInputStream(itemPath))));
					} catch(Exception e) {
						cat.error(e.getMessage(), e);
						return null;
					}
				} else {
					try {
						itemTime = FileTreeHelper.getLastModified(new File(itemPath));
					} catch(OZRepositoryException e) {
						String errorMessage = e.getMessage() + ":" + itemPath;
						cat.error(errorMessage, e);
						return null;
					}
					
					if(itemTime == dtLastModTime[idx]
						&& 0 != dtLastModTime[idx]) {
						// 변경이 되지 않은 파일은 다시 받지 않는다.
						lastModTime[idx] = 0;
						cat.debug("Cached item file is valid; " + iteminfos[idx].getItemID());
						return null;
					}
						
					try {
						lastModTime[idx] = itemTime;	
						return new BufferedInputStream(new ByteArrayInputStream(
							StreamUtil.readAllBytes(new FileInputStream(itemPath))));
					} catch(Exception e) {
						cat.error(e.getMessage(), e);
						return null;
					}
				}
			} finally {
				releaseLock(itemPath);
			}
		}
	}
	
	/**
	 * Maps an item ID to its included ODI paths. It is filled by parsing object streams and by
	 * writeIncludeFields; entries are only added or replaced.
	 */
	private Hashtable includedInfoCache = new Hashtable();
	protected void putIncludedInfo(String itemID, String[] includedOdis) {
		// Null or empty lists are not stored, so getIncludedInfo keeps returning null for items
		// without includes, and callers parse the object stream again each time.
		if(includedOdis == null || includedOdis.length == 0) return;

		includedInfoCache.put(itemID, includedOdis);
	}
	
	protected String[] getIncludedInfo(String itemID) {
		if(includedInfoCache.containsKey(itemID)) {
			return (String[]) includedInfoCache.get(itemID);
		}
		return null;
	}

	/**
	 * obj stream 에서 포함된 ODI 목록을 읽어 캐시에 넣는다.
	 * @param iteminfo
	 * @param is
	 * @throws OZRepositoryException
	 */
	protected final String[] getIncludeInfoFromObjstream(String iteminfo, InputStream is) throws OZRepositoryException {
		// Reads the stream in exactly the order createObjstream writes it: the leading boolean,
		// the parameter set's code and attributes, each parameter field, then the include set and
		// its fields. Only the include fields are kept; everything else is read just to advance
		// the position. The stream is then closed, and the result is cached under the item ID and
		// returned.
		try {
			OZDataInputStream ois = new OZDataInputStream(is);
			OZAttributeList 	odmAttr = new OZAttributeList();
			
			ois.readBoolean();
			
			// parameter set opcode and attributes
			ois.readInt();
			odmAttr.read(ois);
			
			// parameter fields
			int opSize = ois.readInt();
			for(int i=0; i<opSize; i++) {
				ois.readInt();
				odmAttr.read(ois);
			}
			
			// include set opcode and attributes
			ois.readInt();
			odmAttr.read(ois);
			
			// include field count
			int tmp = ois.readInt();
			
			OZAttributeList[]	tmpAttr = new OZAttributeList[tmp];
			OZIncludeField[] includeSet = new OZIncludeField[tmp];
			String[] includedOdis = new String[tmp];
			
			for(int z = 0; z < tmp; z++) {
				tmpAttr[z] = new OZAttributeList();
				ois.readInt();
				tmpAttr[z].read(ois);
				includeSet[z] = new OZIncludeField();
				includeSet[z].setAttr(tmpAttr[z]);
				includedOdis[z] = includeSet[z].getOZURL();
				// The first six characters of each OZ URL are dropped and a leading slash is added
				// if missing, which yields a repository item path. writeIncludeFields drops the
				// same prefix but adds no slash.
				includedOdis[z] = includedOdis[z].substring(6);
				if(!includedOdis[z].startsWith("/"))
					includedOdis[z] = "/" + includedOdis[z];
			}
			
			ois.close();
			is.close();
			
			putIncludedInfo(iteminfo, includedOdis);
			
			if(includedOdis != null && includedOdis.length > 0)
				cat.debug("Include ODI information has inserted [" + 
						iteminfo + "=" + joinStrings(includedOdis) + "] through obj_stream file");

			return includedOdis;
		} catch(Exception e) {
		    // Any read error, including a truncated stream, becomes an OZRepositoryException with
		    // the cause's message but without the cause attached.
		    String errorMessage = "Failed to get ODI object stream; " + e.getMessage();				
			throw new OZRepositoryException(errorMessage);					
		}
	}
	
	/**
	 * Object Stream 을 생성.
	 * @param is
	 * @return : Object Stream
	 * @throws OZRepositoryException 
	 */
	public byte[] createObjstream(Object obj, InputStream is, String iName, boolean isProtect) throws OZRepositoryException {
		// Parses the data module from the source with the loader chosen for obj, then serialises
		// its metadata as a flat sequence of ints, strings and booleans. The order is: parameter
		// set, include set, every non-parameter store with its sets and fields, then the module
		// attributes. getIncludeInfoFromObjstream depends on this layout, so the two must change
		// together. isProtect selects the protected attribute view for result-set data sets.
		try {
			OZDataModule _dataModule;
			_dataModule = DataModuleLoaderFactory.getLoader( obj ).getDataModule( is, true );
			MemoryOutputStream baos = new MemoryOutputStream();
			OZDataOutputStream oos = new OZDataOutputStream( baos );
			
			// A leading true marker; a false marker after the module attributes closes the stream.
			oos.writeBoolean(true);
			
			// parameter set
			oos.writeInt(400);
			
			writeAttributes(oos, _dataModule.getParameterSet().getAttr());
			writeDataFields(oos, _dataModule.getParameterSet());
			
			//include set
			oos.writeInt(208);
			
			OZIncludeSet includeSet = _dataModule.getIncludeSet();
			// A missing include set still writes an attribute count of 0 and a field count of 0,
			// so readers see the same shape either way.
			if(includeSet != null)
				writeAttributes(oos, includeSet.getAttr());
			else
				writeAttributes(oos, (AttributeList)null);
			
			writeIncludeFields(oos, includeSet, iName);
	
			//stores and sets
			Vector dataStores = _dataModule.getDataStores();
			Vector dataSets = _dataModule.getDataSets();
			
			// parameter store 는 제외
			int params = 1;
			// The count subtracts one for the parameter store that the loop skips. Example: three
			// stores, one of them the parameter store, give a count of 2.
			oos.writeInt(dataStores.size() - params);
			
			for(int i = 0; i < dataStores.size(); i++)
			{
				OZDataStore store = (OZDataStore)dataStores.elementAt(i);
				
				if(store instanceof OZParameterStore)
					continue;
				
				// set associated with store
				ArrayList assSets = new ArrayList();
				//1. get sets
				for(int sCount = 0; sCount < dataSets.size(); sCount++)
				{
					// Sets are matched to a store by store name, so each store is followed only by
					// its own sets, in data set order.
					OZDataSet assSet = (OZDataSet)dataSets.elementAt(sCount);
					if(store.getName().equals(assSet.getDataStore().getName()))
					{
						assSets.add(assSet);
					}
				}
				//2. write information
				oos.writeInt(store.getODI_ClassID());
				writeAttributes(oos, store.getAttr());
				//3. write sets information
				oos.writeInt(assSets.size());
				for(int sCount = 0; sCount < assSets.size(); sCount++)
				{
					OZDataSet assSet = (OZDataSet)assSets.get(sCount);
					oos.writeInt(assSet.getODI_ClassID());
					
					if( assSet instanceof OZRSDataSet )
						writeAttributes(oos, ((OZRSDataSet)assSet).getAttr( isProtect ));
					else
						writeAttributes(oos, assSet.getAttr());
	
					// Web service stores write a -1 marker, the set's fields, then each WSDAC with
					// a count of its input fields and each input field. Other stores write only
					// the fields.
					if(store instanceof OZWSStore){

						oos.writeInt(-1);
						
						writeDataFields(oos, assSet);
						
						OZWSDAC wsdacs[] = ((OZWSSet)assSet).getWSDAC();
						
						int wsdacLength = wsdacs.length;
						//WSDAC total count
						oos.writeInt(wsdacLength);
						for(int innerCount = 0; innerCount < wsdacLength; innerCount++){
							oos.writeInt(wsdacs[innerCount].getODI_ClassID());
							writeAttributes(oos, wsdacs[innerCount].getAttr());
							
							OZWSInputField inputFields[] = wsdacs[innerCount].getInputField();
							
							int inputCount = inputFields.length;
							// InputField count
							oos.writeInt(inputCount);
							for(int index = 0; index < inputCount; index++){
								oos.writeInt(inputFields[index].getODI_ClassID());
								writeAttributes(oos, inputFields[index].getAttr());
							}
						}
	
					}
					else{
						writeDataFields(oos, assSet);
					}	
				}
				// A zero int closes each store's block.
				oos.writeInt(0);
	
			}
	
			writeAttributes(oos, _dataModule.getAttr());
			
			oos.writeBoolean(false);			
			
			oos.flush();
			return baos.toByteArray();
		}
		catch(OZCPException cpe) {
			throw new OZRepositoryException(cpe.getErrorCode(), cpe.getMessage());
		}
		catch(Exception e) {
			String errorMessage = "create odi object stream error : " + e;
			cat.error(errorMessage);
			throw new OZRepositoryException(errorMessage);
		}
	}
	
	private void writeDataFields(OZDataOutputStream oos,
			OZDataSet dataSet) throws Exception
	{
		// Writes the combined count of data and calc fields, then each data field under one code
		// and each calc field under another, so readers can tell the two apart. A null set writes
		// only a count of 0.
		if(dataSet == null){
			oos.writeInt(0);
			return;
		}
		
		int tmp;
		OZField dataFields[] = dataSet.getDataFields();
		OZField calcFields[] = dataSet.getCalcFields();
		
		tmp = (null == dataFields ? 0 : dataFields.length)
		+ (null == calcFields ? 0 : calcFields.length);
		//Total Field Count
		oos.writeInt(tmp);
		//Data Fields
		for(int index = 0; index < dataFields.length; index++)
		{
			oos.writeInt(301);
			writeAttributes(oos, dataFields[index].getAttr());
		}
		
		//Calc Fields
		for(int index = 0; index < calcFields.length; index++)
		{
			oos.writeInt(303);
			writeAttributes(oos, calcFields[index].getAttr());
		}
	}
	
	private void writeIncludeFields(OZDataOutputStream oos,
			OZDataSet dataSet, String iName) throws Exception
	{
		if(dataSet == null){
			oos.writeInt(0);
			return;
		}
		
		// Besides writing each include field, records the included paths under iName. This lets
		// validateCachedItems check included caches without parsing the stream again.
		OZIncludeField dataFields[] = ((OZIncludeSet)dataSet).getIncludeFields();
		int tmp = (null == dataFields ? 0 : dataFields.length);
		//Total Field Count
		oos.writeInt(tmp);
		//Include Fields
		String[] includedOdis = new String[dataFields.length];
		for(int index = 0; index < dataFields.length; index++)
		{
			includedOdis[index] = dataFields[index].getOZURL();
			includedOdis[index] = includedOdis[index].substring(6);
			oos.writeInt(301);
			writeAttributes(oos, dataFields[index].getAttr());
		}
		
		if(iName != null && includedOdis.length > 0) {
			putIncludedInfo(iName, includedOdis);
			cat.debug("Include ODI information has inserted [" + 
					iName + "=" + joinStrings(includedOdis) + "]");
		}
	}
		
    private void writeAttributes(OZDataOutputStream oos,
			AttributeList attr) throws Exception
	{
	    // Writes the attribute count followed by name and value pairs as strings. A null list
	    // writes a count of 0, which readers treat as an empty list.
	    if(attr == null)
	    {
	    	oos.writeInt(0);
	    	return;
	    }
	    
		int tmp = attr.getLength();
		oos.writeInt(tmp);
		
		for(int i = 0; i < tmp; i++)
		{
			oos.writeString(attr.getName(i));
			oos.writeString(attr.getValue(i));				
		}
	}
    
    /**
     * Comma-joins the values for log messages; null input gives null.
     */
    private final String joinStrings(String[] values) {
    	if(values == null) return null;
    	StringBuffer buf = new StringBuffer();
    	for(int i=0; i<values.length; i++) {
    		if(i != 0)
    			buf.append(",");
    		buf.append(values[i]);
    	}
    	
    	return buf.toString();
    }

	/**
	 * Zip파일로 넘어온 사용자 파일을 repository root 아래에 unzip 한다.
	 * 
	 * @param user
	 * @param cKey : repository root 아래의 대상 경로
	 * @param is : zip file Stream
	 */
	public boolean upLoadZipItem(Object user, String cKey, InputStream is)
			throws OZRepositoryException
	{
		// Only the NONE type, which uses the local adapter, supports this. The target is resolved
		// under the adapter's ROOT_PATH and normalised before unzipping.
		boolean flag = false;

		if (OZNONE_TYPE.equalsIgnoreCase(repositoryType))
		{
			Unzipper uz = new Unzipper();
			String rootPath = ((OZLocalRepositoryAdapter) this.repository).ROOT_PATH;
			String key = rootPath + "/"
					+ cKey;

			key = PathNormalizer.normalize(key);
			try
			{
				// Canonical forms resolve "..", so a cKey such as "../x" gives a target outside
				// the root. Such a target is refused with code 10603000 before anything is
				// unzipped.
				File rootDir = new File(rootPath).getCanonicalFile();
				File targetDir = new File(key).getCanonicalFile();
				if (!isWithinDirectory(rootDir, targetDir))
				{
					throw new OZRepositoryException(10603000,
							"Invalid target path : " + cKey);
				}
				flag = uz.unzip(key, is);
			} catch (IOException e)
			{
				throw new OZRepositoryException(10603000, "IO Exception : "
						+ e.getMessage());
			}
		} else
		{
			throw new OZRepositoryException(10611001,
					"Not supported.");
		}

		return flag;
	}
	
	/**
	 * Walks the target and its parents up to the file system root. It is true when any of them
	 * equals base, so the root directory counts as inside itself.
	 */
	private static boolean isWithinDirectory(File base, File target)
	{
		for (File f = target; f != null; f = f.getParentFile())
		{
			if (f.equals(base))
				return true;
		}
		return false;
	}
	
	/**
	 * category 안의 item 들을 모은다.
	 * @param obj
	 * @param categoryID
	 * @param checkedCategories
	 * @param targetItems
	 * @throws OZRepositoryException
	 */
	private void collectItemsRecursive(Object obj, String categoryID, Hashtable checkedCategories,
			Hashtable targetItems, boolean duplicate) throws OZRepositoryException
	{
		// Adds items to targetItems keyed by item ID: the items of categoryID's child categories,
		// plus, for "/", the items directly in the root. With duplicate set it recurses into each
		// child and records visited IDs in checkedCategories, so each category is walked once.
		// Without duplicate, only one level is collected.
		IOZCategoryInfoList categoryInfoList;
		OZCategoryInfoListImpl impl = new OZCategoryInfoListImpl();

		if (categoryID.equals("/"))
		{
			impl.addCategoryInfo(this.repositoryCategory.getCategoryInfo(obj,
					categoryID));

			categoryInfoList = this.repositoryCategory
					.getCategoryListInCategory(obj, categoryID, false);
			for (int i = 0; i < categoryInfoList.getSize(); i++)
			{
				impl.addCategoryInfo(categoryInfoList.getCategoryInfo(i));
			}
		} else
		{
			categoryInfoList = this.repositoryCategory
					.getCategoryListInCategory(obj, categoryID, false);
			for (int i = 0; i < categoryInfoList.getSize(); i++)
			{
				impl.addCategoryInfo(categoryInfoList.getCategoryInfo(i));
			}
		}

		IOZItemInfoList itemInfoList = null;

		for (int i = 0; i < impl.getSize(); i++)
		{
			if (checkedCategories.get(impl.getCategoryInfo(i).getCategoryID()) == null)
			{
				itemInfoList = this.repositoryCategory.getItemListInCategory(
						obj, impl.getCategoryInfo(i).getCategoryID());

				for (int j = 0; j < itemInfoList.getSize(); j++)
				{
					// Server에 compile된 결과물을 제외한다.
					String file = itemInfoList.getItemInfo(j).getItemName()
							.toUpperCase();
					// The suffix test runs on the upper-cased name, so "a.obj_stream.zip" and
					// "lib.Dll" are both left out, as is any name that merely ends in those
					// letters.
					if (file.endsWith("CZO") || file.endsWith("EXE")
							|| file.endsWith("DLL") || file.endsWith("OCX")
							|| file.endsWith("OBJ_STREAM.ZIP"))
						continue;
					targetItems.put(itemInfoList.getItemInfo(j).getItemID(),
							itemInfoList.getItemInfo(j));
					
					// ODI items get the current time as their update time. When they are zipped,
					// the object-stream cache comparison therefore sees them as changed and
					// rebuilds them.
					if(file.endsWith("ODI")) {
						((OZItemInfoImpl) targetItems.get(itemInfoList.getItemInfo(j).getItemID())).setUpdateTime(System.currentTimeMillis());
					}
				}
				
				if(duplicate) {
					checkedCategories.put(impl.getCategoryInfo(i).getCategoryID(),
					impl.getCategoryInfo(i).getCategoryID());
					collectItemsRecursive(obj, impl.getCategoryInfo(i).getCategoryID(),
						checkedCategories, targetItems, duplicate);
				}
			}
		}
	}

	/**
	 * Item 배포
	 * @param itemIDs
	 * @throws OZRepositoryException
	 */
	public InputStream distributeRepository(Object obj, String[] itemIDs) throws OZRepositoryException{
		// Items rejected by RepositoryFileFilter are dropped without notice. Each kept item's
		// update time is set to now, which forces ODI object streams to be rebuilt when zipItems
		// writes them.
		RepositoryFileFilter filter = new RepositoryFileFilter();
		
		Hashtable targetItems = new Hashtable();
		for(int i = 0; i < itemIDs.length; i++) {
			if(filter.accept(null, itemIDs[i])) {
				targetItems.put(itemIDs[i],getOZRepositoryItem().getItemInfo(obj, itemIDs[i]));
				((OZItemInfoImpl) targetItems.get(itemIDs[i])).setUpdateTime(System.currentTimeMillis());
			}
		}
		
		return zipItems(obj, targetItems, true);
	}

	/**
	 * Reads all items in one getItems call and writes them into an in-memory zip. ODI items are
	 * replaced by their zipped object stream under the name plus ".obj_stream.zip", other items
	 * are copied as they are, and a leading slash is dropped from entry names. Items whose stream
	 * is null are left out without error, and duplicate is passed as isProtect to the
	 * object-stream build.
	 */
	private InputStream zipItems(Object obj, Hashtable targetItems, boolean duplicate) throws OZRepositoryException {
		// Keys come out in the Hashtable's own order, so the entry order in the zip is not the
		// caller's order.
		String[] itemIds = (String[]) targetItems.keySet().toArray(new String[0]);
		int[] errorNo = new int[targetItems.size()];
		String[] errorMsg = new String[targetItems.size()];
		
		// An empty selection is an error with code 10606031 rather than an empty zip.
		if(itemIds.length == 0)
			throw new OZRepositoryException(10606031, "Not exist items");
		
		InputStream[] is = this.repositoryItem.getItems(obj, itemIds,
			 errorNo, errorMsg);
		
		ZipOutputStream zos = null;
		
		MemoryOutputStream bos = null;
		try {
			bos = new MemoryOutputStream();
			
			zos = new ZipOutputStream(bos);						
			for (int i = 0; i < is.length; i++)
			{
				if (is[i] != null)
				{
					try
					{
						if (itemIds[i]
								.toUpperCase().endsWith(".ODI")) {
							is[i] = createObjStreamForItem(obj,
								(IOZItemInfo) targetItems.get(itemIds[i]),
								is[i], duplicate);
							if(itemIds[i].startsWith("/"))
								zos.putNextEntry(new ZipEntry(itemIds[i].substring(1) + ".obj_stream.zip"));
							else
								zos.putNextEntry(new ZipEntry(itemIds[i] + ".obj_stream.zip"));
						}
						else if(itemIds[i].startsWith("/"))
							zos.putNextEntry(new ZipEntry(itemIds[i].substring(1)));
						else
							zos.putNextEntry(new ZipEntry(itemIds[i]));
						
						// Copies in 1 KB chunks until read returns 0 or -1.
						byte[] b = new byte[1024];
						int r;
						while((r = is[i].read(b)) > 0) {
							zos.write(b, 0, r);
						}
					}
					catch(Exception e) {
						cat.error(e.getMessage(), e);
						throw new OZRepositoryException(10606031, "Fail to compress : " + e.getMessage());
					}
					finally {
						try {
							is[i].close();
						} catch(IOException e) { }
					}
				}
			}
		}
		catch(Exception e) {
			throw new OZRepositoryException(10606031, "Fail to compress : " + e.getMessage());
		} finally {
			// The finally block closes the entry and the zip and memory streams even when writing
			// failed; errors while closing are ignored.
			try {
				zos.closeEntry();
				zos.close();
				bos.close();
			} catch(Exception e) { }
		}
		
		// Wraps the memory buffer, bounded by size(), as the returned stream.
		return new ByteArrayInputStream(bos.getBuffer(), 0, bos.size());
	}
	
	public InputStream distributeRepository(Object obj,
			String categoryID, boolean duplicate) throws OZRepositoryException {
		// With duplicate, the whole subtree under categoryID is collected; without it, only the
		// direct child categories. Object streams are always built with isProtect true here.
		Hashtable checkedCategories = new Hashtable();
		Hashtable targetItems = new Hashtable();
				collectItemsRecursive(obj, categoryID, checkedCategories, targetItems, duplicate);
				
		return zipItems(obj, targetItems, true);
	}
	
	/**
	 * 그룹별 유저 배포. admin 이나 group admin 권한을 가진 사용자로 한정한다.
	 * @param obj
	 * @param groupID
	 * @param duplicate
	 * @return
	 * @throws OZRepositoryException
	 * @throws IOException
	 */
	public InputStream distributeGroupUser(Object obj, String groupID, boolean duplicate) throws OZRepositoryException, IOException {
		// Only an admin, or a group admin of groupID or any of its ancestor groups, may export;
		// obj.toString() serves as the user ID for both checks. The output is CSV lines ending in
		// CRLF, encoded in the platform default charset. When nothing is produced, a single CRLF
		// is returned.
		if(!this.repository.getRepositoryUser().isCheckAdmin(obj, obj.toString()) && !isGroupAdmin(obj, groupID, 0))
			throw new OZRepositoryException(10611001, "Not supported.");
		
		if(this.repositoryType.equals(OZNONE_TYPE)) {
			throw new OZRepositoryException(10611001, "Not supported.");
		}
		
		MemoryOutputStream buf, cstream;
		
		cstream = buf = new MemoryOutputStream();
		StringBuffer cvsstream = new StringBuffer();
		
		getUserInfoListInGroup(obj, groupID, cvsstream, true);
		getSubGroupInfoList(obj, groupID, cvsstream);
		
		if(cvsstream.length()==0)
			cvsstream.append("\r\n");
		cstream.write(cvsstream.toString().getBytes());
		cstream.close();
		
		return new ByteArrayInputStream(buf.getBuffer(), 0, buf.size());
	}

	/**
	 * @param obj
	 * @param groupID
	 * @return
	 * @throws OZRepositoryException
	 */
	private boolean isGroupAdmin(Object obj, String groupID, int level) throws OZRepositoryException {
		// The first call checks groupID itself. Each recursive call, with level now above 0,
		// strips the last path segment and checks the parent, stopping after "" or "/". Example:
		// "/a/b" checks "/a/b", then "/a", then "".
		boolean isgroupadmin = false;
		int i;
		
		if(groupID.lastIndexOf("/") > 0)
			groupID = groupID.substring(0, groupID.length());
		
		boolean upOneDepth = (level++ > 0) && !groupID.equals("/");
		
		if(upOneDepth) {
			i = groupID.lastIndexOf("/");
			groupID = groupID.substring(0, i);
		}
		
		// 해당 group에 대해 admin이냐?
		isgroupadmin = this.repository.getRepositoryGroup().isUserGroupAdmin(obj, obj.toString(), groupID);
		
		// 아니라면 상위 group에 대해 admin이냐?
		if(!isgroupadmin && !groupID.equals("") && !groupID.equals("/"))
			isgroupadmin = isGroupAdmin(obj, groupID, level);
		
		return isgroupadmin;
	}
	
	/**
	 * 하위 group에 속한 user를 뽑아 낸다.
	 * @param obj
	 * @param mainGroupID
	 * @param cstream
	 */
	public void getSubGroupInfoList(Object obj, String mainGroupID, StringBuffer cstream) throws OZRepositoryException, IOException {
		// Depth-first over the subgroup tree: each subgroup's users are written before its own
		// subgroups. Because force is false here, empty subgroups still get a placeholder line.
		IOZGroupInfoList subGroupList = getOZRepositoryGroup().getSubGroupInfoList(obj, mainGroupID);
		
		for(int i=0; i<subGroupList.getSize(); i++) {
			IOZGroupInfo s = subGroupList.getGroupInfo(i);
			getUserInfoListInGroup(obj, s.getGroupID(), cstream, false);
			getSubGroupInfoList(obj, s.getGroupID(), cstream);
		}
	}

	/**
	 * @param obj 
	 * @param mainGroupID
	 * @param cstream
	 * @throws IOException
	 * @throws OZRepositoryException
	 */
	public void getUserInfoListInGroup(Object obj, String mainGroupID, StringBuffer cstream, boolean force) throws OZRepositoryException, IOException {
		// With force false, an empty group writes ",," followed by the group path with slashes
		// turned into commas; for example "/a/b" gives ",,,a,b". Otherwise each exported user
		// gives a line of ID, the password's ISO-8859-1 bytes Base64-encoded behind a fixed
		// prefix, the description, and then the group path in the same comma form. With force
		// true, an empty group writes nothing.
		IOZUserInfoList s = getOZRepositoryGroup().getUserInfoListInGroup(obj, mainGroupID);
		
		if(s.getSize() == 0 && !force) {
			cstream.append(",,");
			cstream.append(mainGroupID.replace('/', ','));
			cstream.append("\r\n");
		}
		else {
			for(int j=0; j<s.getSize(); j++)
			{
				IOZUserInfo u = s.getUserInfo(j);
				// Admin 과 guest 는 전송하지 않음
				if(getOZRepositoryUser().isCheckAdmin(obj, u.getUserID()) || u.getUserID().equalsIgnoreCase("guest"))
					continue;
				cstream.append(u.getUserID());
				cstream.append(",");
				cstream.append("encripted_" + Base64.encode(u.getPassword().getBytes("ISO-8859-1")));
				cstream.append(",");
				cstream.append(u.getDesc());
				cstream.append(u.getGroupID().replace('/', ','));
				cstream.append("\r\n");
			}
		}
	}

	/**
	 * For types other than NONE, first reconciles the requested guest-access property with the
	 * running RDB flag. It then overwrites the repository configuration file with a header, every
	 * property as key=value in propertyNames order, and a footer. Values are written as raw text,
	 * without Properties escaping.
	 */
	public void saveRepositoryProperty() throws OZRepositoryException {
		cat.info("Start save properties...");
		boolean readOnlyModeChange = false;
		
		if(!this.repositoryType.equalsIgnoreCase(OZRepositoryAdapterManager.OZNONE_TYPE)) {
			if(!oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter.isRDBGuestAccess()) {
				boolean rdbGuestAccess;
				// Guest access is currently off. Turning it on is refused when a guest account
				// already exists: the saved properties are restored and code 10610003 is thrown.
				// When the guest lookup fails, the change is allowed.
				if("false".equalsIgnoreCase(properties.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS")))
					rdbGuestAccess = false;
				else
					rdbGuestAccess = true;
				
				if(rdbGuestAccess) {
					try {
						this.repositoryUser.getUserInfo("guest", "guest");
						setRepositoryProperties(this.savedProperties);
					} catch(Exception e) {
						readOnlyModeChange = true;
					}
					if(!readOnlyModeChange)
						throw new OZRepositoryException(10610003, "Because the guest account already exists, REPOSITORY_RDB_BUILTIN_GUEST_ACCESS does not change the property to false.");
				}
			}
			else {
				// Guest access is currently on; only a request for "false" is applied after
				// saving.
				if("false".equalsIgnoreCase(properties.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS"))) {
					readOnlyModeChange = true;
				}
			}
		}

		String fileName = PathProperties.getInstance().getRepositoryConfiguerFileName();
		
		PrintWriter pw = null;
		
		try {
			pw = new PrintWriter(
					new OutputStreamWriter(
						new BufferedOutputStream(
							new FileOutputStream(fileName, false))));
		} catch (FileNotFoundException e) {
			// When the file cannot be opened, the previous property set is restored before
			// throwing, so the rejected changes are dropped from memory as well.
			setRepositoryProperties(this.savedProperties);
			throw new OZRepositoryException(10610001, "Failed find the properties file; "+e.getMessage());
		}
		
		pw.println("###");
		pw.println("###    Repository Properties");
		// The header timestamp uses Date.toString in the default locale and time zone.
		pw.println("###    Last Modified : " + new Date());
		pw.println("###");
		pw.println();
		
		Vector names = properties.propertyNames();
		for(int i = 0; i < names.size(); i++) {
			String key = (String)names.elementAt(i);
			String value = properties.getProperty(key);
			pw.println(key + "=" + value);
		}
		
		pw.println();
		pw.println("###    End." );
		pw.flush();
		
		cat.info("End save properties.");

		pw.close();
		
		// 저장 후 RDB guest access 설정을 반영한다.
		if(readOnlyModeChange) {
			// A missing key is stored as "true" before the check, so it enables guest access. The
			// static RDB flag then follows the final value.
			if(properties.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS") == null)
				properties.setProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS", "true");
			if("false".equalsIgnoreCase(properties.getProperty("REPOSITORY_RDB_BUILTIN_GUEST_ACCESS")))
				oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter.setRDBGuestAccess(false);
			else
				oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter.setRDBGuestAccess(true);
		}
	}

	/**
	 * Turns * into .* and ? into a single-character match, and escapes the other listed
	 * metacharacters so that they match literally. Example: "a*.odi" becomes "a.*\.odi".
	 */
	private String wildcardToRegex( String wc )
	{
		if(wc == null) return null;
		
		StringBuffer s = new StringBuffer();
		char c[] = wc.toCharArray();
		int len = c.length;
		for ( int i = 0; i < len; i++ )
		{
			switch ( c[ i ] )
			{
			case '*':
				s.append( ".*" );
				break;
			case '?':
				s.append( "." );
				break;
				// escape special regexp-characters
			case '+':
			case '(':
			case ')':
			case '[':
			case ']':
			case '$':
			case '^':
			case '.':
			case '{':
			case '}':
			case '|':
			case '\\':
				s.append( "\\" );
				s.append( c[ i ] );
				break;
			default:
				s.append( c[ i ] );
				break;
			}
		}
		return s.toString();
	}
	
	public ISearchResult[] searchItem( Object obj, String userID, String categoryID, String checkOutUser, String fromDate, String toDate, int searchOption, String str_filter, String str_regExp_comment ) throws OZRepositoryException {
		
		// Each bit of searchOption turns on one filter, as the flag names here show. The name is
		// matched with str_filter, while check-in comment and description are both matched with
		// str_regExp_comment. Only items the user is authorised for at level 1 are considered.
		boolean isFilterName = ( 0 != ( 0x10 & searchOption ) );
		boolean isFilterDate = ( 0 != ( 0x800 & searchOption ) );
		boolean isFilterDesc = ( 0 != ( 0x20 & searchOption ) );
		boolean isFilterCheckOutUser = ( 0 != ( 0x200 & searchOption ) );
		boolean isFilterCheckedOut = ( 0 != ( 0x100 & searchOption ) );
		boolean isSearchHistory = ( 0 != ( 0x400 & searchOption ) );
		boolean isFilterCheckInComment = ( 0 != ( 0x40 & searchOption ) );
		boolean isSubSearch = ( 0 != ( 0x1000 & searchOption ) );
		boolean isCaseSensitive = ( 0 != ( 0x2 & searchOption ) );
		
		// we don't support search by hour/minute/second
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
		boolean recentVersionsOnly = ( 0 != ( 0x80 & searchOption ) );
		long fromDateMillis, toDateMillis;
		boolean bSearchAllData, bSearchComment;
		try{
			fromDateMillis = StringUtil2.isNullOrEmpty( fromDate ) ? 0 : dateFormat.parse( fromDate ).getTime();
			// The end date is inclusive: if toDate parses to T, the limit is T plus 86399999
			// milliseconds, the last millisecond of that day.
			toDateMillis = StringUtil2.isNullOrEmpty( toDate ) ? 0 : dateFormat.parse( toDate ).getTime() + 24*60*60*1000 - 1;
			// History is searched only when the history bit and a date or comment filter are both
			// set. bSearchAllData is true when no check-out, name or description filter narrows
			// the items.
			bSearchComment = isSearchHistory && ( isFilterDate || isFilterCheckInComment );
			bSearchAllData = !isFilterCheckedOut && !isFilterCheckOutUser && !isFilterName && !isFilterDesc;
		}catch(ParseException e){
			throw new OZRepositoryException("Invalid request, date value doesn't have valid format. ");
		}

		// handle char asterisk and question mark unless a regular expression is given
		if( 0 == ( 0x8 & searchOption ) ){
			// Without the regex bit, both patterns are treated as wildcards and converted; a null
			// pattern stays null.
			str_filter = this.wildcardToRegex(str_filter);
			str_regExp_comment = this.wildcardToRegex(str_regExp_comment);
		}
		
		// entire word match
		if( 0 != ( 0x1 & searchOption ) ){
			// Whole-word mode wraps both patterns in word boundaries after any wildcard
			// conversion.
			str_filter = "\\b" + str_filter + "\\b";
			str_regExp_comment = "\\b" + str_regExp_comment + "\\b";
		}
		
		// Flag 1 is passed to RegexMatcher for case-insensitive search, and the comment matcher
		// adds flag 2 when comment filtering is on.
		int nameFlags = isCaseSensitive ? 0 : 1;
		RegexMatcher b_filter = new RegexMatcher( str_filter, nameFlags ); // name filter
		int comment_exp_flag = isFilterCheckInComment ? ( nameFlags | 2 ) : nameFlags;
		RegexMatcher b_reg_comment = new RegexMatcher( str_regExp_comment, comment_exp_flag ); // history item filter

		ISearchResult[] oz_SearchItemInfo = null;
		Vector v_itemInfo = new Vector();
		IOZCategoryInfo cateInfoArr[] = null;
		if(isSubSearch){
			// With the sub-search bit, the recursive category listing is searched; otherwise only
			// categoryID itself.
			cateInfoArr = getOZRepositoryCategory().getCategoryListInCategory( obj, categoryID, true ).getCategoryInfos();
		}
		else{
			cateInfoArr = new  IOZCategoryInfo[1];
			cateInfoArr[0] = getOZRepositoryCategory().getCategoryInfo( obj, categoryID );
		}
		
		for( int i=0; i< cateInfoArr.length; i++ ) // loop the categories
		{
			IOZCategoryInfo categoryInfo = cateInfoArr[i];
			IOZItemInfoList oz_ItemInfoList = getOZRepositoryAuthUserCategory().getItemListAuthToUserInCategory(obj, userID, categoryInfo.getCategoryID(), 1);
			IOZItemInfo oz_itemInfo;
			boolean bLocalMatch;
			for( int j=0; j<oz_ItemInfoList.getSize(); j++ ) // loop the files
			{
				bLocalMatch = false;
				oz_itemInfo = oz_ItemInfoList.getItemInfo( j );

				// Each bX value is true when its filter is off or passes, so the values combine
				// with AND. The check-out test needs the item to be checked out, and with a user
				// filter also checked out by checkOutUser, compared null-safe.
				boolean bCheckOutUserMatch = !( isFilterCheckedOut && !oz_itemInfo.isCheckOut() ) && 
					!( isFilterCheckOutUser && ( !oz_itemInfo.isCheckOut() || !StringUtil2.equalsNullSafe( checkOutUser, oz_itemInfo.getCheckOutUser() ) ) );
				boolean bNameMatch = !( isFilterName && !b_filter.match( oz_itemInfo.getItemName() ) );
				boolean bDateMatch = !(isFilterDate && ( fromDateMillis > oz_itemInfo.getUpdateTime() || oz_itemInfo.getUpdateTime() > toDateMillis ) );

				boolean bCheckInCommentMatch = !( isFilterCheckInComment && !b_reg_comment.match( oz_itemInfo.getComment() ) );
				boolean bDescMatch = !( isFilterDesc && 
					( null == oz_itemInfo.getDesc() || !b_reg_comment.match( oz_itemInfo.getDesc() ) ) );

				// In history mode the item itself only sets bLocalMatch from the description, and
				// it is added below by the history check. Otherwise it is added here: comment and
				// description are OR-ed when both filters are on, and everything is AND-ed with
				// the date in all other cases.
				if( bCheckOutUserMatch && bNameMatch ){
					if( bSearchComment )
						bLocalMatch = bDescMatch;
					else{
						if( isFilterCheckInComment && isFilterDesc ){
							bLocalMatch = ( bCheckInCommentMatch || bDescMatch ) && bDateMatch;
						}
						else{
							bLocalMatch = bCheckInCommentMatch && bDescMatch && bDateMatch;
						}
						if( bLocalMatch )
							v_itemInfo.add( new OZSearchResult( oz_itemInfo ) );			
					}
				}

				// History is scanned for items that matched locally, or for every item when no
				// item filter is set. An item whose own date and comment pass is added once,
				// before its history.
				if( bSearchComment && ( bLocalMatch || bSearchAllData ) ){
					
					boolean bHistoryMatch = bDateMatch && bCheckInCommentMatch;

					if( bHistoryMatch )
						v_itemInfo.add(new OZSearchResult(oz_itemInfo));

					IOZHistoryInfoList oz_historyInfoList = getOZRepositoryItemHistory().getHistoryItemList(obj, oz_itemInfo.getItemID());
					// With recent-versions-only, the loop ends at the first match, so each item is
					// added at most once. Otherwise every matching history entry is added as a
					// separate result.
					for(int k=0; k< oz_historyInfoList.getSize() && (!bHistoryMatch || !recentVersionsOnly); k++){
						IOZHistoryInfo oz_historyInfo = oz_historyInfoList.getHistoryInfo(k);
						if((
							!isFilterDate || (fromDateMillis <= oz_historyInfo.getHistoryCheckInTime() && oz_historyInfo.getHistoryCheckInTime() <=  toDateMillis)
							) && (
							!isFilterCheckInComment || (null != oz_historyInfo.getHistoryCheckInComment() && b_reg_comment.match(oz_historyInfo.getHistoryCheckInComment() ) )
							)
						){
							bHistoryMatch = true;
							if(recentVersionsOnly)
								v_itemInfo.add(new OZSearchResult(oz_itemInfo));
							else
								v_itemInfo.add(new OZSearchResult(oz_historyInfo));
						}
					} // utmost 1 loop in the mode
				}

			} 

		}
		cat.info( "Search hit item count : " + v_itemInfo.size() );
		oz_SearchItemInfo = new ISearchResult[ v_itemInfo.size() ];
		v_itemInfo.copyInto( oz_SearchItemInfo );

		return oz_SearchItemInfo;
		
	}
	
	/**
	 * Decides by adapter class first: a local adapter is BARE_SERVER when it has a history
	 * interface and DEFAULT otherwise, and an RDB adapter is FROM_SERVER. For other classes, or
	 * when the history lookup throws, it falls back to the type string, and an unknown type gives
	 * -1.
	 */
	public int getRepositoryTypeAsInt() {
		try {
			if(this.repository instanceof OZLocalRepositoryAdapter) {
				if((((OZLocalRepositoryAdapter) this.repository).getRepositoryItemHistory()) != null) {
					return BARE_SERVER;
				} else return DEFAULT;
			} else if(this.repository instanceof OZRDBRepositoryAdapter) {
				return FROM_SERVER;	
			}
		} catch (OZRepositoryException ore) { }
		
		if(OZNONE_TYPE.equalsIgnoreCase(getRepositoryType())) {
			return DEFAULT;
		} else if(OZRDB_TYPE.equalsIgnoreCase(getRepositoryType().trim())) {
			return FROM_SERVER;
		} else if(OZHYBRID_TYPE.equalsIgnoreCase(getRepositoryType().trim())) {
			return FROM_SERVER;	
		} else if(OZBUILTIN_TYPE.equalsIgnoreCase(getRepositoryType())) {
			return FROM_SERVER;	
		} else return -1;	
	}
	
	/**
	 * For each .ozr item, reads its resource XML and hands it to the user-defined resource class
	 * registered under udrKey. When that class reports an update, the result is written back by
	 * check-in. retStr receives one message per item, with an empty string for success, and must
	 * be at least as long as itemIDs. Returns 1 when all succeed, 2 when some fail, and 3 when all
	 * fail or itemIDs is empty.
	 */
	public int setResourcesSync(Object obj, String udrKey, String[] itemIDs, String comment, String[] retStr) throws OZRepositoryException {
		int returnValue = 3;
		if(null == itemIDs)
			throw new OZRepositoryException("Resource Item is null.");
		
		boolean bCheckedOut;
		
		for(int i=0; i<itemIDs.length;i++)
		{
			retStr[i] = "";
			
			String ext = "OZR";
			InputStream is = null;

			String tmpFilePath = itemIDs[i];
			
			// Only .ozr items, in any case, are processed; all others get a message and count as
			// failed.
			if(tmpFilePath.toLowerCase().endsWith(".ozr")) {
				is = getItem( obj, tmpFilePath, 0 );
			}
			else {
				retStr[i] = tmpFilePath + " is not Report Item";
				continue;
			}			
			
			OZCommonFileHeader reportHeader = null;
			try{
				OZCommonFileHeader fileHeader = new OZCommonFileHeader( ext );

				String header = fileHeader.ParseHeader(is);
				
				int oper = 0;
				byte[] osBytes = null, srBytes = null;
				
				// A packed "ozR" report is unpacked. An 8-byte prefix holds two big-endian ints: a
				// code and the length of the embedded report block. Codes above 2000 are followed
				// by a length-prefixed block and a trailing remainder; otherwise everything after
				// the report is one block. The embedded block is then parsed as its own file with
				// its own header.
				if( true == "ozR".equals( header ) ){
					fileHeader.SetFileType( "ozR" );

					byte[] rptBytes = new byte[8];
					is.read(rptBytes);

					int readOption = 0;
				
					// Example: the bytes 00 00 07 D1 give 2001, which selects the three-part
					// layout.
					oper = ( ( rptBytes[ readOption++ ] & 0xff ) << 24 ) | ( ( rptBytes[ readOption++ ] & 0xff ) << 16 )| ( ( rptBytes[ readOption++ ] & 0xff ) << 8 );
					oper |= ( rptBytes[ readOption++ ] & 0xff );
	
					int lenBytes = ( ( rptBytes[ readOption++ ] & 0xff ) << 24 ) | ( ( rptBytes[ readOption++ ] & 0xff ) << 16 )| ( ( rptBytes[ readOption++ ] & 0xff ) << 8 );
					lenBytes |= ( rptBytes[ readOption++ ] & 0xff );
					int readPer;
					int readCount = 0;
					byte[] zrBytes = new byte[ lenBytes ];
					// Reads in a loop because one read may return fewer bytes than asked; the loop
					// also stops when the stream ends.
					while( readCount < lenBytes && ( readPer = is.read( zrBytes, readCount, lenBytes - readCount ) ) > 0 ){
						readCount += readPer;
					}
					
					if( oper > 2000 ){
						readOption = 0;

						byte[] intBytes = new byte[4]; // for reading 4 bytes int
						is.read( intBytes );

						int lenBytesSO = ( ( intBytes[ readOption++ ] & 0xff ) << 24 ) | ( ( intBytes[ readOption++ ] & 0xff ) << 16 )| ( ( intBytes[ readOption++ ] & 0xff ) << 8 )| ( intBytes[ readOption++ ] & 0xff );
			
						if( lenBytesSO > 0 ) {
							osBytes = new byte[ lenBytesSO ];

							readCount = 0;
							while( readCount < lenBytesSO && ( readPer = is.read( osBytes, readCount, lenBytesSO - readCount ) ) > 0 ){
								readCount += readPer;
							}
						}

						ByteArrayOutputStream bab = new ByteArrayOutputStream();
						StreamUtil.copyStream( is, bab );
						if( bab.size() > 0 ) srBytes = bab.toByteArray();
						bab.close();
					}
					else{
						ByteArrayOutputStream bab = new ByteArrayOutputStream();
						StreamUtil.copyStream( is, bab );
						osBytes = bab.toByteArray();
						bab.close();
					}
					
					is.close();
					
					reportHeader = new OZCommonFileHeader( ext );
					is = new ByteArrayInputStream( zrBytes );
					header = reportHeader.ParseHeader( is );
				}
				
				// Any file whose header, or inner header for packed reports, is not the report
				// type is reported and skipped.
				if(false == ext.equalsIgnoreCase(header))
				{
					retStr[i] = "[" + tmpFilePath  + "] Error occurred during fetching file header; " + ext;
					if(is != null){
						try{ is.close(); }catch(Exception e){}
					}
					continue;
				}
				
				// External general and parameter entities are disabled, and entity references are
				// not expanded, before the resource XML is parsed.
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setExpandEntityReferences(false);

				Document doc = docBuilderFactory.newDocumentBuilder().parse(is);
				
				// Only the first OZRESOURCES element is used. Its LANG attribute, and each child
				// element's FIELDNAME, VALUE and DESCRIPTION, build the resource list;
				// multi-values are split on a fixed separator, and the line-break and tab
				// placeholders are turned back into characters.
				Element parent = (Element)doc.getElementsByTagName("OZRESOURCES").item(0);
				if( null == parent ){
					retStr[i] = "There is no synchronization resources.";
					continue;
				}
				String[] localLangs = StringSplitter.split(parent.getAttribute("LANG"), "#%$oz*&^");
				
				// An empty first path part becomes "/", so top-level items get a category.
				String[] pathTokens = PathUtils.splitPath(itemIDs[i]);
				if(pathTokens[0].equals(""))
					pathTokens[0] = "/";
				NodeList nlTmp = parent.getChildNodes();
				
				ArrayList resourceList = new ArrayList();
				Resource resourceItem;
				String resourceField;
				String[] resourceValue;
				String resourceDesc;
				for(int iCnt=0; iCnt < nlTmp.getLength(); iCnt ++){
					if(nlTmp.item(iCnt) instanceof Element == false)
						continue;
					
					Element localActiveChild = (Element)nlTmp.item(iCnt);
					resourceField = localActiveChild.getAttribute("FIELDNAME");
					resourceValue = StringSplitter.split(StringUtil2.replaceAll(StringUtil2.replaceAll(localActiveChild.getAttribute("VALUE"), "~OZ#CRLF", "\n"), "~OZ#TAB", "\t"), "#%$oz*&^");
					resourceDesc = localActiveChild.getAttribute("DESCRIPTION");
					
					resourceItem = new Resource(resourceField, resourceDesc, resourceValue);
					resourceList.add(resourceItem);
				}
				
				Resource[] rscArr = (Resource[])resourceList.toArray(new Resource[0]);				
				OZUDRInfo retInfo = new OZUDRInfo(pathTokens[0], pathTokens[1], localLangs, rscArr); 
				
				// create instance and sync
				UserDefinedResourceManager manager = ResourceManager.getInstance().getUDRManager();
				UserDefinedResourceEntry udrEntry = manager.getEntry(udrKey);
				// The resource class is loaded and instantiated once per item. A connection is
				// taken only when the entry's DB alias maps to a pool; otherwise syncResource
				// receives null.
				IOZUserDefinedResource cls = (IOZUserDefinedResource)Class.forName(udrEntry.getClassName()).newInstance();
				ConnectionPool pool = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(udrEntry.getDbAliasName());
				
				OZConnection con = null;
				OZUDRResult informedResult = null;
				try {
				
					if(pool != null)
						con = pool.getConnection();

					informedResult = cls.syncResource(con, manager.getLogger(), retInfo);
				}
				catch(Exception e) {
					retStr[i] = "Resource Item sync error : " + e.getMessage();
					if(is != null){
						try{ is.close(); }catch(Exception e2){}
					}
					continue;
				}
				finally {
					// The pooled connection is released even when syncResource throws.
					if(con != null)
						pool.releaseConnection(con);
				}
				
				// When the resource class reports no update, nothing is written and the item
				// counts as a success.
				if(!informedResult.isUpdate())
				{
					if(is != null){
						try{ is.close(); }catch(Exception e2){}
					}
					continue;
				}
				
				// The user's check-out state for this single item decides which write path
				// follows; the first array element holds the answer.
				bCheckedOut = this.repository.getRepositoryItem().isCheckOutUser(obj, new String[]{itemIDs[i]})[0];

				int[] errorNo = new int[1];
				String[] errorMsg = new String[1];
				// 이미 check out 된 경우 target report를 업데이트 하고 check in 처리함 
				if(bCheckedOut){		
					InputStream xitem = null;
					try
					{
						// The rebuilt file is framed like the input. It starts with the outer
						// header; packed reports then add the code, the new XML length and XML,
						// and the original other blocks, while a plain report gets just the XML.
						byte[] xBytes = buildResourceXml(doc, informedResult, reportHeader);
	
						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						fileHeader.WriteHeader( bao );	
						
						if( oper > 0 ){
							OZDataOutputStream oos = new OZDataOutputStream(bao);						
							oos.writeInt( oper );
							
							oos.writeInt(xBytes.length);
							bao.write( xBytes );
	 
							if( oper > 2000 ){
								if( null != osBytes ){
									oos.writeInt(osBytes.length);
									bao.write( osBytes );
								}
								else{
									oos.writeInt(0);
								}
								
								if( null != srBytes )bao.write( srBytes );
							}
							else bao.write( osBytes );
						}
						else bao.write( xBytes );
					
						bao.flush();
						xitem = new ByteArrayInputStream(bao.toByteArray());					
						bao.close();						
												
					}
					catch(Throwable e)
					{
						// Throwable is caught so that any rebuild failure only marks this item and
						// the loop continues.
						retStr[i] = "Error : " + e.getMessage();
						cat.error(e.getMessage(), e);
						continue;
					}

					try {
						this.repository.getRepositoryItem().checkInItem(obj, new String[]{itemIDs[i]}, new InputStream[]{xitem}, comment, new boolean[]{true}, errorNo, errorMsg);
					} catch(OZRepositoryException e) {
						retStr[i] = e.getMessage();
						continue;
					}
					// A check-in error message, if any, becomes this item's result.
					if(errorMsg[0] != null && !"".equals(errorMsg[0])){
						retStr[i] = errorMsg[0];
					}
					continue;
				}
				try {
					// Checks the item out with the current time. Any exception or error message
					// stops this item before a rebuild.
					this.repository.getRepositoryItem().checkOutItem(obj, new String[]{itemIDs[i]}, new String[]{""}, new long[]{System.currentTimeMillis()}, new String[]{""} ,errorNo, errorMsg);
				} catch(OZRepositoryException e) {
					retStr[i] = e.getMessage();
					continue;
				}
				if(errorMsg[0] != null && !"".equals(errorMsg[0])){
					retStr[i] = errorMsg[0];
					continue;
				}
									
				InputStream xitem = null;
				
				try {
					try
					{
						byte[] xBytes = buildResourceXml(doc, informedResult, reportHeader);

						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						fileHeader.WriteHeader( bao );	
						
						if( oper > 0 ){
							OZDataOutputStream oos = new OZDataOutputStream(bao);						
							oos.writeInt( oper );
							
							oos.writeInt(xBytes.length);
							bao.write( xBytes );
	 
							if( oper > 2000 ){
								if( null != osBytes ){
									oos.writeInt(osBytes.length);
									bao.write( osBytes );
								}
								else{
									oos.writeInt(0);
								}
								
								if( null != srBytes )bao.write( srBytes );
							}
							else bao.write( osBytes );
						}
						else bao.write( xBytes );
					
						bao.flush();
						xitem = new ByteArrayInputStream(bao.toByteArray());					
						bao.close();						
												
					}
					catch(Throwable e)
					{
						retStr[i] = "Error : " + e.getMessage();
						cat.error(retStr[i], e);
					}
				}
				finally {
					// check out 한 item 은 항상 다시 check in 한다.
					int[] checkInErrorNo = new int[1];
					String[] checkInErrorMsg = new String[1];
					try{
						// xitem is null when the rebuild failed, and the check-in still runs. Its
						// error text is appended to any rebuild error already recorded.
						this.repository.getRepositoryItem().checkInItem(obj, new String[]{itemIDs[i]}, new InputStream[]{xitem}, comment, new boolean[]{false}, checkInErrorNo, checkInErrorMsg);
					}		    	
					catch(OZRepositoryException e)
					{
						retStr[i] = e.getMessage();
					}
					
					if(checkInErrorMsg[0] != null && !"".equals(checkInErrorMsg[0])){
						if(retStr[i] != null && !"".equals(retStr[i])){
							retStr[i] += checkInErrorMsg[0];
						}
						else{
							retStr[i] = checkInErrorMsg[0];
						}					
					}
				}
			}
			catch(Exception e) {
				retStr[i] ="Resource Item parsing error : " + e.getMessage();
				cat.error(retStr[i], e);
			} finally {
				if(is != null){
					try{ is.close(); }catch(Exception e){}
				}
			}
		}
		
		// Counts the items with a non-empty message as failed.
		int errCount = 0;
		for(int i=0; i<itemIDs.length; i++) {
			if(retStr[i] != null && !"".equals(retStr[i]))
				errCount++;
		}			
			
			// 3: all failed, 1: all succeeded, 2: partially succeeded
			if(errCount == itemIDs.length)
				returnValue = 3;
			else if(errCount == 0)
				returnValue = 1;
			else
				returnValue = 2;
		
		return returnValue;		
	}

	//Save OZUDRResult Info...
	private byte[] buildResourceXml(Document targetDoc, OZUDRResult source, OZCommonFileHeader header) throws Exception{
		
		// Replaces every child of the first OZRESOURCES element with one OZRESOURCE element per
		// resource returned by the class, and sets LANG. Values are re-encoded with the same
		// separator and placeholders that the reader decodes, and whitespace text nodes keep the
		// indentation. The serialised document is written after the header when one is given.
		OZUDRInfo retInfo = source.getUDRInfo();
		String tmpLangStr = StringSplitter.join("#%$oz*&^", retInfo.getLanguage());
		
		Element reportNode = (Element)targetDoc.getElementsByTagName("OZRESOURCES").item(0);
		reportNode.setAttribute("LANG", tmpLangStr);
				
		Node tmpNode = null;
//Remove child Tags of the target document...
		while( ( tmpNode = reportNode.getFirstChild() ) != null ) reportNode.removeChild( tmpNode );
//Create new child Tags
		Resource[] localResource = retInfo.getResource();
		int localSize = ( localResource != null ? localResource.length : 0);
		reportNode.appendChild( targetDoc.createTextNode( "\n\t\t\t" ) );
		Element localActiveTag = null;
		String valueStr = null;
		for(int i=0; i < localSize ; i ++){
			localActiveTag = targetDoc.createElement("OZRESOURCE");
			localActiveTag.setAttribute("FIELDNAME", localResource[i].getName());

			valueStr = StringSplitter.join("#%$oz*&^", localResource[i].getValue());
			valueStr = StringUtil2.replaceAll(valueStr, "\n", "~OZ#CRLF");
			valueStr = StringUtil2.replaceAll(valueStr, "\t", "~OZ#TAB");

			
			localActiveTag.setAttribute("VALUE",valueStr);
			localActiveTag.setAttribute("DESCRIPTION", localResource[i].getDesc());
			
			reportNode.appendChild(localActiveTag);			
			if( i != localSize - 1 )reportNode.appendChild( targetDoc.createTextNode( "\n\t\t\t" ) );
			else reportNode.appendChild( targetDoc.createTextNode( "\n\t\t" ) );
		}
	
		ByteArrayOutputStream bao = new ByteArrayOutputStream();				
		if( null != header ) header.WriteHeader( bao );
		
		OutputFormat format = new OutputFormat(targetDoc);		
		
		new XMLSerializer(bao, format).serialize(targetDoc);
		
		return bao.toByteArray();
	}
	
	private boolean isEncryptableExtension(String ext) {
		// Compares the extension with the listed report types, ignoring case.
		if( 0 == ext.compareToIgnoreCase("ozf") ||
			 0 == ext.compareToIgnoreCase("oza") ||
			 0 == ext.compareToIgnoreCase("ozc") ||
			 0 == ext.compareToIgnoreCase("ozs") ||
			 0 == ext.compareToIgnoreCase("ozr") ) return true;
		return false;
	}
	
	/**
	 * @param obj
	 * @param itemIDs
	 * @throws OZRepositoryException
	 */
	public Vector encryptFile(Object obj, String[] itemIDs) throws OZRepositoryException {
		
		// Items whose last three characters are not an encryptable extension are skipped without
		// being reported, unlike in decryptFile.
		String ext = null;
		Vector failedItemIDs = new Vector();
		for(int i = 0; i < itemIDs.length; i++) {
			ext = itemIDs[i].substring(itemIDs[i].length() - 3);
			if(isEncryptableExtension(ext))
			{
				encryptItem(obj, itemIDs[i], ext, failedItemIDs);
			}
		}
		
		return failedItemIDs;
	}

	private void encryptItem(Object obj, String itemID, String ext,
			Vector failedItemIDs) throws OZRepositoryException {
		// Reads the item, strips its header, and writes the encrypted result straight to the
		// item's file path, bypassing the repository's check-in. For packed "ozR" reports each
		// block is encrypted separately and reassembled in the same layout; other files are
		// encrypted whole. Any exception adds the item to failedItemIDs instead of propagating.
		try {
			InputStream is = getItem(obj, itemID, 0);
			String	ext2;
			if(ext.equalsIgnoreCase("ozr"))
				ext2 = ext.toUpperCase();
			else
				ext2 = ext.toLowerCase();			
			OZCommonFileHeader fileHeader = new OZCommonFileHeader(ext2);
			is = fileHeader.FetchHeader(is, true);
			IOZItemInfo info = this.repositoryItem.getItemInfo(obj, itemID);
			String itemPath = null;
			// The file path comes from FileItemRepository when available; otherwise ROOT_PATH is
			// joined to the item ID.
			if(this.repositoryItem instanceof FileItemRepository)
				itemPath = ((FileItemRepository) this.repositoryItem).getItemFilePath(itemID);
			else
				itemPath = ROOT_PATH + info.getItemID();

			if( true == "ozR".equals(fileHeader.GetHeader())) {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				StreamUtil.copyStream(is, bao); 
				byte[] bb = bao.toByteArray();
				bao.close();			
				is.close();

				int readPos = 0;
				int oper = ( ( bb[ readPos++ ] & 0xff ) << 24 ) | ( ( bb[ readPos++ ] & 0xff ) << 16 )| ( ( bb[ readPos++ ] & 0xff ) << 8 );
				oper |= ( bb[ readPos++ ] & 0xff );
				
				int lenBytes = ( ( bb[ readPos++ ] & 0xff ) << 24 ) | ( ( bb[ readPos++ ] & 0xff ) << 16 )| ( ( bb[ readPos++ ] & 0xff ) << 8 );
				lenBytes |= ( bb[ readPos++ ] & 0xff );
				
				// A block length larger than the remaining bytes is rejected as a bad header
				// before any copy.
				if( lenBytes > bb.length - readPos )
					throw new OZCPException("Error occurred during fetching file header; ozr");
				byte[] tmpBytes = new byte[ lenBytes ];
				System.arraycopy( bb, readPos, tmpBytes, 0, lenBytes );			
								
				bao = new ByteArrayOutputStream();				
				ByteArrayInputStream base = new ByteArrayInputStream(tmpBytes);				
				// Each block is encrypted under a different type name; a block that is not
				// encrypted keeps its original bytes.
				boolean bResult = encryptStream( base, bao, "ozr" );
				if( bResult ) tmpBytes = bao.toByteArray();
				bao.close();
				base.close();
				base = null;				
				
				int lenBytesSO;
				byte[] osBytesSO = null, osBytesRS = null;				
				bao = null;
				boolean bOMS = true, bOMSC = true;
				readPos += lenBytes;
				if( oper > 2000 ){
					lenBytesSO = ( ( bb[ readPos++ ] & 0xff ) << 24 ) | ( ( bb[ readPos++ ] & 0xff ) << 16 )| ( ( bb[ readPos++ ] & 0xff ) << 8 );
					lenBytesSO |= ( bb[ readPos++ ] & 0xff );
		
					if( lenBytesSO > 0 ) {
						osBytesSO = new byte[ lenBytesSO ];

						System.arraycopy( bb, readPos, osBytesSO, 0, lenBytesSO );
						base = new ByteArrayInputStream(osBytesSO);
						bao = new ByteArrayOutputStream();
						bOMS = encryptStream( base, bao, "odi" );
						if( bOMS ) osBytesSO = bao.toByteArray();
						bao.close();
						base.close();
						base = null;
						readPos += lenBytesSO;
					}

					if( bb.length > readPos ) {
						int lenBytesRS = bb.length - readPos;
						osBytesRS = new byte[ lenBytesRS ];

						System.arraycopy( bb, readPos, osBytesRS, 0, lenBytesRS );
						base = new ByteArrayInputStream(osBytesRS);
						bao = new ByteArrayOutputStream();
						bOMSC = encryptStream( base, bao, "res" );
						if( bOMSC ) osBytesRS = bao.toByteArray();
						bao.close();
						base.close();
						base = null;
					}
				}
				else{
					osBytesSO = new byte[ bb.length - readPos ];
					System.arraycopy( bb, readPos, osBytesSO, 0, bb.length - readPos  );			
					
					bao = new ByteArrayOutputStream();
					base = new ByteArrayInputStream(osBytesSO);
					bOMS = encryptStream( base, bao, "odi" );
					if( bOMS ) osBytesSO = bao.toByteArray();
					bao.close();
					base.close();
					base = null;
				}
				// The item is listed as failed only when all three flags are false. bOMSC starts
				// as true and changes only for the trailing block of a three-part report.
				if( !bResult && !bOMS && !bOMSC ) failedItemIDs.add(itemID);
				else{ // merge all parts				
				
					// Reassembled as header, code, encrypted report length and bytes. Then follows
					// either the length-prefixed second block and the remainder, when the code is
					// above 2000, or the single trailing block.
					FileOutputStream fos = new FileOutputStream(itemPath);
					DataOutputStream oos = new DataOutputStream(fos);
					fileHeader.WriteHeader(oos);
					
					oos.writeInt(oper);
					oos.writeInt(tmpBytes.length);
					oos.write(tmpBytes);
	 
					if( oper > 2000 ) {
						if( null != osBytesSO ){
							oos.writeInt(osBytesSO.length);
							oos.write( osBytesSO );
						}
						else{
							oos.writeInt(0);
						}
						
						if( null != osBytesRS )oos.write( osBytesRS );
					}
					else oos.write( osBytesSO );
					
					oos.flush();
					fos.close();
				}
			}
			else{
				boolean bOk = false;
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				// Non-packed files are encrypted whole and written only when encryptStream reports
				// success.
				bOk = encryptStream( is, bao, ext2 );

				if( bOk ){
					FileOutputStream fos = new FileOutputStream(itemPath);
					fos.write(bao.toByteArray());
					fos.flush();
					fos.close();
				}
				else  failedItemIDs.add(itemID);			
			}
		}
		catch(Exception e) {
			cat.error("Item Encrypt error : " + e.getMessage(), e);
			failedItemIDs.add(itemID);
		}
	}
	
	/**
	 * Buffers the whole input, then writes a new header with a key-derived description, followed
	 * by the data gzip-compressed and then encrypted with the user pass key. It returns false
	 * without writing when the header description starts with a specific marker byte or no key is
	 * found, and any exception is logged and also gives false. The input is always closed; the
	 * output only on success.
	 */
	private boolean encryptStream(InputStream is, OutputStream os, String ext) throws OZRepositoryException{
		try {
			String	ext2;
			if(ext.equalsIgnoreCase("ozr"))
				ext2 = ext.toUpperCase();
			else
				ext2 = ext.toLowerCase();
			OZCommonFileHeader fileHeader = new OZCommonFileHeader(ext2);						
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			StreamUtil.copyStream(is, bao); 
			is.close();
			byte[] bb = bao.toByteArray();
			
			if( fileHeader.GetDescription() != null && fileHeader.GetDescription().length > 1 && fileHeader.GetDescription()[0] == 0x40){
				return false;
			}


			// The user pass key is fetched with index 11; when it is missing, a warning is logged
			// and the data stays unencrypted.
			String usrKey = fileHeader.GetUserPassKey(11);
			if(usrKey == null) {
				cat.warn("Encrypt the license file could not be found.");
				return false;
			}
					
			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			
			//Header Creation
			fileHeader.SetDescriptionText(fileHeader.GetDescription(usrKey));
			if( fileHeader.GetVersion().v1 == 0 && fileHeader.GetVersion().v2 == 0 && fileHeader.GetVersion().v3 == 0 && fileHeader.GetVersion().v4 == 0 )
				fileHeader.SetVersion(new VERSION_INFO(3, 0, 0, 0));
			fileHeader.WriteHeader(fos);
			
//File Block Creation...
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The data is gzip-compressed first, and the compressed bytes are what gets encrypted.
			GZIPOutputStream deflaterOut = new GZIPOutputStream(bos);
			deflaterOut.write(bb, 0, bb.length);
			
			deflaterOut.flush(); 
			deflaterOut.close();

			bb = bos.toByteArray();
			ByteArrayOutputStream encBos = new ByteArrayOutputStream();
			EncryptingOutputStream eos = new EncryptingOutputStream(encBos, usrKey, true);
			eos.writeEncrypted(bb, 0, bb.length);
			eos.flush();
			eos.close();
				
			
			os.write(fos.toByteArray());
			os.write(encBos.toByteArray());
			os.flush();
			os.close();
			fos.close();
			bos.close();
			encBos.close();
		}
		catch(Exception e) {
			cat.error("Item Encrypt error : " + e.getMessage(), e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * @param obj
	 * @param categoryID
	 * @param subFolderSearch
	 * @throws OZRepositoryException
	 */
	public Vector encryptFile(Object obj, String categoryID, boolean subFolderSearch) throws OZRepositoryException {
		// Processes the items directly in categoryID. With subFolderSearch it then processes every
		// category from the recursive listing except categoryID itself, matched
		// case-insensitively.
		Vector failedItemIDs = new Vector();

		IOZItemInfoList itemInfoList = this.repositoryCategory.getItemListInCategory(obj, categoryID);
		String ext = null;
		for(int j = 0; j < itemInfoList.getSize(); j++) {
			IOZItemInfo itemInfo = itemInfoList.getItemInfo(j);
			ext = itemInfo.getItemID().substring(itemInfo.getItemID().length() - 3);
			if(isEncryptableExtension(ext))
			{
				encryptItem(obj, itemInfo.getItemID(), ext, failedItemIDs);
			}
		}
		if(subFolderSearch) {
			IOZCategoryInfoList categoryInfoList = this.repositoryCategory.getCategoryListInCategory(obj, categoryID, true);
			for(int k = 0; k < categoryInfoList.getSize(); k++) {
				IOZCategoryInfo catInfo = categoryInfoList.getCategoryInfo(k);
				if(categoryID.equalsIgnoreCase(catInfo.getCategoryID()))
					continue;
				IOZItemInfoList subItemInfoList = this.repositoryCategory.getItemListInCategory(obj, catInfo.getCategoryID());
				for(int j = 0; j < subItemInfoList.getSize(); j++)
				{
					IOZItemInfo itemInfo = subItemInfoList.getItemInfo(j);
					ext = itemInfo.getItemID().substring(itemInfo.getItemID().length() - 3);
					if(isEncryptableExtension(ext))
					{
						encryptItem(obj, itemInfo.getItemID(), ext, failedItemIDs);
					}
				}
			}
		}
		return failedItemIDs;
	}

	/**
	 * @param obj
	 * @param itemIDs
	 * @throws OZRepositoryException
	 */
	public Vector decryptFile(Object obj, String[] itemIDs) throws OZRepositoryException {
		// Unlike encryptFile, items with a non-encryptable extension are reported as failed here.
		Vector failedItemIDs = new Vector();
		String ext = null;
		for(int i = 0; i < itemIDs.length; i++) {
			ext = itemIDs[i].substring(itemIDs[i].length() - 3);
			if(isEncryptableExtension(ext))
			{
				decryptItem(obj, itemIDs[i], ext, failedItemIDs);
			}
			else
				failedItemIDs.add(itemIDs[i]);
		}
		return failedItemIDs;
	}

	private void decryptItem(Object obj, String itemID, String ext,
			Vector failedItemIDs) throws OZRepositoryException {
		// Reads the item through FetchHeader with true and writes the bytes it yields back to the
		// item's file, bypassing check-in. Any exception adds the item to failedItemIDs.
		try {
			InputStream is = getItem(obj, itemID, 0);
			String	ext2;
			if(ext.equalsIgnoreCase("ozr"))
				ext2 = ext.toUpperCase();
			else
				ext2 = ext.toLowerCase();
			OZCommonFileHeader fileHeader = new OZCommonFileHeader(ext2);
			is = fileHeader.FetchHeader(is, true);
			
			byte[] temp = null;
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			StreamUtil.copyStream(is, bao); 
			temp = bao.toByteArray();
			bao.close();
			is.close();
			is = null;
			IOZItemInfo info = this.repositoryItem.getItemInfo(obj, itemID);
			String itemPath = null;
			if(this.repositoryItem instanceof FileItemRepository)
				itemPath = ((FileItemRepository) this.repositoryItem).getItemFilePath(itemID);
			else
				itemPath = ROOT_PATH + info.getItemID();

			FileOutputStream fos = new FileOutputStream(itemPath);
			// 헤더 없는 XML("<?xml") 이면 헤더를 쓰지 않는다.
			if(!ext2.equalsIgnoreCase(fileHeader.GetHeader()) &&
				temp.length > 5 && temp[0] == (byte) 0x3c && temp[1] == (byte) 0x3f &&
					temp[2] == (byte) 0x78 && temp[3] == (byte) 0x6d && temp[4] == (byte) 0x6c) { }
			else {
				// The rewritten header always carries the description "OZ file".
				fileHeader.SetDescriptionText("OZ file");
				fileHeader.WriteHeader(fos);
			}
			fos.write(temp);
			fos.flush();
			fos.close();
		}
		catch(Exception e) {
			cat.error("Item Decrypt error : " + e.getMessage(), e);
			failedItemIDs.add(itemID);
		}
	}
	
	/**
	 * @param obj
	 * @param categoryID
	 * @param subFolderSearch
	 * @throws OZRepositoryException
	 */
	public Vector decryptFile(Object obj, String categoryID, boolean subFolderSearch) throws OZRepositoryException {
		// Walks categories like the encrypting version, but items with other extensions in
		// categories are skipped, not reported.
		Vector failedItemIDs = new Vector();
		
		IOZItemInfoList itemInfoList = this.repositoryCategory.getItemListInCategory(obj, categoryID);
		String ext = null;
		for(int j = 0; j < itemInfoList.getSize(); j++) {
			IOZItemInfo itemInfo = itemInfoList.getItemInfo(j);
			ext = itemInfo.getItemID().substring(itemInfo.getItemID().length() - 3);
			if(isEncryptableExtension(ext))
			{
				decryptItem(obj, itemInfo.getItemID(), ext, failedItemIDs);
			}
		}
		if(subFolderSearch) {
			IOZCategoryInfoList categoryInfoList = this.repositoryCategory.getCategoryListInCategory(obj, categoryID, true);
			for(int k = 0; k < categoryInfoList.getSize(); k++) {
				IOZCategoryInfo catInfo = categoryInfoList.getCategoryInfo(k);
				if(categoryID.equalsIgnoreCase(catInfo.getCategoryID()))
					continue;
				IOZItemInfoList subItemInfoList = this.repositoryCategory.getItemListInCategory(obj, catInfo.getCategoryID());
				for(int j = 0; j < subItemInfoList.getSize(); j++)
				{
					IOZItemInfo itemInfo = subItemInfoList.getItemInfo(j);
					ext = itemInfo.getItemID().substring(itemInfo.getItemID().length() - 3);
					if(isEncryptableExtension(ext))
					{
						decryptItem(obj, itemInfo.getItemID(), ext, failedItemIDs);
					}
				}
			}
		}
		return failedItemIDs;
	}

	/**
	 * Item 버전 배포
	 * @param historyItem : IOZRepositoryItemHistory History Item Class
	 * @param obj
	 * @param itemID : itemID
	 * @param datetime : history datetime milisecond
	 * @param isProtect
	 * @param objstream : object stream 으로 만들지 여부
	 * @return
	 * @throws OZRepositoryException
	 */
	public InputStream getHistoryItemByDatetime(IOZRepositoryItemHistory historyItem, Object obj, String itemID, long datetime, boolean isProtect, boolean objstream) throws OZRepositoryException {
		// Opens the stored version at datetime through the history adapter. When objstream is set
		// and the ID ends in "odi" in any case, or exactly in "ozR", the stream is replaced by an
		// uncompressed object stream built without the temp cache. Both adapters must be an
		// ItemHistoryAdapter for the cast to succeed.
		InputStream is = ((ItemHistoryAdapter) historyItem).openItemHistoryStream(obj, itemID, datetime);

		long[] dtLastModTime = new long[1];
		long[] lastModTime = new long[1];
		System.arraycopy(lastModTime, 0, dtLastModTime, 0, lastModTime.length);
		IOZItemInfo[] iteminfos = new IOZItemInfo[1];
		iteminfos[0] = this.repositoryItem.getItemInfo(obj, itemID);
		String extension = itemID.substring(itemID.length() - 3);
		if(objstream && (extension.equalsIgnoreCase("odi") || extension.equals("ozR")))
			is = rebuildHistoryObjStream(obj, iteminfos, isProtect, is, dtLastModTime, lastModTime);
		
		return is;
	}
	
	private InputStream rebuildHistoryObjStream(Object obj, IOZItemInfo[] iteminfos,
			boolean isProtect, InputStream is, long[] dtLastModTime,
			long[] lastModTime) throws OZRepositoryException {
		// A null source returns null. Otherwise the source is closed and the object stream bytes
		// are returned, always built with isProtect true; build failures are wrapped with the item
		// ID.
		int idx = 0;
		boolean create = true;
		if(null != is) {
			cat.debug("Rebuilding obj stream; " + iteminfos[idx].getItemID());
				
			ByteArrayInputStream bais;
			try {
				bais = new ByteArrayInputStream(
					createObjstream(obj, is, iteminfos[idx].getItemID(), create));
				cat.debug("New objstream file was created");
			} catch(Exception e) {
				String errorMessage = "Fail to create obj stream: " + iteminfos[idx].getItemID();
				cat.error(errorMessage, e);
				throw new OZRepositoryException(errorMessage + " " + e.getMessage());
			} finally {
				if(null != is) {
					try {
						is.close();
						is = null;
					} catch(Exception e) {
						
					}
				}
			}
			
			return bais;
		}
		
		return null;				
	}

	/**
	 * Item 버전 배포 (ZIP형태)
	 * @param obj 
	 * @param itemIDs
	 * @throws OZRepositoryException
	 */
	public InputStream distributeRepositoryByDatetime(Object obj, String[] itemIDs) throws OZRepositoryException {
		// Packs the latest stored version of each item accepted by RepositoryFileFilter, read
		// through the history adapter, into a zip. The item interface must be an ItemAdapter and
		// the history interface an ItemHistoryAdapter.
		RepositoryFileFilter filter = new RepositoryFileFilter();
		
		Vector targetItems = new Vector();
		for(int i = 0; i < itemIDs.length; i++) {
			if(filter.accept(null, itemIDs[i])) {
				targetItems.add(((ItemAdapter) getOZRepositoryItem()).getItemInfo(obj, itemIDs[i]));
			}
		}
		
		IOZItemInfo[] iteminfos = new IOZItemInfo[targetItems.size()];
		for(int i = 0; i < targetItems.size(); i++) { 
			iteminfos[i] = (IOZItemInfo) targetItems.get(i);
		}
		
		return zipHistoryItems(obj, iteminfos, true);
	}
	
	/**
	 * Works like zipItems, except that each stream is the version numbered by getLatestVersion.
	 * ODI items become zipped object streams built without the temp cache. An empty list throws
	 * code 10606031.
	 */
	private InputStream zipHistoryItems(Object obj, IOZItemInfo[] iteminfos, boolean isProtect) throws OZRepositoryException {
		String[] itemIds = new String[iteminfos.length];
		int[] errorNo = new int[iteminfos.length];
		String[] errorMsg = new String[iteminfos.length];
		int[] version = new int[iteminfos.length];
		long[] dtLastModTime = new long[iteminfos.length];
		long[] lastModTime = new long[iteminfos.length];
		if(iteminfos.length == 0)
			throw new OZRepositoryException(10606031, "Not exist items");
		
		InputStream[] is = new InputStream[itemIds.length];
		for(int i=0; i<iteminfos.length; i++) {
			int count = version[i] = ((ItemAdapter) getOZRepositoryItem()).getLatestVersion(obj, iteminfos[i].getItemID());
			dtLastModTime[i] = lastModTime[i] = 0;
			itemIds[i] = iteminfos[i].getItemID();
			is[i] = ((ItemHistoryAdapter) this.repositoryItemHistory).getItemByVersion(obj, itemIds[i], count);
		}
		
		ZipOutputStream zos = null;
		
		MemoryOutputStream bos = null;
		try {
			bos = new MemoryOutputStream();
			
			zos = new ZipOutputStream(bos);						
			for (int i = 0; i < is.length; i++)
			{
				if (is[i] != null)
				{
					try
					{
						if (itemIds[i]
								.toUpperCase().endsWith(".ODI")) {
							is[i] = rebuildItemObjStream(obj,
								iteminfos[i],
								true, is[i]);
							if(itemIds[i].startsWith("/"))
								zos.putNextEntry(new ZipEntry(itemIds[i].substring(1) + ".obj_stream.zip"));
							else
								zos.putNextEntry(new ZipEntry(itemIds[i] + ".obj_stream.zip"));
						}
						else if(itemIds[i].startsWith("/"))
							zos.putNextEntry(new ZipEntry(itemIds[i].substring(1)));
						else
							zos.putNextEntry(new ZipEntry(itemIds[i]));
							
						byte[] b = new byte[1024];
						int r;
						while((r = is[i].read(b)) > 0) {
							zos.write(b, 0, r);
						}
					}
					catch(Exception e) {
						cat.error(e.getMessage(), e);
						throw new OZRepositoryException(10606031, "Fail to compress : " + e.getMessage());
					}
					finally {
						try {
							is[i].close();
						} catch(IOException e) { }
					}
				}
			}
		}
		catch(Exception e) {
			throw new OZRepositoryException(10606031, "Fail to compress : " + e.getMessage());
		} finally {
			try {
				zos.closeEntry();
				zos.close();
				bos.close();
			} catch(Exception e) { }
		}
		
		return new ByteArrayInputStream(bos.getBuffer(), 0, bos.size());
	}
	
	/**
	 * With isProtect the object stream is wrapped in a zip whose entry is the item ID, without a
	 * leading slash, plus ".obj_stream.zip"; otherwise it is returned raw. The build always uses
	 * the protected attribute view, and a null source returns null.
	 */
	private InputStream rebuildItemObjStream(Object user, IOZItemInfo info,
			boolean isProtect, InputStream is) throws OZRepositoryException {
		boolean create = true;
		InputStream retstream = null;
		String streamPath = null;
		if(info.getItemID().startsWith("/"))
			streamPath = info.getItemID().substring(1) + ".obj_stream.zip";
		else
			streamPath = info.getItemID() + ".obj_stream.zip";
		
		if(null != is) {
			cat.debug("Rebuilding obj stream; " + info.getItemID());
				
			try {		// 외부(Client) 용도이면 compress
				if(isProtect)
					retstream = ZipHelper.compressToStream(
						new ByteArrayInputStream(
							createObjstream(user, is, info.getItemID(), create))
						, streamPath);
				else
					retstream = new ByteArrayInputStream(
						createObjstream(user, is, info.getItemID(), create));
				cat.debug("New objstream file was created");
			} catch(Exception e) {
				String errorMessage = "Fail to create obj stream: " + info.getItemID();
				cat.error(errorMessage, e);
				throw new OZRepositoryException(errorMessage + " " + e.getMessage());
			} finally {
				if(null != is) {
					try {
						is.close();
						is = null;
					} catch(Exception e) {
						
					}
				}
			}
			
			return retstream;
		}
		
		return null;		
	}
}
