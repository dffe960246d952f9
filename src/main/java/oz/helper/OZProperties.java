package oz.helper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties that are read from and written back to a settings file by its name.
 */
public class OZProperties extends Properties {

    public OZProperties() {
        super();
    }

    /**
     * A copy of the given properties.
     */
    public OZProperties(Properties properties) {
        super();
        // putAll copies the entries only. The defaults of the given Properties are not copied.
        putAll(properties);
    }

    public synchronized void load(String fileName) throws IOException {
        InputStream in = new FileInputStream(fileName);
        try {
            // Uses Properties' stream format: ISO 8859-1 with escapes.
            load(in);
        } finally {
            // The file is closed even when reading fails.
            in.close();
        }
    }

    public synchronized void store(String fileName) throws IOException {
        OutputStream out = new FileOutputStream(fileName);
        try {
            // A null comment writes no comment line, though Properties still writes its date line.
            store(out, null);
        } finally {
            out.close();
        }
    }
}
