/*
 * Repository backed by a base URL string; findResource checks this repository alone by building an
 * Artifact whose repository list holds only this one.
 */
package jp.tallelin.mvnbeans;

import java.util.Collections;

public class DefaultRepository implements Repository {

    String repositoryPath;

    public DefaultRepository(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    @Override
    public Artifact findResource(String groupId, String artifactId, String version) throws RepositoryIOException {
        Artifact artifact = new Artifact(groupId, artifactId, version,
                Collections.<Repository>singletonList(this));
        // Returns null unless the JAR resolves here.
        return artifact.exists() ? artifact : null;
    }

    @Override
    public String getRepositoryBaseUrl() {

        return this.repositoryPath;
    }
}
