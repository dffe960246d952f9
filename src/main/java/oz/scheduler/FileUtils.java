/*
 * Lists, creates, deletes, reads and writes files under a caller-supplied root, and collects .ozs
 * files below the scheduler home path. Each public instance method first passes its target
 * directory to validatePath, directly or through checkPath, which compares canonical paths and
 * throws IOException if the target leaves the root. java.io reports most failures only by false or
 * null, so the methods turn these into IOExceptions naming the path. The static helpers instead
 * build paths from PropertiesManager's home path and PathNormalizer.
 */
package oz.scheduler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import oz.scheduler.main.PropertiesManager;
import oz.util.archive.PathNormalizer;

/**
 * File and directory utilities restricted to a root directory
 */
public class FileUtils
{

    public FileUtils()
    {
    }

    /**
     * Returns all subdirectories before all files, each group in File.list order: both passes
     * write through the shared fiIndex, so a listing of a.txt, sub, b.txt comes back as sub,
     * a.txt, b.txt.
     */
    public FileInfo[] listFiles(String repositoryRoot, String directory) 
        throws IOException 
    {
        checkPath(repositoryRoot, directory);

        File dir = new File(repositoryRoot, directory);
        String dirAbsPath = dir.getPath();
        String[] str = dir.list();

        if (str == null) {
            // An empty directory means the root itself, so an unlistable root yields an empty
            // array while any other unlistable path throws.
            if (directory.compareTo("") == 0) {
                return new FileInfo[0];
            }
            String msg = "[Path : " + dirAbsPath + "] This pathname does not " +
                "denote a directory, or an I/O error occurs.";
            throw new IOException(msg);
        }

        File[] ft = new File[str.length];
        FileInfo[] fi = new FileInfo[str.length];

        int fiIndex = 0;

        // directories first, then files
        for (int i = 0; i < str.length; i++) {
            ft[i] = new File(dirAbsPath, str[i]);
            if (ft[i].isDirectory()) {
                fi[fiIndex] = new FileInfo();
                fi[fiIndex].isDirectory = true;
                fi[fiIndex].name = str[i];
                fi[fiIndex].size = ft[i].length();
                fi[fiIndex++].setLastModified(ft[i].lastModified());
            }
        }

        for (int i = 0; i < str.length; i++) {
            if (!ft[i].isDirectory()) {
                fi[fiIndex] = new FileInfo();
                fi[fiIndex].isDirectory = false;
                fi[fiIndex].name = str[i];
                fi[fiIndex].size = ft[i].length();
                fi[fiIndex++].lastModified = ft[i].lastModified();
            }
        }

        return fi;
    }

    /**
     * Deletes a directory strictly inside root, since validatePath with isCreate true rejects root
     * itself. Without recursive, File.delete only removes an empty directory, so a non-empty one
     * fails; with recursive, its contents are removed first.
     */
    public void removeDirectory(String root, String directory, boolean recursive)
            throws IOException
    {
        validatePath(root, directory, true);

        File dir = new File(root, directory);
        if (!dir.isDirectory()) {
            throw new IOException("Specified directory is not a 'Directory'.");
        }
        
        if (!recursive) {
            if (dir.exists()) {
	            if (!dir.delete()) {
        	        throw new IOException("Removing directory is failed.");
            	}	
            } else {
            	throw new IOException("Directory doesn't exist");
            }
        }
        else {
            removeSubDirectories(dir);
            if (!dir.delete()) {
                throw new IOException("Removing directory is failed.");
            }
        }
    }

    /**
     * Empties root depth-first, deleting each child directory's contents before the child, but
     * leaves root itself to the caller. The first failed delete throws, and entries already
     * removed stay removed.
     */
    private final void removeSubDirectories(File root)
        throws IOException
    {
        String rootDir = root.getPath();
        String[] str = root.list();

        if (str == null) {
            String msg = "[Sub-Directory : " + rootDir + "] This pathname " +
                "does not denote a directory, or an I/O error occurs.";
            throw new IOException(msg);
        }

        for (int i = 0; i < str.length; i++) {
            File file = new File(rootDir, str[i]);
            boolean isDir = file.isDirectory();
            if (isDir) {
                removeSubDirectories(file);
            }
            if (!file.delete()) {
                String msg = null;
                if (isDir) {
                    msg = "[Sub-Directory : " + rootDir + "] Removing " +
                        "sub-directory is failed.";
                }
                else {
                    msg = "[File : " + file.getPath() + "] Removing " +
                        "file is failed.";
                }
                throw new IOException(msg);
            }
        }
    }

