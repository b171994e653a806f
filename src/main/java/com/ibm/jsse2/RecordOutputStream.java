package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

/**
 * SSL output buffer, used internally. Collects the body of one record
 * and fills in the five-byte record header when the record is written.
 */
class RecordOutputStream extends ByteArrayOutputStream implements Record {

    // Initial buffer sizes: alert and change cipher spec records get the
    // small one, all other record types the large one.
    private static final int INITIAL_BUFFER_SIZE = 539;
    private static final int APPLICATION_DATA_SIZE = 16921;

    private HandshakeSink transport;    // Receives the handshake bytes
    private int unsentStart;                            // Next handshake buffer pos to flush

    protected byte contentType;  // SSL record type
    private boolean firstFlight;
    ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;
    private ProtocolVersion maxVersion = ProtocolVersion.DEFAULT_HELLO;

    static final Debug debug =
            Debug.getInstance(xorString(xorChars("$\030\004")));

    RecordOutputStream(byte contentType, int size) {
        super(size);
        firstFlight=true;

        // Leave room for the record header.
        count = 5;
        this.contentType = contentType;

        // Mark start of handshake bytes not yet passed to the transport.
        unsentStart = count;
    }

    RecordOutputStream(byte contentType) {
        this(contentType, bufferSizeFor(contentType));
    }

    synchronized void setProtocolVersion(ProtocolVersion version) {
        protocolVersion = version;
    }

    synchronized void setMaxVersion(ProtocolVersion maxProtocolVersion) {
        this.maxVersion = maxProtocolVersion;
    }

    public synchronized void reset() {
        super.reset();
        count = 5;
        // Mark start of handshake bytes not yet passed to the transport.
        unsentStart = count;
    }

    /**
     * Set the sink that the handshake output is passed to.
     * @param tout The sink.
     */
    void setTransport(HandshakeSink tout) {
        assert contentType == 22;
        transport = tout;
    }

    /*
     * Passes the bytes written since the last call on to the transport.
     */
    void flushPending() {
        int sendPending = count - unsentStart;
        if (sendPending > 0) {
            writeToTransport(buf, unsentStart, sendPending);
            unsentStart = count;
        }
    }


