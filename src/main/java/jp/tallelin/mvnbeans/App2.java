/*
 * Fixed demonstration run: builds repository properties in code from the USERPROFILE environment
 * variable, prints a recursive profile of one hard-coded artifact and its dependencies, then
 * downloads that artifact into the local repository. The properties set the local repository under
 * .m2/repository and pass two remote base URLs joined by a comma.
 */
package jp.tallelin.mvnbeans;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class App2 {

	public static void main(String[] args) throws IOException, LocalRepositoryNotFoundException {
		boolean useLocalRepository = true;
		String groupId = "jp.tallelin";
		String artifactId = "mvnbeans";
		String version = "1.0-SNAPSHOT";

		Properties prop = new Properties();
		String userProfile = System.getenv("USERPROFILE");
		if (userProfile == null) {
			System.err.println("Some environment variables is not set. \"USERPROFILE\"");
			System.exit(3);
		}
		String userDir = userProfile.replace('\\', '/');
		
		prop.setProperty("localrepository", "file://" + userDir + "/.m2/repository");
		prop.setProperty("repositories", "http://repo1.maven.org/maven2/,http://maven2.repo.example/repository/");

		RepositoryManager mgr = RepositoryManager.getInstance(
				useLocalRepository, prop);

		Artifact artifact = new Artifact(groupId, artifactId, version, mgr);
		printArtifactProfile(artifact);
		
		artifact.download();
	}

	/**
	 * Depth-first: dependencies are resolved and printed only when the artifact's own jar exists,
	 * and each artifact's block starts with ====.
	 */
	private static void printArtifactProfile(Artifact artifact) throws IOException {
		System.out.println("====");
		System.out.println("groupId: " + artifact.getGroupId());
		System.out.println("artifactId: " + artifact.getArtifactId());
		System.out.println("version: " + artifact.getVersion());
		boolean existence = artifact.exists(Artifact.ResourceType.JAR);
		System.out.println("existence: " + existence);

		if (existence) {
			System.out.println("URL: " + artifact.getFileURL(Artifact.ResourceType.JAR));
			List<Artifact> dependencies = artifact.getDependencies();
			System.out.println("Dependency Count: " + dependencies.size());
			for (Artifact dependency : dependencies) {
				printArtifactProfile(dependency);
			}
		}
	}
}
