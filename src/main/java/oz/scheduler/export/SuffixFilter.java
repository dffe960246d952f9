/*
 * Filename filter that accepts names ending with the given suffix, as long as the given File
 * exists.
 */
package oz.scheduler.export;

import java.io.File;
import java.io.FilenameFilter;

final class SuffixFilter implements FilenameFilter {
	private String suffix ; public boolean accept(File file, String name) { return file.exists() && name.endsWith(suffix) ; } 
	public SuffixFilter(SvgExportApi api, String suffix) { this.suffix = suffix ; } }
