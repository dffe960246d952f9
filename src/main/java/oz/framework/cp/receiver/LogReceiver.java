/*
 * Background thread that copies bytes from an OZDataInputStream into a MessageBuffer as they
 * arrive. It runs until the stream ends, an exception is thrown or state reads STOPPED, and then
 * it closes both the input and the output stream.
 */
package oz.framework.cp.receiver;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class LogReceiver extends Thread
{
	private OZDataInputStream inputStream = null;
	private OZDataOutputStream outputStream = null;
	private int state = ReceiverState.RUNNING;
	byte[] data;
	private MessageBuffer listener;
	private boolean stopRequested = false;
	private int available = 0;
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".LogReceiver");
	public LogReceiver(MessageBuffer listenerMB, OZDataInputStream inputStream, OZDataOutputStream outputStream)
	{
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.listener = listenerMB;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				// When bytes are already buffered they are read as one chunk sized by available(),
				// and otherwise a one-byte blocking read waits for the next byte.
				if( inputStream.available() > 0 )
				{
					available = inputStream.available();
					data = new byte[available];
					inputStream.read(data, 0, data.length);
					listener.append(data);
				}
				else
				{
					// blocks until data arrives or the peer closes the stream
					data = new byte[1];
					int n = inputStream.read(data, 0, 1);
					if (n < 0)
					{
						break;
					}
					// A read of zero bytes appends nothing and the loop continues.
					if (n > 0)
					{
						listener.append(data);
					}
				}
				// State is checked only after a read returns, so a read that is blocked delays the
				// stop until a byte arrives or the stream ends.
				if (state == ReceiverState.STOPPED)
				{
					break;
				}
			}
		}
		catch (IOException e)
		{
			log.error("",e);
		}
		catch (Throwable s)
		{
			log.error("",s);
		}
		finally
		{
			// Exceptions from closing are ignored, so the thread ends without reporting them.
			try
			{
				log.debug("stream will be closed");
				inputStream.close();
				outputStream.close();
			}
			catch (Exception es)
			{}
		}
	}
	private synchronized void pause(long millisec) throws Exception
	{
		this.wait(millisec);
	}
}
