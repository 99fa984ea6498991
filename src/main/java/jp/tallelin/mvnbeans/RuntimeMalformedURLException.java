package jp.tallelin.mvnbeans;

/**
 * Unchecked, so callers need not declare or catch it; the cause constructors keep the original
 * exception for stack traces.
 */
public class RuntimeMalformedURLException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of
	 * <code>RuntimeMalformedURLException</code> without detail message.
	 */
	public RuntimeMalformedURLException() {
	}

	/**
	 * Constructs an instance of
	 * <code>RuntimeMalformedURLException</code> with the specified detail
	 * message.
	 *
	 * @param msg the detail message.
	 */
	public RuntimeMalformedURLException(String msg) {
		super(msg);
	}

	public RuntimeMalformedURLException(Throwable t) {
		super(t);
	}

	public RuntimeMalformedURLException(String msg, Throwable t) {
		super(msg, t);
	}
}
