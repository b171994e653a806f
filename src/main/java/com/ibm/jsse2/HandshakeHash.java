/*
 * Feeds handshake bytes, as a HandshakeSink, to one MessageDigest and can report the digest so far
 * at any point.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The handshake hash: a digest of the handshake messages sent and received.
 */
final class HandshakeHash implements HandshakeSink {

    private final MessageDigest md;

    HandshakeHash(String algorithm) throws NoSuchAlgorithmException {
        md = MessageDigest.getInstance(algorithm);
    }

    public void update(byte[] b, int offset, int length) {
        md.update(b, offset, length);
    }

    public void reset() {
        md.reset();
    }

    /** The digest of the messages so far; the hash goes on unchanged. */
    byte[] digest() {
        try {
            // Digesting a clone leaves md's state intact, so later messages still add to it. A
            // digest that cannot be cloned becomes an IllegalStateException.
            return ((MessageDigest) md.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
