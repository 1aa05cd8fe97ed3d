package com.ibm.analyzer.common.utils;

import com.ibm.android.analyzer.common.Log;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.security.Security;

/**
 * FIPS mode on Oracle Java on macOS: the BouncyCastle FIPS provider, loaded from the jars in
 * EncryptionUtils.fipsLibDir.
 */
public class EncryptionUtilsMac {

	private static final String BCFIPS_CLASSNAME = "org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider";

	static boolean initMacFIPSMode() {

		Log.d(EncryptionUtils.TAG, "Initializing FIPS mode (Mac) from " + EncryptionUtils.fipsLibDir);

		try {
			// If the folder is missing or unreadable, listFiles gives null, and the
			// NullPointerException on jars.length lands in the catch below, so the method returns
			// false.
			File[] jars = EncryptionUtils.fipsLibDir.listFiles((dir, name) -> name.endsWith(".jar"));
			URL[] urls = new URL[jars.length];
			for (int i = 0; i < jars.length; i++) {
				urls[i] = jars[i].toURI().toURL();
			}
			// The loader stays open: the provider loads its classes from it as long as it is used.
			URLClassLoader loader = new URLClassLoader(urls, EncryptionUtilsMac.class.getClassLoader());
			// The loader asks its parent first, so a copy of this class on the application's own
			// classpath would be used instead of the one in the jars.
			Class<?> c = Class.forName(BCFIPS_CLASSNAME, true, loader);
			Provider p = (Provider) c.getConstructor().newInstance();
			// Ahead of the others, so getInstance calls that name no provider pick it.
			Security.insertProviderAt(p, 1);
		} catch (Exception e) {
			Log.e(EncryptionUtils.TAG, "Failed to add FIPS provider", e);
			return false;
		}

		// This is set only once the provider is installed, so any failure above leaves the flag as
		// it was.
		EncryptionUtils.isFipsEnabled = true;

		return true;
	}
}
