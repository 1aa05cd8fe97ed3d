/*
 * Provides this package's crypto helpers: optional setup of a FIPS provider, AES-CBC stream
 * encryption that stores its IV in front of the data, RSA wrapping of AES keys, and conversion of
 * RSA public keys to and from RSAKeyValue XML. A sender typically calls generateKey, encrypts with
 * encryptAES, and wraps the key with wrapRSA for a public key, perhaps one parsed by
 * getPublicKeyFromXml. The receiver recovers the key with unwrapRSA and then calls decryptAES. The
 * static flags are shared state set by initFIPSMode, and later getInstance calls can only find a
 * provider it adds once it has run.
 */
package com.ibm.analyzer.common.utils;

import com.ibm.android.analyzer.common.Log;
import com.ibm.android.analyzer.common.utils.Environment;
import com.ibm.android.analyzer.common.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class EncryptionUtils {

	final static String TAG = EncryptionUtils.class.getSimpleName();

	private static final String AES = "AES";
	/**
	 * Bit length passed to the AES KeyGenerator in generateKey.
	 */
	private static int AES_KEY_SIZE = 128;
	private static final String RSA = "RSA";
	private static final int RSA_KEY_SIZE = 2048;
	
	/**
	 * Directory recorded by initFIPSMode(File); the no-argument overload passes lib/fips, which is
	 * resolved against the process working directory.
	 */
	static File fipsLibDir = null;
	
	/**
	 * Guards initFIPSMode so that only its first call does any work.
	 */
	private static boolean initialized = false;
	
	/**
	 * Package-visible, so other classes in this package can set it as well as initIBMFIPSMode.
	 */
	static boolean isFipsEnabled = false;
	private static boolean isIBMFips = false;

	private static final String IBMJCEFIPS_CLASSNAME = "com.ibm.crypto.fips.provider.IBMJCEFIPS";

	public static final String SYMMETRIC_ENCRYPTION_SCHEME = AES + "/CBC/PKCS5Padding";
	public static final String ASYMMETRIC_ENCRYPTION_SCHEME = RSA;
	
	/**
	 * Call this function to enable FIPS mode <b>if a jar containing supported FIPS providers is available</b>
	 * 
	 * @return false if FIPS mode could not be enabled due to some error
	 */
	public static boolean initFIPSMode() {
		return initFIPSMode(new File("lib", "fips"));
	}

	/**
	 * Call this function to enable FIPS mode <b>if a jar containing supported FIPS providers is available</b>
	 * 
	 * @param fipsLibDir - directory to use for loading FIPS jars
	 * 
	 * @return false if FIPS mode could not be enabled due to some error
	 */
	public static boolean initFIPSMode(File fipsLibDir) {
		
		// After the first call, every later call returns true without retrying, even if that first
		// attempt returned false.
		if (initialized)
			return true;
		
		EncryptionUtils.fipsLibDir = fipsLibDir;
		
		// Set before the provider checks, so a failed attempt is not repeated by a later call.
		initialized = true;
		
		// The IBM provider wins whenever its class is on the classpath. Otherwise the macOS path
		// is taken only on an Oracle JVM. In every other case only a warning is logged and true is
		// returned, so a true result does not mean FIPS is active.
		if (isIBMFIPSAvailable()) {
			return initIBMFIPSMode();
		} else if (Environment.isOracle() && Environment.isMac()) {
			return initMacFIPSMode();
		} else {
			Log.w(TAG, "Unsupported OS: " + Environment.osName + " or Java vendor: " + Environment.vendorName);
		}
		
		return true;
	}

	private static boolean initMacFIPSMode() {
		return EncryptionUtilsMac.initMacFIPSMode();
	}
	
	private static boolean isIBMFIPSAvailable() {
		try {
			// Loading succeeds only if the IBM FIPS provider jar is on the classpath.
			Class.forName(IBMJCEFIPS_CLASSNAME);
			return true;
		} catch (ClassNotFoundException ex) {
			return false;
		}
	}

	private static boolean initIBMFIPSMode() {
		
		Log.d(TAG, "Initializing FIPS mode (IBM)");

		try {
			Class<?> c = Class.forName(IBMJCEFIPS_CLASSNAME);
			// Creating the provider by reflection keeps this class free of any compile-time
			// dependency on the IBM jar.
			Provider p = (Provider) c.getConstructor().newInstance();
			Security.addProvider(p);
		} catch (Exception e) {
			Log.e(TAG, "Failed to add FIPS provider", e);
			return false;
		}

		// Make the IBM JSSE use the FIPS provider
		System.setProperty("com.ibm.jsse2.usefipsprovider", "true");
		// Points the default SSL socket factories at the IBM JSSE implementations, which then use
		// the FIPS provider per the property above.
		System.setProperty("ssl.SocketFactory.provider", "com.ibm.jsse2.SSLSocketFactoryImpl");
		System.setProperty("ssl.ServerSocketFactory.provider", "com.ibm.jsse2.SSLServerSocketFactoryImpl");
		
		// Both flags are raised only after the provider is added and the JSSE properties are set.
		isFipsEnabled = true;
		isIBMFips = true;
		
		return true;
	}

	public static class EncryptionException extends Exception {
		private static final long serialVersionUID = -7757663414543343291L;

		public EncryptionException(String message, Throwable cause) {
			super(message, cause);
		}

		public EncryptionException(String message) {
			super(message);
		}

		public EncryptionException(Throwable cause) {
			super(cause);
		}
	}

	public static SecretKey generateKey() throws EncryptionException {
		try {
			KeyGenerator keyGen = getKeyGeneratorInstance();
			keyGen.init(AES_KEY_SIZE);

			return keyGen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptionException(e);
		}
	}
	
	/**
	 * Output layout: one length byte, the IV, then the CBC ciphertext. decryptAES reads exactly
	 * this layout.
	 */
	public static void encryptAES(InputStream in, OutputStream out, Key key) throws EncryptionException {
		try {
			Cipher cipher = getCipherInstance(SYMMETRIC_ENCRYPTION_SCHEME);

			cipher.init(Cipher.ENCRYPT_MODE, key);

			// The IV is written ahead of the ciphertext so that decryptAES can read it back.
			byte[] iv = cipher.getIV();
			
			// An AES/CBC cipher gets a fresh random 16-byte IV, so the stream starts with the byte
			// 0x10 followed by those 16 bytes.
			byte ivLength = (byte) iv.length;

			out.write(ivLength);
			out.write(iv);

			// Wrap in try/with-resources so that the CipherOutputStream is always properly closed.
			try (CipherOutputStream cos = new CipherOutputStream(out, cipher)) {
				// Copies until the input ends. Closing cos writes the final padded block and also
				// closes out.
				IOUtils.copy(in, cos);
			}
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException e) {
			throw new EncryptionException(e);
		}
	}

	/**
	 * Reverses encryptAES. The key must be the one used there, and the stream must start with the
	 * length byte and IV.
	 */
	public static void decryptAES(InputStream in, OutputStream out, Key key) throws EncryptionException {
		try {
			// The IV is embedded in our input stream: one length byte followed by the IV bytes.
			
			int ivLength = in.read();
			// A value of -1 means the stream was empty.
			if (ivLength < 0)
				throw new IOException("Invalid IV length");
			
			byte[] iv = new byte[ivLength];
			
			int read = in.read(iv);
			// The IV must arrive in this single read; any shorter result throws.
			if (read < ivLength)
				throw new IOException("Invalid IV");

			Cipher cipher = getCipherInstance(SYMMETRIC_ENCRYPTION_SCHEME);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			
			// Wrap in try/with-resources so that the CipherInputStream is always properly closed.
			try (CipherInputStream cis = new CipherInputStream(in, cipher)) {
				IOUtils.copy(cis, out);
			}
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException | InvalidAlgorithmParameterException e) {
			throw new EncryptionException(e);
		}
	}
	
	public static void decryptAES(File input, File output, Key key) throws FileNotFoundException, IOException, EncryptionException {
		// The output file is created or truncated, and both files are closed when decryption
		// finishes or fails.
		try (FileInputStream in = new FileInputStream(input); FileOutputStream out = new FileOutputStream(output)) {
			decryptAES(in, out, key);
		}
	}

	/**
	 * Encrypts the AES key's encoded bytes under the RSA public key, so it can be sent alongside
	 * data from encryptAES.
	 */
	public static byte[] wrapRSA(SecretKey data, Key publicKey) throws EncryptionException {
		try {
			// Plain "RSA" with no mode or padding takes the provider's defaults, and unwrapRSA
			// must use the same scheme.
			Cipher cipher = getCipherInstance(ASYMMETRIC_ENCRYPTION_SCHEME);

			cipher.init(Cipher.WRAP_MODE, publicKey);

			// The wrapped key is as long as the modulus, so a 2048-bit key gives 256 bytes.
			return cipher.wrap(data);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
			throw new EncryptionException(e);
		}
	}
	
	/**
	 * To reverse wrapRSA, pass "AES" and Cipher.SECRET_KEY so that the bytes are rebuilt as an AES
	 * secret key.
	 */
	public static Key unwrapRSA(byte[] data, String wrappedKeyAlgorithm, int wrappedKeyType, Key privateKey) throws EncryptionException {
		try {
			Cipher cipher = getCipherInstance(ASYMMETRIC_ENCRYPTION_SCHEME);
			
			cipher.init(Cipher.UNWRAP_MODE, privateKey);

			return cipher.unwrap(data, wrappedKeyAlgorithm, wrappedKeyType);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			throw new EncryptionException(e);
		}
	}
	
	public static KeyPair generateRSAKeyPair() throws EncryptionException {
		try {
			KeyPairGenerator keyGen = getKeyPairGeneratorInstance();
			// Each pair gets a 2048-bit modulus.
			keyGen.initialize(RSA_KEY_SIZE);

			return keyGen.genKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptionException(e);
		}
	}
	
	public static RSAPublicKeySpec getPublicKeyFromXml(String keyString) throws ParserConfigurationException, SAXException, IOException {
		
		// Expects the .NET RSAKeyValue XML format
		
		Document publicKey = XMLUtils.loadFromString(keyString);

		// Reads the first Modulus and Exponent elements, whose text is Base64 of big-endian bytes.
		Element modulusElem = (Element) publicKey.getElementsByTagName("Modulus").item(0);
		Element exponentElem = (Element) publicKey.getDocumentElement().getElementsByTagName("Exponent").item(0);

		byte[] modulusBytes = DatatypeConverter.parseBase64Binary(modulusElem.getTextContent());
		byte[] exponentBytes = DatatypeConverter.parseBase64Binary(exponentElem.getTextContent());

		// Treat the bytes as unsigned values
		BigInteger modulus = new BigInteger(1, modulusBytes);
		BigInteger exponent = new BigInteger(1, exponentBytes);

		return new RSAPublicKeySpec(modulus, exponent);
	}
	
	public static String getXmlFromPublicKey(RSAPublicKey publicKey) throws ParserConfigurationException {
		// Produces the .NET RSAKeyValue XML format

		BigInteger modulus = publicKey.getModulus();
		byte[] modulusBytes = modulus.toByteArray();
		
		// A 2048-bit modulus has its top bit set, so toByteArray returns 257 bytes with a leading
		// zero; removing it leaves the 256 magnitude bytes the XML form expects.
		if (modulusBytes[0] == 0) { // If the leading byte is only a sign byte,
			modulusBytes = Arrays.copyOfRange(modulusBytes, 1, modulusBytes.length); // chop it off.
		}
		
		String modulusBase64 = DatatypeConverter.printBase64Binary(modulusBytes);
		
		BigInteger exponent = publicKey.getPublicExponent();
		byte[] exponentBytes = exponent.toByteArray();
		
		// The exponent keeps toByteArray's output as is; the usual 65537 gives bytes 01 00 01,
		// written as "AQAB".
		String exponentBase64 = DatatypeConverter.printBase64Binary(exponentBytes);
		
		return String.format("<RSAKeyValue><Modulus>%s</Modulus><Exponent>%s</Exponent></RSAKeyValue>", modulusBase64, exponentBase64);
	}
	
	public static byte[] wrapRSA(SecretKey key, RSAPublicKeySpec pubSpec) throws EncryptionException {
		try {
			// Turns the modulus and exponent, as from getPublicKeyFromXml, into a usable key
			// before delegating to the Key overload.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(pubSpec);
			
			return wrapRSA(key, publicKey);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new EncryptionException(e);
		}
	}
	
	public static KeyPairGenerator getKeyPairGeneratorInstance() throws NoSuchAlgorithmException {
		return KeyPairGenerator.getInstance(RSA);
	}
	
	public static KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException {
		return KeyGenerator.getInstance(AES);
	}
	
	public static Cipher getCipherInstance(String name) throws NoSuchAlgorithmException, NoSuchPaddingException {
		return Cipher.getInstance(name);
	}
	
	public static boolean isFipsEnabled() {
		return isFipsEnabled;
	}
	
	public static boolean isIBMFips() {
		return isIBMFips;
	}

	/**
	 * Expects PKCS#8 DER bytes, such as those returned by getEncoded on an RSA private key.
	 */
	public static PrivateKey getPrivateKeyFromEncodedKey(byte[] encodedKey) throws EncryptionException {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedKey);
			return keyFactory.generatePrivate(privateKeySpec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new EncryptionException(e);
		}
	}
}
