package com.ralreto.log4oz;

/**
 * Hands out the built-in query mirror logger, which the repository adapter points at its
 * query.log with BuiltinLog.setRollingFile.
 */
public class QueryLogFactory {

    public static OZLog getQueryLogger() {
        // Always the same BuiltinLog instance, so every caller shares one writer.
        return BuiltinLog.getInstance();
    }
}
