/*
 * Exercises record input and output end to end. send writes one record through RecordOutputStream
 * with a MAC and a cipher. The tests read records back through a loopback socket and check that a
 * damaged MAC is refused. They also check the SSLv2-format client hello, records an engine writes
 * to EngineWriter and a network buffer, and handshake reads that span several InputRecords.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class RecordIoTest {

    /**
     * HmacSHA1 gives 20-byte MACs, the 20 that is subtracted when engine records are decoded.
     */
    static final SecretKeySpec MAC_KEY = new SecretKeySpec(new byte[20], "HmacSHA1");

    static MAC mac() throws Exception {
        return new MAC("HmacSHA1", MAC_KEY, ProtocolVersion.TLS12);
    }

    static BulkCipher cbc(boolean encrypt) throws Exception {
        return BulkCipherTest.create(ProtocolVersion.TLS12, CipherSuite.AES_128_CBC, encrypt);
    }

    /**
     * The MAC step runs before the cipher, the reverse of readRecord's decrypt-then-check order.
     */
    static void send(OutputStream out, byte type, String body, MAC mac, BulkCipher cipher) throws Exception {
        RecordOutputStream r = new RecordOutputStream(type);
        r.write(body.getBytes(StandardCharsets.ISO_8859_1));
        r.encrypt(mac);
        r.applyCipher(cipher);
        r.writeRecord(out);
    }

    static byte[] sha256(byte[] b, int off, int len) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(b, off, len);
        return md.digest();
    }

    @Test
    void applicationDataGoesThroughALoopbackSocket() throws Exception {
        // Port 0 picks a free port. The client connects before accept, which works because the
        // connection waits in the backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            OutputStream out = client.getOutputStream();
            // One MAC and one cipher serve every record sent, so their state advances in step with
            // the reader's own instances.
            MAC writeMac = mac();
            BulkCipher writeCipher = cbc(true);
            InputStream in = new AppDataInputStream(new SSLSocketImpl(accepted, cbc(false), mac()));

            send(out, (byte) 23, "hello ", writeMac, writeCipher);
            // After h, the record's other 5 bytes (ello and a space) are available. Skipping 2
            // leaves lo and a space.
            assertEquals('h', in.read());
            assertEquals(5, in.available());
            assertEquals(2, in.skip(2));
            send(out, (byte) 23, "big ", writeMac, writeCipher);
            send(out, (byte) 23, "world", writeMac, writeCipher);
            // Bytes 1 and 0 make an alert with level 1 and description 0, which readRecord treats
            // as end of stream.
            send(out, (byte) 21, "\001\000", writeMac, writeCipher); // close_notify
            // readAllBytes reads across three records until the alert ends the stream; afterwards
            // read keeps returning -1.
            assertEquals("lo big world", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            assertEquals(-1, in.read());
        }
    }

    @Test
    void recordWithDamagedMacIsRefusedAndClosesTheSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            send(record, (byte) 23, "hello", mac(), BulkCipher.NULL_INSTANCE);
            byte[] bytes = record.toByteArray();
            // Byte 6 is in the body, past the five-byte header, so the receiver's MAC no longer
            // matches.
            bytes[6] ^= 1;
            client.getOutputStream().write(bytes);
            InputStream in = new AppDataInputStream(
                    new SSLSocketImpl(accepted, BulkCipher.NULL_INSTANCE, mac()));
            assertThrows(SSLException.class, in::read);
            // The failed read must also have closed the accepted socket.
            assertTrue(accepted.isClosed());
        }
    }

    @Test
    void firstClientHelloGoesOutInTheSsl20Format() throws Exception {
        HandshakeHash hash = new HandshakeHash("SHA-256");
        RecordOutputStream r = new RecordOutputStream((byte) 22);
        r.setTransport(hash);
        // With the maximum version at SSL20_HELLO, the handshake message goes out in the SSLv2
        // client-hello layout.
        r.setMaxVersion(ProtocolVersion.SSL20_HELLO);
        byte[] random = new byte[32];
        Arrays.fill(random, (byte) 7);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[] {3, 3});
        body.write(random);
        // no session id; suites 0x0004, 0x000A, 0xC02F; null compression
        body.write(new byte[] {0, 0, 6, 0, 4, 0, 10, (byte) 0xC0, 0x2F, 1, 0});
        // The body is 2 + 32 + 11 = 45 bytes, preceded by handshake type 1 and a three-byte
        // length.
        r.write(new byte[] {1, 0, 0, (byte) body.size()});
        body.writeTo(r);
        r.encrypt(MAC.NULL);
        r.applyCipher(BulkCipher.NULL_INSTANCE);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        r.writeRecord(wire);

        byte[] out = wire.toByteArray();
        // The message starts with type 1, version 3.3, 15 bytes of cipher specs, an empty session
        // id and a 32-byte challenge. Each TLS suite appears as a three-byte entry with a leading
        // zero, among two other entries.
        byte[] expected = {1, 3, 3, 0, 15, 0, 0, 0, 32,
                           0, 0, 4, 1, 0, (byte) 0x80,
                           0, 0, 10, 7, 0, (byte) 0xC0,
                           0, (byte) 0xC0, 0x2F};
        // The output is 2 + 24 + 32 = 58 bytes, so the length field is 56 with the high bit set:
        // 0x80, then 56.
        assertEquals(0x80 | ((out.length - 2) >> 8), out[0] & 0xFF);
        assertEquals((out.length - 2) & 0xFF, out[1] & 0xFF);
        assertArrayEquals(expected, Arrays.copyOfRange(out, 2, 2 + expected.length));
        assertArrayEquals(random, Arrays.copyOfRange(out, 2 + expected.length, out.length));
        // The hash holds the SSLv2 message as written, without its two length bytes.
        assertArrayEquals(sha256(out, 2, out.length - 2), hash.digest());
    }

    @Test
    void engineRecordsReachTheWriterAndTheNetworkBuffer() throws Exception {
        EngineWriter writer = new EngineWriter();
        SSLEngineImpl engine = new SSLEngineImpl(writer);
        BufferRecordOutputStream alert = new BufferRecordOutputStream((byte) 21, engine);
        alert.write(new byte[] {1, 0});
        alert.encryptAndWrite(MAC.NULL, BulkCipher.NULL_INSTANCE);
        // Header 21, version 3.3 from DEFAULT, length 2, then body 1, 0. ByteBuffer equality
        // compares the remaining bytes.
        assertEquals(ByteBuffer.wrap(new byte[] {21, 3, 3, 0, 2, 1, 0}), writer.getOutboundData());
        // Exactly one record was queued.
        assertNull(writer.getOutboundData());

        byte[] data = "application data".getBytes(StandardCharsets.US_ASCII);
        for (ProtocolVersion v : new ProtocolVersion[] {ProtocolVersion.TLS10, ProtocolVersion.TLS11}) {
            BulkCipher enc = BulkCipherTest.create(v, CipherSuite.AES_128_CBC, true);
            BulkCipher dec = BulkCipherTest.create(v, CipherSuite.AES_128_CBC, false);
            BufferRecordOutputStream app = new BufferRecordOutputStream((byte) 23, engine);
            app.setProtocolVersion(v);
            EngineArgs args = new EngineArgs(new ByteBuffer[] {ByteBuffer.wrap(data)}, ByteBuffer.allocate(500));
            app.writeNioRecords(args, mac(), enc);
            assertEquals(0, args.getAppRemaining());

            ByteBuffer net = args.netData.flip();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            int records = 0;
            while (net.hasRemaining()) {
                byte[] header = new byte[5];
                net.get(header);
                assertEquals(23, header[0]);
                byte[] body = new byte[((header[3] & 0xFF) << 8) | (header[4] & 0xFF)];
                net.get(body);
                // Subtracting the 20-byte MAC leaves the application bytes; the MAC is not
                // verified here.
                received.write(body, 0, dec.decrypt(body, 0, body.length, (byte) 23) - 20);
                records++;
            }
            // TLSv1 with CBC splits the data into two records, as needToSplitRecord requires,
            // while TLSv1.1 sends one.
            assertEquals(v == ProtocolVersion.TLS10 ? 2 : 1, records, v.toString());
            assertArrayEquals(data, received.toByteArray(), v.toString());
        }
    }

    @Test
    void handshakeInputReadsIntegersAndVectorsAcrossRecords() throws Exception {
        byte[] bytes = {1, 1, 2, 1, 2, 3, 1, 2, 3, 4, 2, 'a', 'b', 0, 1, 'c', 0, 0, 2, 'd', 'e', 0};
        HandshakeHash hash = new HandshakeHash("SHA-256");
        HandshakeInputStream in = new HandshakeInputStream(hash);
        // Splitting at 5 and 12 makes the 24-bit integer and the first vector straddle record
        // boundaries.
        for (int[] part : new int[][] {{0, 5}, {5, 12}, {12, bytes.length}}) {
            InputRecord r = new InputRecord();
            r.setData(Arrays.copyOfRange(bytes, part[0], part[1]), part[1] - part[0]);
            in.addData(r);
        }
        assertEquals(1, in.readUnsignedByte());
        assertEquals(0x0102, in.readUnsignedShort());
        assertEquals(0x010203, in.readUInt24());
        assertEquals(0x01020304, in.readInt());
        assertArrayEquals("ab".getBytes(StandardCharsets.US_ASCII), in.readVector8());
        in.mark(100);
        assertArrayEquals("c".getBytes(StandardCharsets.US_ASCII), in.readVector16());
        // reset returns to the mark, so the vector reads again. The hash check below shows each
        // byte was hashed only once.
        in.reset();
        assertArrayEquals("c".getBytes(StandardCharsets.US_ASCII), in.readVector16());
        assertArrayEquals("de".getBytes(StandardCharsets.US_ASCII), in.readVector24());
        // The last byte is a zero-length vector, which reads as an empty array and ends the data.
        assertArrayEquals(new byte[0], in.readVector8());
        assertArrayEquals(sha256(bytes, 0, bytes.length), hash.digest());
        // At the end of the data, reads throw SSLException rather than returning -1.
        assertThrows(SSLException.class, in::read);
        assertThrows(SSLException.class, () -> in.read(new byte[2], 0, 2));
    }
}
