package oz.dm.intermediate;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/** What is read from and written to the protocol's streams. */
public interface IIO {

	/**
	 * Read must take the fields in the order Write puts them.
	 */
	void Read(OZDataInputStream instr) throws IOException;

	void Write(OZDataOutputStream outstr) throws IOException;
}
