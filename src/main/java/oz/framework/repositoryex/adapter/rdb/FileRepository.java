/*
 * Stores versioned item files on disk under a root directory and maps each integer item id and
 * version to a path in a two-level numbered tree. getItemPaths and makeFilePath build the paths,
 * and the other methods write, read, copy, move and delete files at those paths. After a move,
 * moveFile calls deleteEmptyDirs, which removes directories left empty, climbing upward but not
 * deleting the root itself. Every instance reads the same trimmed root and split numbers set in
 * the constructor. The logger is static, so each new instance replaces it for all instances.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oz.framework.repositoryex.OZRepositoryException;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;

/**
 * 对RDB类型的_资源进行操作的类，_资源存放在文件中。包括_资源的存放，_资源压缩包的获取和_资源的删除。是一个工具方法的集合类。
 */
public class FileRepository
{
    /**
     * Static and reassigned by every constructor call, so the logger passed last is used by every
     * instance.
     */
    protected static OZLog cat = null;

    protected int                itemNumPerDirectory;

    /**
     * 资源的存放根目录
     */
    protected String             repository_home;

    /**
     * 创建第一层子目录的数字
     */
    protected int                dir_split_num1;

    /**
     * 创建第二层子目录的数字
     */
    protected int                dir_split_num2;

    /* read/write buffer size in bytes */
    private int                  bufferSize;

    /**
     * 构造器
     * 
     * @param _log
     *            OZLog 日志记录类
     * @param _repository_home
     *            String 资源的存放根目录
     * @param dir_split_num
     *            int 创建第二层子目录的数字（第一层子目录数字id * id）
     * @param bufferSize
     *            int 读写中使用的buffer大小
     */
    public FileRepository(OZLog _log, String _repository_home, int dir_split_num, int bufferSize)
    {
        cat = _log;
        // Drops one trailing slash so that later joins with "/" do not produce a doubled
        // separator, e.g. "/data/repo/" becomes "/data/repo".
        if (_repository_home.endsWith("/"))
        {
            this.repository_home = _repository_home.substring(0, _repository_home.length() - 1);
        }
        else
        {
            this.repository_home = _repository_home;
        }

        // The first level holds dir_split_num squared ids and the second level holds dir_split_num
        // ids. For example, 10 gives dir_split_num1 = 100 and dir_split_num2 = 10. A value of 0
        // makes the later path arithmetic throw ArithmeticException.
        this.dir_split_num1 = dir_split_num * dir_split_num;
        this.dir_split_num2 = dir_split_num;
        this.bufferSize = bufferSize;
    }

    /**
     * 获取指定id和version的_资源的路径
     * 
     * @param item_id
     *            int _资源的ID
     * @param version
     *            int 版本号
     * @return String [2]:1.档案目录 2.档案名称
     */
    public String[] getItemPaths(int item_id, int version)
    {
        String[] paths = new String[2];
        // With dir_split_num1 = 100 and dir_split_num2 = 10, item 1234 gives 1234/100 = 12 and
        // (1234%100)/10 = 34/10 = 3, so the directory is home/12/3/1234.
        paths[0] = repository_home + "/" + item_id / dir_split_num1 + "/" + (item_id % dir_split_num1) / dir_split_num2 + "/"
                + item_id;
        // A version of -1 names the current file (1234.lid), and any other version names a history
        // file such as 1234_5.lid.
        if (version == -1)
        {// 当前资源使用
            paths[1] = item_id + ".lid";
        }
        else
        {// old ver lid
            paths[1] = item_id + "_" + version + ".lid";
        }
        return paths;
    }

