/*
 * Ordered list of name/value/field-type parameters, with a cursor for walking it and a binary form
 * for streaming. The cursor starts at -1 and the getters read the entry under it, so callers call
 * Reset, then Next before each GetName, GetValue or GetFieldType. read appends entries decoded
 * from a stream, decrypting prefixed values, and write emits them in the same layout: a count
 * followed by one triple per entry.
 */
package oz.dm;

import java.io.IOException;
import java.io.PrintStream;

import oz.dm.util.OZLinkedList;
import oz.framework.cp.ParamCipher;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;


public class MasterParamList {
	
	/**
	 * -1 means before the first entry; Next advances it and the getters read it.
	 */
	private int currentIndex = -1;
	
	private OZLinkedList paramList = null;
	
	public MasterParamList() {
	    paramList = new OZLinkedList();
	}

	/**
	 * Both strings are copied with new String, so a null name or value throws
	 * NullPointerException.
	 */
	public void Add( String name, String value, int fieldType) {
	    MasterParamEntry mpe = new MasterParamEntry();
		
		mpe.name = new String(name);
		mpe.value = new String(value);
        mpe.fieldType = fieldType;

	    paramList.add( mpe );
	}	
	

	public void Reset(){
		currentIndex = -1;
	}
	
	public int Size() {
	    return paramList.size();
	}
	
	/**
	 * Advances only while an entry remains: with 3 entries it returns true for indexes 0, 1 and 2,
	 * then false, leaving the cursor on the last entry.
	 */
	public boolean Next() {
	    if(currentIndex >= (paramList.size() - 1))
		return false;
		
	    currentIndex += 1;
	    return true;
	}

	public String GetName()	{
		return ((MasterParamEntry)paramList.get(currentIndex)).name;
	}

	public String GetValue() {
		return ((MasterParamEntry)paramList.get(currentIndex)).value;
    }

	public int GetFieldType() {
		return ((MasterParamEntry)paramList.get(currentIndex)).fieldType;
    }

			

	/**
	 * Entries are appended to any already held and the cursor is not reset; each entry is a name,
	 * a value and an int field type.
	 */
	public void read(OZDataInputStream dis) throws IOException {
		String name = null, value = null;
		
		int size = dis.readInt();
		for(int i = 0; i <size; i++) {
			name = dis.readUTF2();
			
			value = dis.readUTF2();

            // values marked with the server prefix are passed through ParamCipher without the prefix
            if (value.toLowerCase().startsWith("[encryptedforserver].")) {
                // The longer prefix is tested first because it also starts with the shorter one;
                // it selects the decrypt overload called with true.
                if (value.toLowerCase().startsWith("[encryptedforserver].[utf-8].")) {
                    int e = "[encryptedforserver].[utf-8].".length();
        	        value = value.substring(e);
                    value = ParamCipher.decrypt(value, true);
                } else {
                    int e = "[encryptedforserver].".length();
        	        value = value.substring(e);
                    value = ParamCipher.decrypt(value);
                }
            }
	
			Add(name, value, dis.readInt());
		}
	}
	
	/**
	 * Writes values as held in memory, so values decrypted by read are written back without their
	 * prefix.
	 */
	public void write(OZDataOutputStream dos) throws IOException {
		MasterParamEntry mpe;
		
		int size = paramList.size();
		
		dos.writeInt(size);
		for(int i = 0; i < size; i++) {
			mpe = (MasterParamEntry)paramList.get(i);
			
			dos.writeUTF2(mpe.name);
			
			dos.writeUTF2(mpe.value);

			dos.writeInt(mpe.fieldType);
		}
	}

	/**
	 * Each entry becomes ".[name=value]", e.g. a=1 and b=2 give ".[a=1].[b=2]"; an empty list
	 * gives an empty string.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		MasterParamEntry mpe;
		for(int i = 0; i < paramList.size(); i++) {
			mpe = (MasterParamEntry)paramList.get(i);
			sb.append(".");
			sb.append("["+mpe.name+"=");
			sb.append(mpe.value+"]");
		}

		return sb.toString();
	}
	
	public void PrintInfo(PrintStream out)
	{
		int size = paramList.size();

		out.println("<< Master Param List Info >>");

		for(int i = 0; i < size; i++) {
			MasterParamEntry mpe = (MasterParamEntry)paramList.get(i);
                      
			out.println("(name, value, fieldType) = (" + mpe.name + ", " + mpe.value + ", " + mpe.fieldType + ")");
		}
	}

}
