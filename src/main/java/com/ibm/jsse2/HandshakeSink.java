/*
 * Lets input buffers pass handshake bytes to a hash as they arrive.
 */
package com.ibm.jsse2;

/**
 * Receives the bytes of the handshake messages sent and received.
 */
interface HandshakeSink {

    void update(byte[] b, int offset, int length);

    /** Forgets everything received so far. */
    void reset();
}
