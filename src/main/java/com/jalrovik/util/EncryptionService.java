/*
 * Encrypts and decrypts short strings with one AES-256 key, the SHA-256 digest of a constant
 * string, made when the instance is built, so any instance reads what another wrote. encrypt puts
 * a fresh 12-byte IV before the GCM output. decrypt splits the decoded bytes at that offset and
 * lets the 128-bit tag refuse altered data. The key and the SecureRandom are the only state shared
 * between calls; each call makes its own Cipher.
 */
package com.jalrovik.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

/**
 * Encrypts the system user password kept in the properties file: AES-GCM with a random IV, written
 * as Base64 of the IV followed by the ciphertext.
 */
@Service
public class EncryptionService {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * Adds a 16-byte tag: "uhfsecret" (9 bytes) gives 25 bytes of GCM output, 37 with the IV, and
     * 52 Base64 characters.
     */
    private static final int TAG_LENGTH_BITS = 128;
    private static final String KEY_SOURCE = "UHFC system user password";

    private final SecretKeySpec key = new SecretKeySpec(sha256(KEY_SOURCE), "AES");
    private final SecureRandom random = new SecureRandom();

    public String encrypt(String plainText) throws InvalidKeyException, InvalidAlgorithmParameterException,
            BadPaddingException, IllegalBlockSizeException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV for each message, since GCM must not repeat an IV under one key.
        random.nextBytes(iv);
        Cipher cipher = createCipher();
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] result = new byte[IV_LENGTH + cipherText.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
        return Base64.getEncoder().encodeToString(result);
    }

    public String decrypt(String encryptedText) throws InvalidKeyException, InvalidAlgorithmParameterException,
            BadPaddingException, IllegalBlockSizeException {
        // Null is treated as empty, which decodes to no bytes and fails the length check;
        // malformed Base64 throws IllegalArgumentException.
        byte[] data = Base64.getDecoder().decode(encryptedText == null ? "" : encryptedText);
        if (data.length <= IV_LENGTH) {
            throw new IllegalBlockSizeException("No encrypted value");
        }
        Cipher cipher = createCipher();
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
        // doFinal throws AEADBadTagException, a subclass of BadPaddingException, when any byte of
        // the IV, ciphertext or tag was changed.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher createCipher() {
        try {
            // AES/GCM/NoPadding and SHA-256 are required of every Java platform, so this only
            // turns a checked exception that should not occur into an unchecked one.
            return Cipher.getInstance(TRANSFORMATION);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String source) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
