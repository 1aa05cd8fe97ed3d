/*
 * Builds a TLS SSLContext from two key store files of the platform's default key store type,
 * opened with one shared password. The trust store feeds a TrustManagerFactory that decides which
 * peer certificates are accepted. The key store feeds a KeyManagerFactory that supplies this
 * side's own certificate and private key. Both manager arrays then initialise a context whose
 * protocol is Environment.TLS_PROTOCOL_VERSION.
 */
package com.ibm.tunneling.utils;

import com.ibm.android.analyzer.common.utils.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLUtils {

	@SuppressWarnings("unused")
	private static final String TAG = SSLUtils.class.getSimpleName();

	/**
	 * The one password opens both stores and also unlocks the private keys. Any failure while
	 * opening, loading or reading a store is thrown as one of the declared exceptions, so no
	 * half-initialised context is ever returned.
	 */
	public static SSLContext createSSLContext(File trustStoreFile, File keyStoreFile, String password) throws KeyStoreException,
			FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// try-with-resources closes the file stream even when load throws, for example on a wrong
		// password.
		try (FileInputStream trustStoreInputStream = new FileInputStream(trustStoreFile)) {
			trustStore.load(trustStoreInputStream, password.toCharArray());
		}
		TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trusted certificates are the entries of the trust store, and the platform's default
		// algorithm picks the trust manager type.
		tmfactory.init(trustStore);
		TrustManager[] trustManagers = tmfactory.getTrustManagers();

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream keyStoreInputStream = new FileInputStream(keyStoreFile)) {
			keyStore.load(keyStoreInputStream, password.toCharArray());
		}
		KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Private key entries locked with a password other than this one make init fail with
		// UnrecoverableKeyException.
		kmfactory.init(keyStore, password.toCharArray());
		KeyManager[] keyManagers = kmfactory.getKeyManagers();

		SSLContext sslContext = SSLContext.getInstance(Environment.TLS_PROTOCOL_VERSION);
		sslContext.init(keyManagers, trustManagers, new SecureRandom());
		return sslContext;
	}
}
