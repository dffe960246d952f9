/*
 * Stand-in for the ClearQuest client library (com.rational.clearquest.cqjni), which no registry
 * serves: only the members the project calls. It queries a small store of its own: a directory
 * (system property cqjni.store, default ./cqstore) with one folder per schema and database, and in
 * it one CSV file per record type (Entity.csv: a header "name:TYPE,..." with TYPE CHAR,
 * LONGVARCHAR, INT or DATE, then the records), users.properties (user=password) and stored
 * queries and charts (workspace/NAME.query: entity=, fields=a,b, sort=a:asc).
 */
package com.rational.clearquest.cqjni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records a query finds, read after Execute() with MoveNext() (1 while on a record).
 * Column types: 1 short text, 2 long text, 4 integer, 5 date.
 */
public class CQResultSet {

    private final File database;
    private final CQQueryDef def;
    private int maxRows = 0;
    private String[] labels = null;
    private int[] types = null;
    private List<String[]> rows = null;
    private int current = -1;

    CQResultSet(File database, CQQueryDef def) {
        this.database = database;
        this.def = def;
    }

    /** At most that many records, 0 for all. */
    public void SetMaxResultSetRows(int rows) {
        this.maxRows = rows;
    }

    public void Execute() throws CQException {
        File file = new File(database, def.entity + ".csv");
        if (!file.isFile())
            throw new CQException("No record type '" + def.entity + "'");
        List<String[]> lines = new ArrayList<String[]>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().length() > 0)
                    lines.add(split(line));
            }
        } catch (IOException e) {
            throw new CQException("Can't read " + file + ": " + e.getMessage());
        }
        if (lines.isEmpty())
            throw new CQException(file + " has no header");
        String[] header = lines.remove(0);
        String[] names = new String[header.length];
        Map<String, String> typeOf = new HashMap<String, String>();
        Map<String, Integer> indexOf = new HashMap<String, Integer>();
        for (int i = 0; i < header.length; i++) {
            String[] nt = header[i].split(":");
            names[i] = nt[0].trim();
            typeOf.put(names[i].toUpperCase(), nt.length > 1 ? nt[1].trim().toUpperCase() : "CHAR");
            indexOf.put(names[i].toUpperCase(), Integer.valueOf(i));
        }
        List<String> shown = new ArrayList<String>();
        for (CQQueryFieldDef f : def.fields.items) {
            if (f.shown)
                shown.add(f.name);
        }
        if (shown.isEmpty()) {
            for (String n : names)
                shown.add(n);
        }
        labels = new String[shown.size()];
        types = new int[shown.size()];
        int[] at = new int[shown.size()];
        for (int i = 0; i < labels.length; i++) {
            Integer idx = indexOf.get(shown.get(i).toUpperCase());
            if (idx == null)
                throw new CQException("No field '" + shown.get(i) + "' in '" + def.entity + "'");
            at[i] = idx.intValue();
            labels[i] = names[at[i]];
            String t = typeOf.get(labels[i].toUpperCase());
            types[i] = t.equals("LONGVARCHAR") ? 2 : t.equals("INT") ? 4 : t.equals("DATE") ? 5 : 1;
        }
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        for (String[] line : lines) {
            Map<String, String> rec = new LinkedHashMap<String, String>();
            for (int i = 0; i < names.length; i++)
                rec.put(names[i].toUpperCase(), i < line.length ? line[i] : "");
            if (def.filter == null || def.filter.accept(rec, typeOf))
                records.add(rec);
        }
        final List<CQQueryFieldDef> keys = sortKeys(def);
        final CQException[] failure = new CQException[1];
        records.sort((a, b) -> {
            for (CQQueryFieldDef k : keys) {
                String n = k.name.toUpperCase();
                try {
                    int c = CQQueryFilterNode.order(a.getOrDefault(n, ""), b.getOrDefault(n, ""), typeOf.get(n));
                    if (c != 0)
                        return k.sortType == CQQueryFieldDef.SORT_DESC ? -c : c;
                } catch (CQException e) {
                    failure[0] = e;
                }
            }
            return 0;
        });
        if (failure[0] != null)
            throw failure[0];
        rows = new ArrayList<String[]>();
        for (Map<String, String> rec : records) {
            if (maxRows > 0 && rows.size() >= maxRows)
                break;
            String[] row = new String[labels.length];
            for (int i = 0; i < labels.length; i++)
                row[i] = rec.get(labels[i].toUpperCase());
            rows.add(row);
        }
        current = -1;
    }

    /** The sort fields of a query, in their sort order. */
    static List<CQQueryFieldDef> sortKeys(CQQueryDef def) {
        List<CQQueryFieldDef> keys = new ArrayList<CQQueryFieldDef>();
        for (CQQueryFieldDef f : def.fields.items) {
            if (f.sortOrder >= 0)
                keys.add(f);
        }
        keys.sort((a, b) -> Integer.compare(a.sortOrder, b.sortOrder));
        return keys;
    }

    private void executed() throws CQException {
        if (rows == null)
            throw new CQException("The query is not executed");
    }

    /** 1 when it moved on to a record, 2 past the last one. */
    public int MoveNext() throws CQException {
        executed();
        if (current + 1 < rows.size()) {
            current++;
            return 1;
        }
        current = rows.size();
        return 2;
    }

    public long GetNumberOfColumns() throws CQException {
        executed();
        return labels.length;
    }

    /** Name of a column, from 1. */
    public String GetColumnLabel(int column) throws CQException {
        executed();
        check(column);
        return labels[column - 1];
    }

    public long GetColumnType(int column) throws CQException {
        executed();
        check(column);
        return types[column - 1];
    }

    public String GetColumnValue(int column) throws CQException {
        executed();
        check(column);
        if (current < 0 || current >= rows.size())
            throw new CQException("No current record");
        return rows.get(current)[column - 1];
    }

    private void check(int column) throws CQException {
        if (column < 1 || column > labels.length)
            throw new CQException("No column " + column);
    }

    /** Fields separated by commas; a field in double quotes may hold commas and "" for a quote. */
    private static String[] split(String line) {
        List<String> out = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    sb.append('"');
                    i++;
                } else if (ch == '"') {
                    quoted = false;
                } else {
                    sb.append(ch);
                }
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',') {
                out.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        out.add(sb.toString());
        return out.toArray(new String[0]);
    }
}
