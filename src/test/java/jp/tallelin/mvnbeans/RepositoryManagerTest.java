/*
 * Checks that when a first getInstance call is rejected for settings without repositories, the
 * static INSTANCE field stays null. A later call with valid settings must then build a manager
 * whose first repository has the given base URL. INSTANCE is cleared after each test.
 */
package jp.tallelin.mvnbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class RepositoryManagerTest {

	@After
	public void forget() {
		RepositoryManager.INSTANCE = null;
	}

	@Test
	public void failedFirstCallLeavesNoInstance() {
		RepositoryManager.INSTANCE = null;
		try {
			RepositoryManager.getInstance(true, new Properties());
			fail("settings without 'repositories' were taken");
		} catch (IllegalStateException expected) {
		}
		Properties prop = new Properties();
		prop.setProperty("repositories", "http://127.0.0.1:1/");
		RepositoryManager mgr = RepositoryManager.getInstance(true, prop);
		assertEquals("http://127.0.0.1:1/", mgr.iterator().next()
				.getRepositoryBaseUrl());
	}
}
