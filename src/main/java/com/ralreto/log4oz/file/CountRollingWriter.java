/*
 * Appends formatted packets to one log file. When the date suffix built from the configured
 * pattern changes, it renames that file to the old suffixed name, reopens the base path and starts
 * a background cleaner for old backups. The constructor opens the file, probes the pattern to pick
 * a rollover index for the TimedRollover policy, and labels the current file with the suffix of
 * its last-modified time. writeLog writes first; once the policy's next time is reached, it calls
 * rollIfNeeded, which compares labels and renames only when they differ.
 */
package com.ralreto.log4oz.file;

import com.ralreto.log4oz.LogWriter;
import com.ralreto.log4oz.OZLogPacket;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oz.util.SortProperties;

public class CountRollingWriter implements LogWriter {

    private static final TimeZone utcZone = TimeZone.getTimeZone("GMT");
    private TimedRollover rolloverPolicy = new TimedRollover(this);
    /**
     * One millisecond before construction, so the first successful write runs the rollover check.
     */
    private long nextRolloverTime = System.currentTimeMillis() - 1;
    private String datePattern = "'.'yyyy-MM-dd";
    private Date now = new Date();
    /**
     * Formats in the default time zone, unlike the UTC probe in findRolloverIndex.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Label of the file currently at filePath: filePath plus the suffix for the period it belongs
     * to. It becomes the rename target at the next roll.
     */
    private String dateSuffixedPath;
    //
    private LogFormatter layout = null;
    private BufferedWriter bufferedWriter = null;

    private final String filePath;
    private final boolean append;
    private final boolean immediateFlush;
    private final String encoding;
    private final int maxBackups;

    public CountRollingWriter(String filePath,
                              boolean append,
                              String datePattern,
                              boolean immediateFlush,
                              String encoding,
                              int maxBackupIndex) throws UnsupportedEncodingException {
        this.filePath = filePath;
        this.append = append;
        this.datePattern = datePattern;
        this.immediateFlush = immediateFlush;
        this.encoding = encoding;
        this.maxBackups = maxBackupIndex;

        layout = new LogFormatter();
        // Opening happens before the null checks. An open failure other than an unsupported
        // encoding leaves bufferedWriter null and surfaces as the IllegalArgumentException below.
        this.openFile();
        if (bufferedWriter == null) {
            throw new IllegalArgumentException("Cannot open log file " + filePath);
        }

        if ((this.datePattern == null) || (this.filePath == null)) {
            throw new IllegalArgumentException("DatePattern is null");
        }
        this.now.setTime(System.currentTimeMillis());
        this.dateFormat = new SimpleDateFormat(this.datePattern);

        int type = this.findRolloverIndex();
        this.rolloverPolicy.setRolloverIndex(type);

        File file = new File(this.filePath);
        // The label comes from the file's last-modified time. A file last written in an earlier
        // period is therefore renamed to that period's name on the first write.
        this.dateSuffixedPath = this.filePath + this.dateFormat.format(new Date(file.lastModified()));
    }

    public void setProperty(SortProperties properties) throws Exception {
    }

