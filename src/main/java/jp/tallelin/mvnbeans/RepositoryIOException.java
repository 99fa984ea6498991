/*
 * An IOException subtype, built from a cause with or without a message, that callers can catch
 * apart from other IOExceptions.
 */
package jp.tallelin.mvnbeans;

import java.io.IOException;

public class RepositoryIOException extends IOException {

	private static final long serialVersionUID = 1L;

	public RepositoryIOException(String message, Throwable cause) {
		super(message, cause);
	}

	public RepositoryIOException(Throwable cause) {
		super(cause);
	}

}
