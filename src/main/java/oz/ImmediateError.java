package oz;

/**
 * An error that wraps the error it came from and carries an error code of its own; chains of
 * such errors are followed back to their origin.
 */
public interface ImmediateError {

    Throwable getOriginError();

    /**
     * This error's own code, not one taken from the error it wraps.
     */
    int getErrorCode();
}
