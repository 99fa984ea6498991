/*
 * Represents one artifact by its group, artifact and version, and resolves its files through
 * Commons VFS across its repositories, in their iteration order. Paths follow the Maven layout:
 * dots in the group become slashes, followed by artifactId/version/ and then artifactId-version
 * plus a suffix for each resource type. findArtifactResource returns the first readable match;
 * exists caches it per type in selfFileObjects, and getFileURL, openStream and getSize all go
 * through exists, so they see the same repository. getDependencies reads the POM with JDOM, and
 * download copies each resource type it finds into the first file-based repository, clearing the
 * cache entry for each file written.
 */
package jp.tallelin.mvnbeans;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.tallelin.mvnbeans.utils.CastUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.VFS;
import org.apache.commons.vfs.provider.http.HttpFileSystemConfigBuilder;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class Artifact {

	public enum ResourceType {

		/**
		 * Each suffix is appended to artifactId-version to form the file name, so SRC_JAR with c
		 * and 1.0 gives c-1.0-sources.jar; download walks all nine constants.
		 */
		POM(".pom"), POM_MD5(".pom.md5"), POM_SHA1(".pom.sha1"), JAR(".jar"), JAR_MD5(
				".jar.md5"), JAR_SHA1(".jar.sha1"), SRC_JAR("-sources.jar"), SRC_JAR_MD5(
				"-sources.jar.md5"), SRC_JAR_SHA1("-sources.jar.sha1");

		private String extension;

		ResourceType(String ext) {
			this.extension = ext;
		}

		public String getExtention() {
			return extension;
		}

	}

	String groupId;
	String artifactId;
	String version;
	Iterable<Repository> repositories;
	/**
	 * Per-type cache of resolved files; exists also stores null for a type that was not found and
	 * treats null as not cached, so a missing type is looked up again on every call.
	 */
	Map<ResourceType, FileObject> selfFileObjects;

	public Artifact(String groupId, String artifactId, String version,
			Iterable<Repository> reps) {
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
		this.repositories = reps;
		this.selfFileObjects = new HashMap<ResourceType, FileObject>();
	}

	/**
	 * Returns an empty list when no repository has the POM; otherwise one new Artifact per direct
	 * dependency element, sharing this artifact's repositories, with test-scoped entries left out
	 * and every other scope kept. A missing child such as version leaves that coordinate null.
	 */
	public List<Artifact> getDependencies() throws RepositoryIOException,
			IOException {
		List<Artifact> artifactList = new ArrayList<Artifact>();
		FileObject f = this.findArtifactResource(ResourceType.POM);

		if (f != null) {
			InputStream is = f.getContent().getInputStream();
			try {
				// 外部エンティティを読み込まない
				SAXBuilder builder = new SAXBuilder();
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Element root = builder.build(is).getRootElement();
				// POMs in the Maven namespace name all their elements in it
				Namespace ns = root.getNamespace();
				// XPath 1.0 matches unprefixed names only in no namespace, so a namespaced POM
				// needs the bound prefix, and the query becomes pom:dependencies/pom:dependency.
				String prefix = (ns.getURI().length() > 0) ? "pom:" : "";
				// The path is relative to the root, so it reaches only the project's own
				// dependencies and not lists nested deeper, such as the one under
				// dependencyManagement.
				XPath xpath = XPath.newInstance(prefix + "dependencies/"
						+ prefix + "dependency");
				if (prefix.length() > 0) {
					xpath.addNamespace("pom", ns.getURI());
				}
				List<Element> deps = CastUtils.cast(xpath.selectNodes(root));
				for (Element elem : deps) {
					String depGroupId = elem.getChildText("groupId", ns);
					String depArtifactId = elem.getChildText("artifactId", ns);
					String depVersion = elem.getChildText("version", ns);
					String depScope = elem.getChildText("scope", ns);

					if ((depScope != null)
							&& (depScope.equalsIgnoreCase("test"))) {
						continue;
					}
					Artifact dep = new Artifact(depGroupId, depArtifactId,
							depVersion, repositories);
					artifactList.add(dep);
				}
			} catch (JDOMException ex) {
				// Malformed XML surfaces as RepositoryIOException; the finally block closes the
				// stream in either case.
				throw new RepositoryIOException(ex);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}

		return artifactList;
	}

	/**
	 * Proxy settings come from the standard http.proxyHost and http.proxyPort system properties
	 * and are applied only when both are set; a non-numeric port throws NumberFormatException.
	 */
	private FileSystemOptions createFileSystemOptions() {
		FileSystemOptions opts = new FileSystemOptions();

		String proxyHost = System.getProperty("http.proxyHost");
		String proxyPortS = System.getProperty("http.proxyPort");
		if ((proxyHost != null) && (proxyPortS != null)) {
			int proxyPort = Integer.valueOf(proxyPortS);

			HttpFileSystemConfigBuilder.getInstance().setProxyHost(opts,
					proxyHost);
			HttpFileSystemConfigBuilder.getInstance().setProxyPort(opts,
					proxyPort);
		}
		return opts;
	}

	/**
	 * Tries each repository in iteration order and returns the first resource that isReadableFile
	 * accepts, or null if none does. A FileSystemException from one repository is swallowed so
	 * that the next one is tried; a failure to get the VFS manager becomes RepositoryIOException.
	 */
	FileObject findArtifactResource(ResourceType type)
			throws RepositoryIOException {

		try {
			FileSystemManager fs = VFS.getManager();
			FileSystemOptions opts = this.createFileSystemOptions();

			for (Repository rep : this.repositories) {
				try {
					String resourcePath = this.createResourceUrl(rep, type)
							.toString();

					FileObject f = fs.resolveFile(resourcePath, opts);
					if (isReadableFile(f)) {
						return f;
					}
				} catch (FileSystemException e) {
				}
			}
			return null;
		} catch (FileSystemException ex) {
			throw new RepositoryIOException(ex.getMessage(), ex);
		}
	}

	URL createResourceUrl(Repository rep, ResourceType type) {
		StringBuilder sb = new StringBuilder();

		sb.append(rep.getRepositoryBaseUrl())
				.append(rep.getRepositoryBaseUrl().endsWith("/") ? "" : "/")
				.append(this.getPath(type));
		try {
			return new URL(sb.toString());
		} catch (MalformedURLException e) {
			throw new RuntimeMalformedURLException(sb.toString(), e);
		}
	}

	/**
	 * Joins base and path the same way as createResourceUrl, but stops at the version directory
	 * with its trailing slash.
	 */
	URL createResourceDirUrl(Repository rep) {
		StringBuilder sb = new StringBuilder();

		sb.append(rep.getRepositoryBaseUrl())
				.append(rep.getRepositoryBaseUrl().endsWith("/") ? "" : "/")
				.append(this.getDirectory());
		try {
			return new URL(sb.toString());
		} catch (MalformedURLException e) {
			throw new RuntimeMalformedURLException(sb.toString(), e);
		}
	}

	/**
	 * For example, org.a becomes org/a; getDirectory does the same replacement inline.
	 */
	String groupIdAsPath(String gId) {
		return gId.replace('.', '/');
	}

	/**
	 * Accepts only an existing, readable entry that has content and no children, so a directory at
	 * the resource path never counts as found.
	 */
	boolean isReadableFile(FileObject f) throws RepositoryIOException {
		try {
			if ((f.exists()) && (f.isReadable()) && (!f.getType().hasChildren())
					&& (f.getType().hasContent())) {
				return true;
			}
			return false;
		} catch (FileSystemException ex) {
			throw new RepositoryIOException(ex);
		}
	}

	/**
	 * True when the JAR resolves to a file: URL; any failure, including a JAR that is not found,
	 * yields false.
	 */
	public boolean isInLocalRepository() {
		try {
			return this.getFileURL().getProtocol().equals("file");
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns false without copying when the JAR already resolves locally. The target is the first
	 * repository whose base URL starts with "file"; a resource type that no repository holds, such
	 * as absent checksums or sources, is skipped, while other IO errors stop the download.
	 */
	public boolean download() throws LocalRepositoryNotFoundException,
			IOException {
		if (this.isInLocalRepository()) {
			return false;
		}

		Repository local = null;
		for (Repository repo : repositories) {
			if (repo.getRepositoryBaseUrl().startsWith("file")) {
				local = repo;
				break;
			}
		}

		if (local == null)
			throw new LocalRepositoryNotFoundException();

		for (ResourceType type : ResourceType.values()) {
			try {
				this.downloadResource(local, type);
			} catch (FileNotFoundException e) {
			}
		}

		return true;
	}

	/**
	 * リポジトリからリソースをダウンロードし、指定したリポジトリ上へ保存する
	 * 
	 * @param repo
	 *            リソースをダウンロードするファイル形式のリポジトリ 保存先ディレクトリまで存在していなければ、ディレクトリも新しく作成されます。
	 * @param type
	 *            ダウンロードしたいリソースの形式
	 * @throws FileSystemException
	 * @throws RepositoryIOException
	 * @throws IOException
	 */
	void downloadResource(Repository repo, ResourceType type)
			throws FileSystemException, RepositoryIOException, IOException {

		URL resourceUrl = this.createResourceUrl(repo, type);
		URL resourceDirUrl = this.createResourceDirUrl(repo);
		URL baseUrl = new URL(repo.getRepositoryBaseUrl());
		File artifactFile;
		File artifactDir;
		File baseDir;

		try {
			artifactFile = new File(resourceUrl.toURI());
			artifactDir = new File(resourceDirUrl.toURI());
			baseDir = new File(baseUrl.toURI());
		} catch (URISyntaxException e) {
			// URIに変換できない場合はURLの各部分からパスを組み立てる
			artifactFile = new File(resourceUrl.getAuthority()
					+ resourceUrl.getPath());
			artifactDir = new File(resourceDirUrl.getAuthority()
					+ resourceDirUrl.getPath());
			baseDir = new File(baseUrl.getAuthority() + baseUrl.getPath());
		}

		// A separator is appended before the prefix test so that a sibling such as /repo2 is not
		// taken as inside /repo, and canonical paths collapse any .. segments coming from the
		// coordinates. download skips the FileNotFoundException thrown here as it would a missing
		// resource.
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!artifactFile.getCanonicalPath().startsWith(basePath)
				|| !artifactDir.getCanonicalPath().startsWith(basePath)) {
			throw new FileNotFoundException(getPath(type)
					+ " is outside of the repository.");
		}

		InputStream input = null;
		FileOutputStream output = null;
		File outputFile = null;
		try {
			// The copy goes to a temporary file first, so the repository file is replaced only
			// after the whole resource has been read.
			outputFile = File.createTempFile("artifact", ".tmp");
			outputFile.deleteOnExit();
			FileObject fileObj = this.findArtifactResource(type);
			if (fileObj == null) {
				throw new FileNotFoundException(getPath(type) + " not found.");
			}
			input = fileObj.getContent().getInputStream();
			output = new FileOutputStream(outputFile);

			final long fileSize = getSize(type);
			long readByte = 0;
			// Copies until getSize bytes have arrived, each transferFrom continuing at readByte; a
			// pass that returns zero means the source ended short and raises EOFException.
			while (readByte < fileSize) {
				long transferred = output.getChannel().transferFrom(
						Channels.newChannel(input), readByte, fileSize - readByte);
				if (transferred == 0) {
					throw new EOFException(getPath(type) + " ended before "
							+ fileSize + " bytes.");
				}
				readByte += transferred;
			}
		} finally {
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
		}

		if (outputFile != null) {
			// mkdirs creates the version directory if it is absent; removing the cache entry makes
			// the next lookup resolve the resource again across the repositories.
			artifactDir.mkdirs();
			Files.move(outputFile.toPath(), artifactFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			this.selfFileObjects.remove(type);
		}
	}

	public boolean exists() throws RepositoryIOException {
		return this.exists(ResourceType.JAR);
	}

	/**
	 * The first call for a type resolves and caches it; later calls for a type that was found
	 * return from the cache without touching the repositories.
	 */
	public boolean exists(ResourceType type) throws RepositoryIOException {
		if (this.selfFileObjects.get(type) != null) {
			return true;
		}

		this.selfFileObjects.put(type, findArtifactResource(type));

		if (this.selfFileObjects.get(type) != null) {
			return true;
		}
		return false;
	}

	public URL getFileURL() throws RepositoryIOException, FileNotFoundException {
		return getFileURL(ResourceType.JAR);
	}

	/**
	 * Uses the resource cached by exists; a type found nowhere raises FileNotFoundException with
	 * its repository path.
	 */
	public URL getFileURL(ResourceType type) throws RepositoryIOException,
			FileNotFoundException {
		try {
			if (this.exists(type)) {
				return this.selfFileObjects.get(type).getURL();
			}
		} catch (FileSystemException ex) {
			throw new RepositoryIOException(ex);
		}
		throw new FileNotFoundException(this.getPath(type) + " not found.");
	}

	public InputStream openStream() throws FileNotFoundException,
			RepositoryIOException {
		return this.openStream(ResourceType.JAR);
	}

	/**
	 * The caller must close the returned stream.
	 */
	public InputStream openStream(ResourceType type)
			throws FileNotFoundException, RepositoryIOException {
		try {
			if (!this.exists(type))
				throw new FileNotFoundException(this.getPath(type)
						+ " not found.");
			return this.selfFileObjects.get(type).getContent()
					.getInputStream();
		} catch (FileSystemException ex) {
			throw new RepositoryIOException(ex);
		}
	}

	public long getSize() throws RepositoryIOException, FileNotFoundException {
		return getSize(ResourceType.JAR);
	}

	/**
	 * The size comes from the resolved resource's content and bounds the copy loops in
	 * downloadResource and in App's fetch.
	 */
	public long getSize(ResourceType type) throws RepositoryIOException,
			FileNotFoundException {
		try {
			if (!this.exists(type)) {
				throw new FileNotFoundException(getPath(type) + " not found.");
			}
			return this.selfFileObjects.get(type).getContent().getSize();
		} catch (FileSystemException ex) {
			throw new RepositoryIOException(ex);
		}
	}

	/**
	 * For group a.b, artifact c and version 1.0 this gives a/b/c/1.0/.
	 */
	public String getDirectory() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.groupId.replace('.', '/')).append("/")
				.append(this.artifactId).append("/").append(this.version)
				.append("/");
		return sb.toString();
	}

	/**
	 * For c, 1.0 and SRC_JAR this gives c-1.0-sources.jar.
	 */
	public String getFilename(ResourceType type) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.artifactId).append("-").append(this.version)
				.append(type.getExtention());
		return sb.toString();
	}

	public String getPath(ResourceType type) {
		StringBuilder sb = new StringBuilder();
		sb.append(getDirectory()).append(getFilename(type));
		return sb.toString();
	}

	public String getArtifactId() {
		return this.artifactId;
	}

	public String getGroupId() {
		return this.groupId;
	}

	public String getVersion() {
		return this.version;
	}

	/**
	 * Identity is the three coordinates alone, ignoring repositories and cache, so App's path and
	 * reservation sets treat separately built copies of one dependency as the same; hashCode
	 * hashes the same fields to stay consistent with equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Artifact)) {
			return false;
		}
		Artifact other = (Artifact) obj;
		return Objects.equals(this.groupId, other.groupId)
				&& Objects.equals(this.artifactId, other.artifactId)
				&& Objects.equals(this.version, other.version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.groupId, this.artifactId, this.version);
	}
}
