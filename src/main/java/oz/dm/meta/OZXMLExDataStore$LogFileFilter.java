/*
 * Accepts directory entries whose names start with the owning data store's fileNameToLog, which is
 * read again on every call.
 */
package oz.dm.meta;

import java.io.File;
import java.io.FilenameFilter;

//ファイルでログを出力するときに対象ファイル選択用
//XMLExのファイルを選択する。
class OZXMLExDataStore$LogFileFilter implements FilenameFilter {
    public boolean accept(File file, String name) {
        // A name exactly equal to the prefix also passes, and the directory argument is ignored.
        if (name.startsWith(dataStore.fileNameToLog)) {
            return true;
        } else {
            return false;
        }
    }

    final OZXMLExDataStore dataStore;

    OZXMLExDataStore$LogFileFilter(OZXMLExDataStore dataStore) {
        this.dataStore = dataStore;
    }
}
