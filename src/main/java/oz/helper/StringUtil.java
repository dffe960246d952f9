package oz.helper;

import oz.util.StringSplitter;
import oz.util.UrlEncoder;

/**
 * String helpers of the data stores that read a URL (OZHTTPStatement, OZXMLExDataStore).
 */
public class StringUtil {

    /**
     * Encodes the names and values of a URL's query as the user data stores do, and keeps the
     * rest: "http://h/a?x=k m" gives "http://h/a?x=k+m".
     */
    public static String urlEncode(String url) {
        int q = url.indexOf('?');
        // Without a '?' there is no query, and the URL comes back unchanged.
        if (q < 0)
            return url;
        StringBuffer sb = new StringBuffer(url.substring(0, q + 1));
        String[] pairs = StringSplitter.split(url.substring(q + 1), "&");
        for (int i = 0; i < pairs.length; i++) {
            int e = pairs[i].indexOf('=');
            // A pair without '=' is encoded whole. Only the first '=' splits the pair, so in
            // "x=a=b" the value is "a=b".
            sb.append(i > 0 ? "&" : "").append(e < 0 ? UrlEncoder.encode(pairs[i])
                    : UrlEncoder.encode(pairs[i].substring(0, e)) + "=" + UrlEncoder.encode(pairs[i].substring(e + 1)));
        }
        return sb.toString();
    }
}
