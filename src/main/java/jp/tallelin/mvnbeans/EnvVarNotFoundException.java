/*
 * Checked exception naming an unset environment variable; App's main prints the name and exits
 * with status 3.
 */
package jp.tallelin.mvnbeans;

public class EnvVarNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
	String envVarName;
	
	public EnvVarNotFoundException(String envVarName) {
		this.envVarName = envVarName;
	}

	public String getEnvVarName() {
		return envVarName;
	}

}
