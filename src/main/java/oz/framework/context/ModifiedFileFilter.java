/*
 * Accepts files that exist, whose name starts with a given prefix, and whose last-modified time in
 * milliseconds is at or after a given time.
 */
package oz.framework.context;

import java.io.File;

final class ModifiedFileFilter implements java.io.FileFilter {
	private String namePrefix;
	private long   modifiedSince = 0;
	
	public ModifiedFileFilter(String namePrefix, long since) {
		this.namePrefix = namePrefix;
		modifiedSince   = since;
	}
	
	public boolean accept(File f) {
		if (f.exists() && f.getName().startsWith(namePrefix)
			&& f.lastModified() >= modifiedSince) {
			return true;
		}
		return false;
	}			
}
