/*
 * Holds a process-wide working directory that falls back to the JVM temp directory when unset or
 * empty.
 */
package bravivex.signnet.business;

import java.io.File;

public class ClientDirectory {
	
	private static String clientDirectory;

	public static String getClientDirectory() {
		// The fallback is stored, so later calls reuse it; the returned path always ends in a
		// separator, e.g. "/tmp" comes back as "/tmp/".
		if (clientDirectory == null || clientDirectory.equals(""))
			clientDirectory = System.getProperty("java.io.tmpdir");
		
		return clientDirectory.endsWith(File.separator) ?
					clientDirectory :
					clientDirectory + File.separator;
	}

	public static void setClientDirectory(String clientDirectory) {
		ClientDirectory.clientDirectory = clientDirectory;
	}

}
