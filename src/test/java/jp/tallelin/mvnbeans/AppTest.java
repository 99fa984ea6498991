/*
 * Tests the command-line tool end to end through real child processes. One HTTP server per test
 * class serves files from the stub repository. Before each test, a fresh settings file is written
 * into a temporary home folder. The app is then launched with that folder in its environment, and
 * the test checks the exit code, the printed output and the files left in the working folder. The
 * static missing count makes HEAD replies claim more bytes than GET delivers, which imitates a
 * transfer that ends early.
 */
package jp.tallelin.mvnbeans;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs App and App2 in a child JVM, as a user starts them, against stubs/repository served over
 * http on 127.0.0.1.
 */
public class AppTest {
	/**
	 * A relative path, resolved against the JVM's working directory, so the stubs are found only
	 * when tests run from the folder that holds stubs/repository.
	 */
	static final File REPOSITORY = new File("stubs/repository");
	static HttpServer server;
	/**
	 * Set once in serve; it ends with a slash so repository paths can be appended directly.
	 */
	static String url;
	/** Bytes that HEAD reports beyond what GET sends, as for a file cut short. */
	static long missing;

	/**
	 * Each test gets a new root folder, which is deleted after the test, so home and work never
	 * carry files between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File home;
	File work;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The request path maps straight onto the stub tree, e.g.
			// /org/sample/alpha/1.0/alpha-1.0.jar becomes
			// stubs/repository/org/sample/alpha/1.0/alpha-1.0.jar.
			File f = new File(REPOSITORY, ex.getRequestURI().getPath());
			if (!f.isFile()) {
				// A length of -1 tells the server there is no body.
				ex.sendResponseHeaders(404, -1);
			} else if (ex.getRequestMethod().equals("HEAD")) {
				// With missing set to 1, a file of n bytes is announced as n+1, while GET below
				// still sends only n.
				ex.getResponseHeaders().set("Content-Length", "" + (f.length() + missing));
				ex.sendResponseHeaders(200, -1);
			} else {
				// GET always sends the real length, so a client trusting the HEAD size sees the
				// stream end short.
				ex.sendResponseHeaders(200, f.length());
				ex.getResponseBody().write(Files.readAllBytes(f.toPath()));
			}
			// Closing finishes the exchange; without it the client would wait on an open response.
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void folders() throws Exception {
		home = tmp.newFolder("home");
		work = tmp.newFolder("work");
		// missing is static and shared by all tests, so it is reset here before any test that
		// raises it can affect the next one.
		missing = 0;
		// The default settings list only the stub server; tests that call settings again replace
		// this file rather than add to it.
		settings("");
	}

	/**
	 * Overwrites repositories.properties with the stub server as the sole repository, followed by
	 * any extra property lines given.
	 */
	void settings(String more) throws Exception {
		Files.write(new File(home, "repositories.properties").toPath(),
				("repositories=" + url + "\n" + more).getBytes(UTF_8));
	}

