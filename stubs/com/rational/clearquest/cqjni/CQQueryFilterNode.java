/*
 * Stand-in for the ClearQuest client library (com.rational.clearquest.cqjni), which no registry
 * serves: only the members the project calls. It queries a small store of its own: a directory
 * (system property cqjni.store, default ./cqstore) with one folder per schema and database, and in
 * it one CSV file per record type (Entity.csv: a header "name:TYPE,..." with TYPE CHAR,
 * LONGVARCHAR, INT or DATE, then the records), users.properties (user=password) and stored
 * queries and charts (workspace/NAME.query: entity=, fields=a,b, sort=a:asc).
 */
package com.rational.clearquest.cqjni;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A node of a query's filter: its children (conditions on fields and nested nodes) joined by
 * AND (1) or OR (2). A condition compares a field with values: 1 equal, 2 not equal, 3 less,
 * 4 less or equal, 5 greater, 6 greater or equal, 7 contains, 8 does not contain, 9 between,
 * 10 not between, 11 is empty, 12 is not empty, 13 one of, 14 none of.
 */
public class CQQueryFilterNode {

    private final int operator;
    private final List<Object> children = new ArrayList<Object>();

    CQQueryFilterNode(int operator) throws CQException {
        if (operator != 1 && operator != 2)
            throw new CQException("Unknown boolean operator " + operator);
        this.operator = operator;
    }

    public void BuildFilter(String field, int comparison, String[] values) throws CQException {
        if (comparison < 1 || comparison > 14)
            throw new CQException("Unknown comparison " + comparison);
        children.add(new Object[] { field, Integer.valueOf(comparison), values == null ? new String[0] : values });
    }

    public CQQueryFilterNode BuildFilterOperator(int operator) throws CQException {
        CQQueryFilterNode node = new CQQueryFilterNode(operator);
        children.add(node);
        return node;
    }

    boolean isEmpty() {
        return children.isEmpty();
    }

    /** Whether a record (values by upper-case field name) passes. */
    boolean accept(Map<String, String> record, Map<String, String> types) throws CQException {
        if (children.isEmpty())
            return true;
        for (Object child : children) {
            boolean ok;
            if (child instanceof CQQueryFilterNode) {
                ok = ((CQQueryFilterNode) child).accept(record, types);
            } else {
                Object[] c = (Object[]) child;
                String field = ((String) c[0]).toUpperCase();
                if (!record.containsKey(field))
                    throw new CQException("No field '" + c[0] + "'");
                ok = compare(record.get(field), ((Integer) c[1]).intValue(), (String[]) c[2], types.get(field));
            }
            if (operator == 1 && !ok)
                return false;
            if (operator == 2 && ok)
                return true;
        }
        return operator == 1;
    }

    private static boolean compare(String value, int op, String[] values, String type) throws CQException {
        String first = values.length > 0 ? values[0] : "";
        switch (op) {
        case 1: return order(value, first, type) == 0;
        case 2: return order(value, first, type) != 0;
        case 3: return order(value, first, type) < 0;
        case 4: return order(value, first, type) <= 0;
        case 5: return order(value, first, type) > 0;
        case 6: return order(value, first, type) >= 0;
        case 7: return value.toLowerCase().contains(first.toLowerCase());
        case 8: return !value.toLowerCase().contains(first.toLowerCase());
        case 9:
        case 10: {
            if (values.length < 2)
                throw new CQException("Between needs two values");
            boolean in = order(value, values[0], type) >= 0 && order(value, values[1], type) <= 0;
            return op == 9 ? in : !in;
        }
        case 11: return value.length() == 0;
        case 12: return value.length() > 0;
        default: {
            boolean found = false;
            for (String v : values) {
                if (order(value, v, type) == 0)
                    found = true;
            }
            return op == 13 ? found : !found;
        }
        }
    }

    /** Compares as numbers for INT fields, as text otherwise (dates are yyyy-mm-dd...). */
    static int order(String a, String b, String type) throws CQException {
        if ("INT".equals(type)) {
            try {
                long x = a.length() == 0 ? Long.MIN_VALUE : Long.parseLong(a.trim());
                long y = b.length() == 0 ? Long.MIN_VALUE : Long.parseLong(b.trim());
                return Long.compare(x, y);
            } catch (NumberFormatException e) {
                throw new CQException("Not a number: " + e.getMessage());
            }
        }
        return a.compareTo(b);
    }

    String toSQL() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < children.size(); i++) {
            if (i > 0)
                sb.append(operator == 1 ? " AND " : " OR ");
            Object child = children.get(i);
            if (child instanceof CQQueryFilterNode) {
                sb.append(((CQQueryFilterNode) child).toSQL());
            } else {
                Object[] c = (Object[]) child;
                String[] ops = { "=", "<>", "<", "<=", ">", ">=", "LIKE", "NOT LIKE", "BETWEEN", "NOT BETWEEN",
                    "IS NULL", "IS NOT NULL", "IN", "NOT IN" };
                sb.append(c[0]).append(' ').append(ops[((Integer) c[1]).intValue() - 1]);
                String[] vs = (String[]) c[2];
                if (vs.length > 0)
                    sb.append(" '").append(String.join("', '", vs)).append('\'');
            }
        }
        return sb.append(')').toString();
    }
}
