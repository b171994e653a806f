/*
 * Exposes an InputRecord buffer, filled through addData, as an InputStream whose reads throw
 * SSLException rather than returning -1 or a short count. It adds big-endian readers for unsigned
 * integers and for vectors prefixed by a one-, two- or three-byte length. Mark, reset and skip
 * pass straight to the buffer, and the constructor gives the buffer its HandshakeSink.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLException;

/**
 * SSL Input handshake buffer used internally.
 *
 */
public class HandshakeInputStream extends InputStream {

    InputRecord buffer = new InputRecord();
    /**
     * Built once at class load by XORing the literal's characters with the rotating five-value key
     * below.
     */
    private static final String errorMessage = xorString("nw0\020,^z!\0158\033|;\014|T\177u\000=U}&\000=P|u\014=Ox".toCharArray());

    HandshakeInputStream(HandshakeSink transport) {
        buffer.setHandshakeSink(transport);
    }

    public int available() {
        return buffer.available();
    }

    public int read() throws IOException {
        int result = buffer.read();
        if (result == -1) {
            // Unlike most InputStreams, we indicate EOS
            // and buffer underruns to this stream by
            // throwing an exception.
            throw new SSLException(errorMessage);
        }
        return result;
    }

    public int read(byte b[], int off, int len) throws IOException {
        int result = buffer.read(b, off, len);
        // A short read is an error, so each vector reader either fills its whole array or throws.
        if (result != len) {
            throw new SSLException(errorMessage);
        }
        return result;
    }

    public long skip(long n) throws IOException {
        return buffer.skip(n);
    }

    public void mark(int readLimit) {
        buffer.mark(readLimit);
    }

    public void reset() {
        buffer.reset();
    }

    public boolean markSupported() {
        // Mark is always supported.
        return true;
    }

    /*
     * Append data to the buffer
     */
    void addData(InputRecord data) throws IOException {
        // Reads that find too little data throw SSLExceptions.
        buffer.append(data);
    }

    void closeInput() {
      buffer.release();
    }

    /*
     * Passes the given limit on to the buffer.
     */
    void setLimit(int limit) { buffer.setLimit(limit); }

    // functions to read basic structures from the stream

    int readUnsignedByte() throws IOException {
        return read();
    }

    int readUnsignedShort() throws IOException {
        // Java evaluates the left operand first, so the first byte becomes the high byte: bytes
        // 0x01, 0x02 give 0x0102 = 258.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    int readUInt24() throws IOException {
        return (readUnsignedByte() << 16) |
               (readUnsignedByte() << 8) | readUnsignedByte();
    }

    int readInt() throws IOException {
        // A first byte of 0x80 or more lands in the sign bit, so the result is negative.
        return (readUnsignedByte() << 24) |
               (readUnsignedByte() << 16) |
               (readUnsignedByte() << 8) | readUnsignedByte();
    }

    byte[] readVector8() throws IOException {
        int count = readUnsignedByte();
        byte[] data = new byte[count];
        read(data, 0, count);
        return data;
    }

    public byte[] readVector16() throws IOException {
        int count = readUnsignedShort();
        byte[] data = new byte[count];
        read(data, 0, count);
        return data;
    }

    byte[] readVector24() throws IOException {
        // Up to 16777215, and the array of that size is allocated before the read checks that so
        // many bytes are buffered.
        int count = readUInt24();
        byte[] data = new byte[count];
        read(data, 0, count);
        return data;
    }

    private static char key(int n) {
      switch (n) {
        case 0  : return 59;
        case 1  : return 25;
        case 2  : return 85;
        case 3  : return 104;
        default : return 92;
      }
    }

    private static String xorString(char[] chars){
        int i = 0;
        // Each character is XORed in place with key(i % 5), so the key repeats every five
        // characters.
        do {
          chars[i] = (char)(chars[i] ^ key(i % 5));
          i++;
        } while (i < chars.length);
        return (new String(chars)).intern();
    }
}
