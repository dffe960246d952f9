/*
 * Maps local repository files to slash-rooted relative paths and empties directories, with each
 * operation written twice: once for java.io.File and once for OZFileWapper. Each path goes through
 * PathNormalizer before its length is used, so the prefix arithmetic compares normalized strings,
 * and cases that would leave nothing after the prefix yield "/". The only state is the base path,
 * normalized once in the constructor and read only by getRelativeToBase; the other methods are
 * independent and can be called in any order.
 */
package oz.framework.repositoryex.adapter.local;

import java.io.File;
import java.io.IOException;

import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZFileWapper;
import oz.framework.webdav.OZWebDAVManager;
import oz.util.archive.PathNormalizer;

/**
 * Path and deletion helpers for files of the local repository.
 */
public class FileTreeHelper {

	/**
	 * Normalized repository root; only getRelativeToBase reads it, and its length is the number of
	 * leading characters stripped.
	 */
	private String basePath = "";

	public FileTreeHelper(String basePath)
	{
		// Normalized here once so it can be compared by length against normalized absolute paths
		// later.
		basePath = PathNormalizer.normalize(basePath);
		this.basePath = basePath;
	}
	
	/**
	 * Strips the normalized parent plus one separator character from the normalized absolute path;
	 * with a 7-character parent and "/repo/a/b.ozr", the substring starts at index 8, giving
	 * "b.ozr".
	 */
	public final String getRelativePath(File f)
	{
		String parentPath = f.getParent();
		
		// File.getParent returns null for a pathname with no parent element, such as a bare name.
		if(parentPath == null) return "/";		
		String normalizedPath = PathNormalizer.normalize(parentPath);
		String absolutePath = PathNormalizer.normalize(f.getAbsolutePath());
		
		// The +1 covers the separator; without this guard substring would start at or past the end
		// of the string.
		if(normalizedPath.length() + 1 >= absolutePath.length())
		{
			return "/";
		}
		
		String path = absolutePath.substring(normalizedPath.length() + 1);
		
		if( path == null || "".equals(path) )
		{
			return "/";
		}
		return PathNormalizer.normalize( path );
	}
	
	/**
	 * Same steps as the File overload, so a change to one should be made to both.
	 */
	public final String getRelativePath(OZFileWapper f)
	{
		String parentPath = f.getParent();
		
		if(parentPath == null) return "/";		
		String normalizedPath = PathNormalizer.normalize(parentPath);
		String absolutePath = PathNormalizer.normalize(f.getAbsolutePath());
		
		if(normalizedPath.length() + 1 >= absolutePath.length())
		{
			return "/";
		}
		
		String path = absolutePath.substring(normalizedPath.length() + 1);
		
		if( path == null || "".equals(path) )
		{
			return "/";
		}
		return PathNormalizer.normalize( path );
	}


	public final String getRelativeToBase(OZFileWapper f)
	{
		String absolutePath = PathNormalizer.normalize(f.getAbsolutePath());
		// A base equal to or longer than the file path leaves no remainder, so the file counts as
		// the root.
		if(this.basePath.length() >= absolutePath.length())
		{
			return "/";
		}
		String result = absolutePath.substring(this.basePath.length());
		
		if( result == null || "".equals(result)) return "/";
		// With a base of "/repo/" the remainder of "/repo/a" is "a", which becomes "/a" here.
		if(!result.startsWith("/")) result = "/" + result;
		
		result = PathNormalizer.normalize(result);
		
		if("".equals(result))
		{
			result = "/";
		}
		return result;
	}
	
	/**
	 * Reads its own basePath argument, not the field, so any root can be used.
	 */
	public final String getRelativeTo(String basePath, File f)
	{
		basePath = PathNormalizer.normalize(basePath);
		String absolutePath = PathNormalizer.normalize(f.getAbsolutePath());
		if(basePath.length() >= absolutePath.length())
		{
			return "/";
		}
		String result = absolutePath.substring(basePath.length());
		
		if( result == null || "".equals(result)) return "/";
		if(!result.startsWith("/")) result = "/" + result;
		
		result = PathNormalizer.normalize(result);
		
		if("".equals(result))
		{
			result = "/";
		}
		return result;
	}

	/**
	 * Recursively deletes everything below the given directory.
	 */
	public final void deleteChildren(OZWebDAVManager context, OZFileWapper dir) 
		throws IOException
	{
		String dirPath = dir.getPath();
		String[] files = dir.list();
		if(files == null)
		{
			String msg = "[Sub-Directory : " + dirPath + "] This pathname does not denote a directory, or an I/O error occurs.";
			throw new IOException(msg);
		} 
		for(int i = 0; i < files.length; i++ )
		{
			// Each child is wrapped with the same context so the recursion and delete run through
			// the wrapper.
			OZFileWapper f = new OZFileWapper(context, dirPath, files[i]);
			// Captured before the recursion so the error message can still tell a directory from a
			// file.
			boolean dirType = f.isDirectory();
			if(dirType)
			{
				// Depth-first: a directory's contents are removed before it is deleted, since
				// deleting a non-empty directory fails.
				deleteChildren(context, f);
			}

			// The first failure throws; entries already removed stay removed, and the given
			// directory itself is never deleted.
			if(!f.delete())
			{
				String msg;
				if(dirType)
				{
					msg = new StringBuilder()
						.append("[Sub-Directory : ").append(dirPath).append("] Removing sub-directory failed.\n")
						.append("check if the directory is used by another process").toString();
				}
				else
				{
					msg = new StringBuilder()
						.append("[File : ").append(f.getPath()).append("] Removing file failed.\n")
						.append("check if the file is used by another process").toString();
				}
				throw new IOException(msg);
			}
		}
	}	
	
	/**
	 * Recursively deletes everything below the given directory.
	 */
	public final void deleteChildren(File dir) 
		throws IOException
	{
		String dirPath = dir.getPath();
		String[] files = dir.list();
		if(files == null)
		{
			String msg = "[Sub-Directory : " + dirPath + "] This pathname does not denote a directory, or an I/O error occurs.";
			throw new IOException(msg);
		} 
		for(int i = 0; i < files.length; i++ )
		{
			// Same walk as the wrapper version, built on plain File objects.
			File f = new File(dirPath, files[i]);
			boolean dirType = f.isDirectory();
			if(dirType)
			{
				deleteChildren(f);
			}

			if(!f.delete())
			{
				String msg;
				if(dirType)
				{
					msg = new StringBuilder()
						.append("[Sub-Directory : ").append(dirPath).append("] Removing sub-directory failed.\n")
						.append("check if the directory is used by another process").toString();
				}
				else
				{
					msg = new StringBuilder()
						.append("[File : ").append(f.getPath()).append("] Removing file failed.\n")
						.append("check if the file is used by another process").toString();
				}
				throw new IOException(msg);
			}
		}
	}
	
	public static long getLastModified(File x) 
		throws OZRepositoryException
	{
		// A null or missing file is reported as code 10606032 rather than returning
		// File.lastModified's 0.
		if(x == null || !x.exists())
		{
			throw new OZRepositoryException(10606032, 
											"Can't find file in system repository."
											);
		}
		
		// truncated to whole seconds
		long value = x.lastModified();
		// Example: 1234567 ms becomes 1234000.
		return ((value/1000) * 1000);
	}
	
	public static long getLastModified(OZFileWapper x) 
		throws OZRepositoryException
	{
		if(x == null || !x.exists())
		{
			throw new OZRepositoryException(10606032, 
											"Can't find file in system repository."
											);
		}
		
		// truncated to whole seconds
		long value = x.lastModified();
		return ((value/1000) * 1000);
	}
}
