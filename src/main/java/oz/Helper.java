package oz;

/**
 * Formats log messages that carry one of the codes of oz.framework.errorcode.OZErrorCode.
 */
public class Helper {

    private Helper() {
    }

    /**
     * For example, (10160004, "I/O Error") gives "[Code : 10160004] I/O Error".
     */
    public static String msg(int code, String text) {
        return "[Code : " + code + "] " + text;
    }

    /**
     * A data module's message: names the module's file and the data set.
     */
    public static String msg(int code, String odiFilename, String dataSetName, String text) {
        // The code tag comes first, then module and data set: "[Code : n] [ODI : f] [DataSet : s]
        // text".
        return msg(code, "[ODI : " + odiFilename + "] [DataSet : " + dataSetName + "] " + text);
    }

    /**
     * A file source's message: names the module's file, the data set and the source file.
     */
    public static String msg(int code, String text, String odiFilename, String dataSetName, String fileName) {
        // Here the text comes second, not last as in the four-argument form.
        return msg(code, odiFilename, dataSetName, "[File : " + fileName + "] " + text);
    }
}
