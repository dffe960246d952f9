/*
 * Runs repository operations for script code as one logged-in local user. The constructor gets the
 * repository from the shared ResourceManager, checks the password, and stores the session object
 * from checkRepositoryLogin. Every later method passes that loginSession into the matching
 * sub-interface (category, item, history, group, user, auth) and rethrows OZRepositoryException as
 * OZJSRepositoryException with the same code and message. Batch-style calls get one-element
 * arrays, and errors written into the errorCode/errorInfo out-arrays are raised as exceptions.
 * uploadFile combines the existence checks, splitFullPath and the create or check-in calls.
 */
package oz.script.js.builtin.repository;

import java.io.InputStream;

import oz.framework.cp.io.Environment;
import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZLoginInfoImpl;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.framework.repositoryex.info.ISearchResult;
import oz.server.ResourceManager;
import oz.util.archive.PathNormalizer;

/**
 * 以用户名和密码登录本地知识库，并以该用户的身份执行知识库操作。
 */
public class OZJSLocalRepositoryImpl implements OZJSRepository {

	/**
	 * Provides the repository and is also called directly by searchItem.
	 */
	private OZRepositoryAdapterManager adapterManager;
	/**
	 * Root object from which every operation fetches the sub-interface it needs; set once in the
	 * constructor.
	 */
	private IOZRepository repository;
	/**
	 * Session object returned by checkRepositoryLogin and passed as the first argument of every
	 * repository call; it stays null until the constructor's login call returns.
	 */
	private Object loginSession = null;
	/**
	 * Recorded after the password check; only searchItem reads it. Several methods take a
	 * parameter of the same name that hides this field.
	 */
	private String userName;

