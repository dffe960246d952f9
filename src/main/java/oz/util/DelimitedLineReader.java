package oz.util;

import java.io.Reader;

/**
 * A DelimitedReader: readLine ends a line at the given delimiter.
 */
public class DelimitedLineReader extends DelimitedReader {

    public DelimitedLineReader(Reader in, char[] delimiter) {
        // Each line ends at delimiter instead of at a newline.
        super(in, delimiter);
    }
}
