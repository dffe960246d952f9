package oz.scheduler.result;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.activation.FileTypeMap;

/**
 * DataSource that pulls the content from an input stream.
 */
public class InputStreamDataSource implements DataSource {
	private String name;
	private InputStream stream;

	public InputStreamDataSource(InputStream stream,
                        String name) {
		this.stream = stream;
		this.name = name;
	}

	/**
	 * Hands out the same stream each time. Where mark is supported, reset rewinds to the last mark
	 * so it can be read again.
	 */
	public InputStream getInputStream() throws IOException {
		if (stream.markSupported()) {
			try {
				stream.reset();
			} catch (IOException e) {
				// No mark has been set yet; hand out the stream from where it is.
			}
		}
		return stream;
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException(
				"InputStreamDataSource object does not support output-stream");
	}

	public String getContentType() {
		// The content type is guessed from the file name's extension.
		return FileTypeMap.getDefaultFileTypeMap().getContentType(name);
	}

	public String getName() {
		return name;
	}

}
