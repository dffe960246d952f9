/*
 * Describes one field: a format type (data or calculated), a type code, a name, a parameter flag
 * and an optional expression. Read, Write and WriteCache use the same field order. The expression
 * is present only when the format type is CALC_FIELD, so fmtType must be read first to know
 * whether a string follows. PrintInfo and ToString render the same values as text.
 */
package oz.dm.intermediate;

import java.io.IOException;
import java.io.PrintStream;

import oz.dm.stream.DMOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class IBasicField
{
	/**
	 * Format types that Read and Write compare against; only CALC_FIELD changes the layout.
	 */
	public static final int DATA_FIELD=1;
	public static final int CALC_FIELD=2;

	private int fmtType;	
	private String fieldName;
	private int fieldType;
	private boolean isParameter=false;
	private String expr;

	public void SetFmtType(int fmtType)
	{
		this.fmtType = fmtType;
	}

	public void SetFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	public void SetFieldType(int fieldType)
	{
		this.fieldType = fieldType;
	}

	public void SetIsParameter(boolean isParameter)
	{
		this.isParameter = isParameter;
	}

	public void SetExpr(String expr)
	{
		this.expr = expr;
	}

	public int GetFmtType(){ return fmtType;}
	public String GetFieldName(){ return fieldName;}
	public int GetFieldType(){ return fieldType;}
	public boolean GetIsParameter(){ return isParameter;}
	public String GetExpr(){ return expr;}
			
	/**
	 * Sets everything except the expression, which keeps its earlier value.
	 */
	public void SetInfo(int fmtType,String fieldName,int fieldType,boolean isParameter)
	{
		this.fmtType = fmtType;
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.isParameter = isParameter;
	}

	/**
	 * Reads in the order Write writes: fmtType, fieldType, name, flag, then the expression.
	 */
	public void Read(OZDataInputStream dis) throws IOException
	{
		fmtType = dis.readInt();
		fieldType = dis.readInt();
		fieldName = dis.readUTF2();
		isParameter = dis.readBoolean();
		// For a data field, expr is not cleared, so a value set earlier stays in place.
		if(fmtType == CALC_FIELD) {
			expr = dis.readUTF2();
		}
	}

	public void Write(OZDataOutputStream dos) throws IOException
	{
		dos.writeInt(fmtType);
		dos.writeInt(fieldType);
		dos.writeUTF2(fieldName);
		dos.writeBoolean(isParameter);
		if(fmtType == CALC_FIELD) {
			dos.writeUTF2(expr);
		}
	}

	/**
	 * Writes the same layout as Write, but to a DMOutputStream.
	 */
	public void WriteCache(DMOutputStream dos) throws IOException
	{
		dos.writeInt(fmtType);
		dos.writeInt(fieldType);
		dos.writeUTF2(fieldName);
		dos.writeBoolean(isParameter);
		if(fmtType == CALC_FIELD) {
			dos.writeUTF2(expr);
		}
	}

	public void PrintInfo(PrintStream out)
	{
		out.println();
		out.println("<< Basic Field Info >>");
		out.println("field name : "+fieldName);
		out.println("field type : "+fieldType);
		out.println("is parameter : "+isParameter);
		out.println("expression : "+expr);
		// Any fmtType other than 1 is printed as a calc field.
		if(fmtType == 1) {
			out.println("fmtType : data field");
		} else {
			out.println("fmtType : calc field");
		}
		out.println();
	}

	/**
	 * Builds the same details as PrintInfo, with <BR> separators. A field with no expression shows
	 * "expression: null".
	 */
	public String ToString()
	{
		String temp = new String();
		temp = temp.concat("<< Basic Field Info >><BR>");
		temp = temp.concat("field name: "+fieldName+"<BR>");
		temp = temp.concat("field type: "+Integer.toString(fieldType)+"<BR>");
		if(isParameter) {
			temp = temp.concat("is parameter: TRUE"+"<BR>");
		} else {
			temp = temp.concat("is parameter: FALSE"+"<BR>");
		}
		temp = temp.concat("expression: "+expr+"<BR>");
		if(fmtType == DATA_FIELD) {
			temp = temp.concat("fmtType: data field"+"<BR>");
		} else {
			temp = temp.concat("fmtType: calc field"+"<BR>");
		}
		temp = temp.concat("<BR>");
		return temp;
	}
}
