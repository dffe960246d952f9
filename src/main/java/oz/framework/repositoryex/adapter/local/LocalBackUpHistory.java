/*
 * Keeps numbered backup copies and comment records for repository items under a history root,
 * reached through the adapter's history and root WebDAV handles. backUpHistory prunes old versions
 * by count or age, then moves or copies the live item to "<item>~N" beside a "<item>.cmt~N" record
 * written by HistoryRecordHelper. getHistoryInfos builds the ascending version list that reading,
 * renaming, rollback and deletion all start from. Roots, limits and buffer size are static fields
 * that every constructor call overwrites, so all instances share them. Construction writes a
 * version marker on first run and converts older entries once.
 */
package oz.framework.repositoryex.adapter.local;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;
import oz.framework.repositoryex.adapter.impl.OZHistoryInfoListImpl;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

public class LocalBackUpHistory {
	public static final OZLog LOGGER;
	public static int bufferSize;
	/**
	 * A value of 0 turns this limit off; with both limits at 0, backUpHistory returns true without
	 * writing anything.
	 */
	private static int maxVersions;
	private static int maxAgeDays;
	private static String itemRoot;
	public static String historyRoot;
	public static String backupDir;
	private FileTreeHelper nameResolver;
	private OZLocalRepositoryAdapter adapter;

