/*
 * Abstract handle for a WebDAV resource whose method names and return types follow java.io.File
 * for existence checks, deletion, path forms, listing, size, modification time and type checks. It
 * also exposes input and output streams, returns listings as OZFileWapper arrays and splits
 * renaming into file and directory variants. The public static logger lets code outside the class
 * log under this class's name.
 */
package oz.framework.webdav;

import com.ralreto.log4oz.OZLog;

import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.version.OZSERVERFRAMEWORKVER;

public abstract class OZWebDAVFile
{
  public static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZWebDAVFile");

  public abstract OZWebDAVFile getFile();

  public abstract boolean exists();

  public abstract boolean delete();

  public abstract boolean mkdirs();

  public abstract OZWebDAVFile getParentFile();

  public abstract String getAbsolutePath();

  public abstract String getCanonicalPath();

  public abstract String getPath();

  public abstract String getParent();

  public abstract String getName();

  public abstract String[] list();

  public abstract long lastModified();

  public abstract long length();

  public abstract boolean isFile();

  public abstract boolean isDirectory();

  public abstract OZFileWapper[] listFiles();

  /**
   * Unlike File.listFiles(FilenameFilter), this takes a path string along with the filter.
   */
  public abstract OZFileWapper[] listFiles(FilenameFilter filter, String path);

  public abstract boolean renameToFile(OZWebDAVFile dest);

  public abstract boolean renameToDir(OZWebDAVFile dest);

  public abstract InputStream getInputStream();

  public abstract OutputStream getOutputStream();
}
