/*
 * Provides static string helpers for configuration and path handling. Number and size parsing is
 * lenient and falls back to 0 or a default instead of throwing. Paths are joined and resolved
 * against the server home or repository root. Other helpers do search-and-replace and encoding
 * conversion, build text for stack traces and thread dumps, and parse IP allow-lists into numeric
 * ranges that ipInRange tests. The methods share no state; resolvePath and expandOzpPath read the
 * repository root and home path from the ResourceManager singleton.
 */
package oz.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import oz.server.ResourceManager;
import oz.util.archive.PathNormalizer;

/**
 * String 관련 유틸 함수 제공 클래스.
 */
public class StringUtil2 {

    public static boolean isNullOrEmpty(String val) {
        return (null == val || val.length() == 0);
    }

    /**
     * Accepts a plain byte count or a number with a KB or MB suffix in any case, since the text is
     * upper-cased first. Text after the suffix is dropped. An unparsable number gives 0, not the
     * default, which is used only for null or empty input. A space before the suffix, as in '2
     * MB', leaves '2 ', which parses to 0. Example: ' 2mb ' becomes '2MB', then '2', then
     * 2*1048576 = 2097152. The product is int arithmetic, so 2048MB or more overflows.
     */
    public static int parseSize(String size, int defaultValue) {
        int index = -1;
        if(isNullOrEmpty(size)) {
            return defaultValue;
        }
        size = size.trim().toUpperCase();

        int multiples = 1;
        if(-1 != (index = size.indexOf("KB"))) {
            size = size.substring(0, index);
            multiples = 1024;
        } else if(-1 != (index = size.indexOf("MB"))) {
            size = size.substring(0, index);
            multiples = 1024 * 1024;
        }

        int parsedSize = StringUtil2.parseIntOrZero(size);
        return parsedSize * multiples;
    }

    /**
     * The default is used whenever size parses to 0, so an explicit '0' also falls back to it.
     */
    public static int parseSizeFallback(String size, String defaultSize) {
        int parseValue = parseSize(size, 0);
        int defaultValue = parseSize(defaultSize, 0);
        return (0 == parseValue) ? defaultValue : parseValue;
    }

    /**
     * Any parse failure, including out-of-range values and surrounding spaces, yields 0.
     */
    public static int parseIntOrZero(String val) {
        int ret = 0;
        if(isNullOrEmpty(val)) {
            return ret;
        }
        try {
            ret = Integer.parseInt(val);
        } catch(Exception e) {
            // nothing to do
        }
        return ret;
    }

    /** Same as {@link #parseIntOrZero(String)}. */
    public static int parseInt(String val) {
        return parseIntOrZero(val);
    }

    public static int parseIntOrDefault(String val, int defaultValue) {
        if(isNullOrEmpty(val)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(val);
        } catch(Exception e) {
            return defaultValue;
        }
    }

    /**
     * Catches Throwable, so any failure yields 0.
     */
    public static long parseLongOrZero(String val) {
        if (isNullOrEmpty(val)) {
            return 0;
        }
        try {
            return Long.parseLong(val);
        } catch (Throwable t) {
            return 0;
        }
    }

    public static boolean isTrue(String val) {
        return "true".equalsIgnoreCase(val);
    }

    /**
     * Two nulls compare equal; exactly one null does not.
     */
    public static boolean equalsNullSafe(String parameter1, String parameter2) {
        if(parameter1 == parameter2) {
            return true;
        }
        if(null == parameter1 || null == parameter2) {
            return false;
        }
        return parameter1.equals(parameter2);
    }

    /**
     * slash(\, /)가 연속으로 중복될 경우 single slash로 치환한다.
     * @param source
     * @return
     */
    private static String normalizeSlashes(String source) {
        // Replaces each run of slash or backslash characters with a single '/'; for example, a
        // backslash followed by two slashes becomes one slash.
        StringBuffer sb = new StringBuffer();
        boolean SlashContinuous = false;
        for(int i = 0, size = source.length(); i < size; ++i) {
            char currentChar = source.charAt(i);
            if(currentChar == '/' || currentChar == '\\') {
                if(false == SlashContinuous) {
                    sb.append('/');
                }
                SlashContinuous = true;
            } else {
                sb.append(currentChar);
                SlashContinuous = false;
            }
        }
        return sb.toString();
    }

