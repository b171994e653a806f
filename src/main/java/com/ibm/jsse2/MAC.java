/*
 * Computes the record MAC. Each compute call first hashes the current sequence number and a
 * five-byte header through updateHeader, then the fragment, and advances the counter. Sender and
 * receiver must therefore MAC the same records in the same order.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The TLS record MAC: an HMAC over the sequence number, content type,
 * protocol version, length and fragment of each record. Each MAC counts
 * the records of its own direction.
 */
final class MAC {

    /** No MAC: size 0. */
    static final MAC NULL = new MAC();

    private final Mac mac;
    private final ProtocolVersion version;
    private final SequenceCounter sequence = new SequenceCounter();

    private MAC() {
        mac = null;
        version = ProtocolVersion.NONE;
    }

    MAC(String algorithm, SecretKey key, ProtocolVersion version)
            throws NoSuchAlgorithmException, InvalidKeyException {
        mac = Mac.getInstance(algorithm);
        mac.init(key);
        this.version = version;
    }

    /**
     * NULL reports 0, which readers use to skip the MAC check entirely.
     */
    int size() {
        return mac == null ? 0 : mac.getMacLength();
    }

    byte[] compute(byte type, byte[] buf, int offset, int length) {
        updateHeader(type, length);
        mac.update(buf, offset, length);
        return mac.doFinal();
    }

    /** MAC of the bytes from position to limit, which it consumes. */
    byte[] compute(byte type, ByteBuffer bb) {
        updateHeader(type, bb.remaining());
        mac.update(bb);
        return mac.doFinal();
    }

    private void updateHeader(byte type, int length) {
        // The number is read before it is incremented, so a new MAC's first record uses sequence
        // 0.
        mac.update(sequence.getSequenceNumber());
        sequence.increment();
        // The length goes as two big-endian bytes: length 300 gives 0x01, 0x2C.
        mac.update(new byte[] {type, version.major, version.minor,
                               (byte) (length >> 8), (byte) length});
    }
}
