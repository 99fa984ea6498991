/*
 * Source of artifacts, identified by a base URL string under which Artifact resolves paths.
 */
package jp.tallelin.mvnbeans;

public interface Repository {

	public Artifact findResource(String groupId,
			String artifactId, String version)
			throws RepositoryIOException;

	public String getRepositoryBaseUrl();
}
