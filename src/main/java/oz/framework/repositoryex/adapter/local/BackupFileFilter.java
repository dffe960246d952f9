/*
 * Decides which repository file names are backup artifacts: the `obj_stream`, `obj_stream.zip` and
 * `czo` suffixes, plus history copies named `~<x>_<int>_<long>`. Used as a `FilenameFilter`, it
 * lists only regular, non-backup files, and it can also delete the three suffix backups of one
 * item.
 */
package oz.framework.repositoryex.adapter.local;

import java.io.File;
import java.io.FilenameFilter;

public class BackupFileFilter implements FilenameFilter{
	/**
	 * Rejects backup suffixes and history copies before touching the disk, so only surviving names
	 * pay for the `isDirectory` check.
	 */
	public boolean accept(File dir, String name) {
		if(name.endsWith("czo"))
		{
			return false;
		}
		if(name.endsWith("obj_stream"))
		{
			return false;
		}
		if(name.endsWith("obj_stream.zip"))
		{
			return false;
		}
		if(isHistoryBackupFile(name))
		{
			return false;
		}
		if(new File(dir, name).isDirectory())
		{
			return false;
		}
		return true;
	}
	
	public boolean isBackupFile(String name)
	{
		if(name == null)
		{
			return false;
		}
		else if (name.endsWith("obj_stream.zip")
				|| name.endsWith("czo")
				|| name.endsWith("obj_stream")
				|| isHistoryBackupFile(name))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Tries `name.obj_stream`, `name.obj_stream.zip` and `name.czo` under `path` and returns how
	 * many were actually deleted, from 0 to 3.
	 */
	protected int removeBackupFile(String path, String name)
	{
		int count = 0;
		File file;
		//obj_stream
		file =new File(path, name + "." + "obj_stream");
		if(file.exists())
		{
			if (file.delete())
			{
				count++;
			}
		}
		//obj_stream.zip
		file =new File(path, name + "." + "obj_stream.zip");
		if(file.exists())
		{
			if (file.delete())
			{
				count++;
			}
		}
		//czo
		file =new File(path, name + "." +"czo");
		if(file.exists())
		{
			if (file.delete())
			{
				count++;
			}
		}
		return count;
	}
	
	protected boolean isHistoryBackupFile(String fileName)
	{
		// For `a~x_3_1700`, `ver` is `x_3_1700`, the version is `3` and the date is `1700`, so
		// this returns true. For `a~3`, the substring end of -1 throws, so it returns false.
		int idx = fileName.lastIndexOf("~");
		
		if ( idx >= 0 )
		{
			 try{
				  String ver = fileName.substring(fileName.lastIndexOf("~") +1);
				  String version = ver.substring((ver.indexOf("_") + 1), (ver.lastIndexOf("_")));
				  String date = ver.substring(ver.lastIndexOf("_") + 1);

				  Integer.parseInt(version);
				  Long.parseLong(date);
				 
			  }catch(Exception e){
				  return false;
			  }
				return true;
		}
		return false;
	}
	
}
