/*
 * Gives the record layer its Cipher objects and randomness through the standard JCE lookups. Each
 * call yields a new, uninitialised Cipher or a new SecureRandom.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Where the record layer gets its ciphers and randomness.
 */
final class CipherUtil {

    private CipherUtil() {
    }

    static Cipher getCipher(String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }
}
