package oz.dm.ra;

import java.io.IOException;
import java.net.Socket;

import oz.dm.Sleeper;
import oz.dm.hc.HCDataModule;
import oz.dm.intermediate.IDataModule;
import oz.framework.cp.io.OZDataInputStream;

/**
 * Thread that reads a data module's stream as the server sends it: the records go to the
 * server-side module (idm) and the rows to the client-side module (hcdm), whose data sets can
 * be read while the agent still receives.
 */
public abstract class ReadAgent extends Thread {

	/**
	 * All null until set; Read needs dis.
	 */
	protected OZDataInputStream dis = null;
	protected IDataModule idm = null;
	protected HCDataModule hcdm = null;
	protected Sleeper sleeper = null;
	/** Message of the error that the server sent in the stream, if any. */
	protected String errMsg = null;

	public abstract void Set(OZDataInputStream dis, IDataModule idm);

	public abstract void Set(OZDataInputStream dis, IDataModule idm, HCDataModule hcdm) throws IOException;

	public abstract void Set(Socket socket, IDataModule idm) throws IOException;

	public abstract void Set(Socket socket, IDataModule idm, HCDataModule hcdm) throws IOException;

	/** Reads exactly len bytes of the stream into buffer. */
	protected void Read(byte[] buffer, int len) throws IOException {
		// Blocks until len bytes arrive; EOFException if the stream ends first, IOException on a
		// socket failure.
		dis.readFully(buffer, 0, len);
	}

	/** Closes the stream and the modules once everything is read. */
	protected abstract void CloseAll() throws IOException;

	public abstract void run();
}
