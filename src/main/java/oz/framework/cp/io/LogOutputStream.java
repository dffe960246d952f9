package oz.framework.cp.io;

import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Console output turned into log lines: the server sets a PrintStream over this stream as
 * System.out and System.err, and each line written becomes an info record of the "Console"
 * logger. A line that logging itself prints while a line is being logged goes to the console
 * that was in place when this stream was made, so a console appender cannot loop. The lines are
 * logged by a thread of this stream: a print holds its PrintStream while it writes here, and a
 * console appender writing to that PrintStream holds the logger's locks, so logging on the
 * printing thread could deadlock two threads.
 */
public class LogOutputStream extends OutputStream {

    private static final ThreadLocal<Boolean> LOGGING = new ThreadLocal<Boolean>();

    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    /**
     * This is captured at construction. The stream must be made before it is installed as
     * System.out, or console would point back at itself.
     */
    private final PrintStream console = System.out;
    private OZLog logger;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    private Thread writer;

    public LogOutputStream() {
    }

    @Override
    public synchronized void write(int b) throws IOException {
        // Lines split on '\n' only; emit() drops a '\r' left before it.
        if (b == '\n') {
            emit();
        } else {
            line.write(b);
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            // Bytes are gathered and decoded only once per line, so a multi-byte character split
            // across writes stays whole.
            write(b[off + i]);
        }
    }

    /**
     * Logs a line that is still open, without waiting for its end.
     */
    @Override
    public synchronized void flush() throws IOException {
        if (line.size() > 0)
            emit();
    }

    @Override
    public synchronized void close() throws IOException {
        flush();
    }

    private void emit() {
        String text = line.toString();
        line.reset();
        if (text.endsWith("\r"))
            text = text.substring(0, text.length() - 1);
        // Only the writer thread sets LOGGING. Anything the logger prints while logging goes
        // straight to the console instead of back into the queue.
        if (LOGGING.get() != null) {
            console.println(text);
            return;
        }
        // The thread is started lazily under this stream's lock, so only one is ever made. It is a
        // daemon, so lines still queued at exit can be lost.
        if (writer == null) {
            writer = new Thread(this::logLines, "Console");
            writer.setDaemon(true);
            writer.start();
        }
        // The queue is unbounded, so printing never waits on logging.
        lines.add(text);
    }

    private void logLines() {
        LOGGING.set(Boolean.TRUE);
        while (true) {
            String text;
            try {
                text = lines.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                // The logger is looked up on first use, so the log manager need not be ready when
                // this stream is made.
                if (logger == null)
                    logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Console");
                logger.info(text);
            } catch (RuntimeException e) {
                console.println(text);
            }
        }
    }
}
