/*
 * Counts records and gives the count as the eight big-endian bytes the MAC hashes. For example,
 * number 258 gives 0,0,0,0,0,0,1,2.
 */
package com.ibm.jsse2;

/**
 * The 64-bit record sequence number.
 */
final class SequenceCounter {

    private long number;

    /** The sequence number as eight big-endian bytes. */
    byte[] getSequenceNumber() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (number >>> (56 - 8 * i));
        }
        return bytes;
    }

    void increment() {
        number++;
    }
}
