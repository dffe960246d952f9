package com.ralreto.log4oz;

/**
 * The logger that the server's classes write to. Priorities, from high to low: FATAL, ERROR,
 * WARN, INFO, DEBUG.
 */
public interface OZLog {

    /**
     * The numeric priorities used in packets are 9 FATAL, 7 ERROR, 5 WARN, 3 INFO and 1 DEBUG,
     * with higher numbers more severe.
     */
    void fatal(Object message);

    void fatal(Object message, Throwable t);

    void error(Object message);

    void error(Object message, Throwable t);

    void warn(Object message);

    void warn(Object message, Throwable t);

    void info(Object message);

    void info(Object message, Throwable t);

    void debug(Object message);

    void debug(Object message, Throwable t);

    boolean isDebugEnabled();

    /**
     * Takes a level name. BuiltinLog and ExecutionState ignore it.
     */
    void setPriority(String priority);

    void removeAllAppenders();

    void release();
}
