/*
 * Exercises the encryption helpers end to end: AES stream encryption and decryption with a
 * generated key, the file overload, and the errors for a truncated header. It also covers RSA
 * wrapping of an AES key, with keys rebuilt from an XML public key and from an encoded private
 * key. Each case round-trips and compares bytes instead of checking fixed cipher text.
 */
package com.ibm.analyzer.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionUtilsTest {

    @Test
    void aesStreamsRoundTripAndRefuseBadInput(@TempDir File dir) throws Exception {
        SecretKey key = EncryptionUtils.generateKey();
        byte[] plain = "a secret worth keeping".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        EncryptionUtils.encryptAES(new ByteArrayInputStream(plain), encrypted, key);
        byte[] cipherText = encrypted.toByteArray();
        // The test expects one byte giving the IV length, then 16 IV bytes. The 22-byte plain text
        // pads to 32 bytes in 16-byte blocks, so the total is 1 + 16 + 32 = 49.
        assertEquals(16, cipherText[0]); // the IV's length, then the IV
        assertEquals(1 + 16 + 32, cipherText.length);

        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        EncryptionUtils.decryptAES(new ByteArrayInputStream(cipherText), decrypted, key);
        assertArrayEquals(plain, decrypted.toByteArray());

        File in = new File(dir, "in.bin");
        File out = new File(dir, "out.txt");
        Files.write(in.toPath(), cipherText);
        EncryptionUtils.decryptAES(in, out, key);
        assertArrayEquals(plain, Files.readAllBytes(out.toPath()));

        // An empty stream fails at the length byte. A stream that declares 16 IV bytes but holds
        // only 2 fails while reading the IV. In both cases the EncryptionException wraps a cause
        // carrying the message checked here.
        assertEquals("Invalid IV length", assertThrows(EncryptionUtils.EncryptionException.class,
                () -> EncryptionUtils.decryptAES(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), key)).getCause().getMessage());
        assertEquals("Invalid IV", assertThrows(EncryptionUtils.EncryptionException.class,
                () -> EncryptionUtils.decryptAES(new ByteArrayInputStream(new byte[] { 16, 1, 2 }), new ByteArrayOutputStream(), key)).getCause().getMessage());
    }

    @Test
    void rsaWrapsKeysThroughKeysXmlAndEncodedForms() throws Exception {
        KeyPair pair = EncryptionUtils.generateRSAKeyPair();
        SecretKey key = EncryptionUtils.generateKey();

        byte[] wrapped = EncryptionUtils.wrapRSA(key, pair.getPublic());
        assertArrayEquals(key.getEncoded(), EncryptionUtils.unwrapRSA(wrapped, "AES", Cipher.SECRET_KEY, pair.getPrivate()).getEncoded());

        String xml = EncryptionUtils.getXmlFromPublicKey((RSAPublicKey) pair.getPublic());
        // The XML holds the modulus and exponent in Base64. A 256-byte (2048-bit) modulus takes 86
        // groups of 4 characters, which is 344 characters. The exponent 65537 encodes as AQAB.
        assertEquals("<RSAKeyValue><Modulus>", xml.substring(0, 22));
        assertEquals("</Modulus><Exponent>AQAB</Exponent></RSAKeyValue>", xml.substring(22 + 344)); // 256 bytes of modulus
        // Wrapping with the key rebuilt from XML and unwrapping with the key rebuilt from its
        // encoded bytes shows that both conversions keep the key material.
        byte[] wrappedByXmlKey = EncryptionUtils.wrapRSA(key, EncryptionUtils.getPublicKeyFromXml(xml));
        Key privateKey = EncryptionUtils.getPrivateKeyFromEncodedKey(pair.getPrivate().getEncoded());
        assertArrayEquals(key.getEncoded(), EncryptionUtils.unwrapRSA(wrappedByXmlKey, "AES", Cipher.SECRET_KEY, privateKey).getEncoded());

        // Three bytes are not a valid encoded private key, so the conversion throws
        // EncryptionException.
        assertThrows(EncryptionUtils.EncryptionException.class, () -> EncryptionUtils.getPrivateKeyFromEncodedKey(new byte[] { 1, 2, 3 }));
    }
}
