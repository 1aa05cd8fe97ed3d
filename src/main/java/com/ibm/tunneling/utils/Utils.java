/*
 * Logs the build version, read once from the jar manifest when the class loads, followed by the
 * operating system name, version and architecture.
 */
package com.ibm.tunneling.utils;

import com.ibm.android.analyzer.common.Log;

public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	// if you receive 9.9.999 here, ensure that jar manifest contains Implementation-Version tag
	private static String currentVersion = Utils.class.getPackage().getImplementationVersion();
	static {
		// getImplementationVersion returns null when the manifest has no Implementation-Version
		// entry, so this fixed value replaces it.
		if (currentVersion == null || currentVersion.isEmpty()) {
			currentVersion = "9.9.999";
		}
	}

	public static void logExecutionInformation() {
		Log.i(TAG, "Version: " + currentVersion);
		Log.i(TAG,
				String.format("OS name: %s; version: %s; arch: %s", System.getProperty("os.name"), System.getProperty("os.version"),
						System.getProperty("os.arch")));
	}
}
