/*
 * Checked exception carrying a numeric error code beside its message, so repository failures keep
 * the framework's code.
 */
package oz.script.js.builtin.repository;

public class OZJSRepositoryException extends Exception {
	private long errorCode;

	public OZJSRepositoryException() {
		this.errorCode = 0;
	}

	public OZJSRepositoryException(long errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return this.errorCode;
	}


	public String getErrorMessage() {
		return super.getMessage();
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		// toString shows both code and message: code 10606034 gives "[10606034] itemFullPath is
		// null.".
		buff.append("[");
		buff.append(this.errorCode);
		buff.append("] ");
		buff.append(super.getMessage());
		return buff.toString();
	}
}
