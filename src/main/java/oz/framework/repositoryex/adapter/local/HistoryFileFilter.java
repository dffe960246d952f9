/*
 * Filters a directory listing to regular files whose names start with a fixed prefix, ignoring
 * case on Windows hosts.
 */
package oz.framework.repositoryex.adapter.local;

import java.io.File;
import java.io.FilenameFilter;

class HistoryFileFilter implements FilenameFilter {
    final LocalBackUpHistory owner;
    private String prefix;
    private boolean ignoreCase;

    HistoryFileFilter(LocalBackUpHistory owner, String prefix) {
        this.owner = owner;
        // Case handling is chosen once from os.name; the prefix is uppercased here so accept only
        // uppercases each candidate.
        this.ignoreCase = System.getProperty("os.name").startsWith("Windows");
        if (this.ignoreCase) {
            this.prefix = prefix.toUpperCase();
        } else {
            this.prefix = prefix;
        }
    }

    @Override
    public boolean accept(File dir, String name) {
        // Directories are rejected before any name test, even when their names match the prefix.
        if (new File(dir, name).isDirectory()) {
            return false;
        } else {
            return this.ignoreCase ? name.toUpperCase().startsWith(this.prefix) : name.startsWith(this.prefix);
        }
    }
}
