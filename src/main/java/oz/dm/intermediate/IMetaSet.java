/*
 * Holds the data and calculated field descriptors of a set and serializes each list as an int
 * count followed by that many IBasicField records, data fields first. Write and WriteCache produce
 * the same layout through each field's stream or cache writer, and Read rebuilds the arrays in
 * that order.
 */
package oz.dm.intermediate;

import java.io.IOException;
import java.io.PrintStream;

import oz.dm.stream.DMOutputStream;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class IMetaSet {
	private IBasicField[] dataFields = null;
	private IBasicField[] calcFields = null;
	
	//public interface
	public IMetaSet(){

	}
	
	public void SetDataFields(IBasicField[] fields){
		dataFields = fields;
	}
	
	public void SetCalcFields(IBasicField[] fields){
		calcFields = fields;
	}
	
	public IBasicField[] GetDataFields(){
		return dataFields;
	}
	
	public IBasicField[] GetCalcFields(){
		return calcFields;
	}
	
	public void Read(OZDataInputStream is)throws IOException{
		int fieldNum = is.readInt();
		
		// A count of 0 leaves the array untouched, so a reused instance keeps its old fields; a
		// negative count throws NegativeArraySizeException.
		if(fieldNum != 0){
			dataFields = new IBasicField[fieldNum];
			for(int i = 0; i < fieldNum; i++){
				dataFields[i] = new IBasicField();
				dataFields[i].Read(is);
			}
		}
		
		fieldNum = is.readInt();
		
		if(fieldNum != 0){
			calcFields = new IBasicField[fieldNum];
			for(int i = 0; i < fieldNum; i++){
				calcFields[i] = new IBasicField();
				calcFields[i].Read(is);
			}
		}
	}
	
	//public interface
	public void Write(OZDataOutputStream os)throws IOException{

		// Null and empty arrays both write 0, and Read turns 0 back into an untouched, by default
		// null, array, so an empty array round-trips as null.
		if(dataFields != null){
			os.writeInt(dataFields.length);
			for(int i = 0; i < dataFields.length; i++){
				dataFields[i].Write(os);
			}
		}
		else
			os.writeInt(0);
		
		if(calcFields != null){
			os.writeInt(calcFields.length);
			for(int i = 0; i < calcFields.length; i++){
				calcFields[i].Write(os);
			}
		}
		else
			os.writeInt(0);

	}
	
	public void WriteCache(DMOutputStream os)throws IOException{

		if(dataFields != null){
			os.writeInt(dataFields.length);
			for(int i = 0; i < dataFields.length; i++){
				dataFields[i].WriteCache(os);
			}
		}
		else
			os.writeInt(0);
		
		if(calcFields != null){
			os.writeInt(calcFields.length);
			for(int i = 0; i < calcFields.length; i++){
				calcFields[i].WriteCache(os);
			}
		}
		else
			os.writeInt(0);

	}

	//public interface
	public void PrintInfo(PrintStream os){
		os.println();
		os.println("<< Meta Data Info >>");
		if(dataFields != null){
			os.println("<< data field info >>");
			for(int i = 0; i < dataFields.length; i++){
				//print dataField
				dataFields[i].PrintInfo( os );
			}
		}
		
		if(calcFields != null){
			os.println("<< calc field info >>");
			for(int i = 0; i < calcFields.length; i++){
				//println calcField
				calcFields[i].PrintInfo( os );
			}
		}
		
		os.println();
	}

	//public interface
	public String ToString(){
		// Lists only the section headings that apply, with <BR> separators; no field details are
		// added.
		String info = new String();
		info = info.concat("<< Meta Data Info >><BR>");
		if(dataFields != null){
			info = info.concat("<< data field info >><BR>");
			for(int i = 0; i < dataFields.length; i++){
			}
		}
		
		if(calcFields != null){
			info = info.concat("<< calc field info >><BR>");
			for(int i = 0; i < calcFields.length; i++){
			}
		}
		
		info = info.concat("<BR>");
		return info;
	}
}
