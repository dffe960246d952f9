/*
 * Implements the file-system repository. `setProperty` resolves the root path, storage type (local
 * or WebDAV), temp directory, buffer size and optional history-backup store into static and
 * instance fields. `openRepository` must run afterwards: it loads the admin credentials and builds
 * the category, item, user, group, auth, multi-login and (only when history is enabled)
 * item-history adapters, which the getters return. Login accepts the guest ID, the stored admin ID
 * with its password, or, when history is enabled, any reserved-character-free ID with the admin
 * password. The admin ID and password persist in `PASS_FILE` using a reversible per-byte encoding.
 */
package oz.framework.repositoryex.adapter.local;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.repository.OZCompatiblizer;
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
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.ResourceLookup;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthGroupItem;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserCategory;
import oz.framework.repositoryex.auth.IOZRepositoryAuthUserItem;
import oz.framework.repositoryex.info.IOZLoginInfo;
import oz.framework.webdav.OZWebDAVManager;
import oz.server.LicenseManager;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ServerException;
import oz.util.SortProperties;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZLocalRepositoryAdapter implements IOZRepository
{
	public static final OZLog cat =  OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer() + ".LocalRepositoryAdapter" );
	/**
	 * Static, so each `setProperty` call rewrites the root for every adapter instance and for the
	 * sub-adapters built later from it.
	 */
	public static String ROOT_PATH =  "";
	/**
	 * Buffer size handed to the item, category and history adapters. `setProperty` keeps the
	 * current value when `REPOSITORY_FILE_BUFFER` fails to parse.
	 */
	public static int BUFFER = 8*1024;
	
	public static String PASS_FILE = "";
	private static String DEFAULT_ADMIN_ID = "admin";
	/**
	 * Replaced by the ID read from `PASS_FILE` or set through `createUser`, and cleared to empty
	 * when no password file exists outside daemon and bare-standalone modes.
	 */
	protected static String ADMIN_ID =DEFAULT_ADMIN_ID;
	/**
	 * Holds `crypto.lookup` output, not the raw password; logins compare it with `crypto.lookup`
	 * of the supplied password.
	 */
	protected static String ADMIN_PW = "";

	protected static String GUEST_ID = "guest";
	private static String DEFAULT_PASS_FILE = "%OZ_HOME%/bin/user.cif";
	
	/* history  */
	private String noneBackupEnabled ="false";
	/**
	 * Defaults to `ROOT_PATH` when `REPOSITORY_NONE_BACKUP_PATH` is absent, and falls back to
	 * `ROOT_PATH` whenever the history store cannot be created or reached.
	 */
	public String NONE_HISTORY_PATH="%OZ_HOME%/repository_files_bak/";
	/**
	 * When the count or valid-days property fails to parse, these fields keep their current value,
	 * which starts at 10 and 0.
	 */
	private int backupItemCount=10;
	private int backupValidDays=0;
	
	/**
	 * Set when no stored credentials could be read, and reset once `createUser` saves an account.
	 */
	private boolean accountInitializing = false; 

	public static String STORAGE_TYPE = "";
	public static String STORAGE_ID = "";
	public static String STORAGE_PASS = "";
	
	protected static ResourceLookup crypto  = new ResourceLookup();
	
	
	/* Backup History control */
	private LocalBackUpHistory historyBackupImpl = null;
	
	/**
	 * All null until `openRepository` runs, so the getters below return null before then.
	 * `itemHistoryImpl` stays null when history backup is disabled.
	 */
	private  LocalRepositoryCategory categoryImpl = null;
	private  LocalItemAdapter itemImpl = null;
	protected  LocalItemHistoryAdapter itemHistoryImpl = null;
	private  LocalUserAdapter userImpl = null;
	private  LocalGroupAdapter groupImpl = null;
	private  LocalRepositoryAuth authImpl = null;
	private  LocalMultiLoginAdapter multiLoginImpl = null;
	private UnsupportedRepositoryHandler externalLoginImpl = null;
	

	public IOZRepositoryCategory getRepositoryCategory() throws OZRepositoryException
	{
		return categoryImpl;
	}
	
	public IOZRepositoryItem getRepositoryItem() throws OZRepositoryException
	{
		return itemImpl;
	}
	
	public IOZRepositoryItemHistory getRepositoryItemHistory() throws OZRepositoryException
	{
		return itemHistoryImpl;
	}
	
	public IOZRepositoryGroup getRepositoryGroup() throws OZRepositoryException
	{
		return groupImpl;
	}
	
	
	public IOZRepositoryUser getRepositoryUser() throws OZRepositoryException
	{
		return userImpl;
	}
	
	public IOZRepositoryMultiLoginUser getRepositoryMultiLoginUser() throws OZRepositoryException
	{
		return multiLoginImpl;
	}
	
	public IOZRepositoryAuthGroupCategory getRepositoryAuthGroupCategory() throws OZRepositoryException
	{
		return authImpl;
	}
	
	public IOZRepositoryAuthGroupItem getRepositoryAuthGroupItem() throws OZRepositoryException
	{
		return authImpl;
	}
	
	public IOZRepositoryAuthUserCategory getRepositoryAuthUserCategory() throws OZRepositoryException
	{
		return authImpl;
	}
	
	public IOZRepositoryAuthUserItem getRepositoryAuthUserItem() throws OZRepositoryException
	{
		return authImpl;
	}

	public ExternalLogin getRepositoryExternalLogin() throws OZRepositoryException {
		return externalLoginImpl;
	}
	
    /**
     * Static, shared across instances; `rootWebDAV` stays null for local storage or after a failed
     * WebDAV connect.
     */
    private static OZWebDAVManager historyWebDAV	= null;
    private static OZWebDAVManager rootWebDAV	= null;
    
    public OZWebDAVManager getRootWebDAV()
    {
    	return rootWebDAV;
    }

    public OZWebDAVManager getHistoryWebDAV()
    {
    	return historyWebDAV;
    }

    /**
     * Steps are ordered: the root and storage type must be final before the temp directory,
     * history store and root-directory check use them. Any exception inside the history and root
     * section is rethrown as `OZRepositoryException` 10601000, and `PASS_FILE` is resolved last.
     */
    public void setProperty(SortProperties prop) throws OZRepositoryException
	{
		// path properties
		historyBackupImpl=null;
		ROOT_PATH = PathProperties.getInstance().replaceOZHOME(prop.getProperty("REPOSITORY_FILE_PATH" , OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH));
        
		STORAGE_TYPE = PathProperties.getInstance().replaceOZHOME(prop.getProperty("REPOSITORY_STORAGE_TYPE" , OZRepositoryAdapterManager.DEFAULT_REPOSITORY_STORAGE_TYPE));
		
		cat.debug("Repository Root path is " + ROOT_PATH );
		
		// A storage type such as `WEBDAV` ends with that suffix; any connect failure, including a
		// class-loading error, reverts to the default local path and `LOCAL` type.
		if ( STORAGE_TYPE.endsWith("WEBDAV") )
		{
			String storageId = PathProperties.getInstance().replaceOZHOME(prop.getProperty("REPOSITORY_STORAGE_ID" , ""));
			String storagePass = PathProperties.getInstance().replaceOZHOME(prop.getProperty("REPOSITORY_STORAGE_PASS" , ""));
			
			if ( ROOT_PATH.endsWith("/") || ROOT_PATH.endsWith("\\") )
				ROOT_PATH = ROOT_PATH.substring(0,ROOT_PATH.length() -1);
			
        	try
    		{
        		rootWebDAV =  OZWebDAVManager.getInstance( ROOT_PATH,  storageId,  storagePass );
    		}
        	catch(Throwable e)
        	{
				cat.debug("oz.webdav.WebDAVManager class loading error : "+ e.getMessage());
				rootWebDAV = null;
				
				cat.warn("Failed to connect to WEBDAV [" + ROOT_PATH + "] So use default path : "+OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH);
				ROOT_PATH  = PathProperties.getInstance().replaceOZHOME(OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH);
				STORAGE_TYPE ="LOCAL";	
        	}
		}
		
		
		// In bare standalone mode the repository root itself serves as the temp directory.
		if(OZServer.isBareStandAlone)
		{
			OZRepositoryAdapterManager.setTempDirectory(ROOT_PATH);
		}
		else
		{
			OZRepositoryAdapterManager.setTempDirectory(PathProperties.getInstance().replaceOZHOME(prop.getProperty("REPOSITORY_TEMP_DIRECTORY" , OZRepositoryAdapterManager.DEFAULT_REPOSITORY_TEMP_DIRECTORY)));
		}
		cat.debug("Repository Temp directory: '" + OZRepositoryAdapterManager.getTempDirectory()+  "' " );

		
		try 
		{
			try
			{
				BUFFER = Integer.parseInt(prop.getProperty("REPOSITORY_FILE_BUFFER", BUFFER + ""));
			}
			catch(Exception e)
			{}

			
			
			// repository history backup directory
			noneBackupEnabled= prop.getProperty("REPOSITORY_NONE_BACKUP",noneBackupEnabled).trim();
			// History settings are read only once storage resolution has finished, so a missing
			// path property picks up the final, possibly fallback, `ROOT_PATH`.
			NONE_HISTORY_PATH= PathProperties.getInstance().replaceOZHOME(prop.getProperty("REPOSITORY_NONE_BACKUP_PATH",ROOT_PATH).trim());
			
			if("true".equalsIgnoreCase(noneBackupEnabled))
			{
				if (STORAGE_TYPE.equalsIgnoreCase("LOCAL")) 
				{
					// A trailing separator is added and then cut off again, so `dir` never ends
					// with one whatever the property held.
					if(!NONE_HISTORY_PATH.endsWith("/") && !NONE_HISTORY_PATH.endsWith("\\"))
						NONE_HISTORY_PATH=NONE_HISTORY_PATH+"/";
							
					String dir = PathNormalizer.normalize(NONE_HISTORY_PATH.substring(0, NONE_HISTORY_PATH.length() - 1));
					java.io.File file = null;
					// create history backup directory for local path system
					file = new java.io.File(dir);

					if(file==null || !file.exists())
					{
						if(file.mkdirs() )
						{
							cat.debug("repositoy history file directory: '" + NONE_HISTORY_PATH + "' not exist. create it." );
						}
						else
						{
							String eMsg = "can not create Hisotry RepositoryRoot :"+ NONE_HISTORY_PATH + " So, History Repositroy Root is "+ROOT_PATH;
							cat.debug(eMsg);
							// If the directory can't be made, history copies are kept beside the
							// items in the root itself.
							NONE_HISTORY_PATH=ROOT_PATH;
						}
					}
					cat.debug("repositoy history backup directory: '" + NONE_HISTORY_PATH + "' " );
					historyBackupImpl = new LocalBackUpHistory(this,ROOT_PATH,NONE_HISTORY_PATH,noneBackupEnabled,BUFFER);
				} 
				else {
					// WebDAV history paths are passed without a trailing separator, matching how
					// the root is trimmed.
					if(NONE_HISTORY_PATH.endsWith("/") || NONE_HISTORY_PATH.endsWith("\\"))
						NONE_HISTORY_PATH = NONE_HISTORY_PATH.substring(0,NONE_HISTORY_PATH.length() -1);
					
					String storageId = PathProperties.getInstance().replaceOZHOME(prop.getProperty("REPOSITORY_STORAGE_ID" , ""));
					String storagePass = PathProperties.getInstance().replaceOZHOME(prop.getProperty("REPOSITORY_STORAGE_PASS" , ""));
						
					try
					{
						historyWebDAV =  OZWebDAVManager.getInstance2( NONE_HISTORY_PATH,  storageId,  storagePass );
					}
					catch(Throwable e)
					{
						// On WebDAV failure history reuses the root connection when one exists;
						// either way the history path becomes `ROOT_PATH`.
						if ( rootWebDAV != null )
						{
							historyWebDAV =  rootWebDAV;
							cat.debug("oz.webdav.WebDAVManager class loading error : "+ e.getMessage());
							
							String eMsg = "can not create Hisotry RepositoryRoot :"+ NONE_HISTORY_PATH + " So, History Repositroy Root is "+ ROOT_PATH;
							cat.debug(eMsg);
							NONE_HISTORY_PATH=ROOT_PATH;
						}
						else
						{
							String eMsg = "can not create Hisotry RepositoryRoot :"+ NONE_HISTORY_PATH + " So, History Repositroy Root is "+ROOT_PATH;
							cat.debug(eMsg);
							NONE_HISTORY_PATH=ROOT_PATH;
						}
					}
					cat.debug("repositoy history backup directory: '" + NONE_HISTORY_PATH + "' " );
					historyBackupImpl = new LocalBackUpHistory(this,ROOT_PATH, NONE_HISTORY_PATH,noneBackupEnabled,BUFFER);
				}
			
				try{
					backupItemCount =Integer.parseInt(prop.getProperty("REPOSITORY_NONE_BACKUP_ITEM_COUNT",backupItemCount+"").trim());
				}catch(NumberFormatException e){
					cat.warn("REPOSITORY_NONE_BACKUP_ITEM_COUNT can't parse Integer, so setting default value 10.");
				}
				// The limits are applied only after `historyBackupImpl` exists, and only when
				// history is enabled.
				historyBackupImpl.setMaxVersions(backupItemCount);
				
				try{
					backupValidDays =Integer.parseInt(prop.getProperty("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS",backupValidDays+"").trim());
				}catch(NumberFormatException e){
					cat.warn("REPOSITORY_NONE_BACKUP_ITEM_VALIDDAYS can't parse Integer, so setting default value 0.");
				}
				historyBackupImpl.setMaxAgeDays(backupValidDays);
				
			}
			
			// Skipped in bare standalone mode. A local root that can't be created falls back to
			// the default path. A WebDAV root that does not exist also switches storage to `LOCAL`
			// and drops `rootWebDAV`.
			if(!OZServer.isBareStandAlone)
			{
				if (STORAGE_TYPE.equalsIgnoreCase("LOCAL")) 
				{
					if( ! new java.io.File(ROOT_PATH).exists() )
					{
						if(!(new java.io.File(ROOT_PATH)).mkdirs())
						{
							cat.warn("Fail to Make Repository Directory [" + ROOT_PATH + "] So use default path : "+ OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH );
							
							ROOT_PATH  = PathProperties.getInstance().replaceOZHOME(OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH);
							(new java.io.File(ROOT_PATH)).mkdirs();
						}
					}
				}
				else //WEBDAV
				{
		  			OZFileWapper file = new OZFileWapper( rootWebDAV, ROOT_PATH );
					if( ! file.exists() )
					{
						cat.warn("Fail to Make Repository Directory [" + ROOT_PATH + "] So use default path : "+ OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH );
		      			
						rootWebDAV = null;
						STORAGE_TYPE ="LOCAL";	
						
						ROOT_PATH  = PathProperties.getInstance().replaceOZHOME(OZRepositoryAdapterManager.DEFAULT_REPOSITORY_FILE_PATH);
						(new java.io.File(ROOT_PATH)).mkdirs();
					}
				}
			}
		} 
		catch (Exception e) 
		{
			String eMsg = "HISTORY BACKUP SETTING ERROR :" + e.getMessage();
			cat.error(eMsg);
			throw new OZRepositoryException(10601000, eMsg);
		}

		PASS_FILE = PathProperties.getInstance().replaceOZHOME(prop.getProperty("REPOSITORY_LOCAL_PASSWORD_FILE", DEFAULT_PASS_FILE) );
	}



	
	public int getRepositoryVersion() 
	{
		return 20070901;
	}
	
	/**
	 * Must follow `setProperty`. The item-history adapter is built only when a history store was
	 * configured, so its getter may return null.
	 */
	public void openRepository() throws OZRepositoryException
	{	
		loadAdminAccount();

		categoryImpl = new LocalRepositoryCategory(this,cat,ROOT_PATH,BUFFER);
		itemImpl = new LocalItemAdapter(this,cat,ROOT_PATH,BUFFER);
		userImpl = new LocalUserAdapter(this,cat);
		if(historyBackupImpl != null)itemHistoryImpl = new LocalItemHistoryAdapter(this,ROOT_PATH,historyBackupImpl,BUFFER);
		authImpl = new LocalRepositoryAuth(this,cat);
		groupImpl = new LocalGroupAdapter(this,cat);
		multiLoginImpl = new LocalMultiLoginAdapter(this,cat);
	}
	
	public void closeRepository() throws OZRepositoryException
	{	
		
	}
	
	
	/*
		인코딩하여 저장한 Admin 계정 ID와 비밀번호를 파일에서 읽어
		로그인시 체크
		Default : id : admin, password:admin
	*/
	private void loadAdminAccount()
	{		
		// With no password file, the account is marked as initializing and the admin password
		// defaults to `lookup("admin")`. Daemon mode writes this default to disk; other
		// non-standalone modes blank both ID and password, so a stored admin login can't match
		// until `createUser` runs.
		if ( ! new File(PASS_FILE).exists())
		{
			accountInitializing = true;
			 try {
				ADMIN_PW = crypto.lookup("admin");
				
				if (!LicenseManager.daemonMode) {
					if (!OZServer.isBareStandAlone) {
						ADMIN_ID= "";
						ADMIN_PW= "";
					}
				}
				
				if ( LicenseManager.daemonMode ) {
					savePassword(ADMIN_ID, ADMIN_PW);
				}
			} catch (OZRepositoryException e) {}
			
			return;
		} 
		
		
		OZDataInputStream dis = null;
		String[] credential = null;
		try 
		{
			dis = new OZDataInputStream( new FileInputStream(PASS_FILE) );
			credential = decodeCredentials(dis.readString());
			// A null ID means the decoded text had no tab, so the default admin ID is kept.
			// Otherwise the renamed ID is passed to `OZCompatiblizer`.
			if (credential[0] == null) {
				ADMIN_ID = DEFAULT_ADMIN_ID;
			} else {
				ADMIN_ID = credential[0];
				OZCompatiblizer.updateUserID(DEFAULT_ADMIN_ID, credential[0]);
			}
			ADMIN_PW = credential[1];
		} catch (IOException e) {
			// An unreadable file falls back to the default ID and password and leaves the account
			// initializing.
			accountInitializing = true;
			try {
				ADMIN_ID = DEFAULT_ADMIN_ID;
				ADMIN_PW = crypto.lookup("admin");
			} catch (OZRepositoryException e1) {}
		} finally {
			try {
				if (dis != null)
					dis.close();
				// Runs after a read failure or a missing ID, and rewrites the file with the
				// current values only in daemon mode.
				if ((credential == null || credential[0] == null) && LicenseManager.daemonMode)
					savePassword(ADMIN_ID, ADMIN_PW);
			} catch (IOException e) {}
		}
	}
	
	public void checkRepositoryAllowip(Environment ev,String remoteip) throws OZRepositoryException
	{	
	}
	/**
	 * Guest needs no password. The admin ID must match the stored password or error 10605014 is
	 * thrown. Any other ID succeeds only with the admin password and history enabled; otherwise a
	 * generic failure is thrown.
	 */
	public Object checkRepositoryLogin(String userId, String password, IOZLoginInfo info,  HttpServletRequest request, HttpServlet svc) throws OZRepositoryException
	{
		// local root or guest access
		if ( GUEST_ID.equals(userId) )
			return userId;
		
		if (ADMIN_ID.equals(userId))
		{
			 if ( ADMIN_PW.equals(crypto.lookup(password)) ) 
				 return userId;
			 else
				 throw new OZRepositoryException(10605014,"Fail to check password : " + userId);
		}
		
		if ( historyBackupImpl != null )
		{
			// history check admin password
			if ( ADMIN_PW.equals(crypto.lookup(password)) )
			{
				char ch;
				int length = userId.length();
				
				// Same reserved set as `trimAndSanityCheck` plus `~`, checked from the end of the
				// untrimmed ID; for example `bob~1` throws.
				for ( int i=length-1; i>=0; i--)
				{
					ch = userId.charAt(i);
					// 'space' char is allowed
					switch( ch )
					{
					case '\\': 
					case '/': 
					case '\"': 
					case '*': 
					case ';': 
					case ':': 
					case '<': 
					case '>': 
					case '|': 
					case '?': 
					case '@': 
					case '\t': 
					case '~': 
						String msg = "Reserved character is used: '"+ ch +"'\n" 
						+ "following characters are reserved characters: \n" 
						+ "   '\\', '/', '\"', '*', ';', ':', '<', '>', '|', '?', '@', '\t', '~'";
						throw new OZRepositoryException(msg);
					}
				}
				
				// The session object returned is just the user ID string.
				return userId;
			}
			else
				throw new OZRepositoryException("Fail to check password or user does not exist :" + userId);
		}
		else
			throw new OZRepositoryException("Fail to check password or user does not exist :" + userId);
	}
	
	public void updateSesssionState(Object session, int state) throws OZRepositoryException
	{
	}
	
	public boolean repositoryLogout(Object session, String accessComment, IOZLoginInfo info ,HttpServletRequest request, HttpServlet svc) throws OZRepositoryException
	{
		return false;
	}
	
	/**
	 * Joins the ID and password with a tab. Each byte i is XORed with `'\\' + i`, and each result
	 * becomes two letters: `'D'` plus its low nibble, then `'a'` plus its high nibble. The output
	 * is therefore twice the byte count.
	 */
	private static String encodeCredentials(String id, String pass) {
		StringBuffer buf = new StringBuffer();
		byte[] heap = (id + '\t' + pass).getBytes();
		for (int i = 0; i < heap.length; i++) {
			int e = (heap[i] ^ ('\\' + i));
			buf.append((char) ('D' + ((e >>  0) & 15)));
			buf.append((char) ('a' + ((e >>  4) & 15)));
		}
		
		return buf.toString();	
	}
	
	private String[] decodeCredentials(String heap)
	{
	
		char[] chh = heap.toCharArray();
		byte[] bhh = new byte[chh.length / 2];
		
		// Reverses `encodeCredentials` two characters per byte; an odd trailing character is
		// ignored because of the integer division above.
		for (int i = 0, j = 0; i < bhh.length; i++) {
			bhh[i] = (byte)(((chh[j++] - 'D') | ((chh[j++] - 'a') << 4)) ^ ('\\' + i));		
		}
	
	
		int idx = -1;
		String userId = null;
		String password = null;
		String string = new String(bhh);
		// No tab means no ID was stored, so the first array element comes back null.
		if ((idx = string.indexOf('\t')) < 0) {
			password = heap;
		} else {
			userId = string.substring(0, idx);
			password = string.substring(idx + 1);
		}
		
		return new String[] { userId, password };
	}
	
	/**
	 * Truncates and overwrites `PASS_FILE`, returning false on any `IOException` during open or
	 * write.
	 */
	protected static boolean savePassword(String id, String pass)
	{
		OZDataOutputStream dos = null;
		try
		{
			dos = new OZDataOutputStream ( new BufferedOutputStream(new FileOutputStream(PASS_FILE, false)) );
			dos.writeString(encodeCredentials(id, pass));
		}
		catch(IOException e)
		{
			return false;
		}
		finally
		{
			try{ if(dos!=null){ dos.flush(); dos.close(); }}catch(IOException e){}
		}
		
		return true;
	}
	
	/**
	 * History-related search flags are added only when the item-history adapter and its store both
	 * exist.
	 */
	public int getAvailableSearchOptions()
	{
		// base search option flags
		int providedOptions = 6175;

		// item history search flags
		if (null != itemHistoryImpl && null != itemHistoryImpl.historyStore)
			providedOptions |= 0x400 | 0x20 | 0x40;
		
		return providedOptions;
	}
	
	/**
	 * Calls `name.trim()` first, so a null name throws `NullPointerException` rather than the
	 * repository error. Empty names and any reserved character, including a tab inside the name,
	 * raise `OZRepositoryException`. A space is accepted.
	 */
	public String trimAndSanityCheck(String name, String cmd, String what) throws OZRepositoryException
	{
		String trimedName = name.trim();
		if ( trimedName == null )
		{
			throw new OZRepositoryException(cmd + ": " + what + " name is null");
		}
		
		if ( trimedName.length() == 0 )
		{
			throw new OZRepositoryException(cmd + ": " + what + " name is empty");
		}
		
		for (int i = trimedName.length() - 1; i >= 0; i--)
		{
			char ch = trimedName.charAt(i);
			// 'space' char is allowed
			switch (ch)
			{
				case '\\':
				case '/':
				case '\"':
				case '*':
				case ';':
				case ':':
				case '<':
				case '>':
				case '|':
				case '?':
				case '@':
				case '\t':
					throw new OZRepositoryException(10605001,
						"Reserved character is used: '" + trimedName.charAt(i) + "'\n"
						+ "following characters are reserved characters: \n" 
						+ "   '\\', '/', '\"', '*', ';', ':', '<', '>', '|', '?', '@', '\t'"
					);
			}
		}
		return trimedName;
	}
	
	
	public boolean getAccountInitialize()
	{
		return accountInitializing;
	}

    /**
     * Replaces the single admin account. It validates the name and the password lengths against
     * `min_passwd_length`, creates the password file's folder, and saves the encoded credentials.
     */
    public boolean createUser(String userID, String passwd) throws OZRepositoryException {
    	String username	= null;

		try {
			username = trimAndSanityCheck(userID, "create user", "user");
	    } catch (Exception e) {
	    	cat.error(e.getMessage());
			throw new OZRepositoryException(10605001, "invalid username combination. please try again.");
	    }
	    
	    //Check ID length
		try {
			OZRepositoryAdapterManager rep = OZRepositoryAdapterFactory.getInstance();
			if ( username.trim().length() < rep.min_passwd_length )
			{
				cat.error("username must be larger than "+ rep.min_passwd_length  +" characters");
				throw new OZRepositoryException(10605001, "invalid username combination. please try again.");
			}
		} catch (ServerException e) {
	    	cat.error(e.getMessage());
			throw new OZRepositoryException(10605001, "invalid username combination. please try again.");
		}
	    
	    //Check password length
		try {
			OZRepositoryAdapterManager rep = OZRepositoryAdapterFactory.getInstance();
			if ( passwd.trim().length() < rep.min_passwd_length )
			{
				cat.error("password must be larger than "+ rep.min_passwd_length  +" characters");
				throw new OZRepositoryException(10605001, "invalid password combination. please try again.");
			}
		} catch (ServerException e) {
	    	cat.error(e.getMessage());
			throw new OZRepositoryException(10605001, "invalid password combination. please try again.");
		}

    	// The parent directory must exist before `savePassword` opens the file for writing.
    	File file = new File(PASS_FILE);
    	
    	if ( !file.getParentFile().exists())
    	{
    		file.getParentFile().mkdirs();
    	}

    	ADMIN_PW = crypto.lookup(passwd);
    	boolean rtn = false;
    	
    	// In bare standalone mode nothing is saved, so `rtn` stays false and the ID is not
    	// changed.
    	if ( !OZServer.isBareStandAlone ) {
    		rtn = savePassword(username, ADMIN_PW);
    	}
		
    	// The admin ID and the `OZCompatiblizer` mapping change only after a successful save.
    	if ( rtn )
		{
			OZCompatiblizer.updateUserID(DEFAULT_ADMIN_ID, username);
			ADMIN_ID = username;
			
			accountInitializing = false;
			return true;
		}
		else
		{
			return false;
		}
    }

}
