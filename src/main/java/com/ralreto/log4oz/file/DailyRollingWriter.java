/*
 * Appends formatted packets to one log file. When the date suffix built from the configured
 * pattern changes, it closes the file, renames it to the previous suffixed name and reopens the
 * base path. The constructor opens the file, probes the pattern to pick a DailyRollover index, and
 * labels the current file by its last-modified time. writeLog writes each packet and then, when
 * the policy's next time arrives, asks rollIfNeeded to compare labels. reopenAppend carries the
 * result of a failed rename into every later open.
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

public class DailyRollingWriter implements LogWriter {

    private static final TimeZone utcZone = TimeZone.getTimeZone("GMT");
    private DailyRollover rolloverPolicy = new DailyRollover(this);
    /**
     * Set just before construction time so the first successful write runs the rollover check.
     */
    private long nextRolloverTime = System.currentTimeMillis() - 1;
    private String datePattern = "'.'yyyy-MM-dd";
    private Date now = new Date();
    private SimpleDateFormat dateFormat;
    private String dateSuffixedPath;
    //
    private LogFormatter layout = null;
    private BufferedWriter bufferedWriter = null;
    /**
     * True after a failed rename, so openFile appends to the file that was not renamed instead of
     * truncating it. The next successful rename clears it.
     */
    private boolean reopenAppend = false;

    private final String filePath;
    private final boolean append;
    private final boolean immediateFlush;
    private final String encoding;

    public DailyRollingWriter(String filePath, boolean append, String datePattern, boolean immediateFlush, String encoding) throws UnsupportedEncodingException {
        this.filePath = filePath;
        this.append = append;
        this.datePattern = datePattern;
        this.immediateFlush = immediateFlush;
        this.encoding = encoding;

        layout = new LogFormatter();
        // Opened before the null checks. A failed open, other than an unsupported encoding,
        // surfaces as the IllegalArgumentException below.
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
        // A file last written in an earlier period carries that period's label, so the first write
        // renames it to that name.
        this.dateSuffixedPath = this.filePath + this.dateFormat.format(new Date(file.lastModified()));
    }

    public void setProperty(SortProperties properties) throws Exception {
    }

    public synchronized void writeLog(OZLogPacket logPacket) {

        try {
            // Null only after the reopen at a roll failed; each write tries the open again.
            if (bufferedWriter == null) {
                // openFile swallows open failures, so the field is checked again, and the packet
                // is dropped while the file cannot be opened.
                this.openFile();
                if (bufferedWriter == null) {
                    return;
                }
            }
            // Written before the rollover check, so the packet that first crosses into a new
            // period ends up in the file renamed for the old period.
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

            // nextRolloverTime is advanced before rollIfNeeded runs. If that call throws, the
            // check is not repeated until the next boundary.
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
     * An unsupported encoding is thrown. Any other IOException is swallowed here, and
     * bufferedWriter keeps its previous value.
     */
    private void openFile() throws UnsupportedEncodingException {
        try {
            if (encoding == null || encoding.length() == 0) {
                FileOutputStream fileOutputStream = new FileOutputStream(filePath, append || reopenAppend);
                OutputStreamWriter osw = new OutputStreamWriter(fileOutputStream);
                bufferedWriter = new BufferedWriter(osw);
            } else {
                FileOutputStream fileOutputStream = new FileOutputStream(filePath, append || reopenAppend);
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
        DailyRollover policy = new DailyRollover(this, utcZone, Locale.ENGLISH);

        Date date = new Date(0);
        if (this.datePattern != null) {
            // Each index from 0 to 5 is tried. r0 formats time 0 in UTC and r1 formats that
            // index's next rollover time. The first index whose boundary changes the formatted
            // suffix is used.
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
        // Example: "app.log" with "'.'yyyy-MM-dd" gives "app.log", a dot and the current day. This
        // uses the default time zone, while findRolloverIndex works in UTC.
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

        // An unchanged label means the same period, so the open file is kept.
        if (this.dateSuffixedPath.equals(newdateSuffixedPath)) {
            return;
        }

        File file = new File(this.filePath);
        // Taken before closing so the renamed file keeps the time of its last write. closeFile
        // flushes buffered text beforehand.
        long lastModified = file.lastModified();
        this.closeFile();
        bufferedWriter = null;

        File dateSuffixedFile = new File(this.dateSuffixedPath);
        // A leftover file with the target name is removed so the rename can succeed. Its contents
        // are discarded.
        if (dateSuffixedFile.exists()) {
            dateSuffixedFile.delete();
        }

        // A failed rename reopens the file in append mode so its contents are kept. The label
        // changes either way, and a failed reopen leaves bufferedWriter null for writeLog to retry.
        boolean rename = file.renameTo(dateSuffixedFile);
        this.reopenAppend = !rename;
        if (rename) {
        }
        dateSuffixedFile.setLastModified(lastModified);

        try {
            this.openFile();
        } catch (IOException ignored) {
        }

        // Also set when the rename failed, so the next roll targets the newer name.
        this.dateSuffixedPath = newdateSuffixedPath;
    }

    private void closeFile() {
        // Does not null the field, which is why rollIfNeeded clears it after calling this.
        if (bufferedWriter != null) {
            try {
                bufferedWriter.flush();
                bufferedWriter.close();
            } catch (IOException ignored) {
            }
        }
    }
}
