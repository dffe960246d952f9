package com.ralreto.log4oz;

import java.io.UnsupportedEncodingException;

import oz.util.SortProperties;

/**
 * Configures built-in logging: the threshold and the writers of the process-wide LogManager that
 * every CategoryLog writes through.
 */
public class BuiltinLogEngine {

    private static BuiltinLogEngine instance = null;

    /**
     * Every engine call changes this process-wide manager, so the settings apply to every
     * CategoryLog at once.
     */
    private final LogManager manager = LogManager.getInstance();

    /**
     * Synchronized so that concurrent first calls create only one engine.
     */
    public static synchronized BuiltinLogEngine getInstance() {
        if (instance == null)
            instance = new BuiltinLogEngine();
        return instance;
    }

    private BuiltinLogEngine() {
    }

    /**
     * Closes the writers of the previous configuration; removeAllAppenders then drops them.
     */
    public void reset() {
        manager.releaseWriters();
    }

    public void removeAllAppenders() {
        manager.removeAllWriters();
    }

    public void setPriority(String priority) {
        // There is one threshold for the whole process. Loggers hold no level of their own.
        manager.setLevel(priority);
    }

    public void addConsoleAppender(String encoding) throws UnsupportedEncodingException {
        manager.addConsoleWriter(encoding);
    }

    /**
     * A file dated by datePattern; with maxHistory above 0 older dated files beyond that count are
     * deleted.
     */
    public void addDailyRollingFileAppender(String filePath, boolean append, String datePattern, boolean immediateFlush, String encoding, int maxHistory) throws UnsupportedEncodingException {
        manager.addRollingFileWriter(filePath, append, datePattern, immediateFlush, encoding, maxHistory);
    }

    /**
     * A file that rolls to numbered backups (at most maxBackup) once it reaches maxSize.
     */
    public void addRollingFileAppender(String filePath, boolean append, int maxBackup, long maxSize, boolean immediateFlush, String encoding) throws UnsupportedEncodingException {
        manager.addEncodedTimedFileWriter(filePath, append, maxBackup, maxSize, immediateFlush, encoding);
    }

    /**
     * A LogWriter loaded by class name and given the logging properties.
     */
    public void addUserAppender(String writerClass, SortProperties properties) throws Exception {
        // The class is loaded by name, so a wrong name only fails when this runs.
        manager.addWriter(writerClass, properties);
    }
}
