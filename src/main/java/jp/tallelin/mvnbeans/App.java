/*
 * Command-line entry point: it parses options, builds an Artifact from the group, artifact and
 * version arguments over the repositories of a RepositoryManager, and runs one of four commands on
 * it. fetch walks the dependency tree depth-first and writes each jar into the working directory,
 * dependencies before the artifact that needs them; showdeps prints the same tree; search and info
 * query the artifact's repositories. Both tree walks pass one set of Artifact values through their
 * recursion to stop at cycles, which relies on Artifact equality by coordinates. Each exception
 * type caught in main exits with its own status, from 3 to 7.
 */
package jp.tallelin.mvnbeans;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;

public class App {
	/**
	 * Maps the first positional argument to an action; every text form is lower case, and DEPS is
	 * spelled showdeps.
	 */
	enum Command {
		FETCH("fetch"), SEARCH("search"), INFO("info"), DEPS("showdeps");
		private String commandName;

		Command(String cmdName) {
			this.commandName = cmdName;
		}

		/**
		 * Linear scan over all constants with an exact, case-sensitive match; an unknown name such
		 * as "Fetch" gives null, so the caller can report it.
		 */
		public static Command of(String cmdName) {
			for (Command command : EnumSet.allOf(Command.class)) {
				if (command.commandName.equals(cmdName)) {
					return command;
				}
			}
			return null;
		}
	}

	public static void main(String[] args) {
		try {
			boolean useLocalRepository = true;
			CommandLine commandLine = parseCommandLine(args);
			if (commandLine.hasOption("i")) {
				useLocalRepository = false;
			}

			// getArgs holds the tokens left after option parsing, so cmds[0] is the command and
			// cmds[1] to cmds[3] are the coordinates.
			String[] cmds = commandLine.getArgs();

			if (cmds.length < 4) {
				System.err
						.println("You need to input 3 arguments: groupId, artifactId and version.");
				System.exit(1);
			}

			String command = cmds[0];
			String groupId = cmds[1];
			String artifactId = cmds[2];
			String version = cmds[3];

			// With -i the manager is asked to leave out the local repository, which matters with
			// -u because download needs a file-based repository.
			RepositoryManager mgr = RepositoryManager
					.getInstance(useLocalRepository);
			Artifact artifact = new Artifact(groupId, artifactId, version, mgr);

			if (!artifact.exists()) {
				System.err.println("No such artifact: " + "groupId = "
						+ groupId + " artifactId = " + artifactId + " version = "
						+ version);
				System.exit(2);
			} else {
				// -u copies every available resource of the requested artifact into the local
				// repository before the command runs; it copies nothing when the jar already
				// resolves locally.
				if (commandLine.hasOption("u")) {
					artifact.download();
				}
				processCommand(command, artifact);
			}

			System.out.println("Downloading is completed.");

		} catch (EnvVarNotFoundException ex) {
			Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
			System.err.println("Some environment variables is not set. \""
					+ ex.getEnvVarName() + "\"");
			System.exit(3);
		} catch (FileNotFoundException ex) {
			Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
			System.err.println("File is not found: " + ex.getMessage());
			System.exit(4);
		} catch (IOException ex) {
			Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
			System.err.println("IO Error: " + ex.getMessage());
			System.exit(5);
		} catch (ParseException ex) {
			Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
			System.err.println("Can not parse some files: " + ex.getMessage());
			System.exit(6);
		} catch (LocalRepositoryNotFoundException ex) {
			Logger.getLogger(App.class.getName()).log(Level.SEVERE, null, ex);
			System.err.println("Local repository is not found: "
					+ "set 'localrepository' and do not use -i with -u.");
			System.exit(7);
		}
	}

	static void processCommand(String command, Artifact artifact)
			throws RepositoryIOException, IOException {
		Command cmd = Command.of(command);
		if (cmd == null) {
			System.err.println("Unknown command: " + command);
			System.exit(1);
		}
		switch (cmd) {
		case FETCH:
			// null tells fetchAllArtifact to create the reservation set that the whole tree then
			// shares.
			fetchAllArtifact(artifact, 0, null);
			break;

		case SEARCH:
			// Each repository is queried alone through findResource, so a jar present in several
			// repositories prints one line for each of them.
			for (Repository rep : artifact.repositories) {
				Artifact found = rep.findResource(artifact.getGroupId(),
						artifact.getArtifactId(), artifact.getVersion());
				if (found != null) {
					System.out.println(rep.getRepositoryBaseUrl() + " "
							+ found.getFileURL());
				}
			}
			break;

		case INFO:
			System.out.println("groupId: " + artifact.getGroupId());
			System.out.println("artifactId: " + artifact.getArtifactId());
			System.out.println("version: " + artifact.getVersion());
			System.out.println("URL: " + artifact.getFileURL());
			System.out.println("size: " + artifact.getSize());
			System.out.println("local: " + artifact.isInLocalRepository());
			break;

		case DEPS:
			showDependencies(artifact, 0, new HashSet<Artifact>());
			break;
		}
	}

	static CommandLine parseCommandLine(String[] args)
			throws ParseException {
		CommandLineParser parser = new GnuParser();
		Options ops = new Options();
		ops.addOption("i", "ignoreLocal", false,
				"ignore your local maven repository"
						+ "(this option will be effective if you have defined it in repository.properties file.");
		ops.addOption("u", "update", false,
				"update your local repository before starting a fetch.");
		// stopAtNonOption is true, so parsing ends at the first non-option token and everything
		// after it, even "-u", stays in getArgs; options must come before the command.
		return parser.parse(ops, args, true);
	}

