/*
 * Stand-in for the ClearQuest client library (com.rational.clearquest.cqjni), which no registry
 * serves: only the members the project calls. It queries a small store of its own: a directory
 * (system property cqjni.store, default ./cqstore) with one folder per schema and database, and in
 * it one CSV file per record type (Entity.csv: a header "name:TYPE,..." with TYPE CHAR,
 * LONGVARCHAR, INT or DATE, then the records), users.properties (user=password) and stored
 * queries and charts (workspace/NAME.query: entity=, fields=a,b, sort=a:asc).
 */
package com.rational.clearquest.cqjni;

/** A failure of a ClearQuest call. */
public class CQException extends Exception {

    public CQException(String message) {
        super(message);
    }
}