    /**
     * Helper method that writes on the transport and skips unsentStart.
     */
    private void writeToTransport(byte[] data, int offset, int size) {
        if (debug != null && Debug.isOn(strings[0])) {
          try {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[1] + size);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            hd.encodeBuffer(new ByteArrayInputStream(data,
                unsentStart, size), bOut);
            System.out.println(bOut.toString(strings[2]));
          } catch (IOException e) {//ignore
          }
        }
        transport.update(data, unsentStart, size);
        unsentStart = count;
    }

    /**
     * Return whether or not the buffer is empty.
     */
    boolean isEmpty() {
        return count == 5;
    }

    /**
     * Checks whether an alert record carries the given value in its
     * second body byte.
     */
    boolean hasHandshakeType(byte ht) {
        if ((count <= 6) || (contentType != 21))
            return false;

        return ((buf[6]) == ht);
    }

    /**
     * Appends the MAC of the record body, if the MAC has a size.
     * Handshake bytes not yet passed to the transport are passed first.
     */
    void encrypt(MAC mac) throws IOException {
        if (contentType == 22)
            flushPending();

        if (mac.size() != 0)
            write(mac.compute(contentType, buf, 5,
                count - 5));
    }

    /**
     * Replaces the record body with its encrypted form.
     */
    void applyCipher(BulkCipher cipher) {
        int messageLen = count - 5;
        count = 5 + cipher.encrypt(buf, 5,
                messageLen, contentType);
    }
    /**
     * Helper to determine the amount of unused content
     * bytes in the buffer (to allow for filling in with
     * data).
     */
    final int remainingCapacity() {
        return 16384 - (count - 5);
    }

    /**
     * Gets the type of record that this stream
     * holds.
     */
    final byte getType() {
        return contentType;
    }

    /**
     * Fills in the record header and writes the record to the supplied
     * stream, but only if it has a body. Resets the buffer afterwards.
     */
    void writeRecord(OutputStream out) throws IOException {
        if (count == 5)
            return;

        int fragmentLen = count - 5;

        if (fragmentLen < 0) {
            throw new SSLException(strings[7] + fragmentLen);
        }

        if (debug != null)
          if (Debug.isOn(strings[5]) || Debug.isOn(strings[8])) {
            if ((debug != null &&
                Debug.isOn(strings[5])) || getType() == 20)
              System.out.println(Thread.currentThread().getName()
                + strings[4] + protocolVersion
                + " " + InputRecord.contentName(getType())
                + strings[3] + fragmentLen);
          }

        if (firstFlight && isClientHello()) {
            // The first client hello is rebuilt with a two-byte header;
            // the transport is reset and given the rebuilt bytes.
            byte[] helloBody = new byte[fragmentLen - 4];
            System.arraycopy(buf, 9, helloBody, 0, helloBody.length);
            buildV2ClientHello(helloBody);
            transport.reset();
            unsentStart = 2; // pass on everything after the two-byte header
            flushPending();
            if (debug != null)
                if (Debug.isOn(strings[5])) {
                    System.out.println(Thread.currentThread().getName()
                        + strings[6] + strings[3]
                        + (count-2));
            }
        }
        else {
            // Normal case: five-byte record header.

            buf[0] = contentType;
            buf[1] = protocolVersion.major;
            buf[2] = protocolVersion.minor;
            buf[3] = (byte) (fragmentLen >> 8);
            buf[4] = (byte) fragmentLen;
        }

        firstFlight=false;
        writeAndFlush(out, buf, 0, count);

        reset();
    }

    void writeAndFlush(OutputStream out, byte[] buf, int offset, int count)
        throws IOException  {
        out.write(buf, offset, count);
        out.flush();

        if (debug != null && Debug.isOn(strings[9])) {
          try {
            HexDumpEncoder hd = new HexDumpEncoder();

            ByteBuffer bb = ByteBuffer.wrap(buf, offset, count);
            System.out.println(strings[10] +
                bb.remaining());
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            hd.encodeBuffer(bb, bOut);
            System.out.println(bOut.toString(strings[2]));
          } catch (IOException e) {//ignore
          }
        }
    }

    /**
     * Whether this is the first handshake record, holding a client hello
     * that is to be sent in the two-byte-header format.
     */
    private boolean isClientHello() {
        return (firstFlight && maxVersion == ProtocolVersion.SSL20_HELLO
            && contentType == 22 && buf[5]==1 && buf[43]==0);
    }

    /**
     * Rebuilds the buffer as a hello with a two-byte record header from
     * the body of the first client hello.
     */
    private void buildV2ClientHello(byte[] helloBody)
        throws SSLException {
        // Skip version, 32-byte random and session id
        int i = 34 + 1 + helloBody[34];
        int cipherlen = ((helloBody[i]&0xff)<<8)+ (helloBody[i+1]&0xff);
        int numSuites = cipherlen/2;
        i += 2;
        // Copy the cipher suites
        int cipherSpecsLength = 0;
        count = 11;
        for (int j=0; j<numSuites; j++) {
            cipherSpecsLength += appendCipherSuite(helloBody[i++], helloBody[i++]);
        }
        buf[2] = (byte) 1;
        buf[3] = helloBody[0];
        buf[4] = helloBody[1];

        buf[5] = (byte) (cipherSpecsLength >>> 8); // cipher suite bytes MSB
        buf[6] = (byte) cipherSpecsLength; // cipher suite bytes LSB
        buf[7] = 0;
        buf[8] = 0;
        // Empty session id
        buf[9] = 0;
        buf[10] = 32;
        // 32 bytes taken from the random
        System.arraycopy(helloBody, 2, buf, count, 32);
        count += 32;

        count -= 2;
        buf[0] = (byte) (count >>> 8);
        buf[0] |= 0x80 ;
        buf[1] = (byte) count;
        count +=2;
    }

    /**
     * Appends one cipher suite as three bytes, followed by three more
     * from the lookup tables where they list the low byte. Returns the
     * number of bytes appended.
     */
    private int appendCipherSuite(byte hi, byte lo) {
        buf[count++] = (byte) 0;
        buf[count++] = hi;
        buf[count++] = lo;
        if ((lo&0xFF) > 10 || v2KindCodes[lo] == -1) {
            return 3;
        }
        else {
            buf[count++] = (byte)v2KindCodes[lo];
            buf[count++] = (byte) 0;
            buf[count++] = (byte)v2KindKeyBits[lo];
            return 6;
        }
    }

    /* Extra bytes appended per cipher suite, indexed by the low suite byte. */
    private static int[] v2KindCodes = new int[] {-1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07};
    private static int[] v2KindKeyBits = new int[] {-1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0};

    private static int bufferSizeFor(byte contentType) {
        return contentType == 20 ||
               contentType == 21
             ? INITIAL_BUFFER_SIZE
             : APPLICATION_DATA_SIZE;
    }

    private static final String[] strings = new String[] {
      xorString(xorChars("3\012\034c")), xorString(xorChars("\014\034\032k\0072K\034mS?\012\006f\000?\012\003gS?\012\033j.mK\004g\0350\037\000\042Nw")), xorString(xorChars("\0028EC \024\042!")),
      xorString(xorChars("{K\004g\0350\037\000\042Nw")), xorString(xorChars("{K?P:\003.R\042")), xorString(xorChars("%\016\013m\0013")),
      xorString(xorChars("{K?P:\003.R\042 \004'\0360S4\007\001g\035#K\000g\037;\004Ho\026$\030\011e\026")), xorString(xorChars("\031\016\017c\007>\035\015\042\0012\010\007p\027w\015\032c\024:\016\006vS;\016\006e\007?QH")), xorString(xorChars("?\012\006f\000?\012\003g")),
      xorString(xorChars("'\012\013i\026#")), xorString(xorChars("\0149\011uS \031\001v\026\012QHn\0269\014\034jSjK"))
    };


    private static int key(int n) {
      switch (n) {
        case 0  : return 87;
        case 1  : return 107;
        case 2  : return 104;
        case 3  : return 2;
        default : return 115;
      }
    }

    // Single-character strings carry an extra mask on their only character.
    private static char[] xorChars(String s){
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

    private static String xorString(char[] chars){
        int i = 0;
        do {
          chars[i] = (char)(chars[i] ^ key(i % 5));
          i++;
        } while (i < chars.length);
        return (new String(chars)).intern();
    }
}
