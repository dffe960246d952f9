package oz.xml;

import java.io.IOException;

public class XmlPropertiesLoader {

    /**
     * The XML parser settings of the file; see {@link ConfigLoader#loadFile(String)}.
     */
    public static ParserConfig load(String fileName) throws IOException {
        // Makes the same call as XmlPropertiesReader.read.
        return ConfigLoader.loadFile(fileName);
    }
}