    /**
     * Creates root/directory with any missing parents; root itself is rejected, and an existing
     * file or directory at that path is an error, not a no-op.
     */
    public void createDirectory(String root, String directory) 
        throws IOException
    {
        validatePath(root, directory, true);

        // make a file with normalized path of new directory
        File file = new File(PathNormalizer.normalize(root + "/" + directory));

        if (file.exists()) {
            throw new IOException("Directory already exists.");
        }
        if (!file.mkdirs()) {
            throw new IOException("Creating directory is failed.");
        }
    }

    /**
     * Reads the whole file into an array sized from File.length. Only fileName's parent is
     * path-checked; a bare name has no parent, so the check runs on the empty string, which
     * resolves to root and passes.
     */
    public byte[] readBytes(String srcDir, String fileName)
        throws FileNotFoundException, IOException
    {
        String parentDir = new File(fileName).getParent();
        if (parentDir == null) {
            parentDir = "";
        }
        checkPath(srcDir, parentDir);

        byte[] b = null;
        BufferedInputStream bis = null;
        try {
            File file = new File(srcDir, fileName);
            bis = new BufferedInputStream(new FileInputStream(file));
            b = new byte[(int)file.length()];
            bis.read(b);
        }
        finally {
            if (bis != null) {
                bis.close();
            }
        }
        return b;
    }

    /**
     * Deletes the named files in array order and stops at the first missing or undeletable one, so
     * files listed before it are already gone when the exception is thrown.
     */
    public void removeFiles(String root, String directory, String[] fileNames) 
        throws IOException
    {
        checkPath(root, directory);

        File dir = new File(root, directory);
        for (int i=0; i < fileNames.length; i++) {
            // Checking the joined path rejects a name like ../x that would leave root even though
            // directory itself is inside it.
            checkPath(root, new File(directory, fileNames[i]).getPath());
            File file = new File(dir, fileNames[i]);

            if (!file.exists()) {
                throw new IOException("[File Not Found : " + file.getAbsolutePath() + "] Removing " +
                        "file is failed.");
            }

            if (!file.delete()) {
                throw new IOException("[File : " + file.getAbsolutePath() + "] Removing " +
                        "file is failed.");
            }
        }
    }

