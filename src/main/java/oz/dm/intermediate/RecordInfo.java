/*
 * Holds one record's position and length, both -1 until they are set or read, and stores them on a
 * stream as two ints with length first. Every method except PrintInfo and ToString is synchronized
 * on the instance.
 */
package oz.dm.intermediate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class RecordInfo {

	// record position
	private int pos = -1;
	// record length
	private int length = -1;
	
	public synchronized void SetInfo(int p, int l)
	{
		pos = p;
		length = l;
	}
	
	public synchronized int GetPos(){return pos;}
	
	public synchronized int GetLength(){return length;}
	
	public synchronized void Read(DataInputStream dis) throws IOException{
		// Read takes length before pos, which matches the order Write uses.
		length = dis.readInt();
		pos = dis.readInt();
	}
	
	public synchronized void Read(DataInputStream dis, int orgPosSharedIndex) throws IOException{
		length = dis.readInt();
		pos = dis.readInt();
		// The position on the stream is relative to the base. For example, base 100 and stored 20
		// give pos 120.
		pos = orgPosSharedIndex + pos;
	}
	
	public synchronized void Write(DataOutputStream dos) throws IOException
	{
		dos.writeInt(length);
		dos.writeInt(pos);
	}

	public synchronized int Write(DataOutputStream dos, int orgPosSharedIndex, int budsReadWrite) throws IOException
	{
		int pos = this.pos;
		dos.writeInt(length);
		// When budsReadWrite is 2, the base itself is written in place of pos. Either way the
		// record length is returned.
		if (budsReadWrite == 2) {
			dos.writeInt(orgPosSharedIndex);	
		} else {
			dos.writeInt(pos);
		}
		return length;
	}
	
	public void PrintInfo(PrintStream ps){
		ps.println("record : (length, pos) = ("+length+", "+pos+")");
	}
	
	public String ToString(){
		String str = new String();
		// This builds, for example, "record(length, pos) = (10, 40)<BR>" for length 10 and pos 40.
		str =str.concat("record(length, pos) = (".concat((Integer.toString(length))).concat(", ").concat(Integer.toString(pos)).concat(")")).concat("<BR>");
		return str;
	}
	
} // RecordInfo
