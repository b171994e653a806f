/*
 * Holds received plaintext as a ByteArrayInputStream whose array, position and count are set
 * directly. setData installs a checked record body. append gathers bytes from other records and
 * reports them to the HandshakeSink. release empties the buffer.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * A buffer for received data: the body of a record, or handshake bytes
 * gathered from several records.
 */
class InputRecord extends ByteArrayInputStream {

    private boolean dataValid;
    private HandshakeSink sink;

    InputRecord() {
        super(new byte[0]);
    }

    /** Whether the buffer holds the decrypted, MAC-checked body of a record. */
    boolean isDataValid() {
        return dataValid;
    }

    /** Replaces the content with a checked record body. */
    void setData(byte[] body, int length) {
        // The array is taken as is, not copied. count may be less than the array's length, so
        // bytes after length, such as a trailing MAC, stay unreadable.
        buf = body;
        pos = 0;
        mark = 0;
        count = length;
        dataValid = true;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        // Without this, a zero-length read at the end would return -1, the end-of-stream value.
        return len == 0 ? 0 : super.read(b, off, len);
    }

    /**
     * Appends the unread bytes of another buffer, which are consumed
     * there and passed to the handshake sink, if one is set.
     */
    void append(InputRecord data) {
        int n = data.available();
        // The array grows to exactly the new count, and consumed bytes before pos are kept.
        // Example: with 5 bytes held and 7 appended, the array becomes 12 long.
        if (count + n > buf.length) {
            buf = Arrays.copyOf(buf, count + n);
        }
        System.arraycopy(data.buf, data.pos, buf, count, n);
        data.pos += n;
        if (sink != null) {
            // The sink sees the bytes in the order they are appended, each byte once.
            sink.update(buf, count, n);
        }
        count += n;
    }

    /** Drops the content. */
    void release() {
        buf = new byte[0];
        pos = count = mark = 0;
        dataValid = false;
    }

    /** Makes the first limit bytes the only ones that can be read. */
    void setLimit(int limit) {
        // Only shrinks: with 10 bytes, setLimit(4) leaves 4 readable, while setLimit(20) changes
        // nothing.
        count = Math.min(count, limit);
    }

    void setHandshakeSink(HandshakeSink sink) {
        this.sink = sink;
    }

    /** The name of a record content type. */
    static String contentName(byte contentType) {
        switch (contentType) {
            case 20:
                return "Change Cipher Spec";
            case 21:
                return "Alert";
            case 22:
                return "Handshake";
            case 23:
                return "Application Data";
            default:
                return "contentType = " + contentType;
        }
    }
}
