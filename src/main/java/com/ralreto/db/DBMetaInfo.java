/*
 * Holds database metadata gathered by a vendor handler: a map from schema name to that schema's
 * table entries, the current schema, a cross-reference flag, four function-list strings and a list
 * of procedure entries. Setters store the given references as they are and getters return them, so
 * callers share the same map and list objects.
 */
package com.ralreto.db;

import java.util.ArrayList;
import java.util.HashMap;

public class DBMetaInfo {
    /**
     * Keyed by schema name; in the handlers here each value is a Vector of OZTableInfo entries.
     */
    private HashMap schemas;
    private boolean crossReference;
    private String currentSchema;
    private String numericFunctions;
    private String stringFunctions;
    private String systemFunctions;
    private String timeDateFunctions;

    /**
     * Stays null until setProcedureInfos is called; the handlers fill it with OZProcedureInfo
     * entries.
     */
    private ArrayList procedureInfos;

    public DBMetaInfo() {
    }

    public HashMap getSchemas() {
        return schemas;
    }

    public void setSchemas(HashMap schemas) {
        this.schemas = schemas;
    }

    public boolean getCrossReference() {
        return crossReference;
    }

    public void setCrossReference(boolean value) {
        crossReference = value;
    }

    public String getCurrentSchema() {
        return currentSchema;
    }

    public void setCurrentSchema(String s) {
        currentSchema = s;
    }

    public String getNumericFunctions() {
        return numericFunctions;
    }

    public void setNumericFunctions(String s) {
        numericFunctions = s;
    }

    public String getStringFunctions() {
        return stringFunctions;
    }

    public void setStringFunctions(String s) {
        stringFunctions = s;
    }

    public String getSystemFunctions() {
        return systemFunctions;
    }

    public void setSystemFunctions(String s) {
        systemFunctions = s;
    }

    public String getTimeDateFunctions() {
        return timeDateFunctions;
    }

    public void setTimeDateFunctions(String s) {
        timeDateFunctions = s;
    }

    public void setProcedureInfos(ArrayList list) {
        procedureInfos = list;
    }

    public ArrayList getProcedureInfos() {
        return procedureInfos;
    }
}
