/*
 * Encrypts a password under one 16-character key and checks that decrypt gives it back only with
 * that key. Decrypting under another key may throw IOException, counted as null, or return other
 * text; both pass.
 */
package com.syrerio.xtela.core.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CryptoTest {

    @Test
    public void passwordComesBackOnlyUnderItsUUID() throws Exception {
        Crypto crypt = new Crypto();
        String encrypted = crypt.encrypt("f3a9c2e1b7d04a58", "0123456789abcdef");

        assertNotEquals("f3a9c2e1b7d04a58", encrypted);
        assertEquals("f3a9c2e1b7d04a58", crypt.decrypt(encrypted, "0123456789abcdef"));
        String other;
        try {
            other = crypt.decrypt(encrypted, "fedcba9876543210");
        } catch (java.io.IOException refused) {
            other = null;
        }
        assertNotEquals("f3a9c2e1b7d04a58", other);
    }
}
