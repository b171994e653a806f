/*
 * Wraps the buffers of one wrap call. gather drains the application buffers, in array order, into
 * the network buffer. resetLimit restores the network buffer's limit, saved at construction, after
 * a caller narrows it to one record.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The buffers of an engine's wrap: the application data to send and the
 * network buffer its records are built in.
 */
final class EngineArgs {

    private final ByteBuffer[] appData;
    final ByteBuffer netData;
    private final int netLim;

    EngineArgs(ByteBuffer[] appData, ByteBuffer netData) {
        this.appData = appData;
        this.netData = netData;
        this.netLim = netData.limit();
    }

    int getAppRemaining() {
        int remaining = 0;
        for (ByteBuffer bb : appData) {
            remaining += bb.remaining();
        }
        return remaining;
    }

    /** Copies up to spaceLeft bytes of application data into netData. */
    void gather(int spaceLeft) {
        for (ByteBuffer bb : appData) {
            // Example: buffers with 5 and 10 bytes remaining and spaceLeft 8 copy 5, then 3,
            // leaving 7 in the second buffer. netData must have room for spaceLeft bytes.
            int n = Math.min(bb.remaining(), spaceLeft);
            ByteBuffer slice = bb.duplicate();
            slice.limit(slice.position() + n);
            netData.put(slice);
            bb.position(bb.position() + n);
            spaceLeft -= n;
        }
    }

    /** Gives netData back the limit it came with. */
    void resetLimit() {
        netData.limit(netLim);
    }
}
