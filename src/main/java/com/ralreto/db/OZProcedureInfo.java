/*
 * Describes a stored procedure by its name, type and return type, with an ordered list of
 * parameters, and serializes it to the OZ data streams. addParam appends parameters in call order.
 * write emits the parameter count followed by each parameter's own write, and read rebuilds the
 * list the same way. damoWrite emits the write layout plus a trailing damoType int.
 */
package com.ralreto.db;

import java.util.ArrayList;
import java.util.List;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class OZProcedureInfo {
    private String procedureName;

    public OZProcedureInfo() {
        params = new ArrayList();
    }

    private int procedureType = 1;
    private int returnType = 0;

    /**
     * Holds only OZProcedureInfo$ProcedureParamInfo entries, since write and damoWrite cast every
     * element to that type.
     */
    private List params;
    private int damoType = 0;

    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    public String getProcedureName() {
        return procedureName;
    }

    public void setProcedureType(int procedureType) {
        this.procedureType = procedureType;
    }

    public int getProcedureType() {
        return procedureType;
    }

    public void setReturnType(int returnType) {
        this.returnType = returnType;
    }

    public int getReturnType() {
        return returnType;
    }

    public void setDamoType(int damotype) {
        damoType = damotype;
    }

    public int getDamoType() {
        return damoType;
    }

    public void addParam(String name, int type, String typeName, int direction, int sequence) {
        params.add(new OZProcedureInfo$ProcedureParamInfo(this, name, type, typeName, direction, sequence));
    }

    public void read(OZDataInputStream istream) throws java.io.IOException {
        this.procedureName = istream.readString();
        this.procedureType = istream.readInt();
        this.returnType = istream.readInt();

        OZProcedureInfo$ProcedureParamInfo param = null;

        // The parameter count precedes the entries, matching write; a count of 0 or less leaves an
        // empty list. read replaces the list, so any parameters added before read are dropped.
        int paramCount = istream.readInt();
        this.params = new java.util.ArrayList();
        for (int i = 0; i < paramCount; i++) {
            param = new OZProcedureInfo$ProcedureParamInfo(this);
            param.read(istream);
            this.params.add(param);
        }
    }


    public void write(OZDataOutputStream ostream) throws java.io.IOException {
        ostream.writeString(this.procedureName);
        ostream.writeInt(this.procedureType);
        ostream.writeInt(this.returnType);

        ostream.writeInt(this.params.size());
        for (int i = 0; i < this.params.size(); i++) {
            ((OZProcedureInfo$ProcedureParamInfo) params.get(i)).write(ostream);
        }
    }

    /**
     * Emits the same bytes as write, then damoType after the last parameter, so the two layouts
     * differ only by this final int.
     */
    public void damoWrite(OZDataOutputStream ostream) throws java.io.IOException {
        ostream.writeString(this.procedureName);
        ostream.writeInt(this.procedureType);
        ostream.writeInt(this.returnType);

        ostream.writeInt(this.params.size());
        for (int i = 0; i < this.params.size(); i++) {
            ((OZProcedureInfo$ProcedureParamInfo) params.get(i)).write(ostream);
        }
        ostream.writeInt(this.damoType);
    }

    /**
     * Returns the live list, not a copy, so changes made through it show up in the next write. The
     * cast holds because both the constructor and read store an ArrayList.
     */
    public ArrayList getParamList() {
        return (ArrayList) this.params;

    }
}
