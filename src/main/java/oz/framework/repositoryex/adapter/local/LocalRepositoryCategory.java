/*
 * Stores repository categories as directories and items as files under basePath below the
 * adapter's WebDAV root, and wraps each path in OZFileWapper. The IDs that go in and come out are
 * paths relative to basePath, produced by FileTreeHelper.getRelativeToBase. Write operations
 * reject the guest user, then pass every incoming path through checkPath before touching the file
 * system. Batch methods take parallel arrays indexed together and report failures per index
 * through the errorCode and errorMessage arrays instead of throwing. basePath and bufferSize are
 * static and are overwritten by each constructor, so every instance uses the values given to the
 * most recent one.
 */
package oz.framework.repositoryex.adapter.local;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oz.framework.repositoryex.IOZRepository;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.CategoryAdapter;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZCategoryInfoListImpl;
import oz.framework.repositoryex.adapter.impl.OZItemInfoListImpl;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.OZServer;
import oz.util.CommonUtil;
import oz.util.PathUtils;

public class LocalRepositoryCategory implements CategoryAdapter {
	private OZLocalRepositoryAdapter adapter = null;

	public OZLog log = null;

	/**
	 * Static and shared by every instance. Each constructor replaces it, so an older instance
	 * keeps its own pathCodec but builds files from the newest basePath.
	 */
	public static String basePath = "";

	/**
	 * The size of the copy buffer allocated for each item in createItemInCategory. It is also
	 * replaced by each constructor.
	 */
	public static int bufferSize = 8192;

	/**
	 * Converts files back to base-relative IDs and empties directory trees. It is built from the
	 * basePath given to this instance.
	 */
	private FileTreeHelper pathCodec = null;

	public LocalRepositoryCategory(OZLocalRepositoryAdapter adapter, OZLog log,
			String basePath, int bufferSize) {
		this.adapter = adapter;
		this.log = log;
		LocalRepositoryCategory.basePath = basePath;
		LocalRepositoryCategory.bufferSize = bufferSize;
		pathCodec = new FileTreeHelper(basePath);
	}

	public IOZRepository getOZRepository() {
		return adapter;
	}