    public synchronized void writeLog(OZLogPacket logPacket) {

        try {
            // Null only after the reopen at a roll failed; each write tries it again, in append
            // mode so a file that was not renamed keeps its entries.
            if (bufferedWriter == null) {
                this.openFileForAppend();
            }
            // The packet is written before the rollover check. The entry that first sees a new
            // period still lands in the file that is about to be renamed.
            String message = layout.format(logPacket);
            bufferedWriter.write(message);
            if (logPacket.isThrowable()) {
                String stackTrace = logPacket.getThrowable();
                bufferedWriter.write(stackTrace);
            }
            if (immediateFlush) {
                bufferedWriter.flush();
            }

            long n = System.currentTimeMillis();

            // The policy decides only when to look again. rollIfNeeded still compares labels, so a
            // check inside the same period renames nothing. nextRolloverTime has already moved on,
            // so a roll that throws is not retried until the next boundary.
            if (n >= this.nextRolloverTime) {
                this.now.setTime(n);
                this.nextRolloverTime = this.rolloverPolicy.computeNextRolloverTime(this.now);
                try {
                    this.rollIfNeeded();
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
        }
    }

    public void release() {
        this.closeFile();
    }

    /**
     * An unsupported encoding is thrown. Any other IOException is swallowed, and bufferedWriter
     * keeps its previous value. append false truncates.
     */
    private void openFile() throws UnsupportedEncodingException {
        try {
            if (encoding == null || encoding.length() == 0) {
                FileOutputStream fileOutputStream = new FileOutputStream(filePath, append);
                OutputStreamWriter osw = new OutputStreamWriter(fileOutputStream);
                bufferedWriter = new BufferedWriter(osw);
            } else {
                FileOutputStream fileOutputStream = new FileOutputStream(filePath, append);
                OutputStreamWriter osw = new OutputStreamWriter(fileOutputStream, encoding);
                bufferedWriter = new BufferedWriter(osw);
            }
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (IOException ignored) {
        }
    }

    /**
     * Return the index of the appropriate rollover check.
     * If the pattern is not recognized then return -1 to indicate no rollovers
     * should be performed.
     */
    private int findRolloverIndex() {
        TimedRollover policy = new TimedRollover(this, utcZone, Locale.ENGLISH);

        Date date = new Date(0);
        if (this.datePattern != null) {
            // Each index from 0 to 5 is tried. r0 is the suffix at time 0 in UTC and r1 is the
            // suffix at that index's next rollover time. The first index whose boundary changes
            // the suffix is chosen; an index whose next time stays inside the same formatted
            // period gives equal strings and is skipped.
            for (int i = 0; i <= 5; i++) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(this.datePattern);
                simpleDateFormat.setTimeZone(utcZone); // all date formatting is in UTC
                String r0 = simpleDateFormat.format(date);
                policy.setRolloverIndex(i);
                long next = policy.computeNextRolloverTime(date);
                String r1 = simpleDateFormat.format(new Date(next));

                if ((r0 != null) && (r1 != null) && !r0.equals(r1)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void rollIfNeeded() throws IOException {
        if (this.datePattern == null) {
            return;
        }
        // Example: filePath "app.log" with pattern "'.'yyyy-MM-dd" gives "app.log", a dot and the
        // current day, formatted in the default time zone.
        String newdateSuffixedPath = this.filePath + this.dateFormat.format(now);


        if ("'.'yyyy-ww".equals(this.datePattern)) {
            // check if now.getWeek() is 1 and month is December
            // if so adjust year by adding 1.
            Calendar now = Calendar.getInstance();
            now.setTime(this.now);
            if (now.get(Calendar.WEEK_OF_YEAR) == 1 && now.get(Calendar.MONTH) == Calendar.DECEMBER) {
                now.set(Calendar.YEAR, now.get(Calendar.YEAR) + 1);
                newdateSuffixedPath = this.filePath + this.dateFormat.format(now.getTime());
            }
        }

        // An unchanged label means the period has not changed, and the open file is kept.
        if (this.dateSuffixedPath.equals(newdateSuffixedPath)) {
            return;
        }

        File file = new File(this.filePath);
        // Captured before closing so the renamed file keeps the time of its last real write.
        // closeFile flushes buffered text first, so nothing is lost by the rename.
        long lastModified = file.lastModified();
        this.closeFile();
        bufferedWriter = null;

        File dateSuffixedFile = new File(this.dateSuffixedPath);
        // An existing file with the target label is deleted so renameTo can take its name. Its
        // contents are lost.
        if (dateSuffixedFile.exists()) {
            dateSuffixedFile.delete();
        }

        // The result decides whether the file is reopened in append mode. Cleanup and the label
        // change run either way, and a failed reopen leaves bufferedWriter null for writeLog.
        boolean rename = file.renameTo(dateSuffixedFile);
        if (rename) {
        }
        dateSuffixedFile.setLastModified(lastModified);

        try {
            if (rename) {
                this.openFile();
            } else {
                this.openFileForAppend();
            }
        } catch (IOException ignored) {
        }

        // remove backups beyond maxBackups in the background
        OldLogCleaner oldLogCleaner = new OldLogCleaner(this.filePath, this.maxBackups);
        new Thread(oldLogCleaner).start();

        // The new label is taken even when the rename failed, so the next roll renames the file to
        // the newer name.
        this.dateSuffixedPath = newdateSuffixedPath;
    }

    /** Opens the file in append mode, whatever append is set to. */
    private void openFileForAppend() throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(filePath, true);
        OutputStreamWriter osw = (encoding == null || encoding.length() == 0)
                ? new OutputStreamWriter(fileOutputStream)
                : new OutputStreamWriter(fileOutputStream, encoding);
        bufferedWriter = new BufferedWriter(osw);
    }

    private void closeFile() {
        // The field is not cleared here, which is why rollIfNeeded sets it to null itself after
        // closing.
        if (bufferedWriter != null) {
            try {
                bufferedWriter.flush();
                bufferedWriter.close();
            } catch (IOException ignored) {
            }
        }
    }
}
