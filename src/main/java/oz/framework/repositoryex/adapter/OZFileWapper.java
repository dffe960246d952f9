/*
 * Wraps either a local java.io.File or an OZWebDAVFile behind one file-like API, so callers can
 * treat a local repository and a WebDAV repository the same way. Constructors that take an
 * OZWebDAVManager pick the WebDAV side when the manager is non-null and the local side otherwise.
 * Each constructor records its choice in isWebDAV. Each operation checks that flag and forwards to
 * the matching private field. Directory listings and parent lookups return new wrappers of the
 * same kind.
 */
package oz.framework.repositoryex.adapter;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oz.framework.log.OZLogManager;
import oz.framework.webdav.OZWebDAVFile;
import oz.framework.webdav.OZWebDAVManager;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZFileWapper {

	public static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZFileWapper");

	/**
	 * Set only by the constructors; it decides whether webDavFile or file is used by every
	 * forwarding method, and only that one field is expected to be non-null.
	 */
	public boolean isWebDAV = false;
	public boolean isHistory = false;
	public String path = null;
	public String fileName = null;

	private OZWebDAVFile webDavFile = null;
	private File file = null;

	public OZFileWapper(File file) {
		this.isWebDAV = false;
		this.file = file;
	}

	public OZFileWapper(OZWebDAVFile file) {
		this.isWebDAV = true;
		this.webDavFile = file;
	}

	/**
	 * With a non-null manager this resolves the resource for the empty path. Failures are logged
	 * and leave webDavFile null with isWebDAV true. With a null manager neither field is set.
	 */
	public OZFileWapper(OZWebDAVManager manager) {
		if (manager != null) {
			this.isWebDAV = true;
			try {
				webDavFile = manager.getWebDAVFile("");
			} catch (Throwable t) {
				cat.error(t);
			}
		}
	}

	/**
	 * path is used only when manager is null; with a manager the empty path is resolved, as in the
	 * one-argument constructor.
	 */
	public OZFileWapper(OZWebDAVManager manager, String path) {
		if (manager != null) {
			this.isWebDAV = true;
			try {
				webDavFile = manager.getWebDAVFile("");
			} catch (Throwable t) {
				cat.error(t);
			}
		} else {
			file = new File(path);
		}
	}

	/**
	 * On the WebDAV side only the normalized child is resolved and parent plays no part; locally
	 * child is resolved against parent.
	 */
	public OZFileWapper(OZWebDAVManager manager, String parent, String child) {
		if (manager != null) {
			this.isWebDAV = true;
			try {
				webDavFile = manager.getWebDAVFile(PathNormalizer.normalize(child));
			} catch (Throwable t) {
				cat.error(t);
			}
		} else {
			file = new File(parent, child);
		}
	}

	/**
	 * The WebDAV resource id joins parentResouceId and child with exactly one slash: "/" plus
	 * "a.ozr" gives "/a.ozr", and "/rep" plus "a.ozr" gives "/rep/a.ozr". A null parentResouceId
	 * throws inside the try and is only logged. Locally the path is parent/parentResouceId/child.
	 */
	public OZFileWapper(OZWebDAVManager manager, String parent, String parentResouceId, String child) {
		if (manager != null) {
			this.isWebDAV = true;
			try {
				String prefix = "";

				if (parentResouceId.equals("/")) {
					parentResouceId = "/" + child;
				} else {
					parentResouceId += "/" + child;
				}
				webDavFile = manager.getWebDAVFile(parentResouceId);
			} catch (Throwable t) {
				cat.error(t);
			}
		} else {
			file = new File(new File(parent, parentResouceId), child);
		}
	}

	/**
	 * Like the four-argument form, but extension is appended only on the WebDAV side: "/rep", "a"
	 * and ".ozr" give "/rep/a.ozr", while the local path stays parent/rep/a.
	 */
	public OZFileWapper(OZWebDAVManager manager, String parent, String parentResouceId, String child, String extension) {
		if (manager != null) {
			this.isWebDAV = true;
			try {
				String prefix = "";
				if (parentResouceId.equals("/")) {
					parentResouceId = "/" + child + extension;
				} else {
					parentResouceId += "/" + child + extension;
				}
				webDavFile = manager.getWebDAVFile(parentResouceId);
			} catch (Throwable t) {
				cat.error(t);
			}
		} else {
			file = new File(new File(parent, parentResouceId), child);
		}
	}

	public boolean exists() {
		if (this.isWebDAV) {
			return webDavFile.exists();
		} else {
			return file.exists();
		}
	}

	public boolean delete() {
		if (this.isWebDAV) {
			return webDavFile.delete();
		} else {
			return file.delete();
		}
	}

	/**
	 * For a local file that cannot be opened, the FileNotFoundException is swallowed and null is
	 * returned, so callers must check for null.
	 */
	public InputStream getInputStream() {
		if (this.isWebDAV) {
			return webDavFile.getInputStream();
		} else {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e) {
			}
			return fis;
		}
	}

	/**
	 * Local files are opened with append set to false, so existing content is truncated; on
	 * failure null is returned.
	 */
	public OutputStream getOutputStream() {
		if (this.isWebDAV) {
			return webDavFile.getOutputStream();
		} else {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file.getAbsolutePath(), false);
			} catch (FileNotFoundException e) {
			}
			return fos;
		}
	}

	public String getAbsolutePath() {
		if (this.isWebDAV) {
			return webDavFile.getAbsolutePath();
		} else {
			return file.getAbsolutePath();
		}
	}

	public String getCanonicalPath() throws IOException {
		if (this.isWebDAV) {
			return webDavFile.getCanonicalPath();
		} else {
			return file.getCanonicalPath();
		}
	}

	/**
	 * A local file with no parent yields a wrapper whose file is null.
	 */
	public OZFileWapper getParentFile() {
		if (this.isWebDAV) {
			return new OZFileWapper(webDavFile.getParentFile());
		} else {
			return new OZFileWapper(file.getParentFile());
		}
	}

	public String getPath() {
		if (this.isWebDAV) {
			return webDavFile.getPath();
		} else {
			return file.getPath();
		}
	}

	public String getParent() {
		if (this.isWebDAV) {
			return webDavFile.getParent();
		} else {
			return file.getParent();
		}
	}

	public String[] list() {
		if (this.isWebDAV) {
			return webDavFile.list();
		} else {
			return file.list();
		}
	}

	public long lastModified() {
		if (this.isWebDAV) {
			return webDavFile.lastModified();
		} else {
			return file.lastModified();
		}
	}

	public boolean isFile() {
		if (this.isWebDAV) {
			return webDavFile.isFile();
		} else {
			return file.isFile();
		}
	}

	public boolean isDirectory() {
		if (this.isWebDAV) {
			return webDavFile.isDirectory();
		} else {
			return file.isDirectory();
		}
	}

	/**
	 * The local branch needs a readable directory, because File.listFiles returns null otherwise
	 * and reading list.length then throws NullPointerException.
	 */
	public OZFileWapper[] listFiles() {
		OZFileWapper[] fileList = null;

		if (this.isWebDAV) {
			return webDavFile.listFiles();
		} else {
			File[] list = file.listFiles();

			fileList = new OZFileWapper[list.length];
			for (int i = 0; i < list.length; i++) {
				fileList[i] = new OZFileWapper(list[i]);
			}
		}
		return fileList;
	}

	/**
	 * The filter is applied on both sides, but symbol is passed only to the WebDAV listing.
	 */
	public OZFileWapper[] listFiles(FilenameFilter filter, String symbol) {
		OZFileWapper[] fileList = null;

		if (this.isWebDAV) {
			return webDavFile.listFiles(filter, symbol);
		} else {
			File[] list = file.listFiles(filter);

			fileList = new OZFileWapper[list.length];
			for (int i = 0; i < list.length; i++) {
				fileList[i] = new OZFileWapper(list[i]);
			}
		}
		return fileList;
	}

	public long length() {
		if (this.isWebDAV) {
			return webDavFile.length();
		} else {
			return file.length();
		}
	}

	public boolean mkdirs() {
		if (this.isWebDAV) {
			return webDavFile.mkdirs();
		} else {
			return file.mkdirs();
		}
	}

	public String getName() {
		if (this.isWebDAV) {
			return webDavFile.getName();
		} else {
			return file.getName();
		}
	}

	/**
	 * Returns null for WebDAV wrappers.
	 */
	public File getFile() {
		return file;
	}

	public OZWebDAVFile getWebDAVFile() {
		return webDavFile;
	}

	/**
	 * dest must be the same kind as this wrapper, since only its matching field is read.
	 */
	public boolean renameToFile(OZFileWapper dest) {
		if (this.isWebDAV) {
			return webDavFile.renameToFile(dest.getWebDAVFile());
		} else {
			return file.renameTo(dest.getFile());
		}
	}

	/**
	 * Locally this is the same File.renameTo as renameToFile; only the WebDAV side distinguishes
	 * directories.
	 */
	public boolean renameToDir(OZFileWapper dest) {
		if (this.isWebDAV) {
			return webDavFile.renameToDir(dest.getWebDAVFile());
		} else {
			return file.renameTo(dest.getFile());
		}
	}
}
