package oz.helper;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Logging of a servlet before the server's own log settings are read: log4j's root logger
 * writes to the console, each line starting with the given name.
 */
public class LogConfigurator {

    public static synchronized void configure(String name) {
        Logger root = Logger.getRootLogger();
        // The console appender is added only when the root logger has none. Repeated calls, or a
        // configuration that is already loaded, therefore never add a second console.
        if (!root.getAllAppenders().hasMoreElements()) {
            root.addAppender(new ConsoleAppender(new PatternLayout(name + " %d{ISO8601} %-5p [%c] %m%n")));
        }
    }
}
