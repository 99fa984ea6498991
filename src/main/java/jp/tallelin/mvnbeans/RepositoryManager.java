/*
 * Builds one process-wide list of repository locations and lets callers iterate over it. Either
 * getInstance overload creates the shared instance under the class lock; the first reads
 * repositories.properties from the directory named by MVNBEANS_HOME, the second takes a ready
 * Properties object. Both end in initialize(boolean, Properties), which fills the list in order.
 */
package jp.tallelin.mvnbeans;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class RepositoryManager implements Iterable <Repository>{
	static RepositoryManager INSTANCE;

	List <Repository> repositories = new ArrayList <> ();
	
	void initialize (boolean useLocalRepository) throws FileNotFoundException, IOException, EnvVarNotFoundException {
		String beansHome = System.getenv ("MVNBEANS_HOME");
		if (beansHome == null) {
			throw new EnvVarNotFoundException("MVNBEANS_HOME");
		}
		// The slash keeps the path joined correctly, so "/opt/beans" yields
		// "/opt/beans/repositories.properties".
		if (!beansHome.endsWith("/")) {
			beansHome += "/";
		}
		File propFile = new File (beansHome + "repositories.properties");
		if (!propFile.exists()) {
			throw new FileNotFoundException("Can not find '" + beansHome + "repositories.properties'");
		}
		if (!propFile.canRead()) {
			throw new IllegalStateException ("the file " + beansHome + "repositories.properties is not readable.");
		}
		Properties prop = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream (propFile);
			prop.load(fis);
		} finally {
			// Runs even when load throws; fis is still null if opening the stream failed.
			IOUtils.closeQuietly(fis);
		}
		initialize(useLocalRepository, prop);
		
	}
	void initialize (boolean useLocalRepository, Properties prop) {
		// The local repository is added before the listed ones, so iteration visits it first.
		if (useLocalRepository) {
			String localRep = prop.getProperty("localrepository");
			if (localRep != null) {
				this.repositories.add(new DefaultRepository(localRep.trim()));
			}
		}
		String reps = prop.getProperty("repositories");
		if (reps == null) {
			throw new IllegalStateException("'repositories' property is not found in repositories.properties.");
		} else {
			// Entries are trimmed after splitting, so "a, b" yields repositories "a" and "b".
			String[] repArray = reps.split(",");
			for (String rep : repArray) {
				this.repositories.add(new DefaultRepository (rep.trim()));
			}
		}
	}
	
	public static RepositoryManager getInstance (boolean useLocalRepository) throws EnvVarNotFoundException, FileNotFoundException, IOException {
		synchronized (RepositoryManager.class) {
			// Only the first successful call's arguments take effect; later calls return the
			// existing instance.
			if (INSTANCE == null) {
				RepositoryManager mgr = new RepositoryManager ();
				mgr.initialize(useLocalRepository);
				// INSTANCE is set only after initialize returns, so a failed load leaves it null
				// and a later call tries again.
				INSTANCE = mgr;
			}
			return INSTANCE;
		}
	}
	
	/**
	 * Shares INSTANCE with the other overload, so whichever overload runs first fixes the list.
	 */
	public static RepositoryManager getInstance (boolean useLocalRepository, Properties prop) {
		synchronized (RepositoryManager.class) {
			if (INSTANCE == null) {
				RepositoryManager mgr = new RepositoryManager ();
				mgr.initialize(useLocalRepository, prop);
				INSTANCE = mgr;
			}
			return INSTANCE;
		}
	}


	public Iterator <Repository> iterator() {
		// iterate over a snapshot copy of the repositories
		return new ArrayList <> (this.repositories).iterator();
	}

}