	static {
		LOGGER = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "OZLocalBackUpHistory");
		bufferSize = 8192;
		maxVersions = 10;
		maxAgeDays = 0; // unlimited
	}

	/**
	 * Static, so the new limit applies to every instance, not only this one.
	 */
	public void setMaxVersions(int max) {
		maxVersions = max;
	}
	public void setMaxAgeDays(int max) {
		maxAgeDays = max;
	}

	public LocalBackUpHistory(OZLocalRepositoryAdapter adapter, String historyRoot, String backUpDirectory, String backupDir, int bufferSize) {
		this.nameResolver = null;
		this.adapter = null;
		this.adapter = adapter;
		// The parameter named historyRoot becomes itemRoot, the root of live items, while
		// backUpDirectory becomes the static historyRoot where backups and .cmt records are kept;
		// nameResolver is built from the same parameter as itemRoot.
		LocalBackUpHistory.itemRoot = historyRoot;
		LocalBackUpHistory.historyRoot = backUpDirectory;
		LocalBackUpHistory.backupDir = backupDir;
		LocalBackUpHistory.bufferSize = bufferSize;
		this.nameResolver = new FileTreeHelper(historyRoot);
		// Stored in a static field of HistoryRecordHelper, so the most recently constructed
		// instance's adapter replaces any earlier one there.
		HistoryRecordHelper.adapter = adapter;

		// Version handling failures are only logged, so construction still succeeds when the
		// marker file cannot be read or written.
		try {
			checkVersion();
		} catch (IOException ex) {
			LOGGER.warn("Error occurred during handling version information. ", ex);
		}
	}

	/**
	 * Uses version.dat under the history root as a first-run marker: when it is missing, writes
	 * the format number and converts old-style entries; when present, only reads and logs the
	 * stored number.
	 */
	private void checkVersion() throws IOException {
		OZFileWapper version = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyRoot, "version.dat");
		if (!version.exists()) {
			LOGGER.debug("Creating repository version information file. ");
			OZDataOutputStream out = new OZDataOutputStream(version.getOutputStream());
			try {
				out.writeLong(20180814L);
			} finally {
				out.close();
			}

			// Conversion runs after the marker is written, so a failed conversion is logged and
			// not retried on the next start.
			try {
				convertLegacyEntries();
				LOGGER.info("Success to convert legacy history entries. ");
			} catch (OZRepositoryException ex) {
				LOGGER.error("Error occurred during converting legacy history entries. ", ex);
			}
		} else {
			long current = 0L;
			OZDataInputStream in = new OZDataInputStream(version.getInputStream());
			try {
				current = in.readLong();
			} finally {
				in.close();
			}
			LOGGER.debug("Current repository version : " + current);
		}
	}

	/**
	 * Returns true on every normal path; any exception is logged and rethrown as
	 * OZRepositoryException carrying the same message.
	 */
	public synchronized boolean backUpHistory(String userId, String itemId, String comment) throws OZRepositoryException {
		OZFileWapper destFilePath = null;
		OZFileWapper itemFile = null;
		try {
			if (0 != maxVersions || 0 != maxAgeDays) {
				OZHistoryInfoImpl[] info = getHistoryInfos(itemId);

				itemFile = new OZFileWapper(this.adapter.getRootWebDAV(), itemRoot, itemId);
				OZFileWapper itemDir = itemFile.getParentFile();
				itemDir.mkdirs();
				OZFileWapper historyDir = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyRoot, itemId).getParentFile();
				historyDir.mkdirs();
				// Records are sorted ascending, so the last holds the highest number, and an empty
				// list gives -1 so the first backup becomes version 0; e.g. versions 3, 4 and 5
				// give lastVersion 5 and the new backup becomes item~6. The value is read before
				// pruning, so deletions never cause a number to be reused.
				int lastVersion = 0 == info.length ? -1 : info[info.length - 1].getHistoryItemVersion();
				boolean hasVersion = false;
				// With both limits set, age pruning only runs once the record count reaches
				// maxVersions.
				if (0 != maxVersions && 0 != maxAgeDays) {
					if (info.length >= maxVersions) {
						deleteExpiredVersions(itemDir.getCanonicalPath(), info);
					}
					hasVersion = true;
				} else {
					// Age only: expired records are pruned on every backup regardless of count.
					if (0 == maxVersions && 0 != maxAgeDays) {
						deleteExpiredVersions(itemDir.getName(), info);
						hasVersion = true;
					} else if (0 != maxVersions && 0 == maxAgeDays) {
						if (info.length >= maxVersions) {
							// Count only: the oldest records are dropped, e.g. 12 records with a
							// limit of 10 delete the two lowest versions.
							deleteExcessVersions(itemDir, info, maxVersions);
						}
						hasVersion = true;
					}
				}
				if (hasVersion) {
					destFilePath = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyDir.getPath(), itemFile.getName() + '~' + (lastVersion + 1));
					// The comment record is written before the content is moved, both under the
					// same version number.
					if (itemFile.exists()) {
						HistoryRecordHelper.set(historyRoot + File.separator + itemId + ".cmt~" + (lastVersion + 1), System.currentTimeMillis(), userId, comment);

						// The very first backup copies, leaving the live file in place; later
						// backups rename the live file into history, so the live path stays empty
						// until something writes it again.
						if (lastVersion == -1) {
							copyFile(itemFile, destFilePath);
						} else {
							itemFile.renameToFile(destFilePath);
						}
					} else {
						// Without a live item, only the unversioned "<item>.cmt" record is
						// written, the same file getDescription and getComment read.
						HistoryRecordHelper.set(historyRoot + File.separator + itemId + ".cmt", System.currentTimeMillis(), userId, comment);
					}
				}
				return true;
			}

			return true;
		} catch (Exception ex) {
			LOGGER.error("fileHistoryBackUp error.." + ex.getMessage());
			throw new OZRepositoryException(ex.getMessage());
		}
	}

	/**
	 * Streams the source into the destination in 100000-byte chunks; errors are logged, not
	 * thrown, so backUpHistory carries on as if the copy succeeded.
	 */
	private static void copyFile(OZFileWapper srcFile, OZFileWapper destFile) {
		byte srcFileLength[] = new byte[100000];
		InputStream in = null;
		OutputStream out = null;
		int readIdx = 0;
		try {
			in = srcFile.getInputStream();
			out = destFile.getOutputStream();
			do {
				synchronized (srcFileLength) {
					if ((readIdx = in.read(srcFileLength)) != -1) {
						out.write(srcFileLength, 0, readIdx);
					} else {
						// Returning from inside try still runs finally, which closes both streams.
						return;
					}
				}
			} while (true);
		} catch (Exception e) {
			LOGGER.error("fileCopy synchronized error = " + e.getMessage(), e);
		} finally {
			try {
				in.close();
				out.close();
			} catch (Exception e) {
				LOGGER.error("fileCopy finally error" + e.getMessage(), e);
			}
		}
	}

	// Converts legacy history files named "<item>~<user>_<version>_<x>" into comment records
	private void convertLegacyEntries() throws OZRepositoryException, IOException {
		// Walks the history tree breadth-first by appending subdirectories to dirList while
		// iterating it; renames are queued and applied only after the whole walk finishes.
		OZFileWapper backupRoot = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyRoot);
		if (!backupRoot.exists()) return;
		Vector dirList = new Vector();
		dirList.add(backupRoot);
		Vector tasks = new Vector();
		for (int i = 0; i < dirList.size(); i++) {
			OZFileWapper dir = (OZFileWapper) dirList.elementAt(i);
			OZFileWapper files[] = dir.listFiles();
			for (int j = 0; j < files.length; j++) {
				OZFileWapper file = files[j];
				if (file.isDirectory()) {
					dirList.add(file);
				} else {
					String path = file.getCanonicalPath();
					// For "report.oz~admin_3_x", destPath ends in "report.oz", the user is "admin"
					// and the version is "3"; a suffix that does not split into exactly three "_"
					// parts is left untouched.
					int idx = path.lastIndexOf('~');
					if (0 <= idx) {
						String destPath = path.substring(0, idx);
						String split[] = StringUtil2.tokenize(path.substring(idx + 1), "_");
						if (null != split && 3 == split.length) {
							tasks.add(new Object[] {destPath, split[0], split[1], file});
						}
					}
				}
			}
		}

		for (int i = 0; i < tasks.size(); i++) {
			Object c[] = (Object[]) tasks.elementAt(i);
			String destPath = (String) c[0];
			String userId = (String) c[1];
			String version = (String) c[2];
			OZFileWapper file = (OZFileWapper) c[3];

			// The new record takes the file's last-modified time and no comment text, and the file
			// is then renamed to "<item>~<version>".
			HistoryRecordHelper.set(destPath + ".cmt~" + version, file.lastModified(), userId, null);
			file.renameToFile(new OZFileWapper(this.adapter.getHistoryWebDAV(), destPath + '~' + version));
		}
	}

	/**
	 * Deletes the first histories.length - maxVers entries, which are the lowest versions because
	 * getHistoryInfos sorts ascending; a zero or negative count deletes nothing, and delete
	 * results are ignored.
	 */
	private static boolean deleteExcessVersions(OZFileWapper targetFile, OZHistoryInfoImpl histories[], int maxVers) throws OZRepositoryException {
		Hashtable times = new Hashtable();
		long oldest = 0x7fffffffffffffffL;
		int numToDelete = histories.length - maxVers;
		for (int i = 0; i < numToDelete; i++) {
			OZHistoryInfoImpl history = histories[i];
			boolean deleted = history.getCommentPath().delete();
			deleted = history.getItemPath().delete();
			LOGGER.debug("Deleting history record; " + history.getItemID() + " ver " + history.getHistoryItemVersion());
		}

		return true;
	}

	private static boolean deleteExpiredVersions(String targetFile, OZHistoryInfoImpl histories[]) throws OZRepositoryException {
		int ct = 0;
		// With maxAgeDays 30, the cutoff is 2,592,000,000 ms before now; the long cast keeps that
		// product from overflowing int.
		long oldest = System.currentTimeMillis() - (long) maxAgeDays * 24L * 60L * 60L * 1000L;
		int maxVers = histories.length - maxVersions;
		for (int i = 0; i < histories.length; i++) {
			OZHistoryInfoImpl history = histories[i];
			// Compares the check-in time stored in the comment record, not the file's modification
			// time.
			if (history.getHistoryCheckInTime() < oldest) {
				history.getItemPath().delete();
				boolean deleted = history.getCommentPath().delete();
				LOGGER.debug("Deleting history record; " + history.getItemID() + " ver " + history.getHistoryItemVersion());
				ct++;
			}
			// With a count limit set, stops once more than length - maxVersions records are gone;
			// e.g. 12 records and a limit of 10 allow at most three deletions.
			if (0 != maxVersions && ct > maxVers) {
				break;
			}
		}

		return true;
	}

	/**
	 * Finds each "<name>.cmt~N" file beside the item's history path, builds one record per file
	 * through HistoryRecordHelper, and returns them sorted by N ascending; an absent directory
	 * gives an empty array.
	 */
	private OZHistoryInfoImpl[] getHistoryInfos(String itemId) throws OZRepositoryException {
		OZFileWapper historyItemFile = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyRoot, itemId);
		String itemName = nameResolver.getRelativePath(historyItemFile);
		OZFileWapper backupDir = historyItemFile.getParentFile();
		if (!backupDir.exists()) {
			return new OZHistoryInfoImpl[0];
		}
		Vector info = new Vector();
		HistoryFileFilter ff = new HistoryFileFilter(this, itemName + ".cmt~");
		OZFileWapper hf[] = backupDir.listFiles(ff, itemName + ".cmt~");
		for (int i = 0; i < hf.length; i++) {
			int fidx = hf[i].getName().lastIndexOf('~');
			String hfPath = null;
			try {
				hfPath = hf[i].getCanonicalPath();
			} catch (IOException ex) {
				throw new OZRepositoryException("Failed to retrieve path; " + ex.getMessage());
			}
			OZHistoryInfoImpl history = HistoryRecordHelper.getHistoryInfo(hfPath);
			history.setItemID(itemId);
			history.setItemName(itemName);
			// N is the text after the last '~', so a non-numeric suffix throws
			// NumberFormatException out of this method.
			history.setHistoryItemVersion(Integer.parseInt(hf[i].getName().substring(fidx + 1)));
			// The backup copy path is built from the version, not found by listing.
			history.setItemPath(new OZFileWapper(this.adapter.getHistoryWebDAV(), historyRoot, itemId + '~' + history.getHistoryItemVersion()));
			history.setCommentPath(hf[i]);
			info.add(history);
		}

		Collections.sort(info, new HistoryInfoComparator(this));
		OZHistoryInfoImpl history[] = new OZHistoryInfoImpl[info.size()];
		info.copyInto(history);

		return history;
	}

	/**
	 * Removes every versioned record and backup, then the unversioned .cmt record.
	 */
	public int deleteItem(String userId, String itemId) throws Exception {
		OZHistoryInfoImpl historys[] = getHistoryInfos(itemId);
		for (int i = 0; i < historys.length; i++) {
			historys[i].getCommentPath().delete();
			historys[i].getItemPath().delete();
		}
		OZFileWapper descFile = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyRoot, itemId + ".cmt");
		if (descFile.exists()) {
			descFile.delete();
		}
		// Counts the unversioned record as one whether or not it existed.
		return historys.length + 1;
	}
	public int renameHistory(String entryPath, String oldName, String newName) throws OZRepositoryException {
		try {
			String oldPath = PathNormalizer.normalize(entryPath + "/" + oldName);
			OZFileWapper filePath = new OZFileWapper(this.adapter.getRootWebDAV(), oldPath);
			String fileName = filePath.getName();
			String pathRename = PathNormalizer.normalize(historyRoot + "/" + oldName);
			OZFileWapper path = new OZFileWapper(this.adapter.getHistoryWebDAV(), pathRename);
			OZHistoryInfoImpl infoList[] = getHistoryInfos(oldName);
			String renameDir = PathNormalizer.normalize(historyRoot + "/" + newName);

			for (int i = 0; i < infoList.length; i++) {
				OZHistoryInfoImpl info = infoList[i];

				// fileBackName keeps its leading '~' (e.g. "~4") while commentBackName drops it,
				// which is why the comment target adds ".cmt~" back.
				String fileBackName = info.getItemPath().getName().substring(info.getItemPath().getName().lastIndexOf('~'));
				String commentBackName = info.getCommentPath().getName().substring(info.getCommentPath().getName().lastIndexOf('~') + 1);
				OZFileWapper moveFilePath = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyRoot, newName + fileBackName);
				OZFileWapper moveFilePathCmt = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyRoot, newName + ".cmt~" + commentBackName);
				info.getItemPath().renameToFile(moveFilePath);
				info.getCommentPath().renameToFile(moveFilePathCmt);
			}
			OZFileWapper descFile = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyRoot, oldName + ".cmt");
			if (descFile.exists()) {
				descFile.renameToFile(new OZFileWapper(this.adapter.getHistoryWebDAV(), historyRoot, newName + ".cmt"));
			}

			// Counts only versioned records; the unversioned .cmt rename is not included.
			return infoList.length;
		} catch (Exception ex) {
			LOGGER.error("Failed to rename history records; " + ex.getMessage());
			throw new OZRepositoryException(ex.getMessage());
		}
	}
	public OZHistoryInfoListImpl getHistory(String itemId) throws OZRepositoryException {
		try {
			OZHistoryInfoListImpl historyInfo = new OZHistoryInfoListImpl();
			int max = -1;
			// Records arrive ascending, so the list keeps that order.
			OZHistoryInfoImpl infos[] = getHistoryInfos(itemId);
			for (int i = 0; i < infos.length; i++) {
				historyInfo.addHistoryInfo(infos[i]);
				max = Math.max(infos[i].getHistoryItemVersion(), max);
			}
			return historyInfo;
		} catch (Exception ex) {
			String errPrefix = "fail to get item history: ";
			if (!(ex instanceof OZRepositoryException)) {
				LOGGER.error(errPrefix, ex);
			}
			throw new OZRepositoryException(10606017, errPrefix + ex.getMessage());
		}
	}

	/**
	 * Deletes the history record of the given version.
	 *
	 * @param itemId
	 * @param histroyItemVersion
	 * @throws OZRepositoryException
	 */
	public void clearHistoryVersion(String itemId, int histroyItemVersion) throws OZRepositoryException {
		// Called outside the try, so its failures propagate without being wrapped in code
		// 10606016.
		OZHistoryInfoImpl infos[] = getHistoryInfos(itemId);
		try {
			for (int i = 0; i < infos.length; i++) {
				// Results of the deletions are ignored, and an unknown version matches nothing and
				// returns silently.
				if (infos[i].getHistoryItemVersion() == histroyItemVersion) {
					boolean delComment = infos[i].getCommentPath().delete();
					boolean delItem = infos[i].getItemPath().delete();
				}
			}

		} catch (Exception ex) {
			String errPrefix = "fail to clear item history: ";
			if (!(ex instanceof OZRepositoryException)) {
				LOGGER.error(errPrefix, ex);
			}
			throw new OZRepositoryException(10606016, errPrefix + ex.getMessage());
		}
	}
	public InputStream getHistoryItemStream(String itemId, int version) throws OZRepositoryException {
		try {
			OZHistoryInfoListImpl historyInfo = getHistory(itemId);
			// The highest version's item path is repointed to the live item under itemRoot, so
			// asking for that version reads the current file rather than its backup.
			OZHistoryInfoImpl currentInfo = (OZHistoryInfoImpl) historyInfo.getHistoryInfo(historyInfo.getSize() - 1);
			currentInfo.setItemPath(new OZFileWapper(this.adapter.getRootWebDAV(), PathNormalizer.normalize(itemRoot), itemId));
			for (int i = 0; i < historyInfo.getSize(); i++) {
				OZHistoryInfoImpl current = (OZHistoryInfoImpl) historyInfo.getHistoryInfo(i);
				if (current.getHistoryItemVersion() == version) {
					return new BufferedInputStream(current.getItemPath().getInputStream());
				}
			}

		} catch (Exception ex) {
			String errPrefix = "fail to get item at '" + itemId + "'";
			if (!(ex instanceof OZRepositoryException)) {
				LOGGER.error(errPrefix, ex);
			}
			throw new OZRepositoryException(10606015, errPrefix + ex.getMessage());
		}
		// Reached only when no record carries the requested version.
		throw new OZRepositoryException(10606015, "Failed to get specified item; " + itemId + ", ver : " + version);
	}

	public int rollbackItem(String itemId, int version) throws OZRepositoryException {
		String normalizedItemId = PathNormalizer.normalize(itemId);
		OZFileWapper currentItem = new OZFileWapper(this.adapter.getRootWebDAV(), itemRoot, normalizedItemId);
		int ct = 0;

		try {
			OZHistoryInfoImpl historyInfos[] = getHistoryInfos(normalizedItemId);
			for (int i = 0; i < historyInfos.length; i++) {
				// Versions above the target are deleted and counted; the target's backup is
				// renamed over the live item and its comment removed; lower versions stay. E.g.
				// versions 1 to 5 rolled back to 3 delete 4 and 5 and return 2.
				if (historyInfos[i].getHistoryItemVersion() > version) {
					boolean deleted = historyInfos[i].getCommentPath().delete();
					deleted = historyInfos[i].getItemPath().delete();
					ct++;
				} else if (historyInfos[i].getHistoryItemVersion() == version) {
					boolean deleted = historyInfos[i].getCommentPath().delete();
					historyInfos[i].getItemPath().renameToFile(currentItem);
				}
			}

			return ct;
		} catch (Exception ex) {
			String errPrefix = "fail to rollback item: ";
			if (!(ex instanceof OZRepositoryException)) {
				LOGGER.error(errPrefix, ex);
			}
			throw new OZRepositoryException(10606014, errPrefix + ex.getMessage());
		}
	}

	/**
	 * Returns an empty string when the unversioned record is absent, rather than failing.
	 */
	protected String getDescription(String itemID) throws OZRepositoryException {

		OZFileWapper originalFile = new OZFileWapper(adapter.getHistoryWebDAV(), historyRoot, itemID + ".cmt");
		if (!originalFile.exists()) {
			return "";
		}
		return HistoryRecordHelper.getDescription(originalFile.getAbsolutePath());
	}

	protected String getComment(String itemID) throws OZRepositoryException {

		OZFileWapper originalFile = new OZFileWapper(adapter.getHistoryWebDAV(), historyRoot, itemID + ".cmt");
		if (!originalFile.exists()) {
			return "";
		}
		return HistoryRecordHelper.getComment(originalFile.getAbsolutePath());
	}

	/**
	 * Builds a plain string path with File.separator and passes it directly to
	 * HistoryRecordHelper, without checking that the record exists.
	 */
	protected void setDescription(String itemId, String description) throws OZRepositoryException {
		String commenPath = historyRoot + File.separator + itemId + ".cmt";
		HistoryRecordHelper.setDescription(commenPath, description);
	}

	/**
	 * Throws 10606005 when no comment record exists for that version; otherwise always returns
	 * true.
	 */
	protected boolean setHistoryComment(String itemId, String comment, int version) throws OZRepositoryException {

		OZFileWapper originalFile = new OZFileWapper(this.adapter.getHistoryWebDAV(), historyRoot, itemId + ".cmt~" + version);
		if (!originalFile.exists()) {
			throw new OZRepositoryException(10606005, "HistoryItem file name is not exists [" + itemId + "]");
		}

		HistoryRecordHelper.setComment(originalFile.getAbsolutePath(), comment);
		return true;
	}

	/**
	 * Returns null when the history directory is missing or holds no records, and reads only the
	 * single record with the highest version.
	 */
	protected OZHistoryInfoImpl getHistoryItemLastVersion(String itemID) throws OZRepositoryException {
		OZFileWapper itemFile = new OZFileWapper(adapter.getHistoryWebDAV(), PathNormalizer.normalize(historyRoot), itemID);
		String itemName = nameResolver.getRelativePath(itemFile);
		OZFileWapper backupDir = itemFile.getParentFile();
		if (!backupDir.exists()) {
			return null;
		}
		Vector info = new Vector();

		HistoryFileFilter ff = new HistoryFileFilter(this, itemName + ".cmt~");
		OZFileWapper hf[] = backupDir.listFiles(ff, itemName + ".cmt~");
		if (0 == hf.length) {
			return null;
		}
		int last = 0;
		int lastVer = -1;
		for (int i = 0; i < hf.length; i++) {
			// For names ending ~2, ~10 and ~7, this picks ~10, because the suffixes are compared
			// as numbers.
			int ver = Integer.parseInt(hf[i].getName().substring(hf[i].getName().lastIndexOf('~') + 1));
			if (ver > lastVer) {
				lastVer = ver;
				last = i;
			}
		}
		String hfPath = null;
		try {
			// Takes the file with the highest numeric version as the latest. Listing order is not
			// relied on.
			hfPath = hf[last].getCanonicalPath();
		} catch (IOException ex) {
			throw new OZRepositoryException("Failed to retrieve path; " + ex.getMessage());
		}
		OZHistoryInfoImpl history = HistoryRecordHelper.getHistoryInfo(hfPath);
		int fidx = hf[last].getName().lastIndexOf('~');
		history.setItemID(itemID);
		history.setItemName(itemName);
		history.setHistoryItemVersion(Integer.parseInt(hf[last].getName().substring(fidx + 1)));
		history.setItemPath(new OZFileWapper(this.adapter.getHistoryWebDAV(), historyRoot, itemID + '~' + history.getHistoryItemVersion()));
		history.setCommentPath(hf[last]);
		return history;
	}
}
