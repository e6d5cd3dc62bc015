package com.syrerio.xtela.core.endpoint;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of short strings (AES, 128-bit key derived
 * from SHA-256 of the key string); ciphertext is Base64 text.
 */
public class Crypto {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public Crypto() {
    }

    /**
     * Encrypts text with key.
     * @throws IOException wrapping any cipher failure.
     */
    public String encrypt(String text, String key) throws IOException {
        try {
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.ENCRYPT_MODE, makeKey(key));
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes("UTF-8")));
        } catch (GeneralSecurityException e) {
            throw wrap("Encryption failed", e);
        }
    }

    /**
     * Decrypts text produced by encrypt() with the same key.
     * @throws IOException if the text is not valid or the key is wrong
     *         (usually detected by the padding check).
     */
    public String decrypt(String text, String key) throws IOException {
        try {
            byte[] data = Base64.getDecoder().decode(text.trim());
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(Cipher.DECRYPT_MODE, makeKey(key));
            return new String(c.doFinal(data), "UTF-8");
        } catch (GeneralSecurityException e) {
            throw wrap("Decryption failed", e);
        } catch (IllegalArgumentException e) {
            throw wrap("Decryption failed: not Base64", e);
        }
    }

    private static SecretKeySpec makeKey(String key) throws GeneralSecurityException, IOException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    private static IOException wrap(String msg, Exception cause) {
        IOException ioe = new IOException(msg + ": " + cause);
        ioe.initCause(cause);
        return ioe;
    }
}
