/*
 * Checked exception raised by Artifact.download when no repository base URL starts with "file";
 * App's main reports it and exits with status 7.
 */
package jp.tallelin.mvnbeans;

public class LocalRepositoryNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public LocalRepositoryNotFoundException() {
	}

	public LocalRepositoryNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public LocalRepositoryNotFoundException(String message) {
		super(message);
	}

	public LocalRepositoryNotFoundException(Throwable cause) {
		super(cause);
	}

}
