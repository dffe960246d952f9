package oz.xml;

import java.io.IOException;

public class XmlPropertiesReader {

    /**
     * The XML parser settings of the file; see {@link ConfigLoader#loadFile(String)}.
     */
    public static ParserConfig read(String fileName) throws IOException {
        // Makes the same call as XmlPropertiesLoader.load.
        return ConfigLoader.loadFile(fileName);
    }
}
