package oz.util.json;

import java.io.Writer;

/**
 * The base of JSONStringer: the writer that JSON text goes to and the writing mode, which is
 * 'd' once the text is done.
 */
public class JSONWriter {

    protected char mode;

    protected Writer writer;

    public JSONWriter(Writer writer) {
        // Starts in mode 'i'; 'd' marks the text as done.
        this.mode = 'i';
        this.writer = writer;
    }
}
