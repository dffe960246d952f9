/*
 * Provides an abstract base for repositories of users, groups, categories and items. Almost every
 * operation throws a RepositoryException with code 10611001 and message "unsupported" until a
 * subclass overrides it, and many convenience overloads forward to those overridable methods. The
 * working logic kept here packs permission masks into a V/R/W byte and back, renders that byte as
 * text, validates names and paths, and runs fixed-id permission checks. It also turns a data
 * module into a binary object stream: createObjstream writes the stream, checkODI reads its
 * leading status flag, and getODIObjectStream chains the two. Include-path lists found while
 * writing or reading these streams are cached per key in a shared Hashtable through
 * putIncludedInfo and getIncludedInfo.
 */
package oz.framework.repository;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import org.xml.sax.AttributeList;

import oz.dm.MemoryOutputStream;
import oz.dm.meta.DataModuleLoader;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZDataStore;
import oz.dm.meta.OZField;
import oz.dm.meta.OZIncludeField;
import oz.dm.meta.OZIncludeSet;
import oz.dm.meta.OZParameterStore;
import oz.dm.meta.OZWSDAC;
import oz.dm.meta.OZWSInputField;
import oz.dm.meta.OZWSSet;
import oz.dm.meta.OZWSStore;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.server.PathProperties;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

public abstract class OZAbstractRepository
{
	/**
	 * Shared by all instances; the logger name is the framework log version string followed by
	 * ".Repository".
	 */
	protected static final OZLog cat =
		OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Repository");

	/**
	 * Filled by readConfigFile from the repository configuration file whose path PathProperties
	 * reports.
	 */
	protected SortProperties config  = new SortProperties();
	protected RepositoryHolder crypto = new RepositoryHolder();
	protected PathNormalizer fu = null;

	/**
	 * These four inheritance flags are all true by default and are replaced together by
	 * setPermInheritRule.
	 */
	protected boolean with_G = true;
	protected boolean with_GIPG = true;
	protected boolean with_C = true;
	protected boolean with_CIPC = true;
	/**
	 * Password length bounds default to 4 and 16; only the minimum has a setter in this class.
	 */
	protected int min_passwd_length = 4;
	protected int max_passwd_length = 16;
	protected boolean enable_login_when_user_create = true;

	/**
	 * Maps a key (a scaffold name, or an item path with a leading slash) to the array of include
	 * paths recorded for it. Hashtable rejects null keys and values, which is why putIncludedInfo
	 * drops a null array.
	 */
	private Hashtable
		includedInfoMap = new Hashtable();

	/**
	 * A null array is ignored, so no entry is made and getIncludedInfo keeps returning null for
	 * that key. A repeated key overwrites the earlier array, and a null key makes Hashtable.put
	 * throw NullPointerException.
	 */
	protected void putIncludedInfo(String uniqid, String[] udata)
	{
		if (udata == null)
			return;
		includedInfoMap.put(uniqid, udata);
	}

	/**
	 * Returns the stored array reference itself, or null when nothing was recorded for the key.
	 */
	protected String[] getIncludedInfo(String uniqid)
	{
		if ( includedInfoMap.containsKey(uniqid) )
			return (String[])includedInfoMap.get(uniqid);
		return null;
	}

	/**
	 * The root is later prefixed to object-stream archive paths and handed to the data-module
	 * loader as its local root path.
	 */
	public OZAbstractRepository(String root)
	{
		m_repositoryRoot = root;
	}

	/**
	 * Java runs field initialisers before the constructor body, so the root passed to the
	 * constructor always replaces this empty default.
	 */
	protected String
		m_repositoryRoot = "";

	public String getRepositoryRoot()
	{  return m_repositoryRoot; }

	/**
	 * Indexed as [permIndex][bit row][mask slot]. In all four planes, row 0 holds 0x0001, row 1
	 * holds 0x0002 and row 2 holds 0x0004 in each of the five slots, so the rows line up with the
	 * V, R and W bits of a permission byte. permIndex must be 0 to 3.
	 */
	public static int base_perm_mask[][][] = {
		{ {0x0001, 0x0001, 0x0001, 0x0001, 0x0001},
		  {0x0002, 0x0002, 0x0002, 0x0002, 0x0002},
		  {0x0004, 0x0004, 0x0004, 0x0004, 0x0004} },
		{ {0x0001, 0x0001, 0x0001, 0x0001, 0x0001},
		  {0x0002, 0x0002, 0x0002, 0x0002, 0x0002},
		  {0x0004, 0x0004, 0x0004, 0x0004, 0x0004} },
		{ {0x0001, 0x0001, 0x0001, 0x0001, 0x0001},
		  {0x0002, 0x0002, 0x0002, 0x0002, 0x0002},
		  {0x0004, 0x0004, 0x0004, 0x0004, 0x0004} },
		{ {0x0001, 0x0001, 0x0001, 0x0001, 0x0001},
		  {0x0002, 0x0002, 0x0002, 0x0002, 0x0002},
		  {0x0004, 0x0004, 0x0004, 0x0004, 0x0004} }
	};

	/**
	 * Replaces all four inheritance flags in one call.
	 */
	public
	void setPermInheritRule(
		boolean with_G,
		boolean with_GIPG,
		boolean with_C,
		boolean with_CIPC
	)
	{
		this.with_G     = with_G;
		this.with_GIPG  = with_GIPG;
		this.with_C     = with_C;
		this.with_CIPC  = with_CIPC;
	}

	public void setLoginEnableWhenCreateUser(boolean flg)
	{
		enable_login_when_user_create = flg;
	}

	public void setMinimumPasswordLength(int minlen)
	{
		min_passwd_length = minlen;
	}

