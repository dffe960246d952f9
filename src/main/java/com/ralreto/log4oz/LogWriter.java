package com.ralreto.log4oz;

import oz.util.SortProperties;

/**
 * A destination of log packets (console, rolling file...). LogManager sends each packet that
 * passes its threshold to every writer it holds.
 */
public interface LogWriter {

    void writeLog(OZLogPacket logpacket);

    /**
     * Settings of a writer that is loaded by class name.
     */
    void setProperty(SortProperties properties) throws Exception;

    /**
     * BuiltinLog and ExecutionState keep a writer after release, so later packets still reach it.
     */
    void release();
}
