/*
 * Queues finished records first in, first out. Both methods lock the writer, so records written on
 * one thread can be taken on another in the order they were written.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Holds the records an engine has made until they are sent, in order.
 */
final class EngineWriter {

    private final LinkedList<ByteBuffer> outboundList = new LinkedList<ByteBuffer>();

    synchronized void write(ByteBuffer record) {
        outboundList.addLast(record);
    }

    /** The oldest record not yet taken, or null. */
    synchronized ByteBuffer getOutboundData() {
        return outboundList.pollFirst();
    }
}
