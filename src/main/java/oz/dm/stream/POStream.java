package oz.dm.stream;

import java.io.OutputStream;

/** Writing end of a PIStream: bytes written here are appended to its buffer. */
public class POStream extends OutputStream {

	private final PIStream sink;

	public POStream(PIStream sink) {
		this.sink = sink;
	}

	public void write(int b) {
		// Each single byte goes through append under the PIStream's lock.
		sink.append(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) {
		sink.append(b, off, len);
	}

	/**
	 * Package-private, so DOStream can read written bytes back.
	 */
	PIStream getSink() {
		return sink;
	}
}
