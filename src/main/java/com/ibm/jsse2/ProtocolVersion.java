/*
 * Names each protocol version by its two wire bytes. The constructor splits v into major (high
 * byte) and minor (low byte). Comparisons elsewhere use v, so a higher v means a later version.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version: the two bytes sent on the wire, and the
 * number they make (v), which orders the versions.
 */
final class ProtocolVersion {

    static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");
    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

    /** The version records are written with until one is negotiated. */
    static final ProtocolVersion DEFAULT = TLS12;
    /** The highest version a client hello offers unless told otherwise. */
    static final ProtocolVersion DEFAULT_HELLO = TLS12;

    final int v;
    final byte major;
    final byte minor;
    private final String name;

    private ProtocolVersion(int v, String name) {
        this.v = v;
        // TLS12, 0x0303, gives major 3 and minor 3. NONE's -1 gives 0xFF for both bytes and sorts
        // below every other version.
        this.major = (byte) (v >>> 8);
        this.minor = (byte) v;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
