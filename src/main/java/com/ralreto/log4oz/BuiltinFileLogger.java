package com.ralreto.log4oz;

/**
 * The built-in logger that OZLogManager hands out for file logging: a CategoryLog, whose packets
 * go to the writers of the shared BuiltinLogEngine.
 */
public class BuiltinFileLogger extends CategoryLog {

    /**
     * The category is shortened to the text after its last dot.
     */
    public BuiltinFileLogger(String category) {
        super(category);
    }
}
