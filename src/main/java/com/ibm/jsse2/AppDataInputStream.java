package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Application data input stream.
 */
class AppDataInputStream extends InputStream {
    private static final byte[] skipBuffer = new byte[1024];
    private SSLSocketImpl source;
    private final byte[] singleByte = new byte[1];
    InputRecord pending;



    private static final Debug debug =
            Debug.getInstance(xorString(xorChars("\034e]")));

    private static final String[] strings = new String[] {
      xorString(xorChars("\013wE9")), xorString(xorChars(".fA\034\022\033wx6\003\032bb,\001\012w\134bS\001y\021<\022\033w\021*\026\016r\021>\001\000{\021,\033\0126C=\020\000dU"))
    };

    AppDataInputStream(SSLSocketImpl source) {
        pending = new InputRecord();
        this.source = source;
    }

    /**
     * Bytes available for reading, without blocking.
     */
    public int available() throws IOException {
        if (source.checkEOF() || !pending.isDataValid()) {
            return 0;
        }

        return pending.available() + source.bufferedBytes();
    }


    /**
     * Read a single byte.  This should be avoided in favor
     * of reading buffers of data, since each read call has
     * significant overhead.
     */
    public synchronized int read() throws IOException {
        if (read(singleByte, 0, 1) <= 0)
            return -1;
        return singleByte[0] & 0xff;
    }


    /**
     * Reads a buffer of bytes from this InputStream.
     */
    public synchronized int read(byte[] b, int off, int len)
            throws IOException {

        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (len < 0) || (len > b.length - off)) {
            throw new IndexOutOfBoundsException();
        }

        // check whether EOF has been signaled
        if (source.checkEOF())
            return -1;


        try {
            while (true) {

                // if we have no data pending, go read the next record
                while (pending.available() == 0) {
                    source.readRecord(pending);
                    if (source.checkEOF()) {
                        return -1;
                    }
                }

                // try to give the caller data
                int howMuch = Math.min(len, pending.available());
                int actual = pending.read(b, off, howMuch);

                // nothing read: try again
                if ((len == 0) && (actual == 0)) {
                    return 0;
                }
                if ((actual == 0) && (debug != null) &&
                        Debug.isOn(strings[0]))
                    System.out.println(strings[1]);
                if (actual != 0)
                    return actual;
            }
        }
        catch (Exception e) {
            source.handleException(e);
        }
        return -1;
    }


    /**
     * Skips the specified number of bytes, or fewer if the end
     * of the stream is reached.
     */
    public synchronized long skip(long n) throws IOException {
        long total = 0;

        for (; n > 0; ) {
            int howMany = (int) Math.min(n, skipBuffer.length);
            int bytes = read(skipBuffer, 0, howMany);

            if (bytes <= 0)
                break;
            n -= bytes;
            total += bytes;
        }
        return total;
    }

    public void close() throws IOException { source.close(); }

    // Single-character strings carry an extra mask on their only character.
    private static final char[] xorChars(String s){
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x73;
        return chars;
    }

    private static final String xorString(char[] chars){
        int i = 0;
        do {
          chars[i] = (char)(chars[i] ^ key(i % 5));
          i++;
        } while (i < chars.length);
        return (new String(chars)).intern();
    }

    private static final char key(int n) {
      switch (n) {
        case 0  : return 111;
        case 1  : return 22;
        case 2  : return 49;
        case 3  : return 88;
        default : return 115;
      }
    }
}
