/*
 * Chooses the DataModuleLoader implementation from a static parser version. That version starts at
 * JAXP10_SAX10 and is private with no setter, so getLoader returns a DataModuleLoaderImpl1; any
 * other value would raise a RuntimeException.
 */
package oz.dm.meta;

public final class DataModuleLoaderFactory {
    public static final int JAXP10_SAX10 = 10;
    public static final int JAXP11_SAX20 = 20;
    
    private static int parserVersion = JAXP10_SAX10;
    
    DataModuleLoaderFactory() {
    }
    
    public static int getParserVersion() {
        return parserVersion;
    }
    
    public static DataModuleLoader getLoader(Object session) {
        if(parserVersion == JAXP10_SAX10)
            return new DataModuleLoaderImpl1(session);
        else if(parserVersion == JAXP11_SAX20) 
            return new DataModuleLoaderImpl2(session);
        else
            throw new RuntimeException("OZ Internal Error. Invaild jaxp version : " + parserVersion);
    }
}