	/**
	 * FileNotFoundException is caught before IOException because it is a subclass; in the other
	 * order the second catch would be unreachable and fail to compile. A missing file maps to code
	 * 10610001 and any other read failure maps to 10610002, and both are logged before throwing.
	 */
	protected
	void readConfigFile()
		throws RepositoryException
	{
		String filepath =
			PathProperties.getInstance().getRepositoryConfiguerFileName();

		try
		{
			config.load(new FileInputStream(filepath));
		}
		catch (FileNotFoundException e)
		{
			String msg = "Fail to find repository properties file: "+e.getMessage();
			cat.error(msg, e);
			throw
				new RepositoryException(
					10610001,
					msg);
		}
		catch (IOException e)
		{
			String msg = "Fail to read repository properties file: "+e.getMessage();
			cat.error(msg, e);
			throw
				new RepositoryException(
					10610002,
					msg);
		}
	}

/**
 * Like most operations below, this throws RepositoryException code 10611001 with message
 * "unsupported" unless a subclass overrides it.
 */
public
	void openRepository() throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	void closeRepository() throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

/**
 * Unlike the other stubs, this returns silently instead of throwing.
 */
public
	void createTables()
		throws RepositoryException
	{
	}

/**
 * Collapses a five-slot mask array into a V/R/W byte. Each of the three sums ANDs every slot with
 * that row's bit for permIndex, and any non-zero sum sets the matching result bit. For example,
 * masks {1,0,0,2,0} with permIndex 0 give tmp 1, tmpR 2 and tmpW 0, so the result is 0x03. masks
 * needs at least five entries.
 */
public
byte makePermByte(int masks[], int permIndex)
{ 
  int	tmp = 0, tmpR = 0, tmpW = 0;

  tmp = (masks[0] & base_perm_mask[permIndex][0][0])
		+ (masks[1] & base_perm_mask[permIndex][0][1])
		+ (masks[2] & base_perm_mask[permIndex][0][2])
		+ (masks[3] & base_perm_mask[permIndex][0][3])
		+ (masks[4] & base_perm_mask[permIndex][0][4]);
	tmpR = (masks[0] & base_perm_mask[permIndex][1][0])
		+ (masks[1] & base_perm_mask[permIndex][1][1])
		+ (masks[2] & base_perm_mask[permIndex][1][2])
		+ (masks[3] & base_perm_mask[permIndex][1][3])
		+ (masks[4] & base_perm_mask[permIndex][1][4]);
	tmpW = (masks[0] & base_perm_mask[permIndex][2][0])
		+ (masks[1] & base_perm_mask[permIndex][2][1])
		+ (masks[2] & base_perm_mask[permIndex][2][2])
		+ (masks[3] & base_perm_mask[permIndex][2][3])
		+ (masks[4] & base_perm_mask[permIndex][2][4]);
	byte	result = 0x00;

	if (tmp != 0)
		result |= 0x01;
	if (tmpR != 0)
		result |= 0x02;
	if (tmpW != 0)
		result |= 0x04;

	return result;
}

/**
 * Decodes packed entries of the form slot*256+value into a five-slot array; for example, 515 sets
 * masks[2] to 3. Slots not named stay 0, and a later entry for the same slot overwrites an earlier
 * one. A value of 1280 or more names slot 5 or higher and throws ArrayIndexOutOfBoundsException.
 */
public
	int[] makePermMask(int pmS[])
	{
		int masks[] = new int[5];
		for (int i=0; i<pmS.length; i++)
			masks[pmS[i]/256] = pmS[i]%256;
		return masks;
	}


/**
 * Reverses makePermByte. The V bit assigns row 0 of the chosen plane to all five slots, and the R
 * and W bits OR in rows 1 and 2. For example, perm 0x05 with permIndex 0 gives 0x0005 in every
 * slot, and makePermByte of that array returns 0x05 again.
 */
public
int[] makePermMask(byte perm, int permIndex)
{ 
  int masks[] = new int[5];

  if ( (perm & 0x00) != 0)
  {
	masks[0] = 0x0;
	masks[1] = 0x0;
	masks[2] = 0x0;
	masks[3] = 0x0;
	masks[4] = 0x0;
  }
	if ( (perm & 0x01) != 0)
	{
	  masks[0] = base_perm_mask[permIndex][0][0];
	  masks[1] = base_perm_mask[permIndex][0][1];
	  masks[2] = base_perm_mask[permIndex][0][2];
	  masks[3] = base_perm_mask[permIndex][0][3];
	  masks[4] = base_perm_mask[permIndex][0][4];
	}
	if ( (perm & 0x02) != 0)
	{
	  masks[0] |= base_perm_mask[permIndex][1][0];
	  masks[1] |= base_perm_mask[permIndex][1][1];
	  masks[2] |= base_perm_mask[permIndex][1][2];
	  masks[3] |= base_perm_mask[permIndex][1][3];
	  masks[4] |= base_perm_mask[permIndex][1][4];
	}
	if ( (perm & 0x04) != 0)
	{
	  masks[0] |= base_perm_mask[permIndex][2][0];
	  masks[1] |= base_perm_mask[permIndex][2][1];
	  masks[2] |= base_perm_mask[permIndex][2][2];
	  masks[3] |= base_perm_mask[permIndex][2][3];
	  masks[4] |= base_perm_mask[permIndex][2][4];
	}

  return masks;
}

/**
 * Only user id 1048576 is reported as administrator; no lookup is made, so any other id is simply
 * false.
 */
public boolean getIsUserAdministrator(int userId)
	throws RepositoryException
{
  if (userId == 1048576)
	  return true;
  else
	  return false;
}

/**
 * Renders the three low bits as a fixed three-character string, with '-' for each clear bit. For
 * example, 0x05 gives "V-W" and 0 gives "---". Being static, it needs no repository instance.
 */
public
static String makePermString(byte permReturn)
{
	  char permS[] = {'-','-','-'};
	  if ((permReturn & 0x01) != 0)
		permS[0] = 'V';
	  if ((permReturn & 0x02) != 0)
		permS[1] = 'R';
	  if ((permReturn & 0x04) != 0)
		permS[2] = 'W';
	  return new String(permS);
}

/**
 * Splits a slash-separated path into {parent, last segment} after dropping trailing slashes.
 * Trace: "/a/b/" becomes "/a/b", the last slash is at index 2, and the result is {"/a", "b"}. "/a"
 * yields {"/", "a"}. Both "/" and "//" yield {"/", "/"}.
 */
public
	String[] splitPath(String fullPath, String caller, String what)
		throws RepositoryException
	{
		String[] ret = new String[2];
		final String nullorempty = " is null or empty";

		// A null or empty path is rejected with caller and what in the message, and no error code.
		if (null==fullPath || 0==fullPath.length())
			throw new RepositoryException(caller+": "+what+" path"+nullorempty);

		// The length check keeps a lone "/" from being stripped to an empty string; the root case
		// just below then handles it.
		while (fullPath.length() > 1 && fullPath.endsWith("/"))
		{
			fullPath = fullPath.substring(0, fullPath.length()-1);
		}

		if (fullPath.equals("/"))
		{
			ret[0] = "/";
			ret[1] = "/";
			return ret;
		}

		int sc = fullPath.lastIndexOf('/');
		// A path with no slash at all, such as "a", has no parent and is rejected.
		if (sc < 0)
			throw new RepositoryException(caller+": invaild "+what+" path '"+fullPath+"'");

		ret[1]   = fullPath.substring(sc+1);
		// When the last slash is at index 0 the parent keeps that slash ("/"); otherwise the
		// separating slash is cut off as well.
		if ( (sc+1) == 1)
			ret[0] = fullPath.substring(0, fullPath.length()-ret[1].length());
		else
			ret[0] = fullPath.substring(0, fullPath.length()-ret[1].length()-1);

		return ret;
	}