	/**
	 * The steps run in a fixed order: fetch adapter and repository, check the password, record the
	 * name, build the login Environment, log in. Any failing step throws, so no object is returned
	 * without a session.
	 */
	public OZJSLocalRepositoryImpl(String user, String pwd)
			throws OZJSRepositoryException {
		try {
			adapterManager = ResourceManager.getInstance()
					.getRepositoryAdapter();
			repository = adapterManager.getOZRepository();
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}

		// This check runs before login, so checkUserPwd receives loginSession while it is still
		// null.
		boolean ret = this.checkUserPassword(user, pwd);
		// A false result, as opposed to a thrown repository error, becomes error 10605030.
		if (ret == false) {
			throw new OZJSRepositoryException(10605030,
					"fail to check username or password");
		}

		userName = user;

		// The Environment only carries login data into OZLoginInfoImpl; apart from user and
		// password its values are fixed here.
		Environment env = new Environment();
		env.setViewerType(0xff00);
		env.setUser(user);
		env.setPasswd(pwd);
		env.setCPYourVersion(20180814);
		env.setSessionID(-1905);

		try {
			// User and password are read back from env rather than from the parameters, so both
			// sources always agree.
			loginSession = repository.checkRepositoryLogin(env.getUser(), env
					.getPasswd(), new OZLoginInfoImpl(env), null, null);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Answers "/" for every user without asking the repository.
	 */
	public String getAccessibleTopNode() throws OZJSRepositoryException {
		return "/";
	}

	public IOZCategoryInfoList getCategoryListInCategory(
			String strParentCategoryFullPath) throws OZJSRepositoryException {

		try {
			return repository.getRepositoryCategory().getCategoryListInCategory(
					loginSession, strParentCategoryFullPath, false);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public IOZItemInfoList getItemListInCategory(
			String strParentCategoryFullPath) throws OZJSRepositoryException {

		try {
			return repository.getRepositoryCategory().getItemListInCategory(
					loginSession, strParentCategoryFullPath);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public boolean hasItemInRepository(String itemFullPath)
			throws OZJSRepositoryException {

		try {
			// Repository errors are thrown, not turned into false; hasCategoryInRepository below
			// does the opposite and maps any failure to false.
			return repository.getRepositoryItem().hasTheItem(loginSession,
					itemFullPath);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	// A category that does not exist makes getCategoryInfo fail.
	private boolean hasCategoryInRepository(String categoryFullPath) {
		try {
			repository.getRepositoryCategory().getCategoryInfo(loginSession,
					categoryFullPath);
			return true;
		} catch (OZRepositoryException e) {
			return false;
		}
	}

	public InputStream downloadFile(String fullPath)
			throws OZJSRepositoryException {

		try {
			// One-element out-arrays: getItems writes the error code and message for the single
			// requested path into ints[0] and strs[0].
			int[] ints = new int[1];
			String[] strs = new String[1];

			// Index 0 picks the stream for the only path in the request.
			InputStream ins = repository.getRepositoryItem()
					.getItems(loginSession, new String[] { fullPath }, ints,
							strs)[0];

			// A null or empty message counts as success; anything else fails the call even though
			// getItems returned normally.
			if ((strs[0] != null) && (!"".equals(strs[0]))) {
				throw new OZJSRepositoryException(ints[0], strs[0]);
			}

			// The stream goes to the caller unread.
			return ins;
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Versioned download goes through the history interface and uses no out-arrays, so its errors
	 * arrive only as exceptions.
	 */
	public InputStream downloadFile(String fullPath, int version)
			throws OZJSRepositoryException {

		try {
			return repository.getRepositoryItemHistory().getItemByVersion(
					loginSession, fullPath, version);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * If the item is missing, it is added to its category, which is created first if it is missing
	 * too. Otherwise the content is checked in as a new version of the existing item.
	 */
	public void uploadFile(InputStream ins, String localPath,
			String itemFullPath, boolean checkout, String description)
			throws OZJSRepositoryException {

		try {
			// For example, "/a/b/c.ozr" gives ["/a/b", "c.ozr"], and "/c.ozr" gives ["", "c.ozr"],
			// an item directly under the root.
			String[] splitPath = splitFullPath(itemFullPath);

			// Existence of the full item path picks the branch: create when missing, check in a
			// new version when present.
			boolean hasItem = hasItemInRepository(itemFullPath);

			// These two arrays are shared by every batch call in this method, so each call
			// overwrites what the previous one wrote.
			int[] errorCode = new int[1];
			String[] errorInfo = new String[1];

			if (!hasItem) {
				// The item goes into its category, named by its path ("/" for the root).
				String catId = "".equals(splitPath[0]) ? "/" : splitPath[0];
				try {
					if (!hasCategoryInRepository(catId)) {
						// Splits the category path again: "/a/b" gives ["/a", "b"]. Creates
						// category pathes[1] ("b") under pathes[0] ("/a"). The returned id, not
						// the path, is what createItemInCategory needs.
						String[] pathes = splitFullPath(splitPath[0]);
						// Only the last level of the category path is created in this call;
						// pathes[0] is passed as the parent as it stands. Index 0 of the result is
						// the new category id.
						catId = repository.getRepositoryCategory().createCategory(
								loginSession, new String[] { pathes[1] },
								new String[] { pathes[0] }, description, errorCode,
								errorInfo)[0];
						// A reported error stops the upload before any item is created.
						if ((errorInfo[0] != null) && (!"".equals(errorInfo[0]))) {
							throw new OZJSRepositoryException(errorCode[0],
									errorInfo[0]);
						}
					}
				} catch (OZRepositoryException e) {
					throw new OZJSRepositoryException(e.getErrorCode(), e
							.getMessage());
				}

				// Creates one item named splitPath[1] inside catId with the given content; index 0
				// of the result is the new item id, which the checkout below uses instead of the
				// path.
				String itemId = repository.getRepositoryCategory()
						.createItemInCategory(loginSession,
								new String[] { splitPath[1] },
								new String[] { "" }, new String[] { catId },
								new InputStream[] { ins }, description,
								errorCode, errorInfo)[0];

				// Raises the item-creation error, so a failed create never reaches the checkout.
				if ((errorInfo[0] != null) && (!"".equals(errorInfo[0]))) {
					throw new OZJSRepositoryException(errorCode[0], errorInfo[0]);
				}

				// Checkout after creation uses the parent folder of localPath, for example
				// "/work/c.ozr" gives "/work". It passes the same Long.MAX_VALUE that checkOut
				// uses when no content is wanted.
				if (checkout) {
					String[] pathArr = splitFullPath(localPath);
					localPath = pathArr[0];
					repository.getRepositoryItem().checkOutItem(loginSession,
							new String[] { itemId }, new String[] { localPath },
							new long[] { Long.MAX_VALUE },
							new String[] { description }, errorCode, errorInfo);
				}
			} else {
				// For an existing item this is the same call as checkIn, with the checkout flag as
				// the keep flag; localPath is not used in this branch.
				repository.getRepositoryItem().checkInItem(
						loginSession, new String[] { itemFullPath },
						new InputStream[] { ins }, description,
						new boolean[] { checkout }, errorCode, errorInfo);

				if ((errorInfo[0] != null) && (!"".equals(errorInfo[0]))) {
					throw new OZJSRepositoryException(errorCode[0], errorInfo[0]);
				}

			}

		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Checks one item in by full path; the boolean array carries checkoutKeep for that single
	 * item.
	 */
	public void checkIn(boolean checkoutKeep, String itemFullPath,
			InputStream checkoutedFileIS, String description)
			throws OZJSRepositoryException {

		try {
			int[] errorCode = new int[1];
			String[] errorInfo = new String[1];

			repository.getRepositoryItem().checkInItem(loginSession,
					new String[] { itemFullPath },
					new InputStream[] { checkoutedFileIS }, description,
					new boolean[] { checkoutKeep }, errorCode, errorInfo);
			if ((errorInfo[0] != null) && (!"".equals(errorInfo[0]))) {
				throw new OZJSRepositoryException(errorCode[0], errorInfo[0]);
			}

		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * needcontent picks the call form: true passes 0 and keeps the stream at index 0, false passes
	 * Long.MAX_VALUE and ignores the result.
	 */
	public InputStream checkOut(String itemFullPath, String localPath,
			boolean needcontent, String description)
			throws OZJSRepositoryException {

		try {
			int[] errorCode = new int[1];
			String[] errorInfo = new String[1];

			InputStream ins = null;

			if (needcontent) {
				ins = repository.getRepositoryItem().checkOutItem(loginSession,
						new String[] { itemFullPath },
						new String[] { localPath }, new long[] { 0 },
						new String[] { description }, errorCode, errorInfo)[0];
			} else {
				repository.getRepositoryItem().checkOutItem(loginSession,
						new String[] { itemFullPath },
						new String[] { localPath },
						new long[] { Long.MAX_VALUE },
						new String[] { description }, errorCode, errorInfo);

			}

			if ((errorInfo[0] != null) && (!"".equals(errorInfo[0]))) {
				throw new OZJSRepositoryException(errorCode[0], errorInfo[0]);
			}

			// Null whenever needcontent is false.
			return ins;

		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * needcontent travels as the single per-item flag, and index 0 of the result is returned as it
	 * is.
	 */
	public InputStream undoCheckOut(String itemFullPath, boolean needcontent)
			throws OZJSRepositoryException {

		try {
			int[] errorCode = new int[1];
			String[] errorInfo = new String[1];

			InputStream ins = repository.getRepositoryItem().undoCheckOutItem(
					loginSession, new String[] { itemFullPath },
					new boolean[] { needcontent }, errorCode, errorInfo)[0];

			if ((errorInfo[0] != null) && (!"".equals(errorInfo[0]))) {
				throw new OZJSRepositoryException(errorCode[0], errorInfo[0]);
			}

			return ins;

		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		} catch (Exception e) {
			// Any other exception, such as a failing index or null access on the result, is
			// reported with code -1905 and its own message.
			throw new OZJSRepositoryException(-1905, e.getMessage());
		}
	}

	/**
	 * Both this and getCheckOutUserName read one field of the item info, so each call makes a
	 * separate getItemInfo request.
	 */
	public String getCheckOutFolder(String itemFullPath)
			throws OZJSRepositoryException {

		try {
			return repository.getRepositoryItem().getItemInfo(loginSession,
					itemFullPath).getCheckOutLocalPath();

		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}

	}

	public String getCheckOutUserName(String itemFullPath)
			throws OZJSRepositoryException {

		try {
			return repository.getRepositoryItem().getItemInfo(loginSession,
					itemFullPath).getCheckOutUser();
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Uses the same createCategory call as uploadFile, but the returned id is dropped and only the
	 * error arrays are checked.
	 */
	public void addCategory(String name, String parentFullPath,
			String description) throws OZJSRepositoryException {

		try {
			int[] errorCode = new int[1];
			String[] errorInfo = new String[1];

			repository.getRepositoryCategory().createCategory(loginSession,
					new String[] { name }, new String[] { parentFullPath },
					description, errorCode, errorInfo);
			if ((errorInfo[0] != null) && (!"".equals(errorInfo[0]))) {
				throw new OZJSRepositoryException(errorCode[0], errorInfo[0]);
			}

		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public void deleteCategory(String categoryFullPath, String description)
			throws OZJSRepositoryException {

		try{
			int[] errorCode = new int[1];
			String[] errorInfo = new String[1];
	
			// Passes true as the single per-category flag, the same value deleteItem passes for
			// its item.
			repository.getRepositoryCategory().deleteCategory(loginSession,
					new String[] { categoryFullPath },
					new boolean[] { true }, description, errorCode, errorInfo);
			if ((errorInfo[0] != null) && (!"".equals(errorInfo[0]))) {
				throw new OZJSRepositoryException(errorCode[0], errorInfo[0]);
			}

		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}

	}

	public void renameCategory(String categoryFullPath, String newName,
			String description) throws OZJSRepositoryException {

		try {
			// Single-target call without out-arrays, so errors come only as exceptions.
			repository.getRepositoryCategory().modifyCategoryName(loginSession,
					categoryFullPath, newName, description);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public void deleteItem(String itemFullPath, String description)
			throws OZJSRepositoryException {

		try {
			int[] errorCode = new int[1];
			String[] errorInfo = new String[1];
	
			repository.getRepositoryItem().deleteItem(loginSession,
					new String[] { itemFullPath }, new boolean[] { true },
					description, errorCode, errorInfo);
	
			if ((errorInfo[0] != null) && (!"".equals(errorInfo[0]))) {
				throw new OZJSRepositoryException(errorCode[0], errorInfo[0]);
			}

		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public void renameItem(String itemFullPath, String newName,
			String description) throws OZJSRepositoryException {
		try {
			repository.getRepositoryItem().modifyItemName(loginSession,
					itemFullPath, newName, description);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public IOZHistoryInfoList getHistoryItemList(String itemFullPath)
			throws OZJSRepositoryException {
		try {

			// The history methods also catch Throwable, so anything other than a repository error,
			// Errors included, becomes code 10611001 with its message.
			return repository
					.getRepositoryItemHistory().getHistoryItemList(loginSession,
							itemFullPath);

		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		} catch (Throwable e) {
			throw new OZJSRepositoryException(10611001, e.getMessage());
		}
	}

	public void rollbackItem(String itemFullPath, int version, String commet)
			throws OZJSRepositoryException {

		try {

			// Rolls the item back to the given version number; commet is passed on as the comment
			// text.
			repository.getRepositoryItemHistory().rollBackItem(loginSession,
					itemFullPath, version, commet);

		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		} catch (Throwable e) {
			throw new OZJSRepositoryException(10611001, e.getMessage());
		}
	}

	public void clearHistoryItem(String itemFullPath, int versionFrom)
			throws OZJSRepositoryException {

		try {

			// versionFrom is passed on unchanged; the range it removes is decided by
			// removeHistoryItem.
			repository.getRepositoryItemHistory().removeHistoryItem(
					loginSession, itemFullPath, versionFrom);

		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		} catch (Throwable e) {
			throw new OZJSRepositoryException(10611001, e.getMessage());
		}
	}

	public String getGroupPathOfUser(String userName)
			throws OZJSRepositoryException {
		try {
			// The value returned is the one getGroupIdOfUser gives back, under a path-style method
			// name.
			return repository.getRepositoryGroup().getGroupIdOfUser(
					loginSession, userName);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}

	}

	public IOZGroupInfoList getGroupListInGroup(String groupPath)
			throws OZJSRepositoryException {
		try {
			return repository.getRepositoryGroup().getSubGroupInfoList(
					loginSession, groupPath);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public IOZUserInfoList getUserListInGroup(String groupPath)
			throws OZJSRepositoryException {

		try {
			return repository.getRepositoryGroup().getUserInfoListInGroup(
					loginSession, groupPath);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}

	}

	public void createGroup(String parentFullGroupName, String groupName,
			String description) throws OZJSRepositoryException {
		try {
			// The repository call takes the group name before the parent, the reverse of this
			// method's parameter order.
			repository.getRepositoryGroup().createGroup(loginSession,
					groupName, parentFullGroupName, description);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public void deleteGroup(String groupFullName)
			throws OZJSRepositoryException {
		try {
			repository.getRepositoryGroup().deleteGroup(loginSession,
					groupFullName);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public void updateGroupName(String groupFullName, String newGroupName)
			throws OZJSRepositoryException {
		try {
			repository.getRepositoryGroup().modifyGroupName(loginSession,
					groupFullName, newGroupName);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public void createUser(String fullGroupName, String newUserName,
			String password, String description)
			throws OZJSRepositoryException {
		try {
			// Parameters are reordered for the call: user name and password come first and the
			// group after them.
			repository.getRepositoryGroup().createUserInGroup(loginSession,
					newUserName, password, fullGroupName, description);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public void updateUserName(String userName, String newUserName)
			throws OZJSRepositoryException {
		try {
			repository.getRepositoryUser().modifyUserName(loginSession,
					userName, newUserName);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public boolean checkUserPassword(String userName, String password)
			throws OZJSRepositoryException {
		try {
			// The constructor also uses this method for its login check.
			return repository.getRepositoryUser().checkUserPwd(loginSession,
					userName, password);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public boolean updateUserPassword(String userName, String oldPassword,
			String newPassword) throws OZJSRepositoryException {
		try {
			// The boolean from modifyUserPwd is returned unchanged.
			return repository.getRepositoryUser().modifyUserPwd(loginSession,
					userName, oldPassword, newPassword);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public void updateUserDescription(String userName, String description)
			throws OZJSRepositoryException {
		try {
			repository.getRepositoryUser().modifyUserDesc(loginSession,
					userName, description);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public void deleteUser(String userName) throws OZJSRepositoryException {
		try {
			repository.getRepositoryUser().deleteUser(loginSession, userName);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public void addGroupAdmin(String userName, String groupName)
			throws OZJSRepositoryException {
		try {
			// The group name goes before the user name in the repository call, the reverse of this
			// method's parameters; removeGroupAdmin does the same.
			repository.getRepositoryGroup().addGroupAdmin(loginSession,
					groupName, userName);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public void removeGroupAdmin(String userName, String groupName)
			throws OZJSRepositoryException {
		try {
			repository.getRepositoryGroup().removeGroupAdmin(loginSession,
					groupName, userName);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	// 获取文档的授权组
	public IOZGroupInfoList getGroupListAuthToItem(String itemFullName,
			byte authLevel) throws OZJSRepositoryException {
		try {
			// authLevel is passed through unchanged; the level it filters by is set by the auth
			// interface.
			return repository.getRepositoryAuthGroupItem()
					.getGroupListAuthToItem(loginSession, itemFullName,
							authLevel);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	// 获取文档的授权用户
	public IOZUserInfoList getUserListAuthToItem(String itemFullName,
			byte authLevel) throws OZJSRepositoryException {

		try {
			return repository.getRepositoryAuthUserItem()
					.getUserListAuthToItem(loginSession, itemFullName,
							authLevel);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	// 获取目录的授权组
	public IOZGroupInfoList getGroupListAuthToCategory(
			String categoryFullName, byte authLevel)
			throws OZJSRepositoryException {

		try {
			return repository.getRepositoryAuthGroupCategory()
					.getGroupListAuthToCategory(loginSession, categoryFullName,
							authLevel);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	// 获取目录的授权用户
	public IOZUserInfoList getUserListAuthToCategory(String categoryFullName,
			byte authLevel) throws OZJSRepositoryException {

		try {
			return repository.getRepositoryAuthUserCategory()
					.getUserListAuthToCategory(loginSession, categoryFullName,
							authLevel);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	// 获取用户在目录上的授权级别
	public byte getUserAuthToCategory(String categoryName, String userName)
			throws OZJSRepositoryException {

		try {
			// The byte cast keeps only the low eight bits of a wider integer result, so 200 would
			// come back as -56. This call takes the user before the category, while the group
			// variant below takes the category first.
			return (byte) repository.getRepositoryAuthUserCategory()
					.getUserAuthToCategory(loginSession, userName,
							categoryName);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	// 获取组在目录上的授权级别
	public byte getGroupAuthToCategory(String categoryName, String groupName)
			throws OZJSRepositoryException {
		try {
			return (byte) repository.getRepositoryAuthGroupCategory()
					.getGroupAuthToCategory(loginSession, categoryName,
							groupName);

		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	// 获取用户在文档上的授权级别
	public byte getUserAuthToItem(String userName, String itemFullName)
			throws OZJSRepositoryException {
		try {
			// The item variants pass the item name before the user or group name.
			return (byte) repository.getRepositoryAuthUserItem()
					.getUserAuthToItem(loginSession, itemFullName, userName);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	// 获取组在文档上的授权级别
	public byte getGroupAuthToItem(String groupName, String itemFullName)
			throws OZJSRepositoryException {
		try {
			return (byte) repository.getRepositoryAuthGroupItem()
					.getGroupAuthToItem(loginSession, itemFullName, groupName);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	// 设置用户在文档上的授权级别
	public void updateItemUserAuth(String userName, String itemFullName,
			byte authLevel) throws OZJSRepositoryException {
		try {
			// The last argument is always "", and the user name comes before the item name here.
			repository.getRepositoryAuthUserItem().modifyItemUserAuth(
					loginSession, userName, itemFullName, authLevel, "");
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	// 设置组在文档上的授权级别
	public void updateItemGroupAuth(String groupName, String itemFullName,
			byte authLevel) throws OZJSRepositoryException {
		try {
			// The group name comes before the item name, matching the user variant above.
			repository.getRepositoryAuthGroupItem().modifyItemGroupAuth(
					loginSession, groupName, itemFullName, authLevel, "");
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}

	public void updateCategoryUserAuth(String categoryFullName,
			String userName, byte authLevel) throws OZJSRepositoryException {
		try {
			// The category comes before the user here, but the group variant below puts the group
			// first, so the order must be checked per call.
			repository.getRepositoryAuthUserCategory()
					.modifyCategoryUserAuth(loginSession, categoryFullName,
							userName, authLevel, "");
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}

	}

	public void updateCategoryGroupAuth(String categoryFullName,
			String groupName, byte authLevel) throws OZJSRepositoryException {
		try {
			// The group comes before the category here, the reverse of the parameters.
			repository.getRepositoryAuthGroupCategory()
					.modifyCategoryGroupAuth(loginSession, groupName,
							categoryFullName, authLevel, "");
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}

	}

	// 将路径拆分为父路径和最后一级名称
	private String[] splitFullPath(String localPath)
			throws OZJSRepositoryException {
		// Null or empty input fails with code 10606034 and a message naming itemFullPath, even
		// when a local or category path was passed.
		if ((localPath == null) || (localPath.length() == 0)) {
			throw new OZJSRepositoryException(10606034,
					"itemFullPath is null.");
		}

		String[] result = new String[2];
		// The split works on the normalized path, so the parts reflect whatever PathNormalizer
		// changes.
		String path = PathNormalizer.normalize(localPath);
		try {
			int index = path.lastIndexOf("/");
			// A name without any slash is treated as lying under the root: "c.ozr" becomes
			// "/c.ozr" and splits into ["", "c.ozr"].
			if (index == -1) {
				path = "/" + path;
				index = path.lastIndexOf("/");
			}
			// For "/a/b/c.ozr" the last slash is at index 4, giving "/a/b" and "c.ozr"; the slash
			// itself is in neither part.
			result[0] = path.substring(0, index);
			result[1] = path.substring(index + 1);
		} catch (Exception e) {
			// Any failure while splitting is wrapped with code 10606000.
			throw new OZJSRepositoryException(10606000,
					e.getMessage());
		}
		return result;
	}

	public ISearchResult[] searchItem(String categoryFullName, int searchType,
			String docType, String title, String docCreator,
			String fullTextSearch, String orderBy)
			throws OZJSRepositoryException {
		try {
			// Search goes through the adapter manager instead of the repository, and it is the
			// only call that also needs the stored userName. The arguments are reordered for the
			// call: searchType after the text filters, orderBy, and docType last.
			return adapterManager.searchItem(loginSession, userName,
					categoryFullName, title, docCreator, fullTextSearch,
					searchType, orderBy, docType);
		} catch (OZRepositoryException e) {
			throw new OZJSRepositoryException(e.getErrorCode(), e.getMessage());
		}
	}
}
