package oz.dm.meta;

/** 
 *
 * This is factory class for user parameter loader.
 * Only the SAX 1.0 loader is supported.
 */
public final class UserParameterLoaderFactory {

  public static final int JAXP10_SAX10 =  10;
  public static final int JAXP11_SAX20 = 20;

  /**
   * Never changed in this class, so getLoader always builds the SAX 1.0 loader.
   */
  private static int parserVersion = JAXP10_SAX10;

  public static int getParserVersion() {
    return parserVersion;
  }

  public static UserParameterLoader getLoader() {
     if (parserVersion == JAXP10_SAX10) {    
       return new UserParameterLoaderImplSAX10();
     } 
     // Reached only if parserVersion holds anything other than JAXP10_SAX10.
     throw new RuntimeException(
       "OZ Internal Error. Invaild jaxp version : " + parserVersion);
  }
}