	/**
	 * Trims the name, then rejects an empty result and any reserved separator, quote, wildcard,
	 * '@' or tab character, with code 10605001. The scan runs from the end, so the character
	 * reported is the rightmost offending one. The trimmed name is returned, so callers must use
	 * the return value.
	 */
	public
	String trimAndSanityCheck(String name, String caller, String what)
		throws RepositoryException
	{
		name = name.trim();
		if (null == name)
			throw new RepositoryException(caller+": "+what+" name is null");

		if (0 == name.length())
			throw new RepositoryException(caller+": "+what+" name is empty");

		for (int i=name.length()-1; i>=0; i--)
		{
			switch (name.charAt(i))
			{
			case '\\':
			case '/':
			case '"':
			case '*':
			case ':':
			case ';':
			case '<':
			case '>':
			case '|':
			case '?':
			case '@':
			case '\t':

				throw
					new RepositoryException(
						10605001,
						"Reserved character is used: '"+name.charAt(i)+"'\n"+
						"following characters are reserved characters: \n"+
						"   '\\', '/', '\"', '*', ';', ':', '<', '>', '|', '?', '@', '\t'");
			}
		}

		return name;
	}

	/**
	 * Applies the same rule as trimAndSanityCheck to paths, except that slashes are allowed
	 * because the scan runs on a copy in which each '/' becomes '_'. The returned path keeps its
	 * slashes. A lone "/" is rejected as the existing root, and unlike the name check, the
	 * reserved-character exception here carries no error code.
	 */
	public
	String trimAndSanityCheckPath(String path, String caller, String what)
		throws RepositoryException
	{
		path = path.trim();
		if (null == path)
			throw new RepositoryException(caller+": "+what+" path is null");

		if (0 == path.length())
			throw new RepositoryException(caller+": "+what+" path is empty");

		if (path.equals("/"))
			throw new RepositoryException(caller+": root '/' "+what+" is already exists");

		// For example, "/a/b" is checked as "_a_b" and passes, while "/a:b" fails on ':'.
		String under_ = path.replace('/', '_');

		for (int i=under_.length()-1; i>=0; i--)
		{
			switch (under_.charAt(i))
			{
			case '\\':
			case '/':
			case '"':
			case '*':
			case ':':
			case ';':
			case '<':
			case '>':
			case '|':
			case '?':
			case '@':
			case '\t':

				throw
					new RepositoryException(
						"Reserved character is used: '"+under_.charAt(i)+"'\n"+
						"following characters are reserved characters: \n"+
						"   '\\', '/', '\"', '*', ';', ':', '<', '>', '|', '?', '@', '\t'");
			}
		}

		return path;
	}

	/**
	 * Adds a leading and a separating slash before normalising: "a" and "b" give the raw string
	 * "/a/b", while "/a" and "b" give "//a/b". Any cleanup of that string comes from
	 * PathNormalizer.normalize.
	 */
	public String makeFullPath(String path, String name)
	{
		return PathNormalizer.normalize("/"+path+"/"+name);
	}


	/**
	 * Uses plane 0. If the merged byte has the W bit set, only user 1048576 passes; otherwise
	 * users 1048576, 1048577 and 1048578 pass and every other id fails. directoryId is not
	 * consulted. For example, perm {4,0,0,0,0} gives byte 0x04, so user 1048577 is refused.
	 */
	public boolean checkPermUI(int loginUserId, int perm[], int directoryId)
		throws RepositoryException
	{
		if ((makePermByte(perm, 0) & 0x04) != 0)
		{
			if (loginUserId == 1048576)
				return true;
			return false;
		}

		if( loginUserId == 1048576
			|| loginUserId == 1048577
			|| loginUserId == 1048578 )
		{
			return true;
		}

		return false;
	}

	/**
	 * Reaches the same decision as the three-argument overload; path, loginUseridAdmin and
	 * loginUserName do not affect the result.
	 */
	public
	boolean checkPermUI(
		int	  loginUserId,
		int	  permString[],
		String path,
		int	  loginUseridAdmin,
		String loginUserName
	)
		throws RepositoryException
	{
		if ((makePermByte(permString, 0) & 0x04) != 0)
		{
			if (loginUserId == 1048576)
				return true;
			return false;
		}

		if( loginUserId == 1048576
			|| loginUserId == 1048577
			|| loginUserId == 1048578 )
		{
			return true;
		}

		return false;
	}

/**
 * Follows the checkPermUI pattern but reads plane 1; since every plane holds the same bits, the
 * outcome for a given array matches checkPermUI.
 */
public
	boolean checkPermUC(int loginUserId, int permUI[], int directoryId)
		throws RepositoryException
	{
		if ((makePermByte(permUI, 1) & 0x04) != 0)
		{
			if (loginUserId == 1048576)
				return true;
			return false;
		}

		if( loginUserId == 1048576
			|| loginUserId == 1048577
			|| loginUserId == 1048578 )
		{
			return true;
		}

		return false;
	}