	/**
	 * Splits on both slash and backslash and rejects any segment that is exactly "..". For
	 * example, "a/../b" yields a, .., b and throws, while "a..b" passes. A null path is accepted,
	 * because some callers build a file from it anyway.
	 */
	private static void checkPath(String path, int errorCode)
			throws OZRepositoryException {
		if (path == null) {
			return;
		}
		String[] parts = path.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if ("..".equals(parts[i])) {
				throw new OZRepositoryException(errorCode,
						"ERROR : Invalid path : " + path);
			}
		}
	}

	public int getAccessTypeCategory() {
		// A fixed access-type value returned without reading any state.
		return 127983;
	}

	/**
	 * categoryID, srcStream, errorCode and errorMessage must be at least as long as itemName, and
	 * userID must be non-null, because it is turned into a string for the guest check.
	 */
	public String[] createItemInCategory(Object userID, String[] itemName,
			String[] itemDesc, String[] categoryID, InputStream[] srcStream,
			String comment, int[] errorCode, String[] errorMessage)
			throws OZRepositoryException {
		if (itemName == null) {
			throw new OZRepositoryException(10606001,
					"ERROR : Item Name is null.");
		}
		if (OZLocalRepositoryAdapter.GUEST_ID.equals(userID.toString()))
			throw new OZRepositoryException(10606001,
					"To create item in category user must have WRITE permission to category");
		String strPath = null;

		OZFileWapper dirFile = null;

		OZFileWapper targetFile = null;

		int itemCnt = itemName.length;

		BufferedOutputStream bufout = null;
		// The itemName array is rewritten in place and returned. On success each slot holds the
		// stored file's base-relative ID, and on failure it holds "".
		for (int i = 0; i < itemCnt; i++) {
			strPath = categoryID[i];

			dirFile = new OZFileWapper(adapter.getRootWebDAV(), basePath, strPath);

			targetFile = new OZFileWapper(adapter.getRootWebDAV(),
					basePath, strPath, itemName[i]);
			try {
				// The path checks sit inside the try block, so a ".." in one entry fails only that
				// index rather than the whole call.
				checkPath(strPath, 10606001);
				checkPath(itemName[i], 10606001);
				// Creates the category directory first, so an item can be placed in a category
				// that does not exist yet.
				dirFile.mkdirs();

				bufout = new BufferedOutputStream(targetFile
						.getOutputStream());
				byte[] b = new byte[bufferSize];
				int read_cnt = 0;
				// A null source stream skips the copy loop but the file is still opened and
				// closed, which leaves an empty item. read returns -1 at end of stream, which ends
				// the loop.
				while (srcStream[i] != null
						&& (read_cnt = srcStream[i].read(b)) >= 0) {
					bufout.write(b, 0, read_cnt);
				}
				bufout.close();
				bufout = null;
				itemName[i] = pathCodec.getRelativeToBase(targetFile);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				errorCode[i] = 10606001;

				// The stored message is the exception message, then "//", then the full stack
				// trace.
				StringBuffer b = new StringBuffer();
				b.append(e.getMessage());
				b.append("//");
				b.append(CommonUtil.stackTraceOf(e));
				String msg = b.toString();
				errorMessage[i] = msg;

				itemName[i] = "";
			} finally {
				// bufout is reset only after a successful close. If item i fails before opening its
				// stream after a failed item, that item's stream is closed a second time and the
				// error is ignored.
				if (bufout != null) {
					try {
						bufout.close();
					} catch (IOException e) {
					}
				}
			}

			// The history backup runs for every index, including failed ones, whose itemName slot
			// is "" at this point.
			if (adapter.getRepositoryItemHistory() != null) {
				((LocalItemHistoryAdapter) adapter.getRepositoryItemHistory()).historyStore.backUpHistory(userID.toString(), itemName[i], comment);
			}

		}

		return itemName;
	}

	/**
	 * Returns a new array instead of changing categoryName. Each category is created as the
	 * directory categoryName[i] inside categoryID[i].
	 */
	public String[] createCategory(Object userID, String[] categoryName,
			String[] categoryID, String comment, int[] errorCode,
			String[] errorMessage) throws OZRepositoryException {
		if (categoryName == null) {
			throw new OZRepositoryException(10607001,
					"ERROR : Category Name is null.");
		}
		if (OZLocalRepositoryAdapter.GUEST_ID.equals(userID.toString()))
			throw new OZRepositoryException(10607001,
					"To create category user must have WRITE permission to category");

		OZFileWapper newDir = null;

		int rtnCode = 0;

		int cnt = categoryName.length;
		String[] rtnNames = new String[cnt];

		for (int i = 0; i < cnt; i++)
			try {
				checkPath(categoryID[i], 10607001);
				checkPath(categoryName[i], 10607001);
				rtnCode = 1;
				OZFileWapper f = new OZFileWapper(adapter.getRootWebDAV(),
						basePath, categoryID[i], categoryName[i]);
				// A false result from mkdirs, for example because the directory is already there,
				// is treated as the category already existing.
				rtnCode = (f.mkdirs()) ? 1 : 0;

				newDir = new OZFileWapper(adapter.getRootWebDAV(), basePath,
						categoryID[i], categoryName[i]);
				if (rtnCode == 0) {
					errorCode[i] = 10607001;
					errorMessage[i] = ("can't create category : category "
							+ categoryName[i] + " already exists. ");
					rtnNames[i] = "";
				}
				rtnNames[i] = pathCodec.getRelativeToBase(newDir);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				errorCode[i] = 10607001;
				errorMessage[i] = e.getMessage();
				rtnNames[i] = "";
			}
		return rtnNames;
	}

	/**
	 * Renames in place: the new directory is created beside the old one, under the parent that
	 * PathUtils.getParentPath derives from categoryID. The method returns the new base-relative
	 * ID.
	 */
	public String modifyCategoryName(Object userID, String categoryID,
			String newCategoryName, String comment)
			throws OZRepositoryException {
		if ((categoryID == null) || ("".equals(categoryID))) {
			throw new OZRepositoryException(10607006,
					"ERROR : Category ID is null.");
		}
		if ((newCategoryName == null) || ("".equals(newCategoryName))) {
			throw new OZRepositoryException(10607006,
					"ERROR : New Category Name is null.");
		}
		if (OZLocalRepositoryAdapter.GUEST_ID.equals(userID.toString()))
			throw new OZRepositoryException(10607006,
					"To modify category name user must have WRITE permission to category");
		checkPath(categoryID, 10607006);
		checkPath(newCategoryName, 10607006);

		OZFileWapper src = new OZFileWapper(adapter.getRootWebDAV(), basePath, categoryID);
		// Both the existence check and the non-existence check run before the rename, so neither a
		// missing source nor an existing target reaches renameToDir.
		if (!src.exists()) {
			throw new OZRepositoryException(10607006,
					"ERROR : Source file name is not exists.");
		}
		String parentID = PathUtils.getParentPath(categoryID);
		OZFileWapper dest = new OZFileWapper(adapter.getRootWebDAV(), basePath,
				parentID, newCategoryName);
		if (dest.exists()) {
			throw new OZRepositoryException(10607006,
					"ERROR : Target file name is exists.");
		}
		boolean rtnCode = src.renameToDir(dest);

		// A failed rename throws instead of returning a value, so a returned ID always refers to a
		// renamed directory.
		if (!rtnCode) {
			throw new OZRepositoryException(10607006,
					"Category change failed. If you are using"
							+ " will not be able to change in another program.");
		}
		log.debug(categoryID + " rename  " + newCategoryName + "=" + rtnCode);
		return pathCodec.getRelativeToBase(dest);
	}

	/**
	 * The recursive flags are accepted, but every category is emptied through deleteChildren
	 * before its own directory is deleted.
	 */
	public boolean[] deleteCategory(Object userID, String[] categoryID,
			boolean[] recursive, String comment, int[] errorCode,
			String[] errorMessage) throws OZRepositoryException {
		if (categoryID == null) {
			throw new OZRepositoryException(10607002,
					"ERROR : Category ID is null.");
		}
		if (OZLocalRepositoryAdapter.GUEST_ID.equals(userID.toString()))
			throw new OZRepositoryException(10607002,
					"To delete category user must have WRITE permission to category");
		String strPath = null;

		OZFileWapper dest = null;

		int cnt = categoryID.length;
		boolean[] result = new boolean[cnt];
		try {
			// Each index has its own try block, so one failed category does not stop the ones
			// after it. Its result slot is false and its errorCode and errorMessage slots are set.
			for (int i = 0; i < cnt; i++) {
				strPath = categoryID[i];
				dest = new OZFileWapper(adapter.getRootWebDAV(), basePath, strPath);
				try {
					checkPath(strPath, 10607002);
					pathCodec.deleteChildren(adapter.getRootWebDAV(), dest);

					// the root category itself is emptied but never removed
					if ((!CommonUtil.isSamePath("/", categoryID[i])) && (!dest.delete())) {
						String err_msg = "[File : " + dest.getPath()
								+ "] Removing file failed.\n"
								+ "check if the file is used by another process";

						throw new IOException(err_msg);
					}
					result[i] = true;
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					errorCode[i] = 10607002;
					errorMessage[i] = e.getMessage();
					result[i] = false;
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10607002, e.getMessage());
		}
		return result;
	}

	public boolean[] unDeleteCategory(Object userID, String[] categoryID,
			String comment, int[] errorCode, String[] errorMessage)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * itemID is a full base-relative path. The result is only whether something exists there, file
	 * or directory.
	 */
	public boolean hasTheItemInCategory(Object useInfo, String itemID)
			throws OZRepositoryException {
		if (itemID == null) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}
		OZFileWapper dest = null;
		try {
			checkPath(itemID, 10606005);
			dest = new OZFileWapper(adapter.getRootWebDAV(), basePath, itemID);
			return dest.exists();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10606005, e.getMessage());
		}
	}

	/**
	 * Counts plain files only, so subdirectories are left out. If listFiles gives null, the
	 * exception from reading its length is caught and rethrown with code 10607017.
	 */
	public int getItemCountInCategory(Object userID, String categoryID)
			throws OZRepositoryException {
		if (categoryID == null) {
			throw new OZRepositoryException(10607017,
					"ERROR : Category ID is null.");
		}
		OZFileWapper dest = null;
		OZFileWapper[] list = (OZFileWapper[]) null;
		int count = 0;
		try {
			checkPath(categoryID, 10607017);
			dest = new OZFileWapper(adapter.getRootWebDAV(), basePath, categoryID);
			list = dest.listFiles();
			for (int i = 0; i < list.length; i++) {
				if (list[i].isFile()) {
					count++;
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10607017, e.getMessage());
		}
		return count;
	}

	/**
	 * Lists direct files only, not subdirectories. Each entry is built by the adapter's item
	 * component from the file's base-relative path, so that component decides each entry's fields.
	 */
	public IOZItemInfoList getItemListInCategory(Object userID, String categoryID)
			throws OZRepositoryException {
		if (categoryID == null) {
			throw new OZRepositoryException(10607016,
					"ERROR : Category ID is null.");
		}
		OZFileWapper dest = null;
		OZFileWapper[] list = (OZFileWapper[]) null;

		OZItemInfoListImpl itemList = new OZItemInfoListImpl();
		try {
			checkPath(categoryID, 10607016);
			dest = new OZFileWapper(adapter.getRootWebDAV(), basePath, categoryID);
			list = dest.listFiles();

			// A null listing leaves the list empty. An exception from any single item aborts the
			// whole call with code 10607016.
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					if (list[i].isFile()) {
						String path = pathCodec
								.getRelativeToBase(list[i]);
						itemList.addItemInfo(adapter.getRepositoryItem()
								.getItemInfo(userID, path));
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OZRepositoryException(10607016, e.getMessage());
		}
		return itemList;
	}

	/**
	 * The category ID is the base-relative path of the item's parent directory. These two
	 * exceptions carry no error code, unlike most others in this class.
	 */
	public String getCategoryIdOfItem(Object userID, String itemID) throws OZRepositoryException {
		if ((itemID == null) || ("".equals(itemID))) {
			throw new OZRepositoryException("ERROR : Item ID :" + itemID);
		}
		OZFileWapper item = null;
		checkPath(itemID, 10606005);

		item = new OZFileWapper(adapter.getRootWebDAV(), basePath, itemID);
		if (item.exists()) {
			return pathCodec.getRelativeToBase(item.getParentFile());
		}
		throw new OZRepositoryException("ERROR : Item name is not exist :"
				+ itemID);
	}

	/**
	 * Only the ID, the name, the parent and the update time come from the file system. The
	 * descriptive fields are set to empty strings.
	 */
	public IOZCategoryInfo getCategoryInfo(Object userID, String categoryID)
			throws OZRepositoryException {
		if ((categoryID == null) || ("".equals(categoryID))) {
			throw new OZRepositoryException(10606028, "ERROR : Category ID :"
					+ categoryID);
		}
		checkPath(categoryID, 10606028);
		OZFileWapper targetDir = new OZFileWapper(adapter.getRootWebDAV(), basePath,
				categoryID);

		if (targetDir.exists()) {
			OZCategoryInfoImpl map = null;
			map = new OZCategoryInfoImpl();

			map.setCategoryID(pathCodec.getRelativeToBase(targetDir));

			map.setCategoryName(pathCodec.getRelativePath(targetDir));

			map.setComment("");

			map.setCreateUserID("");

			map.setCreateUserName("");

			map.setDesc("");

			map.setParentCategoryID(pathCodec.getRelativeToBase(targetDir
					.getParentFile()));

			map.setParentCategoryName(pathCodec.getRelativePath(targetDir
					.getParentFile()));

			// The permission is 7 in bare stand-alone mode. Otherwise it is 3 for the guest user
			// and 7 for anyone else. addCategoryTree applies the same rule.
			if (OZServer.isBareStandAlone) {
				map.setPerm(7);
			} else if (OZLocalRepositoryAdapter.GUEST_ID.equals(userID
					.toString()))
				map.setPerm(3);
			else {
				map.setPerm(7);
			}

			map.setUpdateTime(targetDir.lastModified());
			return map;
		}
		throw new OZRepositoryException(10606028,
				"ERROR : Category file is not exists :" + categoryID);
	}

	/**
	 * Returns the category itself first, then each child directory. recursive decides
	 * whether those children are walked recursively.
	 */
	public IOZCategoryInfoList getCategoryListInCategory(Object userID,
			String categoryID, boolean recursive)
			throws OZRepositoryException {
		if ((categoryID == null) || ("".equals(categoryID))) {
			throw new OZRepositoryException(10607000, "ERROR : Category ID :"
					+ categoryID);
		}
		checkPath(categoryID, 10607000);
		OZFileWapper targetDir = new OZFileWapper(adapter.getRootWebDAV(), basePath,
				categoryID);
		OZFileWapper[] childDirs = null;
		OZCategoryInfoImpl rootInfo = null;
		if (targetDir.exists()) {
			OZCategoryInfoListImpl listInfo = null;
			listInfo = new OZCategoryInfoListImpl();
			// Passing false adds only targetDir. Its children come from the loop below and follow
			// it in order, whether or not they are walked further.
			addCategoryTree(userID, listInfo, rootInfo, targetDir, false);
			childDirs = targetDir.listFiles();
			for (int i = 0; i < childDirs.length; i++) {
				addCategoryTree(userID, listInfo, rootInfo, childDirs[i],
						recursive);
			}
			return listInfo;
		}
		throw new OZRepositoryException(10607000,
				"ERROR : Category file is not exists :" + categoryID);
	}

	/**
	 * Adds targetDir and then, when recursive is set, everything beneath it depth-first, so each
	 * parent comes before its children. A non-directory adds nothing, which is how files are
	 * skipped.
	 */
	private void addCategoryTree(Object userID, OZCategoryInfoListImpl listInfo,
			OZCategoryInfoImpl rootInfo, OZFileWapper targetDir, boolean recursive) {
		OZCategoryInfoImpl categoryInfo = null;

		if (targetDir.isDirectory()) {
			categoryInfo = new OZCategoryInfoImpl();
			categoryInfo.setCategoryID(pathCodec
					.getRelativeToBase(targetDir));
			categoryInfo
					.setCategoryName(pathCodec.getRelativePath(targetDir));
			categoryInfo.setComment("");

			categoryInfo.setCreateUserID("");

			categoryInfo.setCreateUserName("");

			categoryInfo.setDesc("");

			categoryInfo.setParentCategoryID(pathCodec
					.getRelativeToBase(targetDir.getParentFile()));
			// The base directory "/" gets an empty parent ID and an empty parent name, because it
			// has no category above it.
			if (!categoryInfo.getCategoryID().equals("/")) {
				categoryInfo.setParentCategoryID(pathCodec
						.getRelativeToBase(targetDir.getParentFile()));

				categoryInfo.setParentCategoryName(pathCodec
						.getRelativePath(targetDir.getParentFile()));
			} else {
				categoryInfo.setParentCategoryID("");

				categoryInfo.setParentCategoryName("");
			}

			if (OZServer.isBareStandAlone) {
				categoryInfo.setPerm(7);
			} else if (OZLocalRepositoryAdapter.GUEST_ID
					.equals(userID.toString()))
				categoryInfo.setPerm(3);
			else {
				categoryInfo.setPerm(7);
			}

			categoryInfo.setUpdateTime(targetDir.lastModified());

			listInfo.addCategoryInfo(categoryInfo);

			if (recursive) {
				OZFileWapper[] childDirs = targetDir.listFiles();
				for (int i = 0; i < childDirs.length; i++)
					addCategoryTree(userID, listInfo, categoryInfo,
							childDirs[i], recursive);
			}
		}
	}

	public IOZItemInfoList getDeletedItemListInCategory(Object userID,
			String categoryID) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public IOZItemInfoList getSearchItemListInCategory(Object userID,
			String categoryID, String condition, long minSize, long maxSize,
			int nItemSearchSubDirectory, String itemName, String comment)
			throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * Moves each file into categoryID and keeps its file name.
	 */
	public boolean transferItem(Object userID, String[] itemID, String categoryID)
			throws OZRepositoryException {
		if (itemID == null) {
			throw new OZRepositoryException("ERROR : Item ID is null.");
		}
		if (OZLocalRepositoryAdapter.GUEST_ID.equals(userID.toString())) {
			throw new OZRepositoryException(10607004,
					"To transfer item in category user must have WRITE permission to category");
		}

		String strName = null;

		OZFileWapper src = null;

		OZFileWapper dest = null;

		int cnt = itemID.length;
		checkPath(categoryID, 10607004);

		// An item with ".." throws, and a failed move returns false at once. In both cases the
		// items already moved stay in their new category.
		for (int i = 0; i < cnt; i++) {
			checkPath(itemID[i], 10607004);
			src = new OZFileWapper(adapter.getRootWebDAV(), basePath, itemID[i]);

			strName = src.getName();
			try {
				dest = new OZFileWapper(adapter.getRootWebDAV(), basePath,
						categoryID, strName);
				src.renameToFile(dest);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves the directory, under its own name, into categoryToID. A failed rename or any exception
	 * gives false instead of an exception.
	 */
	public boolean transferCategory(Object userID, String categoryID,
			String categoryToID) throws OZRepositoryException {
		if (categoryID == null) {
			throw new OZRepositoryException(
					"ERROR : category ID is null.");
		}
		if (OZLocalRepositoryAdapter.GUEST_ID.equals(userID.toString())) {
			throw new OZRepositoryException(10607004,
					"To transfer category user must have WRITE permission to category");
		}
		checkPath(categoryID, 10607004);
		checkPath(categoryToID, 10607004);

		OZFileWapper src = new OZFileWapper(adapter.getRootWebDAV(), basePath, categoryID);
		String strName = src.getName();
		OZFileWapper dest = new OZFileWapper(adapter.getRootWebDAV(), basePath,
				categoryToID, strName, "/");
		try {
			if (!src.renameToDir(dest)) {
				return false;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * This overload takes update times but is not supported. Only the overload without updateTimes
	 * stores items.
	 */
	public String[] createItemInCategory(Object userID, String[] itemName,
			String[] itemDesc, String[] categoryID, InputStream[] srcStream,
			String comment, long[] updateTimes, int[] errorCode,
			String[] errorMessage) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	public boolean modifyCategoryDesc(Object userID, String categoryID,
			String desc) throws OZRepositoryException {
		throw new OZRepositoryException(10611001, "Not supported.");
	}

	/**
	 * The methods from here down only forward to the real operations, dropping clientInfo.
	 */
	public String[] createItemInCategory(Object userID, String[] itemName,
			String[] itemDesc, String[] categoryID, InputStream[] srcStream,
			String comment, int[] errorCode, String[] errorMessage, String clientInfo)
			throws OZRepositoryException {
		// Because this forwards, the same rules apply: errors are recorded per index and itemName
		// is rewritten in place.
		return createItemInCategory(userID, itemName, itemDesc,
				categoryID, srcStream, comment, errorCode, errorMessage);
	}

	public String[] createCategory(Object userID, String[] categoryName,
			String[] categoryID, String comment, int[] errorCode,
			String[] errorMessage, String clientInfo) throws OZRepositoryException {
		return createCategory(userID, categoryName, categoryID, comment, errorCode,
				errorMessage);
	}

	public String modifyCategoryName(Object userID, String categoryID, String newCategoryName,
			String comment, String clientInfo) throws OZRepositoryException {
		return modifyCategoryName(userID, categoryID, newCategoryName, comment);
	}

	public boolean[] deleteCategory(Object userID, String[] categoryID, boolean[] recursive,
			String comment, int[] errorCode, String[] errorMessage, String clientInfo)
			throws OZRepositoryException {
		return deleteCategory(userID, categoryID, recursive, comment,
				errorCode, errorMessage);
	}

	public boolean transferItem(Object userID, String[] itemID,
			String categoryID, String clientInfo) throws OZRepositoryException {
		return transferItem(userID, itemID, categoryID);
	}

	/**
	 * targetCategoryID is passed on as categoryToID, so it must name the parent directory that the
	 * moved category goes into.
	 */
	public boolean transferCategory(Object userID, String categoryID, String targetCategoryID,
			String clientInfo) throws OZRepositoryException {
		return transferCategory(userID, categoryID, targetCategoryID);
	}
}
