/*
 * Holds a string value, two integer identifiers and a list of row numbers, and prints them in a
 * fixed text layout.
 */
package oz.dm.meta.xmldtd;

import java.io.PrintStream;

import oz.dm.util.OZLinkedList;

public class ValueNode {
	public String value;
	/**
	 * id and pid start at -1 and are only changed by callers.
	 */
	public int id = -1;
	public int pid = -1;
    public OZLinkedList rowNOs = new OZLinkedList();

    /**
     * Writes to standard output the same lines that WriteInfo writes to a given stream.
     */
    public void PrintInfo() {
        System.out.println( "<< value node >>" );
        System.out.println( "\t" + "value : " + value );
        System.out.println( "\t" + "id    : " + id );
        System.out.println( "\t" + "pid   : " + pid );
        for ( int i = 0; i < rowNOs.size(); i++ )
            System.out.println( "\t" + "rowNO : " + rowNOs.get(i).toString() );
        System.out.println();
    }
    
    public void WriteInfo(PrintStream out) {
        out.println( "<< value node >>" );
        out.println( "\t" + "value : " + value );
        out.println( "\t" + "id    : " + id );
        out.println( "\t" + "pid   : " + pid );
        for ( int i = 0; i < rowNOs.size(); i++ )
            out.println( "\t" + "rowNO : " + rowNOs.get(i).toString() );
        out.println();
    }

    @Override
    public String toString() {
        String text = null;
        
        if (value == null) {
            text = "";
        } else {
            // Shows at most the first 10 characters: "abcdefghijkl" becomes " <abcdefghij> ", and
            // a null value gives " <> ".
            text = value.substring(0, Math.min(10, value.length()));
        }
        
        return " <" + text + "> "; 
    }
    
} // end of class ValueNode