    /**
     * 获取指定id和version的_资源的路径
     * 
     * @param item_id
     *            int _资源的ID
     * @param version
     *            int 版本号
     * @param line_id
     *            int （未使用）
     * @return String 路径
     */
    protected String makeFilePath(int item_id, int version, int line_id)
    {
        // Produces the same string as joining getItemPaths(item_id, version) with "/". line_id
        // does not affect the result.
        StringBuffer path = new StringBuffer();
        path.append(repository_home);
        path.append("/" + item_id / dir_split_num1);
        path.append("/" + (item_id % dir_split_num1) / dir_split_num2);
        path.append("/" + item_id);

        if (version == -1)
        {// 当前资源使用
            path.append("/" + item_id + ".lid");
        }
        else
        {// old ver lid
            path.append("/" + item_id + "_" + version + ".lid");
        }

        return path.toString();
    }

    /**
     * 生成指定的压缩文件
     * 
     * @param _source
     *            String 指定的原资源路径
     * @param _target
     *            String 指定的生成的压缩文件路径
     * @throws IOException
     */
    protected void makeZipFile(String _source, String _target) throws IOException
    {
        // Writes the whole source file as one deflated entry into a new zip at _target.
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        try
        {
            // Any existing file at the target path is removed before the zip stream opens it.
            File lockFile = new File(_target);
            if (lockFile.exists())
            {
                lockFile.delete();
            }
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(_target)));
            // The entry is named after the last path segment of the target, so "out/1234.zip"
            // holds one entry named "1234.zip".
            ZipEntry zentry = new ZipEntry(_target.substring(_target.lastIndexOf('/') + 1));
            zentry.setMethod(ZipEntry.DEFLATED);
            zos.putNextEntry(zentry);
            byte[] dt = new byte[4096];
            fis = new FileInputStream(_source);
            int r;
            // read returns -1 only at end of file, so the loop copies every byte read, whatever
            // the chunk sizes.
            while ((r = fis.read(dt)) >= 0)
            {
                zos.write(dt, 0, r);
            }

        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            // The entry is closed before the stream so that the zip's closing records are written.
            // Errors while closing are ignored so that the original IOException, if any, is the
            // one thrown.
            if (zos != null)
            {
                try
                {
                    zos.closeEntry();
                }
                catch (Exception ex)
                {
                    // nothing
                }
            }
            if (zos != null)
            {
                try
                {
                    zos.close();
                }
                catch (Exception ex)
                {
                    // nothing
                }
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception ex)
                {
                    // nothing
                }
            }
        }
    }

    /**
     * 存放_资源
     * 
     * @param _path
     *            String 指定的存放目录
     * @param _fid
     *            String 指定的存放_资源文件名
     * @param _is
     *            InputStream _资源
     * @param fromFileNameFix
     *            String 日志中显示的文件名
     */
    public void writeItem(String _path, String _fid, InputStream _is, String fromFileNameFix) throws OZRepositoryException
    {
        OutputStream os = null;
        File lockFile = null;
        try
        {
            // Only the directory check uses the normalized path. file_path below is built from
            // _path as given.
            File dir = new File(PathNormalizer.normalize(_path)); // 档案目录是否存在
            if (!dir.exists()) // 档案目录是否存在
            {
                if (dir.mkdirs() == true)
                { // 档案目录创建
                    cat.debug("Create repository directory: " + _path);
                }
            }
            String file_path = _path + "/" + _fid;
            // "lock" file

            lockFile = new File(file_path + ".lock");

            // createNewFile returns false when the lock file already exists, so a second writer of
            // the same file is turned away instead of writing into it.
            if (lockFile.createNewFile() == false)
            {
                throw new OZRepositoryException("another updating process is on going. try later please.");
            }
            // Removes the lock at JVM exit in case the cleanup below never runs.
            lockFile.deleteOnExit();
            cat.debug("Create repository item file for '" + fromFileNameFix + "' :" + file_path);
            os = new BufferedOutputStream(new FileOutputStream(file_path));
            byte[] buf = new byte[bufferSize];
            int r;
            while ((r = _is.read(buf)) >= 0)
            {
                os.write(buf, 0, r);
            }
        }
        catch (FileNotFoundException ex1)
        {
            String errMsg = "fail to write item file: ";
            cat.error(errMsg + ex1.getMessage(), ex1);
            throw new OZRepositoryException(errMsg + ex1.getMessage());
        }
        catch (IOException ex2)
        {
            String errMsg = "fail to write item file: ";
            cat.error(errMsg + ex2.getMessage(), ex2);
            throw new OZRepositoryException(errMsg + ex2.getMessage());
        }
        catch (Exception ex3)
        {
            String errMsg = "fail to write item file: ";
            cat.error(errMsg + ex3.getMessage(), ex3);
            throw new OZRepositoryException(errMsg + ex3.getMessage());
        }
        finally
        {
            try
            {

                // The caller's input stream is closed here whether the write succeeded or not, so
                // callers must not reuse it. The lock is deleted before the output stream is
                // closed.
                if (os != null)
                {
                    os.flush();
                }
                if (_is != null)
                {
                    _is.close();
                }
                if (lockFile != null)
                {
                    lockFile.delete();
                }
                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException ex4)
            {
                String errMsg = "Fail to clean up item file creation: ";
                cat.error(errMsg, ex4);
                // Per Java semantics, an exception thrown from this finally block replaces any
                // exception already propagating from the try block.
                throw new OZRepositoryException(errMsg + ex4.getMessage());
            }
        }
    }

    /**
     * 获取_资源
     * 
     * @param _path
     *            String 指定的存放目录
     * @return InputStream 获取_资源
     */
    public synchronized InputStream readItem(String _path) throws OZRepositoryException
    {
        // Returns an open buffered stream over the file, and the caller must close it. The method
        // is synchronized on this instance, so concurrent calls on the same instance run one at a
        // time.
        InputStream is = null;
        FileInputStream fis = null;
        try
        {
            is = new BufferedInputStream(new FileInputStream(_path));
        }
        catch (FileNotFoundException ex1)
        {
            String errMsg = "fail to read item file: ";
            cat.error(errMsg + ex1.getMessage(), ex1);
            throw new OZRepositoryException(errMsg + ex1.getMessage());
        }
        catch (IOException ex2)
        {
            String errMsg = "fail to read item file: ";
            cat.error(errMsg + ex2.getMessage(), ex2);
            throw new OZRepositoryException(errMsg + ex2.getMessage());
        }
        catch (Exception ex3)
        {
            String errMsg = "fail to read item file: ";
            cat.error(errMsg + ex3.getMessage(), ex3);
            throw new OZRepositoryException(errMsg + ex3.getMessage());
        }
        finally
        {
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (IOException ex4)
            {
                cat.error("fail to read item: ", ex4);
            }
        }
        // No bytes are read here. A missing file surfaces as OZRepositoryException, and read
        // errors appear only when the caller reads.
        return is;
    }

    /**
     * @param itemId
     *            item id
     * @param verFrom
     *            from version
     * @param verTo
     *            to version
     */
    public void deleteHistory(int itemId, int verFrom, int verTo) throws OZRepositoryException
    {
        // Only paths[0] is used, and it does not depend on the version. For example, itemId 1234
        // with versions 3 to 5 deletes 1234_3.lid, 1234_4.lid and 1234_5.lid in that directory.
        String[] itemPaths = getItemPaths(itemId, verFrom);
        String pathForSpecifyHistoryVersion = itemPaths[0] + "/" + itemId + "_";
        File lidFile;
        for (int i = verFrom; i <= verTo; i++)
        {
            lidFile = new File(pathForSpecifyHistoryVersion + i + ".lid");
            // Versions with no file are skipped. The first failed delete throws, and files already
            // deleted stay deleted. When verFrom > verTo, nothing is touched.
            if (lidFile.exists() && lidFile.delete() == false)
            {
                throw new OZRepositoryException("fail to delete history file: " + lidFile.getAbsolutePath());
            }
        }
    }

    /**
     * 拷贝一个文件到另一个目录
     * 
     * @param _source
     *            指定的源目录
     * @param _target
     *            拷贝目标目录
     * @throws OZRepositoryException
     *             文件读取失败
     */
    protected void copyFile(String _source, String _target) throws OZRepositoryException
    {
        try
        {
            // Copies in 1 KB chunks and overwrites any existing target.
            FileInputStream fin = new FileInputStream(_source);
            FileOutputStream fos = new FileOutputStream(_target);
            byte[] buf = new byte[1024];
            int r;
            while ((r = fin.read(buf)) >= 0)
            {
                fos.write(buf, 0, r);
            }
            fin.close();
            fos.close();
        }
        catch (IOException ex)
        {
            String errMsg = "fail to copy item to latest version: ";
            cat.error(errMsg, ex);
            throw new OZRepositoryException(errMsg + ex.getMessage());
        }
    }

    /**
     * 获取指定的版本_资源到新的文件路径上去
     * 
     * @param _source
     *            String 源_资源路径
     * @param _target
     *            String 目标_资源路径
     * @throws OZRepositoryException
     */
    public void copyToLatest(String _source, String _target) throws OZRepositoryException
    {
        // Delegates to copyFile, so errors are reported with the "copy item to latest version"
        // message.
        copyFile(_source, _target);
    }

    /**
     * 移动_资源
     * 
     * @param _source
     *            String 源_资源路径
     * @param _target
     *            String 目标_资源路径
     * @param _version
     *            int 版本
     */
    public void moveItem(String _source, String _target, int _version) throws OZRepositoryException
    {
        // _version is not used, and the move is exactly moveFile.
        moveFile(_source, _target);
    }

    /**
     * 移动_资源文件到目标路径
     * 
     * @param _source
     *            String 原路径
     * @param _target
     *            String 目标路径
     */
    public void moveFile(String _source, String _target)
    {
        // Tries an atomic rename first and falls back to copying when rename fails, for example
        // across file systems. A missing source only logs at debug level.
        File f_source = new File(_source);
        File f_target = new File(_target);
        if (f_source.exists())
        {
            // 目录建成
            f_target.getParentFile().mkdirs();
            // 移动_资源
            if (f_source.renameTo(f_target) == false)
            {
                // The source is deleted only when StreamUtil.copyFile reports success, so a failed
                // copy leaves the source in place.
                if (StreamUtil.copyFile(f_source, f_target))
                    f_source.delete();
            }

            // 递归删除该目录下所有的空目录
            if (f_source.getParentFile().list().length == 0)
            {
                // Deletes the now-empty item directory, then deleteEmptyDirs checks the level
                // above. For example, after moving home/12/3/1234/1234.lid away, 1234 is removed
                // and then home/12/3 is examined.
                f_source.getParentFile().delete();
                deleteEmptyDirs(f_source.getParentFile());
            }
        }
        else
        {
            cat.debug("Source file is not exist : " + _source);
        }
    }

    /**
     * Lazily created from repository_home by getHomeAbsolutePath and reused afterwards.
     */
    private File homeDir;

    /**
     * 获取repository_home的绝对路径，结果缓存在homeDir中
     * 
     * @return 绝对路径
     */
    private String getHomeAbsolutePath()
    {
        if (homeDir == null)
        {
            homeDir = new File(repository_home);
        }
        return homeDir.getAbsolutePath();
    }

    /**
     * 递归删除该目录下所有的空目录
     * 
     * <p>
     * 需要判断目录是否不等于 repository_home 的绝对路径, 如果相同就不能删除
     * </p>
     * 
     * @param _file
     *            File
     */
    public void deleteEmptyDirs(File _file)
    {
        // Examines the parent of _file, not _file itself. If the parent is empty, it deletes it
        // unless it is the repository root, then repeats one level higher. A non-empty parent
        // stops the climb.
        String[] values = _file.getParentFile().list();
        if (values.length == 0)
        {
            // Both sides are absolute paths, so a relative repository_home still matches the
            // parent directory it names.
            if (!StringUtil2.equalsNullSafe(getHomeAbsolutePath(), _file.getParentFile().getAbsolutePath()))
            {
                _file.getParentFile().delete();
            }
            deleteEmptyDirs(_file.getParentFile());
        }
    }
}
