/*
 * Replaces every non-overlapping occurrence of a search string with a replacement and pushes the
 * result. execute pops the three string arguments in reverse order. replaceAll walks the source
 * left to right, uses indexOfChars to find each next match from the current position, and copies
 * the text between matches.
 */
package oz.script.builtin;

public class StrReplace extends Expression {

    public StrReplace(Environment2 env, int count) {
        super(env, count);
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        getChild(1).execute();
        getChild(2).execute();

        // get arugments
        Object rep = parser.stack.pop();
        Object key = parser.stack.pop();
        Object str = parser.stack.pop();

        if (str instanceof String && key instanceof String && rep instanceof String) {

            String in = (String)str;
            String target = (String)key;
            String replace = (String)rep;

            String ret = replaceAll(in, target, replace);
            parser.stack.push(ret);

        } else {

            throw new ScriptException(
                    this.line,
                    column,
                    2,
                    parser.sourceName + ":strreplace: arquments type must be string: ",
                    str,
                    key,
                    rep
            );
        }
    }

    /**
     * Plain search for target in str starting at start, returning the first match index or -1;
     * when target is longer than what remains, the loop body never runs.
     */
    static int indexOfChars(char str[], char target[], int start) {

        cont:
        for (int i = start; i <= str.length - target.length; i++) {

            for (int j = 0; j < target.length; j ++) {
                if (str[i + j] != target[j]) {
                    continue cont;
                }
            }
            return(i);
        }
        return (-1);
    }

    public static String replaceAll(String source, String target, String replace) {

        // An empty target would match at every position without advancing i, so the source is
        // returned unchanged.
        if (target.length() == 0) {
            return source;
        }
        char src[] = source.toCharArray();
        String ret = "";
        StringBuffer sb = new StringBuffer();
        char t[] = target.toCharArray();
        int r = 0;
        int i = 0;

        while((r = indexOfChars(src, t, i)) >= 0) {

            sb.append(new String(src, i, r - i));
            sb.append(replace);
            // Resumes after the match, so matches never overlap: "aaa" with "aa" replaced by "X"
            // gives "Xa".
            i = r + t.length;
        }

        if (r < 0) {
            int n = 0;
        }
        // Appends the tail after the last match, so "a-b-c" with "-" replaced by "+" gives
        // "a+b+c".
        sb.append(new String(src, i, src.length - i));

        ret = new String(sb.toString());

        return(ret);
    }
}
