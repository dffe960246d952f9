/*
 * File data store needing no setup or cleanup; it wraps base info in its own banner and reports
 * class id 103.
 */
package oz.dm.meta;

public final class OZFileStore extends oz.dm.meta.OZAbstractDataStore {

	public 
	void  
	init()
	throws oz.dm.OZBindException {
	}
	
	public 
	void
	free() {
	}
	
	public 
	void PrintInfo(
		java.io.PrintStream out
	)	
	{
		out.println("<<OZFileStore Info>>");
		super.PrintInfo(out);
		out.println("<</OZFileStore Info>>");
		out.println();
	}

	public int getODI_ClassID() {
		return 103;
	}
}
