package oz.xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the characters of an XML document from its bytes, in the encoding that its byte order
 * mark or its XML declaration names (UTF-8 where neither does), so a parser handed this reader
 * needs no encoding of its own.
 */
public class OZXmlInputReader extends Reader {

    /**
     * Anchored, so a declaration counts only at the very first byte.
     */
    private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

    private final Reader reader;

    public OZXmlInputReader(InputStream in) throws IOException {
        BufferedInputStream bin = new BufferedInputStream(in);
        // The mark must cover the 1024 bytes read ahead, or reset fails.
        bin.mark(1024);
        byte[] head = new byte[1024];
        int n = 0;
        int r;
        // A single read may return fewer bytes, so this loops; it stops early at end of stream.
        while (n < head.length && (r = bin.read(head, n, head.length - n)) > 0) {
            n += r;
        }
        // Rewinds so the reader built below sees every byte again.
        bin.reset();

        String charset = "UTF-8";
        int skip = 0;
        // A UTF-8 byte order mark leaves the charset at UTF-8 and is skipped.
        if (n >= 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF) {
            skip = 3;
        } else if (n >= 2 && (head[0] & 0xff) == 0xFE && (head[1] & 0xff) == 0xFF) {
            charset = "UTF-16BE";
            skip = 2;
        } else if (n >= 2 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xFE) {
            charset = "UTF-16LE";
            skip = 2;
        } else if (n >= 2 && head[0] == 0 && head[1] == '<') {
            charset = "UTF-16BE";
        } else if (n >= 2 && head[0] == '<' && head[1] == 0) {
            charset = "UTF-16LE";
        } else {
            // ISO-8859-1 maps each byte to one char, so the declaration can be read before the
            // encoding is known.
            Matcher m = ENCODING.matcher(new String(head, 0, n, "ISO-8859-1"));
            // An unsupported encoding name falls back to UTF-8 instead of failing.
            if (m.find() && Charset.isSupported(m.group(1))) {
                charset = m.group(1);
            }
        }
        // Drops the byte order mark so it never reaches the parser as a character.
        for (int i = 0; i < skip; i++) {
            bin.read();
        }
        reader = new InputStreamReader(bin, charset);
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    public void close() throws IOException {
        reader.close();
    }
}
