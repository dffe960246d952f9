package oz.scheduler.cp;

import java.io.File;
import java.io.FileFilter;

final class PrefixFileFilter implements FileFilter {
	private String prefix;
	private long minModified;
	final OutterProcAPI outerApi;
	/**
	 * The later assignment of minModified replaces the zero set here, so the argument is the value
	 * that holds.
	 */
	public PrefixFileFilter(OutterProcAPI outerApi, String prefix, long minModified) {
		this.outerApi = outerApi;
		this.minModified = 0;
		this.prefix = prefix;
		this.minModified = minModified;
	}
	/**
	 * Accepts existing files whose name starts with the prefix and that were
	 * modified no earlier than the given time.
	 */
	public boolean accept(File file) {
		// Inclusive bound: a file modified exactly at minModified is accepted, and an empty prefix
		// matches every name.
		return (file.exists() && file.getName().startsWith(prefix) && file
				.lastModified() >= minModified);
	}
}