    /**
     * remove duplicated or trailing slash in slash or backslash splitting.
     * @param sources
     * @return
     *
     * <PRE>
     * src) new String[] {"", "/obroot", "SampleReports/./", "49/./../../////"}
     * dst) /obroot/SampleReports/./49/./../..
     * </PRE>
     */
    public static String joinPath(String[] sources) {
        // Starts with a slash and adds a slash before each non-empty part. It then strips trailing
        // slashes (keeping the first character) and collapses runs of slashes. Dot segments are
        // kept as they are. Example: {'a', 'b/'} builds '//a/b/', trims to '//a/b', and normalizes
        // to '/a/b'. Null or all-empty input gives '/'.
        StringBuffer sb = new StringBuffer();
        int pathCount = (null == sources) ? 0 : sources.length;

        sb.append('/');
        for(int i = 0; i < pathCount; ++i) {
            if(!isNullOrEmpty(sources[i])) {
                sb.append('/');
                sb.append(sources[i]);
            }
        }

        // remove trailing slash
        for(int i = sb.length() - 1; i > 0; --i) {
            if('/' == sb.charAt(i) || '\\' == sb.charAt(i)) {
                sb.deleteCharAt(i);
            } else {
                break;
            }
        }
        return normalizeSlashes(sb.toString());
    }

    /**
     * StringTokenizer treats delimiters as a set of characters and drops empty tokens, unlike
     * StringSplitter, so ';a;;b' with ';' gives [a, b].
     */
    public static String[] tokenize(String source, String delimiters) {
        StringTokenizer st = new StringTokenizer(source, delimiters);
        int count = st.countTokens();
        String[] ret = new String[count];
        for(int i=0; i<count; i++) {
            ret[i] = st.nextToken();
        }
        return ret;
    }

    /**
     * A non-numeric token makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static int[] tokenizeInts(String source, String delimiters) throws NumberFormatException {
        StringTokenizer st = new StringTokenizer(source, delimiters);
        int count = st.countTokens();
        int[] ret = new int[count];
        for(int i=0; i<count; i++) {
            ret[i] = Integer.parseInt(st.nextToken());
        }
        return ret;
    }

    /**
     * string. wrapped '{', '}' in prefix, suffix.
     */
    public static String stripBraces(String str) {
        // Removes one brace from each end only when both are present, so '{}' becomes an empty
        // string and '{a' is returned unchanged.
        if(str.startsWith("{") && str.endsWith("}")) {
            return str.substring(1, str.length() - 1);
        } else {
            return str;
        }
    }

    /**
     * Tests if this string ends with the specified suffix, allow ignoring case.
     *
     * @param source the characters being searched.
     * @param suffix the characters being searched for.
     * @param ignoreCase ignore case of characters
     * @return <code>true</code> if the characters of the argument ends with the specified suffix;<code>false</code> otherwise.
     */
    public static boolean regionEndsWith(String source, String suffix, boolean ignoreCase) {
        // An empty suffix matches any non-null source, because a zero-length region always
        // matches.
        if (null == source || null == suffix) {
            return false;
        }
        int sourceLength = source.length();
        int suffixLength = suffix.length();
        if (sourceLength < suffixLength) {
            return false;
        }
        return source.regionMatches(ignoreCase, sourceLength - suffixLength, suffix, 0, suffixLength);
    }

    /**
     * file suffix remove
     * <li>"videoSampleName.wmv", "wmv" -&gt; "videoSampleName"
     *
     * @param source
     * @param suffix expected suffix.
     * @return return source, if source not have an expected suffix.
     */
    public static String removeSuffix(String source, String suffix) {
        // Adds the dot if it is missing, so 'wmv' and '.wmv' behave the same, and compares
        // case-insensitively. Example: 'clip.WMV' with 'wmv' gives 'clip'.
        if (isNullOrEmpty(source) || isNullOrEmpty(suffix)) {
            throw new IllegalArgumentException("Parameter should not be null. ");
        }

        if ('.' != suffix.charAt(0)) {
            suffix = '.' + suffix;
        }

        if (regionEndsWith(source, suffix, true)) {
            return source.substring(0, source.length() - suffix.length());
        }

        return source;
    }

