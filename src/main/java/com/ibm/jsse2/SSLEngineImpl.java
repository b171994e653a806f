/*
 * Gives an engine's record output its EngineWriter and decides when application data must be split
 * into two records.
 */
package com.ibm.jsse2;

/**
 * The parts of an SSL engine that its record output uses.
 */
final class SSLEngineImpl {

    final EngineWriter writer;

    SSLEngineImpl(EngineWriter writer) {
        this.writer = writer;
    }

    /**
     * Whether application data goes out as a one-byte record and then the
     * rest: for CBC ciphers before TLS 1.1, whose IV the peer could predict.
     * (Of the ciphers that use an IV per record, only CBC runs before TLS 1.1.)
     */
    boolean needToSplitRecord(BulkCipher cipher, ProtocolVersion version) {
        // TLSv1 has v 0x0301, below 0x0302, so an explicit-IV cipher splits there. TLSv1.1 does
        // not split.
        return cipher.isExplicitIv() && version.v < ProtocolVersion.TLS11.v;
    }
}
