package oz.dm.meta;

import java.io.InputStream;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;

/** Where a file or HTTP data set reads its data from. */
public interface OZStatement {

	AttributeList getAttr();

	/**
	 * Each call is paired with one release once the stream is read.
	 */
	InputStream getStream() throws OZBindException;

	/** Frees what getStream opened. */
	void release();
}
