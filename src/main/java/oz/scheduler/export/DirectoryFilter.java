/*
 * Filename filter that accepts an entry only when the given File exists and is a directory.
 */
package oz.scheduler.export;

import java.io.File;
import java.io.FilenameFilter;

final class DirectoryFilter implements FilenameFilter { public boolean accept(File file, String name) { 
	return file.exists() && file.isDirectory() ; 
} public DirectoryFilter(SvgExportApi api) { } }
