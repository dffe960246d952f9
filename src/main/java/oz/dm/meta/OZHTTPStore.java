package oz.dm.meta;

/**
 * <EM>Data Store Element</EM>의 <EM>HTTP DataStore</EM>에 대한 metaData를 갖고 있는 class
 */
public class OZHTTPStore extends OZAbstractDataStore {

	// for initialization
	public 
	void
	init()
	throws oz.dm.OZBindException {
	}

	/**
	 * Nothing to free, and init is empty as well.
	 */
	public 
	void
	free() {
	}

	public 
	void
	PrintInfo(
		java.io.PrintStream out
	) {
		out.println("<<OZHTTPStore Info>>");
		super.PrintInfo(out);
		out.println("<</OZHTTPStore Info>>");
		out.println();
	}

	/**
	 * Fixed ODI class id 104; OZFileStore returns 103.
	 */
	public int getODI_ClassID() {
		return 104;
	}
}
