package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

final class BufferRecordOutputStream extends RecordOutputStream
{
    private boolean flushRequested=false;
    private EngineWriter channel;
    private SSLEngineImpl session;

    BufferRecordOutputStream(byte contentType, SSLEngineImpl session) {
        super(contentType, fragmentLimit(contentType));

        channel = session.writer;
        this.session = session;
    }

    private static int fragmentLimit(byte contentType) {
        switch (contentType) {
            case 0x16:
                return APPLICATION_DATA_SIZE;

            case 0x14:
            case 0x15:
                return INITIAL_BUFFER_SIZE;

            case 0x17:
                return 0;
        }

        throw new RuntimeException(strings2[0] + contentType);
    }

    void requestFlush(){
        flushRequested=true;
    }

    @Override
    public void flush() throws IOException {
        flushRequested=false;
    }
    
    boolean isFlushRequested(){
        return flushRequested;
    }

    /**
     * Appends the MAC of the bytes between position and limit, if the
     * MAC has a size, and leaves the position at the new limit.
     *
     * @param mac the MAC to apply
     * @param dst the buffer holding the record body
     */
    private void encryptInto(MAC mac, ByteBuffer dst) throws IOException {
        if (mac.size() != 0) {
            byte[] macBytes = mac.compute(getType(), dst);
            dst.limit(dst.limit()+macBytes.length);
            dst.put(macBytes);
        } else {
            dst.position(dst.limit());
        }
    }
    
    /**
     * Applies the cipher directly onto the buffer.
     */
    void applyCipherTo(BulkCipher cipher, ByteBuffer dst) {
        cipher.encrypt(dst, getType());
    }


    /**
     * Hands the record bytes to the channel.
     */
    @Override
    void writeAndFlush(OutputStream out, byte[] buf, int offset, int count) throws IOException {
        ByteBuffer b=ByteBuffer.allocate(count).put(buf, 0, count).flip();
        channel.write(b);
    }

    /**
     * Applies the MAC and the cipher and writes the record to the channel.
     * After this call the output buffer is reset.
     *
     * @param mac the MAC to apply
     * @param cipher the bulk cipher
     */
    void encryptAndWrite(MAC mac, BulkCipher cipher) throws IOException {
        switch (getType()) {        // send the message over the channel
        case 20:
        case 21:
        case 22:
            if (!isEmpty()) {  // don't send a record with an empty body
                encrypt(mac);
                applyCipher(cipher);
                writeRecord(null);
            }
            break;

        default:
            throw new RuntimeException(strings2[5]);
        }
    }
    
    
    /**
     * Writes the application data of nioout as records into its network buffer.
     *   
     * @param nioout the source nio buffers 
     * @param mac the MAC to apply
     * @param cipher the bulk cipher
     */
    void writeNioRecords(EngineArgs nioout, MAC mac, BulkCipher cipher) throws IOException {
        assert getType() == 23;

        if (nioout.getAppRemaining()==0) {
          return;
        }

        int maxFragSize;
        if (session.needToSplitRecord(cipher, protocolVersion)) {
            // Send a single byte in a record of its own first
            writeNioRecord(nioout, mac, cipher, 1);
            nioout.resetLimit();
            maxFragSize = Math.min(nioout.getAppRemaining(), 15846);
        } else {
            maxFragSize = Math.min(nioout.getAppRemaining(), 16384);
        }
        if (maxFragSize > 0) {
            writeNioRecord(nioout, mac, cipher, maxFragSize);
        }
    }

    /*
     * Builds one record in place in the network buffer, from up to
     * maxFragSize bytes of application data.
     */
    void writeNioRecord(EngineArgs nioout, MAC mac, BulkCipher cipher, int maxFragSize) throws IOException
    {
        // Generate the whole record in-place
        final ByteBuffer buf = nioout.netData;
        final int recStart = buf.position();
        final int recLimit = buf.limit();
        
        // Skip past the record header, which we don't know the length yet.
        buf.position(recStart + 5);

        // Gather the data and append the MAC
        nioout.gather(maxFragSize);
        buf.limit(buf.position());
        buf.position(recStart + 5);
        this.encryptInto(mac, buf);

        // Apply any cipher in-place directly onto the buffer
        buf.limit(buf.position());
        buf.position(recStart + 5);
        this.applyCipherTo(cipher, buf);
            
        
        // Debug info
        if (debug != null) {
          if (Debug.isOn(strings2[1]) || Debug.isOn(strings2[4])) {
            if ((debug != null && Debug.isOn(strings2[1])) || getType() == 20) {
                System.out.println(Thread.currentThread().getName() + 
                    strings2[3] + protocolVersion
                    + " " + InputRecord.contentName(getType())
                    + strings2[2] + maxFragSize);
            }
          }
        }
        
        // Now calculate the record length and update the header
        int bodyLen = buf.limit() - (recStart + 5);
        buf.put(recStart  , getType());
        buf.put(recStart+1, protocolVersion.major);
        buf.put(recStart+2, protocolVersion.minor);
        buf.put(recStart+3, (byte)(bodyLen >> 8));
        buf.put(recStart+4, (byte)(bodyLen));
        
        // Finally clear up
        buf.limit(recLimit);
    }
                
    /**
     * Initial buffer sizes: alert and change cipher spec records get the
     * small one, handshake records the large one.
     */
    private static final int INITIAL_BUFFER_SIZE = 539;
    private static final int APPLICATION_DATA_SIZE = 16921;

    private static final String strings2[] = new String[] {
      xorString("}0(u/_0ci%K11\177`\134'3~z\010".toCharArray()), xorString("Z; t2L".toCharArray()), xorString("\004~/~.O*+;}\010".toCharArray()),
      xorString("\004~\024I\011|\033y;".toCharArray()), xorString("@?-\1773@?(~".toCharArray()), xorString("}0&c0M=7~$\010,&x/Z:co9X;c}/Z~&u#Z'3o\001F:\024i)\134;".toCharArray())
    };


    private static char key(int n) {
      switch (n) {
        case 0  : return 40;
        case 1  : return 94;
        case 2  : return 67;
        case 3  : return 27;
        default : return 64;
      }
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