    /**
     * Creates or overwrites root/fileName; only its parent is path-checked, and that parent must
     * already exist because FileOutputStream does not create directories.
     */
    public void writeBytes(String root, String fileName, byte[] b)
        throws FileNotFoundException, IOException
    {
        String parentDir = new File(fileName).getParent();
        if (parentDir == null) {
            parentDir = "";
        }
        checkPath(root, parentDir);

        File file = new File(root, fileName);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(b);
        }
        finally {
            if (bos != null) {
                bos.close();
            }
        }
    }

    private void checkPath(String root, String dir) 
        throws IOException
    {
        validatePath(root, dir, false);
    }

    private void validatePath(String root, String dir, boolean isCreate) 
        throws IOException
    {
        // The directory has to lie inside the root directory; with isCreate it
        // must not be the root directory itself.

        File rt  = new File(root);
        File dir_ = new File(root,dir);

        String rootStr = rt.getCanonicalPath();
        String dirStr = dir_.getCanonicalPath();

        // A separator is appended before the prefix test so a sibling like /data/root2 does not
        // pass as inside /data/root; the endsWith check covers a root that already ends with one,
        // such as /.
        String rootPrefix = rootStr.endsWith(File.separator) ? rootStr : rootStr + File.separator;
        if (dirStr.equals(rootStr) || dirStr.startsWith(rootPrefix)) {
        	if (isCreate) {
        		if (rootStr.equals(dirStr)) {
            		throw new IOException("Directory : " + dir + "] Directory is not specified.");
            	}
        	}
        	return;
        }
        throw new IOException(
                "[Root : " + root + ", Directory : " + dir + "] Directory is invalid." +
                    " Directory has to be a sub directory of the root directory.");
    }

    /**
     * Returns .ozs paths under rootDir, resolved against the scheduler home, as paths relative to
     * home; a null, empty or missing rootDir gives an empty array.
     */
    public static String[] listOzsFiles(String rootDir)
    {
    	if(rootDir == null || rootDir.length() == 0)
    	{
    		return new String[0];
    	}
    	
        //rootDirの先頭にslachがなければ追加する
        rootDir = resolveHomePath(rootDir);

        File root = new File(rootDir);
        if (!root.exists())
        {
            return new String[0];
        }

        List filepaths = new ArrayList();
        collectOzsFiles(filepaths, root);
        String[] fileArray = (String[])filepaths.toArray(new String[0]);
        
        //pathの先頭範囲部分を削除する。
        String homePath = PathNormalizer.normalize(PropertiesManager.getOZSchedulerHomePath());
        // Each absolute path loses its first homePath.length() characters: with a six-character
        // homePath, /opt/s/forms/a.ozs becomes /forms/a.ozs.
        for (int i=0; i<fileArray.length; i++)
        {
        	fileArray[i] = fileArray[i].substring(homePath.length());
        }
        return fileArray;
    }

    /**
     * A root whose name ends in .ozs is added as one path, even when it is a directory, and is not
     * searched. Otherwise children are visited in File.listFiles order, recursing into directories
     * and adding other entries that end in .ozs.
     */
    private static void collectOzsFiles(List filepaths, File root)
    {
        if (root.getName().endsWith(".ozs"))
        {
            filepaths.add(root.getAbsolutePath());
        }
        else
        {
            File[] children = root.listFiles();
            if(children.length == 0){
                return;
            }
            for (int i = 0; i < children.length; i++)
            {
                if (children[i].isDirectory())
                {
                    collectOzsFiles(filepaths, children[i]); // recurse
                }
                else
                {
                    if (children[i].getName().endsWith(".ozs"))
                    {
                        filepaths.add(children[i].getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Export元のディレクトリを親ディレクトリを含めて生成する。
     *
     * @param destFilePath .ozsファイル名もしくはディレクトリ名
     */
    public static void createParentDirs(String destFilePath){
        File dir = null;

        int index = -1;
        // A .ozs file name is cut back to the part before its last slash, so a/b/c.ozs creates a
        // and a/b, and a bare c.ozs creates nothing.
        if(destFilePath.endsWith(".ozs")){
            index = destFilePath.lastIndexOf("/");
            if(index != -1){
                destFilePath = destFilePath.substring(0, index);
            } else {
                destFilePath = "";
            }

        }
        String path = "";
        StringTokenizer st = new StringTokenizer(destFilePath, "/");

        while(st.hasMoreElements()){
            // Each level is created with mkdir only after its parent, because the path grows one
            // token at a time.
            path += st.nextElement()+"/";

            dir = new File(path);
            if(!dir.exists()){
                dir.mkdir();
            }
        }
    }

    /**
     * 先頭に/を追加する。
     *
     * @param sourceDir the source directory
     * @return the string
     */
    public static String resolveHomePath(String sourceDir)
    {
        // scheme is a slash only when sourceDir lacks a leading one, so with home /h both data and
        // /data join as /h/data before normalizing.
        String scheme = "";
        if (sourceDir.startsWith("/"))
        {

        }
        else
        {
            scheme = "/";
        }
        //PropertiesManagerからHome パスを取得する。
        String rootDir = PropertiesManager.getOZSchedulerHomePath() + scheme;

        //パスを正規化する。
        rootDir = PathNormalizer.normalize(rootDir + sourceDir);

        return rootDir;
    }

}