	/**
	 * Builds a command that runs App with the test's own JRE and classpath, inside the work
	 * folder, with MVNBEANS_HOME set to the temporary home.
	 */
	ProcessBuilder app(String... args) {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), App.class.getName()));
		if (new File("/dev/shm").isDirectory()) {
			// a temp folder on another filesystem than the working folder
			cmd.add(1, "-Djava.io.tmpdir=/dev/shm");
		}
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(work);
		pb.environment().put("MVNBEANS_HOME", home.getPath());
		return pb;
	}

	static String run(ProcessBuilder pb, int exitCode) throws Exception {
		// stderr is merged into stdout so error messages can be asserted from the same text.
		Process p = pb.redirectErrorStream(true).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			// A hung child is killed after 60 seconds, so the exit-code check below fails instead
			// of the test blocking forever.
			p.destroyForcibly();
		}
		String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		// The captured output is used as the assertion message, so a wrong exit code shows what
		// the app printed.
		assertEquals(out, exitCode, p.waitFor());
		return out;
	}

	/**
	 * Each id names a version-1.0 jar under org/sample; the copy in work must match the stub byte
	 * for byte.
	 */
	void assertFetched(String... artifactIds) throws Exception {
		for (String id : artifactIds) {
			String jar = id + "-1.0.jar";
			assertArrayEquals(jar, Files.readAllBytes(new File(REPOSITORY,
					"org/sample/" + id + "/1.0/" + jar).toPath()),
					Files.readAllBytes(new File(work, jar).toPath()));
		}
	}

	@Test
	public void fetchBringsTheChainButNotTestScope() throws Exception {
		run(app("fetch", "org.sample", "alpha", "1.0"), 0);
		assertFetched("alpha", "beta", "gamma");
		assertFalse(new File(work, "delta-1.0.jar").exists());
	}

	@Test
	public void fetchFollowsDependenciesOfNamespacedPom() throws Exception {
		run(app("fetch", "org.sample", "namespaced", "1.0"), 0);
		assertFetched("namespaced", "gamma");
	}

	@Test
	public void fetchOfCycleEnds() throws Exception {
		String out = run(app("fetch", "org.sample", "cycle-a", "1.0"), 0);
		// The second visit to cycle-a is reported as already reserved, and the run must still exit
		// 0.
		assertTrue(out, out.contains(
				"----> cycle-a-1.0.jar...is already reserved for downloading."));
		assertFetched("cycle-a", "cycle-b");
	}

	@Test
	public void errorsExitWithTheirCodes() throws Exception {
		// Expected codes: a missing version or an unknown command gives 1, an unknown artifact
		// gives 2, an unset MVNBEANS_HOME gives 3, and a home without repositories.properties (the
		// work folder) gives 4.
		run(app("fetch", "org.sample", "alpha"), 1);
		run(app("fetch", "org.sample", "none", "1.0"), 2);
		ProcessBuilder unset = app("fetch", "org.sample", "alpha", "1.0");
		unset.environment().remove("MVNBEANS_HOME");
		run(unset, 3);
		ProcessBuilder noSettings = app("fetch", "org.sample", "alpha", "1.0");
		noSettings.environment().put("MVNBEANS_HOME", work.getPath());
		run(noSettings, 4);
		String out = run(app("get", "org.sample", "alpha", "1.0"), 1);
		assertTrue(out, out.contains("Unknown command: get"));
	}

	@Test
	public void searchPrintsOnlyRepositoriesHoldingIt() throws Exception {
		// The local repository is an empty folder, so it must not appear among the repositories
		// that hold alpha.
		settings("localrepository=file://" + tmp.newFolder("local").getPath());
		String out = run(app("search", "org.sample", "alpha", "1.0"), 0);
		// Each line gives the base URL of the repository, then the jar URL.
		assertTrue(out, out.contains(url + " " + url
				+ "org/sample/alpha/1.0/alpha-1.0.jar\n"));
		assertFalse(out, out.contains("file:"));
	}

	@Test
	public void infoDescribesTheJar() throws Exception {
		String out = run(app("info", "org.sample", "alpha", "1.0"), 0);
		assertTrue(out, out.contains("groupId: org.sample\nartifactId: alpha\n"
				+ "version: 1.0\nURL: " + url + "org/sample/alpha/1.0/alpha-1.0.jar\n"
				+ "size: 37\nlocal: false\n"));
	}

	@Test
	public void showdepsPrintsTreeAndStopsAtCycle() throws Exception {
		String out = run(app("showdeps", "org.sample", "alpha", "1.0"), 0);
		// Each deeper level adds two dashes to the arrow.
		assertTrue(out, out.contains("> org.sample:alpha:1.0\n"
				+ "--> org.sample:beta:1.0\n----> org.sample:gamma:1.0\n"
				+ "Downloading is completed.\n"));
		// The cycle is printed once, as cycle-a, cycle-b, cycle-a, and does not recurse further.
		out = run(app("showdeps", "org.sample", "cycle-a", "1.0"), 0);
		assertTrue(out, out.contains("> org.sample:cycle-a:1.0\n"
				+ "--> org.sample:cycle-b:1.0\n----> org.sample:cycle-a:1.0\n"
				+ "Downloading is completed.\n"));
	}

	@Test
	public void updateCopiesIntoLocalRepositoryBeforeFetch() throws Exception {
		File local = tmp.newFolder("local");
		settings("localrepository=file://" + local.getPath());
		String out = run(app("-u", "fetch", "org.sample", "gamma", "1.0"), 0);
		for (String ext : new String[] { ".jar", ".pom" }) {
			assertTrue(new File(local, "org/sample/gamma/1.0/gamma-1.0" + ext)
					.isFile());
		}
		assertTrue(out, out.contains("(file://" + local.getPath()
				+ "/org/sample/gamma/1.0/gamma-1.0.jar)"));
		assertFetched("gamma");
	}

	@Test
	public void transferEndingEarlyFails() throws Exception {
		File local = tmp.newFolder("local");
		settings("localrepository=file://" + local.getPath());
		// Every later HEAD overstates the size by one byte.
		missing = 1;
		// A short transfer exits with 5 and leaves no partial jar in work; the same holds for the
		// copy into the local repository below.
		run(app("-i", "fetch", "org.sample", "gamma", "1.0"), 5);
		assertFalse(new File(work, "gamma-1.0.jar").exists());
		run(app("-u", "info", "org.sample", "gamma", "1.0"), 5);
		assertFalse(new File(local, "org/sample/gamma/1.0/gamma-1.0.jar").exists());
	}

	@Test
	public void updateWithoutLocalRepositoryExits() throws Exception {
		settings("localrepository=file://" + tmp.newFolder("local").getPath());
		// Giving -i and -u together must exit with 7.
		run(app("-i", "-u", "fetch", "org.sample", "gamma", "1.0"), 7);
	}

	@Test
	public void app2PrintsProfileFromLocalRepository() throws Exception {
		File profile = tmp.newFolder("profile");
		// App2 reads its profile from USERPROFILE/.m2/repository. The test places a project pom
		// that depends on gamma, a one-byte jar for that project, and gamma's own pom and jar.
		Path local = profile.toPath().resolve(".m2/repository");
		Path own = local.resolve("jp/tallelin/mvnbeans/1.0-SNAPSHOT");
		Files.createDirectories(own);
		Files.write(own.resolve("mvnbeans-1.0-SNAPSHOT.pom"), ("<project>"
				+ "<dependencies><dependency><groupId>org.sample</groupId>"
				+ "<artifactId>gamma</artifactId><version>1.0</version>"
				+ "</dependency></dependencies></project>").getBytes(UTF_8));
		Files.write(own.resolve("mvnbeans-1.0-SNAPSHOT.jar"), new byte[1]);
		Path gamma = local.resolve("org/sample/gamma/1.0");
		Files.createDirectories(gamma);
		for (String name : new String[] { "gamma-1.0.pom", "gamma-1.0.jar" }) {
			Files.copy(new File(REPOSITORY, "org/sample/gamma/1.0/" + name)
					.toPath(), gamma.resolve(name));
		}
		ProcessBuilder pb = app();
		// Swaps only the main class to App2, keeping the JVM options, classpath and environment
		// that app() built.
		pb.command().set(pb.command().indexOf(App.class.getName()),
				App2.class.getName());
		pb.environment().put("USERPROFILE", profile.getPath());
		String out = run(pb, 0);
		assertTrue(out, out.contains("artifactId: mvnbeans\nversion: 1.0-SNAPSHOT\n"));
		// gamma is found in the local repository, so existence is true, its URL is the file path,
		// and it lists no further dependencies.
		assertTrue(out, out.contains("Dependency Count: 1\n====\n"
				+ "groupId: org.sample\nartifactId: gamma\nversion: 1.0\n"
				+ "existence: true\nURL: file://" + gamma + "/gamma-1.0.jar\n"
				+ "Dependency Count: 0\n"));
	}
}