	/**
	 * Grants only user 1048576, whatever the mask array and directory.
	 */
	public
	boolean checkPermUU(int loginUserId, int permUI[], int directoryId)
		throws RepositoryException
	{
		if (loginUserId == 1048576)
			return true;
		return false;
	}

	/**
	 * Like checkPermUU, neither the inheritance flags nor the mask array change the answer.
	 */
	public
	boolean checkPermUG(int loginUserId, int permUI[],
		int directoryId, boolean withG, boolean withGIPG)
		throws RepositoryException
	{
		if (loginUserId == 1048576)
			return true;
		return false;
	}

	/**
	 * Grants only user 1048576; the store id and both flags are not consulted.
	 */
	public
	boolean checkPermUS(int loginUserId, int permUI[],
		int storeId, boolean withS, boolean withSIPS)
			throws RepositoryException
	{
		if (loginUserId == 1048576)
			return true;
		return false;
	}

public
	int createUser( String userName, String password, int groupId, String description )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int deleteUser( int userId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int loginUser( int userId, String password, int timeoutSec )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int logoutUser( String userName )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int logoutUser( int userId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int logoutUser( int userId, int timeoutSec )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateUserPwd( int userId, String newPassword )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int disableUserLogin( String userName )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int enableUserLogin( String userName )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateUserDescription( int userId, String description )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateGroupIdOfUser( int userId, int groupId, int newGroupId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateUserName( int userId, String newName )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int addUserToGroup( int userId, int groupId, String groupPath )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

/**
 * Forwards with an empty group path, so a subclass that overrides the three-argument form also
 * serves this one.
 */
public
	int addUserToGroup( int userId, int groupId )
		throws RepositoryException
	{ return addUserToGroup(userId, groupId, ""); }

public
	int removeUserFromGroup( int userId, int groupId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int    getSessionIdOfUser( int userId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryUser getUserInfo( String userName )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryUser getUserInfo( int userId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryGroupList getGroupListUnderAdminByUser(int loginUserId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	String getUserDescription( int userId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int []getGroupIdsOfUser( int userId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int getUserIdbyName( String userName )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	String getUserName( int userId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	boolean getIsUserLoginEnabled( int userId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	UserList getUserList()
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	boolean checkUserPwd( int userId, String password )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	UserList getUserListInGroup( int groupid )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	boolean getIsUserLoggedIn( int userId, int timeoutSec )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int createGroup ( String groupName, int parentGroupId, String description)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int deleteGroup ( int groupId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int addGroupAdmin ( int groupId, int agroupId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int removeGroupAdmin ( int groupId, int agroupId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateParentGroupId(int groupId, int parentGroupId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateGroupName(int groupId, String newGroupName)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateUserGroupAdmin(int groupId, int pelman)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryGroupImpl getGroupInfo(int groupId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryGroupList getChildGroupInfoList(int parentGroupId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryGroupList getSubGroupInfoList(int parentGroupId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryGroupList getParentGroupInfoList(int groupId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	boolean getIsUserGroupAdmin(int groupId, int userId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int getGroupIdByFullPath(String groupPath)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
int createCategory(String categoryName, String description)
	throws RepositoryException
{ throw new RepositoryException(10611001, "unsupported"); }

public
	int createCategory(
		String categoryName, int parentCategoryId, String description)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int deleteCategory ( int categoryId )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int addCategoryAdmin ( int categoryId, int auserId )
		 throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int removeCategoryAdmin( int categoryId, int auserId )
		 throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateParentCategoryId(int categoryId, int newParentCategoryId)
		 throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateCategoryName(int categoryId, String newCategoryName)
		 throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

/**
 * Lists child categories as user 1048576 with minimum permission 1 (the V bit), so the result is
 * whatever getCategoryListAuthToUser returns for that id; in this class that method throws.
 */
public
	RepositoryCategoryList getChildCategoryListInCategory(int parentCategoryId)
		throws RepositoryException
{
	return
		getCategoryListAuthToUser(
			1048576, parentCategoryId, 
			(byte) 1);
}

public
	RepositoryCategoryImpl getCategoryInfo(int categoryId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int getCategoryIdByFullPath(String fullPath)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

	/**
	 * Kept as an alias of getCategoryIdByFullPath.
	 */
	public int getCategoryIdByPath(String fullPath)
		throws RepositoryException
	{ return getCategoryIdByFullPath(fullPath); }

public
	RepositoryCategoryList getCategoryListOverView(String categoryPath)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryCategoryList getCategoryListAuthToUser(
		int loginUserId, int directoryId, byte minPermission)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryCategoryList getCategoryListAuthToGroup(
		int loginGroupId, byte minPermission)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryCategoryList getCategoryListAuthToGroup(
		int loginUserId, int directoryId, byte minPermission)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	boolean getIsUserCategoryAdmin(int categoryId, int userId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
int createItem(
	String itemName, int categoryId, String description,
	int keepHistory, String itemFullPath, InputStream srcstream, int loginUserId)
	throws RepositoryException
{ throw new RepositoryException(10611001, "unsupported"); }

/**
 * Forwards to the seven-argument createItem with loginUserId -1.
 */
public
	int  createItem(
		String itemName,
		int categoryId,
		String description,
		int keepHistory,
		String itemFullPath,
		InputStream srcstream)
		throws RepositoryException
	{ return createItem(itemName, categoryId, description,
							keepHistory, itemFullPath, srcstream, -1); }

/**
 * Resolves itemPath to a category id through getCategoryIdByPath, then delegates to the
 * seven-argument createItem with -1 as the last argument. A failed lookup throws before that call
 * is made.
 */
public int createItem(String itemName, int loginUserId,
		String zz, String itemPath, String itemFullPath, InputStream ist)
	throws RepositoryException
{ return 
		createItem(
			itemName, loginUserId, zz, 
			getCategoryIdByPath(itemPath), itemFullPath, ist, -1); }

/**
 * Forwards only the item id to deleteItem.
 */
public
	int removeItemFromCategory(int categoryId, int itemId)
	throws RepositoryException
{
	return deleteItem(itemId);
}

public
	int deleteItem(int loginUserId)
		throws RepositoryException
{ throw new RepositoryException(10611001, "unsupported"); }

public
	int addItemAdmin( int loginUserId, int itemId)
		throws RepositoryException
{ throw new RepositoryException(10611001, "unsupported"); }

public
	int removeItemAdmin( int loginUserId, int itemId)
		throws RepositoryException
{ throw new RepositoryException(10611001, "unsupported"); }

public
	int copyItem(int itemId, int toCategoryId, String newItemName)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateCategoryIdOfItem(int loginUserId, int itemId, int newCategoryId)
		throws RepositoryException
{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateItemName(int itemId, String newItemName)
		throws RepositoryException
{ throw new RepositoryException(10611001, "unsupported"); }

public
	int addItemsToCategory(int toCategoryId, Vector itemIds)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int checkOutItem(int loginUserId, int itemId, String description)
		throws RepositoryException
{ throw new RepositoryException(10611001, "unsupported"); }

public
	boolean checkInItem( boolean upNext, int destUserId, int loginUserId, int itemId,
						InputStream srcstream, int versionMax, String description)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	boolean checkInItem(boolean upNext, int destUserId, int loginUserId, int itemId,
				InputStream srcstream, String description)
	throws RepositoryException
		{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateItem(int loginUserId, InputStream srcstream)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateDirectItem(String itemPath, int categoryId, String description, InputStream srcstream )
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int rollBackItem(int loginUserId, int destVersion)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	boolean undoCheckOutItem(int loginUserId, int itemId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	void clearItemHistory(int loginUserId, int prevVersion)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateItemDescription(int itemId, String newDescription)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryItemList getItemList()
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryItemList getItemListInCategory(int categoryId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryItemList getItemListInCategory(String fullCategoryPath)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int getItemId(String itemCharName, int categoryId, int versionMax)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int getItemId(String itemName, int categoryId, String description)
		throws RepositoryException
{throw new RepositoryException(10611001, "unsupported"); }

public
	int getCategoryIdOfItem(int itemId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	String getItemPath(int loginUserId, int itemId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

/**
 * Synchronized on the repository instance, as are getItemByVersion, isCheckOutUser and
 * getHistoryItemList, so these calls on one repository run one at a time.
 */
public synchronized 
	RepositoryHistoryList getItemHistoryList(int itemId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	InputStream getDirectItem(
		String item_fd_path, int categoryId, String qualifyParameters,
		boolean isMax[],
		long tmsta[]
)
	throws RepositoryException
{ throw new RepositoryException(10611001, "unsupported"); }

public synchronized 
	InputStream getItemByVersion(
		int itemId, int specifiedVersion)
		throws RepositoryException
{ throw new RepositoryException(10611001, "unsupported"); }

public synchronized
	boolean isCheckOutUser(int loginUserId, int itemId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	InputStream getItem(int itemId, int expectedVersion, boolean fromChkoutHome)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

	public	RepositoryItemImpl getItemInfo(int itemId)
		throws RepositoryException
	{ return getItemInfo(itemId, 1048576); }

public
	boolean getDoesItemExists(String itemCharName, int destCategoryId, String qualifyParam)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int getItemCountInCategory(int categoryId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	InputStream []getDirectItems(
		String scaffold[], int verbose[], String last[], boolean []r, long []v_inp)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

/**
 * Converts an ODI source stream into object-stream bytes and validates them with checkODI before
 * returning. RepositoryExceptions are logged and rethrown unchanged; any other failure is logged
 * and wrapped with only its message.
 */
public
	byte[] getODIObjectStream(InputStream srcstream, String landscape)
	throws RepositoryException
{
	try
	{
		byte bobj[] = createObjstream(srcstream, landscape);
		checkODI(bobj);
		return bobj;
	}
	catch (RepositoryException re)
	{
		cat.error(re.getMessage(), re);
		throw re;
	}
	catch (Exception e)
	{
		String msg =
			"Failed to create ODI object stream; "+	e.getMessage();
			cat.error(msg, e);
		throw new RepositoryException(msg);
	}
}

	/**
	 * Comma-joins an array for log messages. A null array gives null, an empty one gives "", and
	 * null elements appear as "null".
	 */
	private final
	String join(String array[])
	{
		if (array == null)
			return null;

		StringBuffer sb = new StringBuffer();

		for (int i=0; i<array.length; i++)
		{
			if (i != 0)
				sb.append(",");
			sb.append(array[i]);
		}

		return (new String(sb));
	}

	/**
	 * Reads a stored object-stream archive and returns its include paths. The first zip entry is
	 * read fully into memory, then parsed. A status flag and an int are skipped, and the module
	 * attributes, a counted list of store records and the parameter-set record are read and
	 * discarded. A counted list of include fields then supplies the returned paths. The result is
	 * cached under the slash-prefixed name, and any failure becomes a RepositoryException without
	 * the original cause.
	 */
	protected final
	String[] getIncludeInfoFromObjstream(String fname)
		throws RepositoryException
	{
		// Adding the missing leading slash makes "a/b" and "/a/b" use the same file and the same
		// cache key.
		if (!fname.startsWith("/"))
			fname = "/"+fname;

		// For example, root "/repo" and name "/a/b" give "/repo/a/b.obj_stream.zip".
		String odipath = m_repositoryRoot+fname+".obj_stream.zip";

		ZipInputStream zin = null;

		try
		{
			zin =
				new ZipInputStream(
					new BufferedInputStream(
						new FileInputStream(odipath)));

			// Positions on the first entry; any later entries in the archive are not read.
			zin.getNextEntry();
			
			int ilen;
			byte obuf[] = new byte[2048];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OZDataOutputStream dos = new OZDataOutputStream(baos);
			
			// Copies in 2048-byte chunks until read returns -1.
			while ( (ilen=zin.read(obuf, 0, obuf.length)) != -1)
				dos.write(obuf, 0, ilen);

			zin.closeEntry();
			zin.close();
			// Cleared so the finally block does not close the stream a second time.
			zin = null;

			baos.flush();
			baos.close();

			ByteArrayInputStream bais =
				new ByteArrayInputStream(baos.toByteArray());
			OZDataInputStream dis = new OZDataInputStream(bais);

			// The leading flag and int are read only to advance the stream; their values are not
			// checked.
			dis.readBoolean();
			dis.readInt();

			OZAttributeList attr_ODIDataModule = new OZAttributeList();
			attr_ODIDataModule.read(dis);

			int count = dis.readInt();
			// Store records are read only to move past them; each class id and attribute list is
			// discarded.
			for (int i=0; i<count; i++)
			{
				int dstdclassid = dis.readInt();
				OZAttributeList attr_DataStore = 
					new OZAttributeList();
				attr_DataStore.read(dis);
			}

			int stdclassid = dis.readInt();
			OZAttributeList attr_ParameterSet =
				new OZAttributeList();
			attr_ParameterSet.read(dis);

			count = dis.readInt();
			OZAttributeList dsattrs[] = new OZAttributeList[count];
			OZIncludeField dsLists[] = new OZIncludeField[count];
			String incfiles[] = new String[count];
			// Each record is wrapped in an OZIncludeField so getOZURL can be taken from its
			// attributes.
			for (int i=0; i<count; i++)
			{
				int dstdclassid = dis.readInt();
				dsattrs[i] =
					new OZAttributeList();
				dsattrs[i].read(dis);
				dsLists[i] = new OZIncludeField();
				dsLists[i].setAttr(dsattrs[i]);
				incfiles[i] = dsLists[i].getOZURL();
				incfiles[i] = incfiles[i].substring("oz:///".length());
			}

			dis.close();
			bais.close();

			// Caches the list under the slash-prefixed name before logging it comma-joined.
			putIncludedInfo(fname, incfiles);
			cat.debug("Include ODI information has inserted [" + fname + "=" + join(incfiles) + "] through obj_stream file");
			return incfiles;
		}
		catch (Exception e)
		{
			// Only the cause's message is kept, and nothing is logged on this path.
			String msg =
				"Failed to get ODI object stream; "+	e.getMessage();
			throw new RepositoryException(msg);
		}
		finally
		{
			// Releases the zip stream if an exception left it open before the normal close.
			if (zin != null)
			{
				try { zin.close(); } catch (Exception e) {}
				zin = null;
			}

			if (zin != null)
			{
				try { zin.close(); } catch (Exception e) { }
				zin = null;
			}
		}
	}

public
	InputStream getCompressedODIObjectStream(
		String itemFullPathName, 
		int categoryId,
		String item_fd_name,
		long datetime[]
)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	String getODIPath(String itemCharName)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	InputStream []getCompressedODIObjectStreams(
		String scaffold[], int verbose[], String last[], long []v_inp)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	boolean getIsUserItemAdmin(int itemId, int userId)
	throws RepositoryException
{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateItemUserAuth(int itemId, int userId, byte permString)
		throws RepositoryException
{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateItemGroupAuth(int itemId, int groupId, byte permString)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateCategoryUserAuth(int categoryId, int userId, byte permString)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int updateCategoryGroupAuth(int categoryId, int groupId, byte permString)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	byte getUserGroupAuthToItem(int userId, int itemId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryItemList getItemListAuthToUserInCategory(
		int userId, int itemId, byte minPermission)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryItemList getItemListAuthToGroupInCategory(
		int groupId, int categoryId, byte minPermission)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryItemList getItemListAuthToUserInCategory(
		int userId, String fullCategoryPath, byte minPermission)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryItemList getItemListAuthToGroupInCategory(
		int groupId, String fullCategoryPath, byte minPermission)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	UserList getUserListAuthToItem(int itemId, byte minPermission)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	UserList getUserListAuthToCategory(int categoryId, byte minPermission)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryGroupList getGroupListAuthToItem(int itemId, byte minPermission)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	RepositoryGroupList getGroupListAuthToCategory(
		int categoryId, byte minPermission)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	byte getUserAuthToItem(int itemId, int userId)
		throws RepositoryException
{
	// 7 = visible + read + write, 3 = visible + read
	if (userId == 1048576)
		return 7;
	else
		return 3;
}

/**
 * Grants 7 only to group id -2; every other group gets 3, whatever the item.
 */
public
	byte getGroupAuthToItem(int itemId, int groupId)
		throws RepositoryException
{
	if (groupId == -2)
		return 7;
	else
		return 3;
}
/**
 * Uses the same rule as getUserAuthToItem, applied to categories: user 1048576 gets 7 and everyone
 * else gets 3.
 */
public
	byte getUserAuthToCategory(int categoryId, int userId)
		throws RepositoryException
{
	if (userId == 1048576)
		return 7;
	else
		return 3;
}

public
	byte getGroupAuthToCategory(int categoryId, int groupId)
		throws RepositoryException
{
	// Compares the group id against 1048576, the value the user checks use; any other group gets
	// 3.
	if (groupId == 1048576)
		return 7;
	else
		return 3;
}

public
	int updateLoginDefault(int userId)
		throws RepositoryException
	{ throw new RepositoryException(10611001, "unsupported"); }

public
	int getGroupIdOfUser(int userId)
	throws RepositoryException
{ 
	// Takes the first id from getGroupIdsOfUser; an empty array throws
	// ArrayIndexOutOfBoundsException rather than a RepositoryException.
	return getGroupIdsOfUser(userId)[0]; }

/**
 * Passes a timeout of 0 seconds.
 */
public
	boolean isLoginUser(int userId)
	throws RepositoryException
{ return getIsUserLoggedIn(userId, 0); }

public
	boolean isLoginUser(int userId, int timeoutSec)
		throws RepositoryException
{ return getIsUserLoggedIn(userId, timeoutSec); }

/**
 * Forwards with fromChkoutHome false.
 */
public
	InputStream getItem(int itemId, int prevVersion)
		throws RepositoryException
{ return getItem(itemId, prevVersion, false); }

/**
 * Supplies a new one-element isMax array set to false; its reference is not kept, so the caller
 * never sees what the five-argument form writes there.
 */
public
	InputStream getDirectItem(String item_fd_path, int cagegoryId,
							String item_fd_name, long []v_inp)
	throws RepositoryException
{ return getDirectItem(item_fd_path, cagegoryId, item_fd_name, new boolean[]{false} , v_inp); }

public
	InputStream getSpecifiedVersionItem(
		int itemId, int specifiedVersion)
	throws RepositoryException
{ return getItemByVersion(itemId, specifiedVersion); }

public synchronized
	RepositoryHistoryList getHistoryItemList(int itemId)
	throws RepositoryException
{ return getItemHistoryList(itemId); }

public
	void clearHistoryItem(int loginUserId, int prevVersion)
		throws RepositoryException
{ clearItemHistory(loginUserId, prevVersion); }

public
	RepositoryGroupList getGroupListInGroup(int parentGroupId)
		throws RepositoryException
{ return getChildGroupInfoList(parentGroupId); }

public
	RepositoryGroupList getSubGroupList(int parentGroupId)
		throws RepositoryException
{ return getSubGroupInfoList(parentGroupId);	}

public
	void updateUpperCategoryId(int categoryId, int newParentCategoryId)
		throws RepositoryException
{ updateParentCategoryId(categoryId, newParentCategoryId); }

public
RepositoryItemList getItemListAuthToUser(
	int loginUserId, String fullCategoryPath, byte minPermission)
	throws RepositoryException
	{ return
		getItemListAuthToUserInCategory(
			loginUserId, fullCategoryPath, minPermission); }

public
	RepositoryItemList getItemListAuthToGroup(
		int groupId, String fullCategoryPath, byte minPermission)
		throws RepositoryException
	{ return
		getItemListAuthToGroupInCategory(
			groupId, fullCategoryPath, minPermission); }

public
	RepositoryItemList getItemListAuthToUser(
		int loginUserId, int categoryId, byte minPermission)
	throws RepositoryException
{ return
	getItemListAuthToUserInCategory(
		loginUserId, categoryId, minPermission); }

/**
 * Returns null rather than throwing, so callers of the base class get no list instead of an
 * "unsupported" error.
 */
public
	RepositoryItemList findItemByItemIndex(String fTables[], int key[])
		throws RepositoryException
	{ return null; }

/**
 * Uses "/" as the category path when none is given.
 */
public
	RepositoryItemList getItemListAuthToUser(
		int loginUserId, byte minPermission)
	throws RepositoryException
{ return
	getItemListAuthToUserInCategory(
		loginUserId, "/", minPermission); }

public
	RepositoryCategoryList getCategoryListInCategory(int parentCategoryId)
	throws RepositoryException
{ return getChildCategoryListInCategory(parentCategoryId); }

public
	boolean isUserGroupAdmin(int groupId, int userId)
	throws RepositoryException
{ return getIsUserGroupAdmin(groupId, userId); }

/**
 * Uses "/" as the category path when none is given, as the user variant does.
 */
public
	RepositoryItemList getItemListAuthToGroup(
		int groupId, byte minPermission)
	throws RepositoryException
{ return
	getItemListAuthToGroupInCategory(
		groupId, "/", minPermission); }

public
	RepositoryItemList getItemListAuthToGroup(
		int groupId, int categoryId, byte minPermission)
		throws RepositoryException
{ return
	getItemListAuthToGroupInCategory(
		groupId, categoryId, minPermission); }

/**
 * Forwards with an empty description.
 */
public
	int createGroup ( String groupName, int parentGroupId )
		throws RepositoryException
{ return createGroup(groupName, parentGroupId, ""); }

public
	void updateUpperGroupId(int groupId, int newParentGroupId)
		throws RepositoryException
{ updateParentGroupId(groupId, newParentGroupId); }

public
InputStream getCompressedODI_Stream(
String itemFullPathName, 
int categoryId,
String item_fd_name,
long datetime[]
)
throws RepositoryException
{ return getCompressedODIObjectStream(itemFullPathName, categoryId, item_fd_name, datetime); }

public
	boolean hasTheItem(String itemCharName, int categoryId, String queryparam)
	throws RepositoryException
{ return getDoesItemExists(itemCharName, categoryId, queryparam); }

public
	RepositoryItemImpl getItemInfo(
		int itemId, int loginUserId)
		throws RepositoryException
	{ return getItemInfo(itemId); }

public
	int getGroupIdByFullName(String groupPath)
	throws RepositoryException
{ return getGroupIdByFullPath(groupPath); }


public
RepositoryCategoryImpl getCategoryInfo(
int dirId, int loginUserId)
throws RepositoryException
{ return getCategoryInfo(dirId); }

public
	boolean upLoadZipItem(
		int categoryId, String fileName, InputStream srcstream)
	throws RepositoryException,IOException
{ throw new RepositoryException(10611001, "unsupported"); }

	public void test() throws Exception{}

	/**
	 * Reads the leading flag of an object stream. True means success and returns at once. False is
	 * followed by an int error code and a string message, which are logged and rethrown as a
	 * RepositoryException with that code. An empty or too-short array makes a read fail with
	 * IOException.
	 */
	protected final void
		checkODI(byte[] obj)
		throws RepositoryException, IOException
	{
		OZDataInputStream dis = new OZDataInputStream(new ByteArrayInputStream(obj));

		if (dis.readBoolean())
			return;

		int errCode = dis.readInt();
		String errMsg = dis.readString();

		cat.error(errMsg);

		throw new RepositoryException(errCode, errMsg);
	}

	/**
	 * Loads the data module with a loader whose local root_path is m_repositoryRoot. It then
	 * writes, in order: a true status flag, 400, the parameter set's attributes and fields, 208
	 * with the include set's attributes and fields, a store count, and each non-parameter store
	 * with its data sets. The module attributes and a closing false flag come last. An
	 * OZCPException keeps its error code; any other failure is logged and turned into a
	 * RepositoryException carrying only its text.
	 */
	public byte[] createObjstream(InputStream isODI,String fdscaffold)
		throws RepositoryException
	{
		try
		{
			DataModuleLoader loader = DataModuleLoaderFactory.getLoader(null);

			OZAttributeList qdAttrs = new OZAttributeList();
			qdAttrs.put("repository_agent.type","FROM_LOCAL");
			qdAttrs.put("repository_agent.local.root_path", m_repositoryRoot);
			loader.setQDAttributeList(qdAttrs);

			OZDataModule dm = loader.getDataModule(isODI,true);

			MemoryOutputStream mos = new MemoryOutputStream();
			OZDataOutputStream dos = new OZDataOutputStream(mos);

			// This leading true is what checkODI treats as success.
			dos.writeBoolean(true);
			dos.writeInt(400);

			writeAttributeList(dos, dm.getParameterSet().getAttr());
			writeDataSetFields(dos, dm.getParameterSet());

			dos.writeInt(208);
			OZIncludeSet inset = dm.getIncludeSet();
			if (inset != null)
				writeAttributeList(dos, inset.getAttr());
			else
				writeAttributeList(dos, null);
			// Passing fdscaffold also caches the include paths written here under that key.
			writeIncludeFields(dos,inset,fdscaffold);

			Vector strs = dm.getDataStores();
			Vector sets = dm.getDataSets();

			// Writes one less than the total number of stores; the loop below writes an entry for
			// each store that is not an OZParameterStore.
			dos.writeInt(strs.size()-1);

			for (int i=0; i<strs.size(); i++)
			{
				OZDataStore ds = (OZDataStore)strs.elementAt(i);

				if (ds instanceof OZParameterStore)
					continue;


				ArrayList datasetlist = new ArrayList();
			
				// Sets are matched to stores by name, so a set is written under every store whose
				// name equals its store's name, in the order of the module's data-set vector.
				for (int j=0; j<sets.size(); j++)
				{
					OZDataSet set = (OZDataSet)sets.elementAt(j);
					if (ds.getName().equals(set.getDataStore().getName()))
					{
						datasetlist.add(set);
					}
				}
				dos.writeInt(ds.getODI_ClassID());
				writeAttributeList(dos, ds.getAttr());
				dos.writeInt(datasetlist.size());

				for (int j=0; j<datasetlist.size(); j++)
				{
					OZDataSet set = (OZDataSet)datasetlist.get(j);
					dos.writeInt(set.getODI_ClassID());
					writeAttributeList(dos, set.getAttr());

					// A web-service set gets -1 before its fields, then a counted list of DAC
					// records, each followed by its counted input fields with class id and
					// attributes. The cast to OZWSSet requires every set under an OZWSStore to be
					// one.
					if (ds instanceof OZWSStore)
					{
						dos.writeInt(-1);
						writeDataSetFields(dos, set);

						OZWSDAC []dacs = ((OZWSSet)set).getWSDAC();
						int len = dacs.length;
						dos.writeInt(len);

						for (int n=0; n<len; n++)
						{
							dos.writeInt(dacs[n].getODI_ClassID());
							writeAttributeList(dos, dacs[n].getAttr());
							OZWSInputField []fls = dacs[n].getInputField();
							int len2 = fls.length;
							dos.writeInt(len2);
							for (int m=0; m<len2; m++)
							{
								dos.writeInt(fls[m].getODI_ClassID());
								writeAttributeList(dos, fls[m].getAttr());
							}
						}
					}
					else
						writeDataSetFields(dos, set);
				}
				// A zero closes each store's entry after its data sets.
				dos.writeInt(0);
			}
			writeAttributeList(dos, dm.getAttr());

			// This closing false follows the module attributes.
			dos.writeBoolean(false);
			dos.flush();

			return mos.toByteArray();

		} catch(OZCPException oe) {

			throw new RepositoryException(oe.getErrorCode(), oe.getMessage());

		} catch(Exception e){
			String msg = "create odi object stream error : " + e;
			cat.error(msg);
			throw new RepositoryException(msg);
		}
	}
	
	public InputStream distributeRepository(String categoryPath)
		throws RepositoryException, IOException
	{ throw new RepositoryException(10611001, "unsupported"); }

	/**
	 * Writes one count covering data fields plus calculated fields, then each data field tagged
	 * 301 and each calculated field tagged 303, each with its attributes. A null set writes only a
	 * zero count.
	 */
	final private void writeDataSetFields(OZDataOutputStream dos, OZDataSet set)
		throws Exception
	{
		if ((set == null))
		{
			dos.writeInt(0);
			return;
		}

		OZField []sets = set.getDataFields();
		OZField []fields = set.getCalcFields();

		dos.writeInt(
			(null==sets? 0:sets.length)
			+
			(null==fields? 0:fields.length));

		for (int i=0; i<sets.length; i++)
		{
			dos.writeInt(301);
			writeAttributeList(dos,sets[i].getAttr());
		}
		for (int i=0; i<fields.length; i++)
		{
			dos.writeInt(303);
			writeAttributeList(dos,fields[i].getAttr());
		}
	}

	final private void writeIncludeFields(OZDataOutputStream dos, OZDataSet set, String fdscaffold)
		throws Exception
	{
		if ((set == null))
		{
			dos.writeInt(0);
			return;
		}

		OZIncludeField []fields = ((OZIncludeSet)set).getIncludeFields();

		dos.writeInt(null==fields? 0:fields.length);

		String value[] = new String[fields.length];

		for (int i=0; i<fields.length; i++)
		{
			value[i] = fields[i].getOZURL();
			value[i] = value[i].substring("oz:///".length());
			dos.writeInt(301);
			writeAttributeList(dos, fields[i].getAttr());
		}
		if (fdscaffold != null)
		{	
			putIncludedInfo(fdscaffold, value);
			cat.debug("Include ODI information has inserted [" + fdscaffold + "=" + join(value) + "]");
		}
	}

	/**
	 * Encodes an attribute list as its length followed by name and value strings in index order.
	 * Null is written as length 0, so a reader sees it the same as an empty list.
	 */
	final private void writeAttributeList(OZDataOutputStream dos, AttributeList attrs)
		throws Exception
	{
		if (attrs == null)
		{
			dos.writeInt(0);
			return;
		}
		int length = attrs.getLength();
		dos.writeInt(length);
		for (int i=0; i<length; i++)
		{
			dos.writeString(attrs.getName(i));
			dos.writeString(attrs.getValue(i));
		}
	}
}
