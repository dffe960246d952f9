package oz.framework.log;

import java.io.File;
import java.io.FileFilter;

/**
 * log 파일들을 보기위해서....
 *
 */
final class LogFileFilter implements FileFilter {

    private String prefix;
    /** 기준 시각값. */
    private long minLastModified = 0;

    final OZLogManager owner;

    /**
     * start is a time in milliseconds; files modified earlier than it are rejected.
     */
    public LogFileFilter(OZLogManager owner, String prefix, long start) {
        this.owner = owner;
        this.prefix = prefix;
        this.minLastModified = start;
    }

    /**
     * prefix에 포함된 철자로 시작하고 기준 시각 이후로 수정된 파일들만 선정한다.
     *
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        // Checked first because lastModified returns 0 for a missing file, which would compare as
        // very old.
        if(!file.exists()) {
            return false;
        }

        String name = file.getName();
        if(!name.startsWith(prefix)) {
            return false;
        }

        // A file modified exactly at the reference time is still accepted.
        if(file.lastModified() < minLastModified) {
            return false;
        }
        return true;
    }

}
