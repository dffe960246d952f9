/*
 * Holds the attributes of one include entry from a data-model element. setAttr reads the inherited
 * attributes first, then copies the server file name, category and URL, keeping the empty-string
 * defaults when an attribute is absent. The typed value getters never read any data: they return
 * fixed empty, zero, false or null values, and getType reports 1.
 */
package oz.dm.meta;

import java.io.PrintStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.xml.sax.AttributeList;

/*------------------------------------------------------------------------------
    DataField class for "<OZINCLUDESET>" tag at animator data model (ODI file).
------------------------------------------------------------------------------*/
public class OZIncludeField extends OZAbstractField {
	
	private String serverFileName = "";
	private String category = "";
	private String ozURL = "";
	
	public void _write(PrintStream ps)
	{
		// Debug dump. The name and server file name share one line, and the category is printed
		// without a trailing newline.
		ps.print("    <OZIncludeField> [NAME:"+getName()+"]");
		ps.println("  [serverFileName:"+getServerFileName()+"]");
		ps.print("  [catagory:"+getCategory()+"]");
	}
	
	public String getServerFileName(){
		return this.serverFileName;
	}
	
	public String getCategory(){
		return this.category;
	}
	
	public String getOZURL() {
		return ozURL;
	}

	public void setOZURL(String ozURL) {
		this.ozURL = ozURL;
	}

	@Override
	public void setAttr(AttributeList atlist)
	{
		super.setAttr(atlist);
		
		// SAX getValue returns null for an absent attribute, so each check leaves the empty-string
		// default in place rather than storing null.
		String value = atlist.getValue("SERVERFILENAME");
		if(value != null)	this.serverFileName = value;
		
		value = atlist.getValue("CATEGORY");
		if(value != null)	this.category = value;

		value = atlist.getValue("OZURL");
		if(value != null)	setOZURL(value);
	}
	
	public int getType() {
		return 1;
	}

	public boolean isNull() {
		return false;
	}

	public String getString(){
		return "";
	}

	public Date getDate() {
		return null;
	}

	public Time getTime() {
		return null;
	}

	public Timestamp getTimestamp() {
		return null;
	}

	public byte getByte() {
		return 0;
	}

	public short getShort() {
		return 0;
	}

	public int getInt() {
		return 0;
	}

	public long getLong() {
		return 0;
	}

	public float getFloat() {
		return 0;
	}

	public double getDouble() {
		return 0;
	}

	public boolean getBoolean() {
		return false;
	}

	@Override
	public int getODI_ClassID() {
		return 305;
	}

}
