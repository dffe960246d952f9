package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * Response message that carries an error code and
 * a message describing the cause of the error.
 * <p>
 * This exception is usually sent
 * as a response to client.
 */
public class OZSCHDException extends OZSCHDResponseAbstract {
    /**
     * Stays null after the no-argument constructor until read() or setMessage() sets it.
     */
    private String message;

    /**
     * Constructs an {@code OZSCHDException} with
     * an error code of 0 and a message describing
     * the cause of the exception.
     *
     * @param message a message describing the cause of the exception
     */
	public OZSCHDException(String message) {
        // Every constructor sets this same class name; keep all three in step if the class is
        // renamed or moved.
        setClassName("oz.scheduler.cp.message.OZSCHDException");
        this.message = message;
    }

    /**
     * Constructs an {@code OZSCHDException} with
     * an error code of {@code error} and a message describing
     * the cause of the exception.
     * <p>
     * This exception will then be used
     * as a response to a request from client.
     *
     * @param error   an error code
     * @param message a message describing the cause of the exception
     */
    public OZSCHDException(int error, String message) {
        setClassName("oz.scheduler.cp.message.OZSCHDException");
        this.message = message;
        code = error;

	}

    /**
     * Constructs an {@code OZSCHDException} with
     * default values.
     */
    public OZSCHDException() {
        super();
        setClassName("oz.scheduler.cp.message.OZSCHDException");
    }

    /**
     * Field initializers run before constructor bodies, so this "= 0" never overwrites the code
     * set by the two-argument constructor.
     */
    private int code = 0;


    /**
     * Gets a message describing the cause of the exception.
     *
     * @return a message describing the cause of the exception
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Sets a message describing the cause of the exception.
     *
     * @param message a message describing the cause of the exception
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @throws      IOException  if the stream has been closed or there 
     * 			was an I/O error reading from the stream
     */
    @Override
    public void read(OZDataInputStream in, int version) throws IOException {
        // Field order must mirror write(): superclass fields, then code, then message. Changing
        // one side alone breaks the stream.
        super.read(in, version);
        this.code = in.readInt();
        this.message = in.readString();
    }

    /**
     * 필드값들을 네트워크를 통하여 OZDataOutputStream
     * 에 write 함.
     */
    @Override
    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        out.writeInt(this.code);
        out.writeString(this.message);
        // Flushes so the whole response goes out after its last field.
        out.flush();
    }
}
