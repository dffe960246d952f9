/*
 * Data store for include sets that needs no setup or cleanup: init and free are empty, and
 * setParent only records the owning OZDataModule.
 */
package oz.dm.meta;

import java.io.PrintStream;

import oz.dm.OZBindException;

public class OZIncludeStore extends OZAbstractDataStore {

	public OZIncludeStore() {
		super();
	}

	public void init() throws OZBindException {
	}

	public void free() {
	}

	@Override
	public void _write(PrintStream ps) {
		ps.println("  <OZParameterStore [NAME:"+getName()+"]");
	}

	@Override
	public void setParent(OZComponent parent) {
		module = (OZDataModule)parent;
	}

}
