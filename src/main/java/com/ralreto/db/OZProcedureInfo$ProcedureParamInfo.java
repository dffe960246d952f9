/*
 * Holds one stored-procedure parameter (its name, type code, type name, direction and sequence)
 * and moves it through the OZ data streams as part of its owning OZProcedureInfo's serialized
 * form.
 */
package com.ralreto.db;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

class OZProcedureInfo$ProcedureParamInfo {
    private String paramName;

    private int paramType;

    private String paramTypeName;

    private int direction;

    private int sequence;

    final OZProcedureInfo owner;

    /**
     * Leaves every field unset so that read can fill them; OZProcedureInfo.read builds each
     * parameter this way.
     */
    public OZProcedureInfo$ProcedureParamInfo(OZProcedureInfo procedureInfo) {
        owner = procedureInfo;
    }

    public OZProcedureInfo$ProcedureParamInfo(OZProcedureInfo procedureInfo, String paramName, int paramType, String paramTypeName, int direction, int sequence) {
        owner = procedureInfo;
        this.paramName = paramName;
        this.paramType = paramType;
        this.paramTypeName = paramTypeName;
        this.direction = direction;
        this.sequence = sequence;
    }

    public String getParamName() {
        return paramName;
    }

    public int getParamType() {
        return paramType;
    }

    public String getParamTypeName() {
        return paramTypeName;
    }

    public int getDirection() {
        return direction;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Reads the name, type, type name and direction in exactly the order write emits them;
     * sequence is not in the stream, so after read it keeps its default of 0.
     */
    public void read(OZDataInputStream istream) throws java.io.IOException {
        this.paramName = istream.readString();
        this.paramType = istream.readInt();
        this.paramTypeName = istream.readString();
        this.direction = istream.readInt();
    }

    public void write(OZDataOutputStream ostream) throws java.io.IOException {
        ostream.writeString(this.paramName);
        ostream.writeInt(this.paramType);
        ostream.writeString(this.paramTypeName);
        ostream.writeInt(this.direction);
    }
}
