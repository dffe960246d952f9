/*
 * Builds a diagnostic record for the current thread in memory: the report name, its parameters,
 * extra lines and stack dumps. writeOut then appends that record in one go to
 * logs/ozlog-<stamp>.log under the home directory. Nothing reaches disk until writeOut is called.
 */
package oz.framework.log;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import oz.dm.Parameter;
import oz.server.PathProperties;

/**
 * Thread的Log处理.
 *
 */
public class OZThreadLog {
    String threadName;
    String content;
    String fileStamp;
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is used only inside a
     * synchronized block.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    boolean enabled = true;

    /**
     * params must not be null; an empty array leaves only the params header.
     */
    public OZThreadLog(String report, Parameter[] params) {
        this.threadName = Thread.currentThread().getName();
        this.content = "report: " + report + "\n";
        this.content += ("params: \n");

        for (int i = 0; i < params.length; i++)
            this.content += ("      " + params[i].name + " = "
                + params[i].value + "\n");


        // The file name is stamped to the second, so two logs created in the same second share one
        // file name; writeOut appends, so the later write follows the earlier.
        synchronized (dateFormat) {
            this.fileStamp = dateFormat.format(new Date());
        }
    }

    public void writeln(String line) {
        this.content += (line + "\n");
    }

    /**
     * Captures the calling thread's stack at this call, with this method's own frame at the top.
     */
    public void writeCurrnetStackDump() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new Throwable().printStackTrace(new PrintStream(os));
        this.content += (os.toString() + "\n");
    }

    public void writeOut() {
        try {
            // Each call opens the file in append mode and writes the thread name, then the
            // content. Failures are printed to stderr and not rethrown.
            FileWriter writer = new FileWriter(PathProperties.getInstance().getHomeDir() + "/logs/ozlog-" + this.fileStamp + ".log", true);
            writer.write(this.threadName + "\n\n");
            writer.write(this.content);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
