package oz.dm.meta;

import java.io.PrintStream;

import oz.dm.OZBindException;

/**
 * Parameter Store Object
 *
 */
public final class OZParameterStore extends OZAbstractDataStore {

	/**
	 * Initialize the component.
	 * This OZParameterStore does not have connection of database, which is used for passing
	 * user-parameter to CP core-server.
	 */
	public void init() throws OZBindException {
	}

	/**
	 * Release the holding objects.
	 * This OZParameterStore does not have any references of objects, so don't need to do anything.
	 */
	public void free() {}

	/**
	 * Write out its object, which is holeded by this OZParameterStore
	 */
	@Override
	public void _write(PrintStream out) {
		out.println("  <OZParameterStore [NAME:"+getName()+"]");
	}

	@Override
	public void PrintInfo(PrintStream out) {
		out.println("<<OZParameterStore Info>>");
		super.PrintInfo(out);
		out.println("<</OZParameterStore Info>>");
		out.println();
	}

	@Override
	public int getODI_ClassID() {
		// The same ID as OZParameterSet, so this ID alone cannot tell the set from the store.
		return 400;
	}
}
