package jp.tallelin.mvnbeans;

public abstract interface Repository {

	public abstract Artifact findResource(String groupId,
			String artifactId, String version)
			throws RepositoryIOException;

	public abstract String getRepositoryBaseUrl();
}
