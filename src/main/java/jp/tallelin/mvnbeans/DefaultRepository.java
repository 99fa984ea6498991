package jp.tallelin.mvnbeans;

public class DefaultRepository implements Repository {

    String repositoryPath;

    public DefaultRepository(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    @Override
    public Artifact findResource(String groupId, String artifactId, String version) throws RepositoryIOException {

        return null;
    }

    @Override
    public String getRepositoryBaseUrl() {

        return this.repositoryPath;
    }
}
