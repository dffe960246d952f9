/*
 * Stand-in for the ClearQuest client library (com.rational.clearquest.cqjni), which no registry
 * serves: only the members the project calls. It queries a small store of its own: a directory
 * (system property cqjni.store, default ./cqstore) with one folder per schema and database, and in
 * it one CSV file per record type (Entity.csv: a header "name:TYPE,..." with TYPE CHAR,
 * LONGVARCHAR, INT or DATE, then the records), users.properties (user=password) and stored
 * queries and charts (workspace/NAME.query: entity=, fields=a,b, sort=a:asc).
 */
package com.rational.clearquest.cqjni;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A query on one record type: its shown and sorted fields and its filter. */
public class CQQueryDef {

    final String entity;
    final CQQueryFieldDefs fields = new CQQueryFieldDefs();
    CQQueryFilterNode filter = null;

    CQQueryDef(String entity) {
        this.entity = entity;
    }

    public String GetPrimaryEntityDefName() {
        return entity;
    }

    public CQQueryFieldDef BuildQueryFieldDef(String name) {
        CQQueryFieldDef f = fields.ItemByName(name);
        if (f == null) {
            f = new CQQueryFieldDef(name);
            fields.items.add(f);
        }
        return f;
    }

    public CQQueryFieldDefs GetQueryFieldDefs() {
        return fields;
    }

    /** Sets the root of the filter, with its boolean operator. */
    public CQQueryFilterNode BuildFilterOperator(int operator) throws CQException {
        filter = new CQQueryFilterNode(operator);
        return filter;
    }

    /** Sets the root of the filter (of a stored query or chart). */
    public CQQueryFilterNode CreateTopNode(int operator) throws CQException {
        return BuildFilterOperator(operator);
    }

    /** The query as SQL text. */
    public String GetSQL() {
        StringBuilder cols = new StringBuilder();
        StringBuilder sort = new StringBuilder();
        for (CQQueryFieldDef f : fields.items) {
            if (f.shown)
                cols.append(cols.length() > 0 ? ", " : "").append(f.name);
        }
        for (CQQueryFieldDef f : CQResultSet.sortKeys(this))
            sort.append(sort.length() > 0 ? ", " : "").append(f.name).append(f.sortType == CQQueryFieldDef.SORT_DESC ? " DESC" : "");
        return "SELECT " + (cols.length() > 0 ? cols : "*") + " FROM " + entity
            + (filter != null && !filter.isEmpty() ? " WHERE " + filter.toSQL() : "")
            + (sort.length() > 0 ? " ORDER BY " + sort : "");
    }

    private static final Pattern SQL = Pattern.compile(
        "\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?(?:\\s+ORDER\\s+BY\\s+(.+?))?\\s*;?\\s*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern CONDITION = Pattern.compile(
        "\\s*(\\w+)\\s*(=|<>|!=|<=|>=|<|>)\\s*(?:'([^']*)'|(\\S+))\\s*");

    /** Reads "SELECT a,b|* FROM Entity [WHERE f op v [AND ...]] [ORDER BY f [DESC], ...]". */
    static CQQueryDef parse(String sql) throws CQException {
        Matcher m = SQL.matcher(sql == null ? "" : sql);
        if (!m.matches())
            throw new CQException("Can't read the query: " + sql);
        CQQueryDef def = new CQQueryDef(m.group(2));
        if (!m.group(1).trim().equals("*")) {
            for (String c : m.group(1).split(","))
                def.BuildQueryFieldDef(c.trim()).SetIsShown(true);
        }
        if (m.group(3) != null) {
            CQQueryFilterNode root = def.BuildFilterOperator(1);
            for (String cond : m.group(3).split("(?i)\\s+AND\\s+")) {
                Matcher c = CONDITION.matcher(cond);
                if (!c.matches())
                    throw new CQException("Can't read the condition: " + cond);
                String op = c.group(2);
                int code = op.equals("=") ? 1 : op.equals("<>") || op.equals("!=") ? 2 : op.equals("<") ? 3
                    : op.equals("<=") ? 4 : op.equals(">") ? 5 : 6;
                root.BuildFilter(c.group(1), code, new String[] { c.group(3) != null ? c.group(3) : c.group(4) });
            }
        }
        if (m.group(4) != null) {
            int order = 0;
            for (String s : m.group(4).split(",")) {
                String[] p = s.trim().split("\\s+");
                CQQueryFieldDef f = def.BuildQueryFieldDef(p[0]);
                f.SetSortOrder(order++);
                f.SetSortType(p.length > 1 && p[1].equalsIgnoreCase("DESC") ? CQQueryFieldDef.SORT_DESC : CQQueryFieldDef.SORT_ASC);
            }
        }
        return def;
    }
}
