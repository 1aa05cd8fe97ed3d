package com.ibm.crypto.fips.provider;

import java.security.Provider;

/**
 * Stand-in for the IBM JDK's FIPS provider, which OpenJDK lacks. It offers no algorithms: it only
 * lets EncryptionUtils find and install a provider of this name, so that the client runs here.
 * It is on the classpath only when the client is started with stubs (target/test-classes).
 */
public class IBMJCEFIPS extends Provider {
	private static final long serialVersionUID = 1L;

	public IBMJCEFIPS() {
		super("IBMJCEFIPS", "0", "Stand-in for the IBM FIPS provider");
	}
}
