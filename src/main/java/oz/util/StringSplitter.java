/*
 * Splits strings on a literal delimiter (not a regular expression) and joins arrays back together.
 * Empty fields are kept, so a leading or trailing delimiter yields an empty first or last element.
 * A one-character delimiter is routed to the char-based overload.
 */
package oz.util;

import java.util.ArrayList;

/**
 * 문자열 분리 유틸리티.
 *
 * <PRE>
 * ex)
 * ("1;2;3;", ";")        -&gt; [1][2][3][]
 * ("111;222;333;", ";")  -&gt; [111][222][333][]
 * ("1;2;3", ";")         -&gt; [1][2][3]
 * ("111;222;333", ";")   -&gt; [111][222][333]
 * ("aaaz1aaaz2aaaz3", "aaaz")  -&gt; [][1][2][3]
 * </PRE>
 */

public class StringSplitter{
    /**
     * A null source or an empty delimiter gives an empty array. An empty source gives one empty
     * element here, but the single-character path returns an empty array for it. Example: ('a::b',
     * '::') finds '::' at 1, adds 'a', moves i to 3, then adds the tail 'b'.
     */
    public static String[] split(String source, String delimiters) {
        if(source == null) return new String[] {};
        if(delimiters.length() < 1) {
            return new String[] {};

        } else if(delimiters.length() < 2) {
            return split(delimiters.charAt(0), source);
        }

        ArrayList result = new ArrayList();

        if(source.length() < 1) {
            // [0] ==> ""
            return new String[] {""};
        }

        int i=0;
        int j=0;
        j = source.indexOf(delimiters, i);
        while(j > -1) {
            result.add(source.substring(i, j));
            i = j + delimiters.length();
            j = source.indexOf(delimiters, i);
        }
        // The tail after the last delimiter is always added, and it is empty when the source ends
        // with a delimiter.
        if(i <= source.length()) result.add(source.substring(i, source.length()));

        return (String[]) result.toArray(new String[] {});
    }

    /**
     * Takes the delimiter as an int character code for String.indexOf(int); an empty source gives
     * an empty array.
     */
    public static String[] split(int delimiter, String source) {
        ArrayList result = new ArrayList();

        if(source.length() < 1) {
            return new String[] {};
        }

        int i=0;
        int j=0;

        j = source.indexOf(delimiter, i);
        while(j > -1) {
            result.add(source.substring(i, j));
            i = j + 1;
            j = source.indexOf(delimiter, i);
        }
        if(i <= source.length()) result.add(source.substring(i, source.length()));

        return (String[]) result.toArray(new String[] {});
    }

    /**
     * An empty array gives an empty string; the delimiter goes only between elements.
     */
    public static String join(String delimiter, String[] souce) {
        StringBuffer result = new StringBuffer();
        int last = souce.length - 1;
        for(int i = 0; i < last; ++i) {
            result.append(souce[i]);
            result.append(delimiter);
        }
        if(last >= 0) {
            result.append(souce[last]);
        }
        return result.toString();
    }
}
