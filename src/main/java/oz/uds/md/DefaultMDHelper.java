/*
 * Parses a level-tagged command, gets raw data from a RawDataSource or reuses cached data, and has
 * a subclass wrap that data as a ResultSet, so that a series of commands can build a master-detail
 * chain of result sets. A command is written as "lev/len,field,...@", then an optional
 * "key=value,...@" section (required above level 1), then the data command. tokenCommand must run
 * before tokenCondition, because tokenCondition checks lev. The fields lev, useField and condition
 * hold the state of a single call. The rs array (one slot per level) and rawData persist across
 * calls until close(). Level 1 allocates rs with size len, and each deeper level receives the
 * result in rs[lev-2] as its parent.
 */
package oz.uds.md;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.uds.OZUserDataStoreException;
import java.util.Properties;
import oz.uds.basic.RawDataSource;

public abstract class DefaultMDHelper {
    /**
     * Log destination; log and print lock on it so that one line's output is not split by other
     * threads.
     */
    protected PrintStream ps;

    protected boolean log = false;

    /**
     * Writes one line only when logging is on; ps must be non-null in that case.
     */
    protected final void log(String str) {
        if (!log) {
            return;
        }
        synchronized (ps) {
            ps.println(str);
        }
    }

    protected final void print(int[] s) {
        if (s == null) {
            return;
        }
        if (!log) {
            return;
        }
        synchronized (ps) {
            for (int i = 0; i < s.length; i++) {
                ps.print(s[i] + " ");
            }
            ps.println("");
        }
    }

    protected final void print(String[] s) {
        if (s == null) {
            return;
        }
        if (!log) {
            return;
        }
        synchronized (ps) {
            for (int i = 0; i < s.length; i++) {
                ps.print(s[i] + " ");
            }
            ps.println("");
        }
    }

    /**
     * Locks row by row through print(String[]), so other threads may write between rows but never
     * inside a row.
     */
    protected final void print(String[][] s) {
        if (s == null) {
            return;
        }
        if (!log) {
            return;
        }

        for (int i = 0; i < s.length; i++) {
            print(s[i]);
        }
    }

    /**
     * Result sets indexed by level minus one; slot lev-2 supplies the parent for level lev.
     */
    protected ResultSet[] rs;

    /**
     * -1 until a command is parsed; afterwards holds the number before '/'.
     */
    protected int lev = -1;

    /**
     * Column names listed after lev/len in the current command, possibly rewritten by
     * reFindUseField; cleared after each call.
     */
    protected String[] useField;

    /**
     * Pairs from the command's condition section, or null when the command had none.
     */
    protected Properties condition;

    /**
     * Data fetched for an earlier command, kept for child levels and, when reUse is true, for
     * later level-1 commands as well.
     */
    protected Object rawData;

    protected boolean reUse;

    public DefaultMDHelper(boolean log, PrintStream ps, boolean reUse) {
        this.log = log;
        this.ps = ps;
        this.reUse = reUse;
    }

    /**
     * Builds the result set for one level; parent is rs[lev-2] or null, and every argument except
     * useField is null when a child level has no data to show.
     */
    protected abstract ResultSet getResultSet(Object rawData, ResultSet rs,
        String[] useField, Properties condition);

    /**
     * Example: "1/2,A,B@select a,b from t" sets lev 1, allocates rs of length 2, sets useField to
     * {A,B} with no condition, fetches the query and stores the result in rs[0]. A following
     * "2/2,C@A=1@" leaves the data command empty, so it reuses rawData, takes rs[0] as parent and
     * stores its result in rs[1].
     */
    public ResultSet getResultSet(String com, RawDataSource rds)
        throws OZUserDataStoreException {
        if (log) {
            log("===========================================================================");
            log("Start");
            log("===========================================================================");
        }

        com = com.trim();
        String command = null;
        if (log) {
            log("Origin Command : " + com);
        }

        try {
            command = tokenCommand(com);
            command = tokenCondition(command);
            if (log) {
                log("###############");
            }
            if (log) {
                log("lev : " + lev);
            }
            if (log) {
                log("###############");
            }
        } catch (Exception e) {
            throw new OZUserDataStoreException("[UDS]command invalidate : "
                + e.getMessage());
        }
        // Null means a parse step rejected the format: no '@', a bad or non-positive lev or len,
        // no field names, or a level above 1 with no condition section.
        if (command == null) {
            throw new OZUserDataStoreException("[UDS]command invalidate");
        }

        ResultSet parent = null;
        if (lev > 1) {
            // A child level that has its own data command fetches fresh data and gets no parent.
            if (rawData == null && command.trim().length() > 0) {
                rawData = rds.getRawData(command);
            } else if (rawData == null) {
                if (log) {
                    log("===========================================================================");
                    log("End");
                    log("===========================================================================");
                }
                return getResultSet(null, null, useField, null);
            } else {
                // The child shares the cached raw data, and its parent is the result stored one
                // level up.
                parent = rs[lev - 2];
            }
        } else {
            // Level 1 fetches when nothing is cached, and it fetches again on every call unless
            // reUse is set.
            if (rawData == null) {
                rawData = rds.getRawData(command);
            } else if (!reUse) {
                rawData = rds.getRawData(command);
            }
        }

        // Runs after rawData is set, so that a subclass can expand useField from the data's
        // columns.
        reFindUseField();
        // lev must not exceed the len given when rs was allocated, or this store throws
        // ArrayIndexOutOfBoundsException.
        rs[lev - 1] = getResultSet(rawData, parent, useField, condition);

        if (log) {
            log("#### useField ####");
            print(useField);
            log("##################");
        }

        // Clears the per-command state; rs and rawData remain for child levels.
        useField = null;
        condition = null;
        if (log) {
            log("===========================================================================");
        }
        if (log) {
            log("End");
        }
        if (log) {
            log("===========================================================================");
        }

        return rs[lev - 1];
    }