    /**
     * An empty or null prefix gives false, whereas String.startsWith would return true for an
     * empty prefix.
     */
    public static boolean startsWithIgnoreCase(String source, String prefix) {
        if(isNullOrEmpty(source)) {
            return false;
        }

        if(isNullOrEmpty(prefix)) {
            return false;
        }

        int sourceLen = source.length();
        int prefixLen = prefix.length();

        if(prefixLen > sourceLen) {
            return false;
        }

        for(int i=0; i<prefixLen; i++) {
            if(Character.toLowerCase(source.charAt(i)) != Character.toLowerCase(prefix.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * URL이면 URL그대로 반환한다.
     * path 전처리. 상대경로는 서버 home 경로 기준으로 생성. 이미 절대경로이면 그대로 반환.
     * @param sourcePath
     * @return
     * @throws IllegalArgumentException
     */
    public static String resolvePath(String sourcePath) throws IllegalArgumentException {
        return resolvePath(sourcePath, false);
    }

    /**
     * URL이면 URL그대로 반환한다. UNC (\\) prefix가 allowUnc=true인 경우 그대로 반환한다.
     * path 전처리. 상대경로는 서버 home 경로 기준으로 생성. 이미 절대경로이면 그대로 반환.
     * @param sourcePath
     * @param allowUnc
     * @return
     * @throws IllegalArgumentException
     */
    public static String resolvePath(String sourcePath, final boolean allowUnc) throws IllegalArgumentException {
        if(isNullOrEmpty(sourcePath)) {
            return "";
        }

        // url
        if(startsWithIgnoreCase(sourcePath, "http://") ||
           startsWithIgnoreCase(sourcePath, "https://")) {
            return sourcePath;
        }

        // UNC support
        if (allowUnc && startsWithIgnoreCase(sourcePath, "\\\\")) {
            return sourcePath;
        }

        if(startsWithIgnoreCase(sourcePath, "ozp://")) {
            String fileName = sourcePath.substring("ozp://".length());
            int semicolon = fileName.indexOf(":");
            if(semicolon >= 0) fileName = fileName.substring(0, semicolon);

            sourcePath = new StringBuilder().
                    append(ResourceManager.getInstance().getRepositoryAdapter().ROOT_PATH).
                    append("/").
                    append(fileName).toString();
        }

        sourcePath = PathNormalizer.normalize(sourcePath);

        // 이미 절대경로인 경우 아무처리 하지 않고 반환한다.
        if(System.getProperty("os.name").startsWith("Windows")) {
            // On Windows any colon, such as one after a drive letter, counts as absolute; on other
            // systems a leading slash does.
            if(sourcePath.indexOf(":") >= 0) {
                return sourcePath;
            }
        } else {
            if(sourcePath.startsWith("/")) {
                return sourcePath;
            }
        }

        String fullPathOfHome = ResourceManager.getInstance().getPathProperties().getFullPathOfHome();
        String interior_home = PathNormalizer.normalize(fullPathOfHome);

        // A bare name with no slash is appended directly to the normalized home path.
        if(sourcePath.indexOf("/") < 0) {
            return interior_home + "/" + sourcePath;
        }

        // Segments are resolved starting from the home path. Before the first named folder, '.'
        // resets the result to the normalized home and '..' moves up one level. After a named
        // folder, either one throws. Example: '../../logs' moves up twice from home, then appends
        // '/logs'.
        StringTokenizer st = new StringTokenizer(sourcePath, "/");

        boolean nextFolder = false;
        String resultPath = fullPathOfHome;
        while(st.hasMoreTokens()) {
            String token = st.nextToken();

            // current folder
            if(token.equals(".")) {
                if(nextFolder) {
                    throw new IllegalArgumentException("Relative path is not supported by '../abc/./def' path format.");
                } else {
                    resultPath = interior_home;
                }

                // up folder
            } else if(token.equals("..")) {
                if(nextFolder) {
                    throw new IllegalArgumentException("Relative path is not supported by '../abc/../def' path format.");
                } else {
                    resultPath = PathUtils.getParentPath(resultPath);
                }

                // next folder
            } else {
                nextFolder = true;
                resultPath = resultPath + "/" + token;
            }
        }

        return resultPath;
    }

    public static String expandOzpPath(String sourcePath) {
        if(startsWithIgnoreCase(sourcePath, "ozp://")) {
            String fileName = sourcePath.substring("ozp://".length());
            int semicolon = fileName.indexOf(":");
            if(semicolon >= 0) fileName = fileName.substring(0, semicolon);

            sourcePath = new StringBuilder().
                    append(ResourceManager.getInstance().getRepositoryAdapter().ROOT_PATH).
                    append("/").
                    append(fileName).toString();
        }
        return sourcePath;
    }

    /**
     * show stack trace (Exception, Error, OutOfMemoryError)
     * @param throwable
     * @return
     */
    public static String stackTraceToString(final Throwable throwable) {
        // Prints the trace into memory and decodes it with the platform default charset; null
        // input or any failure gives an empty string.
        if(throwable == null) {
            return "";
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            throwable.printStackTrace(new PrintStream(baos));
            baos.flush();
            return new String(baos.toByteArray());
        }catch(Exception e) {
            // safety return
            return "";
        }
    }

    /**
     * @param source
     * @param srcEncoding ex: "UTF-8"
     * @param tgtEncoding ex: "UTF-8"
     * @return
     */
    public static String convertEncoding(String source, String srcEncoding, String tgtEncoding) {
        // Encodes the string with srcEncoding and decodes the bytes with tgtEncoding, using the
        // platform default for whichever name is empty. Equal names return the source unchanged.
        // An unknown encoding name does not throw; an error message string is returned in place of
        // the result.
        if (source == null) return null;
        if (srcEncoding.equals(tgtEncoding)) return source;
        try {
            if(srcEncoding.equals("")) {
                return new String(source.getBytes(), tgtEncoding);
            } else if(tgtEncoding.equals("")) {
                return new String(source.getBytes(srcEncoding));
            } else {
                return new String(source.getBytes(srcEncoding), tgtEncoding);
            }
        } catch (UnsupportedEncodingException e) {
            return "Encode/Decode Error. UnsupportedEncodingException. " + e.getMessage();
        }
    }

    /**
     *
     * @param bSource
     * @param enc ex. "UTF-8"
     * @return
     */
    public static String decodeBytes(byte[] bSource, String enc) {
        // As in convertEncoding, an unknown encoding yields an error message string instead of an
        // exception.
        if ( bSource == null) return null;
        try {
            return new String(bSource, enc);
        } catch (UnsupportedEncodingException e) {
            return "Encode/Decode Error. UnsupportedEncodingException. " + e.getMessage();
        }
    }

    /**
     * str 에서 src 를 모두 찾아서 target 으로 교체합니다
     * @param str
     * @param src
     * @param target
     * @return
     */
    public static String replaceAll(String str, String src, String target) {
        // Each search resumes after the inserted target, so text inside a target that contains src
        // is not replaced again. Example: 'aa' with src 'a' and target 'ba' gives 'ba' + 'a' =
        // 'baa', then 'baba'.
        if (str == null) return str;
        if (src == null) return str;
        if (target == null) target = "";

        int start = 0;
        String rtn = str;

        start = rtn.indexOf(src);
        while (start != -1) {
            rtn = rtn.substring(0, start) + target + rtn.substring(start + src.length());
            start = rtn.indexOf(src, start + target.length());
        }

        return rtn;
    }

    /**
     * str 에서 src 를 모두 찾아서 target 으로 교체합니다
     * @param str
     * @param src
     * @param target
     * @return
     */
    public static String replaceAllLiteral(String str, String src, String target) {
        // Builds the result in one buffer pass instead of rebuilding the string for each match; a
        // null str or src throws here, unlike replaceAll.
        StringBuffer buf = new StringBuffer();
        int sIdx = 0;

        do {
            int idx = str.indexOf(src, sIdx);
            if (idx == -1) break;

            buf.append(str.substring(sIdx, idx));
            buf.append(target);
            sIdx = idx + src.length();
        } while (sIdx < str.length());

        buf.append(str.substring(sIdx, str.length()));

        return buf.toString();
    }

    /**
     * jvm thread stack info
     */
    public static String threadDump() throws Throwable {
        // Lists every live thread with its name, daemon flag, priority, id and state, followed by
        // its stack frames one per line, using CRLF line breaks. getAllStackTraces is static, so
        // invoking it with the current thread as target works. Reflection failures propagate
        // through the throws clause, and thread order follows map iteration.
        StringBuffer sb = new StringBuffer();

        // Thread methods are called through reflection.
        Thread currentThread = Thread.currentThread();
        Map threads = (Map)currentThread.getClass().getMethod("getAllStackTraces").invoke(currentThread);

        for (Thread t : (Set<Thread>) threads.keySet()) {
            String name = t.getName();
            String daemon = (t.isDaemon() ? "daemon" : "");
            int priority = t.getPriority();
            Object threadId = currentThread.getClass().getMethod("getId").invoke(t);
            Object status = currentThread.getClass().getMethod("getState").invoke(t);
            sb.append("\"" + name + "\" " + daemon + " prio=" + priority + " Thread id=" + threadId + " " +status);
            sb.append("\r\n");

            Object[] stacks = (Object[])threads.get(t);
            for(int i = 0; i < stacks.length; i++) {
                sb.append("\t" + stacks[i]);
                sb.append("\r\n");
            }
            sb.append("\r\n");
        }

        return sb.toString();
    }

    /**
     * @param cacheControl
     * @param strToken
     * @return true strToken의 캐릭터 중에 하나라도 존재하면 true, 아니면 false
     */
    public static boolean containsAny(String cacheControl, String strToken) {
        // The nested loops compare every character of strToken against every character of
        // cacheControl; an empty strToken gives false.
        final int len = cacheControl.length();
        for(int i=0; i<strToken.length(); i++) {
            char ch = strToken.charAt(i);
            for(int c=0; c<len; c++) {
                if(cacheControl.charAt(c) == ch) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * IP문자열을 parsing하여 범위를 반환한다.
     * accessIps설정에 사용되는 문자열 형식 예)192.168.10.* 또는 192.168.10.1;192.168.10.2;192.168.10.3 또는 192.168.10.1-192.168.10.254
     * @param accessIps
     * @return
     * @see ipInRange
     */
    public static long[][] parseIpRanges(String accessIps) {
        // Returns rows of {start, end}, where an end of 0 marks a single address that ipInRange
        // matches exactly. With semicolons, each token is parsed on its own and bad tokens are
        // skipped; without them, a bad entry yields an empty array. A dash separates a start
        // address from an end that may finish with '*'. Example: '10.0.0.*' gives {167772160,
        // 167772415}.
        if(isNullOrEmpty(accessIps)) accessIps = "";
        long[][] ret = null;
        ArrayList tList = new ArrayList();
        if(accessIps.indexOf(";") >= 0) {
            String[] tokens = tokenize(accessIps, ";");
            for(int i=0; i<tokens.length; i++) {
                try {
                    int index = tokens[i].indexOf("-");
                    if(index > 0) {
                        String start = tokens[i].substring(0, index);
                        String end = tokens[i].substring(index+1);

                        tList.add(new long[] {ipToLong(start), parseIpUpperBound(end)});

                    } else {
                        long[] range = parseIpRange(tokens[i]);
                        tList.add(new long[] {range[0], range[1]});
                    }
                } catch(Exception e) {
                    // nothing to do
                }
            }
            // Copies the collected rows into an array sized to hold only the tokens that parsed.
            ret = new long[tList.size()][2];
            tList.toArray(ret);

        } else if(isNullOrEmpty(accessIps)) {
            ret = new long[0][0];

        } else {
            try {
                ret = new long[1][2];

                int index = accessIps.indexOf("-");
                if(index > 0) {
                    String start = accessIps.substring(0, index);
                    String end = accessIps.substring(index+1);
                    ret[0][0] = ipToLong(start);
                    ret[0][1] = parseIpUpperBound(end);

                } else {
                    long[] range = parseIpRange(accessIps);
                    ret[0][0] = range[0];
                    ret[0][1] = range[1];
                }
            } catch(Exception e) {
                ret = new long[0][0];
            }
        }
        return ret;
    }

    public static long[] parseIpRange(String accessIps) {
        String maxIp = "";
        long[] range = new long[2];
        if(accessIps.endsWith("*")) {
            maxIp = accessIps.substring(0, accessIps.lastIndexOf("*")) + "0";
            range[0] = ipToLong(maxIp);

            maxIp = accessIps.substring(0, accessIps.lastIndexOf(".")) + ".255";
            range[1] = ipToLong(maxIp);

        } else {
            range[0] = ipToLong(accessIps);
            // An end of 0 marks a single address for ipInRange.
            range[1] = 0;
        }
        return range;
    }

    public static long parseIpUpperBound(String end) {
        String maxIp = "";
        if(end.endsWith("*")) {
            maxIp = end.substring(0, end.lastIndexOf(".")) + ".255";
            return ipToLong(maxIp);
        } else {
            return ipToLong(end);
        }
    }

    public static long ipToLong(String sip) {
        String[] tokens = tokenize(sip, ".");
        long ip = 0;
        for(int i=0; i<tokens.length; i++) {
            ip += Integer.parseInt(tokens[i]) % 256 * Math.pow(256, 3-i);
        }
        return ip;
    }

    public static boolean ipInRange(long ipStart, long ipEnd, String checkIP) {
        long ip = ipToLong(checkIP);

        // single ip
        if(ipEnd == 0) {
            if(ipStart == ip) {
                return true;
            } else {
                return false;
            }

            // range
        } else {
            if(ipStart <= ip && ipEnd >= ip) {
                return true;
            } else {
                return false;
            }
        }
    }
}
