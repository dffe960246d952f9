/*
 * Serves a byte array as read-only mail content with a caller-supplied MIME type; each read starts
 * a new stream at the first byte, and writing is refused.
 */
package oz.framework.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

class ByteArrayDataSource implements DataSource {
    private byte[] data;
    private String contentType;
    public ByteArrayDataSource(byte[] data, String contentType) {
        this.data = data;
        this.contentType = contentType;
    }
    public InputStream getInputStream()throws IOException {
        // A null array is accepted by the constructor and fails only here, when the content is
        // read.
        if(data == null) {
            throw new IOException("no data");
        }
        // A fresh stream per call lets the same content be read more than once.
        return new ByteArrayInputStream(data);
    }
    public OutputStream getOutputStream()throws IOException {
        throw new IOException("cannot do this");
    }
    public String getContentType() {
        return contentType;
    }
    public String getName() {
        return "dummy";
    }
}