	/**
	 * Builds the tree indentation: ("--", 3) gives "------", and a null string or a count of zero
	 * or less gives "", so depth 0 prints no prefix.
	 */
	static String repeatString(String original, int count) {
		if (original == null) {
			return "";
		}

		if (count <= 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder(original.length() * count);
		for (int i = 0; i < count; i++) {
			sb.append(original);
		}

		return sb.toString();
	}

	/**
	 * Prints one coordinate line per node, indented by two dashes per level, then recurses into
	 * each dependency with count plus one.
	 */
	static void showDependencies(Artifact artifact, int count,
			Set<Artifact> path) throws RepositoryIOException, IOException {
		System.out.println(repeatString("--", count) + "> "
				+ artifact.getGroupId() + ":" + artifact.getArtifactId() + ":"
				+ artifact.getVersion());
		// an artifact already on the path above is not expanded again
		if (path.add(artifact)) {
			for (Artifact dependency : artifact.getDependencies()) {
				showDependencies(dependency, count + 1, path);
			}
			// Removing the artifact after its children leaves path holding only the current chain,
			// so an artifact reached by two separate branches is expanded under both; with A→B→A,
			// the inner A is printed at depth 2 but not expanded.
			path.remove(artifact);
		}
	}

	/**
	 * Writes the artifact's jar into the working directory as artifactId-version.jar after
	 * recursively fetching its dependencies; count is the tree depth and is used only for
	 * indentation.
	 */
	static void fetchAllArtifact(Artifact artifact, int count,
			Set<Artifact> reserved) throws RepositoryIOException, IOException {
		Set<Artifact> reservedArtifacts = null;
		// The top-level call passes null; recursive calls share this one set, so a reservation is
		// visible across the whole tree.
		if (reserved == null) {
			reservedArtifacts = new HashSet<Artifact>();
		} else {
			reservedArtifacts = reserved;
		}

		String fileName = artifact.getArtifactId() + "-"
				+ artifact.getVersion() + ".jar";

		File artifactFile = null;
		try {
			artifactFile = new File(fileName);
			// File.getName keeps only the last path element, so a name with a separator, such as
			// version "1.0/x" giving getName "x.jar", differs from fileName and is rejected before
			// any write.
			if (!artifactFile.getName().equals(fileName)) {
				throw new FileNotFoundException(fileName
						+ " is not a valid file name.");
			}
			// An existing file is never overwritten, so rerunning fetch skips jars that are
			// already in the directory.
			if (!artifactFile.exists()) {
				if (!reservedArtifacts.contains(artifact)) {

					List<Artifact> deps = artifact.getDependencies();

					// Only artifacts with dependencies are reserved, because only they recurse; a
					// leaf's line is printed without a newline so that "end." completes it on the
					// same line.
					if (deps.size() > 0) {
						System.out.println(repeatString("--", count) + "> "
								+ "processing " + fileName + "("
								+ artifact.getFileURL() + ")...");
						reservedArtifacts.add(artifact);
					} else {
						System.out.print(repeatString("--", count) + "> "
								+ "processing " + fileName + "("
								+ artifact.getFileURL() + ")...");
					}

					for (Artifact dependency : artifact.getDependencies()) {
						fetchAllArtifact(dependency, count + 1, reservedArtifacts);
					}

					InputStream input = null;
					FileOutputStream output = null;
					File outputFile = null;
					try {
						input = artifact.openStream();
						// The jar goes to a temporary file and is moved into place only after the
						// full size has arrived, so a failed transfer never leaves a file under
						// the final name that a later run would take as already present.
						outputFile = File.createTempFile("artifact", ".tmp");
						outputFile.deleteOnExit();
						output = new FileOutputStream(outputFile);

						final long fileSize = artifact.getSize();
						long readByte = 0;
						// transferFrom may move fewer bytes than asked, so each pass writes at
						// position readByte for the remaining count; for a 1000-byte jar, a first
						// pass of 600 leaves a request for 400 at position 600. A pass of zero
						// means the source ended early.
						while (readByte < fileSize) {
							long transferred = output.getChannel().transferFrom(
									Channels.newChannel(input), readByte, fileSize - readByte);
							if (transferred == 0) {
								throw new EOFException(fileName + " ended before "
										+ fileSize + " bytes.");
							}
							readByte += transferred;
						}
					} finally {
						IOUtils.closeQuietly(input);
						IOUtils.closeQuietly(output);
					}

					Files.move(outputFile.toPath(), artifactFile.toPath(),
							StandardCopyOption.REPLACE_EXISTING);

					if (deps.size() > 0) {
						System.out.println(repeatString("--", count) + "> "
								+ "end.");
						// The reservation is dropped once the jar is written; a later branch then
						// finds the file on disk instead.
						reservedArtifacts.remove(artifact);
					} else {
						System.out.println("end.");
					}

				} else {
					System.out.println(repeatString("--", count) + "> "
							+ fileName + "...is already reserved for downloading.");
				}
			} else {
				System.out.println(repeatString("--", count) + "> " + fileName
						+ "...already exists.");
			}
		} catch (FileNotFoundException ex) {
			// Only FileNotFoundException is absorbed here, from the name check or a jar that
			// cannot be found, and it skips just this artifact; each recursive call has its own
			// handler, so the remaining siblings are still fetched, while other IOExceptions
			// propagate to main.
			Logger.getLogger(App.class.getName()).log(Level.SEVERE,
					"File Not Found. continue process...");
		}
	}

}
