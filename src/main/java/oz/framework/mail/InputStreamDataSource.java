package oz.framework.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.activation.FileTypeMap;

/**
	버터파일(메모리) 을 메일의 첨부용으로 바꿔주기 위해 사용하는 class
	@See oz.framework.mail.MailSender.attachStream
*/
class InputStreamDataSource implements DataSource {
	private String name ;
	private InputStream stream;

	public InputStreamDataSource(InputStream is, String name) {
		this.stream = is;
		this.name = name;
	}

	/**
	 * This method returns the input stream with specified media type (MIME Type) -> InputStream
	 * @return InputStream
	 */
	public InputStream getInputStream() throws IOException {
		// Rewinds to the last mark only when the stream supports it. Otherwise, a later read
		// continues from wherever the previous reader stopped.
		if(stream.markSupported()) { // 스트림이 재시작 가능하다면
			try {
				stream.reset();
			} catch (IOException e) {
				// No mark has been set yet; hand out the stream from where it is.
			}
		}

		return stream;
	}

	/**
	 * This method returns the Output stream with specified media type (MIME Type)
	 * @return OutputStream
	 */
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("InputStreamDataSource object does not support output-stream");
	}

	/**
	 * This method returns the content type (MIME Type)
	 * @return String
	 */
	public String getContentType() {
		// The content type is looked up from the name's extension in the default file type map.
		return FileTypeMap.getDefaultFileTypeMap().getContentType(name);
	}

	/**
	 * This method is for supplying the name
	 * @return String
	 */
	public String getName() {
		return name;
	}
}