    protected void reFindUseField() {
        return;
    }

    /**
     * Clears only the per-command fields; stored results and raw data last until close().
     */
    public void freeResultSet(ResultSet rs) {
        useField = null;
        condition = null;
    }

    /**
     * After this call, a level above 1 allocates a new rs array; with rawData null, it either
     * fetches from its own command or returns an empty result.
     */
    public void close() {
        rs = null;
        lev = -1;
        rawData = null;
    }

    /**
     * Splits the command at the first '@'. The head must be "lev/len" followed by at least one
     * comma-separated field, and the tail is returned for tokenCondition. Returns null on any
     * format error.
     */
    protected String tokenCommand(String command) throws Exception {
        if (log) {
            log("###############");
        }
        if (log) {
            log("Command : " + command);
        }
        if (log) {
            log("###############");
        }

        int inx = command.indexOf("@");
        if (inx < 0) {
            return null;
        }

        String s1 = command.substring(0, inx);
        String s2 = command.substring(inx + 1);

        StringTokenizer st = new StringTokenizer(s1, ",");
        if (!st.hasMoreTokens()) {
            return null;
        }
        String str = st.nextToken();

        inx = str.indexOf("/");
        if (inx < 0) {
            return null;
        }

        try {
            // lev is assigned before it is checked, so a rejected command still leaves the parsed
            // number in the field.
            lev = (Integer.valueOf(str.substring(0, inx))).intValue();
            if (lev < 1) {
                return null;
            }

            int len = (Integer.valueOf(str.substring(inx + 1))).intValue();
            if (len < 1) {
                return null;
            }

            // Level 1 always starts a new array, dropping the results of any earlier chain; a
            // deeper level keeps the existing array and uses its own len only when no array
            // exists.
            if (lev == 1) {
                rs = new ResultSet[len];
            } else if (rs == null) {
                rs = new ResultSet[len];
            }
        } catch (NumberFormatException e) {
            return null;
        }

        Vector vc = new Vector();

        while (st.hasMoreElements()) {
            vc.addElement((String) st.nextElement());
        }

        if (vc.size() < 1) {
            return null;
        }

        useField = new String[vc.size()];
        vc.copyInto(useField);

        return s2;
    }

    /**
     * Without '@', the whole text is the data command, which is allowed only at level 1. Otherwise
     * the part before the first '@' is read as comma-separated key=value pairs, and the rest is
     * returned as the data command.
     */
    protected String tokenCondition(String command) throws Exception {
        if (command == null) {
            return null;
        }

        int inx = command.indexOf("@");
        if (inx < 0) {
            if (lev == 1) {
                condition = null;
                return command;
            } else {
                return null;
            }
        }

        String s1 = command.substring(0, inx);
        String s2 = command.substring(inx + 1);

        StringTokenizer st = new StringTokenizer(s1, ",");
        String str;

        condition = new Properties();
        if (log) {
            log("###############");
        }
        while (st.hasMoreTokens()) {
            String key = null;
            String value = null;
            str = st.nextToken();
            // A pair without '=' gets an empty value. "KEY!=v" is stored under the key "KEY!",
            // which MDResultSet reads as a not-equal test. A later duplicate key overwrites an
            // earlier one.
            StringTokenizer st2 = new StringTokenizer(str, "=");
            if (st2.hasMoreTokens()) {
                key = st2.nextToken();
            }
            if (st2.hasMoreTokens()) {
                value = st2.nextToken();
            } else {
                value = "";
            }
            if (key == null || value == null) {
                continue;
            }

            condition.setProperty(key, value);
            if (log) {
                log("조건 : " + key + "=" + value);
            }
        }
        if (log) {
            log("###############");
        }

        return s2;
    }

    /**
     * Replaces useField with the entries of arr that are not already in it, keeping arr's order;
     * for example, useField {B} with arr {A,B,C} gives {A,C}.
     */
    protected void changeUseField(String[] arr) {
        Vector vc = new Vector();

        for (int i = 0; i < arr.length; i++) {
            if (!checkUseField(arr[i])) {
                vc.addElement(arr[i]);
            }
        }

        useField = new String[vc.size()];
        vc.copyInto(useField);
    }

    /**
     * Linear search of useField, which must be non-null; a null argument never matches.
     */
    protected boolean checkUseField(String data) {
        if (data == null) {
            return false;
        }

        for (int i = 0; i < useField.length; i++) {
            if (data.equals(useField[i])) {
                return true;
            }
        }

        return false;
    }
}
