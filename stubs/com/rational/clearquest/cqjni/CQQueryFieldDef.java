/*
 * Stand-in for the ClearQuest client library (com.rational.clearquest.cqjni), which no registry
 * serves: only the members the project calls. It queries a small store of its own: a directory
 * (system property cqjni.store, default ./cqstore) with one folder per schema and database, and in
 * it one CSV file per record type (Entity.csv: a header "name:TYPE,..." with TYPE CHAR,
 * LONGVARCHAR, INT or DATE, then the records), users.properties (user=password) and stored
 * queries and charts (workspace/NAME.query: entity=, fields=a,b, sort=a:asc).
 */
package com.rational.clearquest.cqjni;

/** A field of a query: shown as a column and/or sorted on. */
public class CQQueryFieldDef {

    static final int SORT_ASC = 1;
    static final int SORT_DESC = 2;

    final String name;
    boolean shown = false;
    int sortOrder = -1;
    int sortType = SORT_ASC;

    CQQueryFieldDef(String name) {
        this.name = name;
    }

    public void SetIsShown(boolean shown) {
        this.shown = shown;
    }

    /** Position among the sort keys, 0 first. */
    public void SetSortOrder(int order) {
        this.sortOrder = order;
    }

    /** 1 ascending, 2 descending. */
    public void SetSortType(int type) {
        this.sortType = type;
    }
}
