/*
 * Reads SSL records from a socket stream. readRecord takes the five-byte header, reads the body,
 * decrypts it with readCipher and checks the trailing MAC with readMac. It then either fills an
 * InputRecord with application data or sets eof. handleException closes the socket before
 * rethrowing any failure.
 */
package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * The reading side of an SSL connection over a socket: reads records,
 * decrypts them and checks their MAC.
 */
final class SSLSocketImpl {

    private final Socket socket;
    private final DataInputStream in;
    private final BulkCipher readCipher;
    private final MAC readMac;
    private boolean eof;

    SSLSocketImpl(Socket socket, BulkCipher readCipher, MAC readMac) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.readCipher = readCipher;
        this.readMac = readMac;
    }

    /** Whether the stream has ended: close_notify received, or closed. */
    boolean checkEOF() {
        return eof;
    }

    /** Bytes received from the peer that no record read has taken yet. */
    int bufferedBytes() throws IOException {
        return in.available();
    }

    /**
     * Reads records until one of application data, whose checked body
     * fills r, or a close_notify alert, which ends the stream. Warning
     * alerts are passed over.
     */
    void readRecord(InputRecord r) throws IOException, BadPaddingException {
        while (true) {
            byte[] header = new byte[5];
            in.readFully(header);
            byte type = header[0];
            // Header bytes 3 and 4 give the body length, big-endian: 0x01, 0x2C means 300 bytes.
            byte[] body = new byte[((header[3] & 0xFF) << 8) | (header[4] & 0xFF)];
            in.readFully(body);
            // decrypt returns the plaintext length, of which the MAC takes the last size() bytes.
            // A plaintext shorter than the MAC gives a negative length.
            int length = readCipher.decrypt(body, 0, body.length, type) - readMac.size();
            // With a size-0 MAC nothing is computed. Otherwise the MAC of the first length bytes
            // must match the trailing bytes, and computing it advances readMac's sequence number.
            if (length < 0 || (readMac.size() != 0 && !MessageDigest.isEqual(
                    readMac.compute(type, body, 0, length),
                    Arrays.copyOfRange(body, length, length + readMac.size())))) {
                throw new SSLException("Bad record MAC");
            }
            if (type == 23) {
                r.setData(body, length);
                return;
            }
            if (type != 21 || length < 2) {
                throw new SSLException("Unexpected record: " + InputRecord.contentName(type));
            }
            // The description is tested before the level, so any alert with description 0 ends the
            // stream.
            if (body[1] == 0) { // close_notify
                eof = true;
                return;
            }
            // Level 2 throws. Any other alert is passed over and the loop reads the next record.
            if (body[0] == 2) {
                throw new SSLException("Received fatal alert: " + body[1]);
            }
        }
    }

    /** Closes the connection and reports the failure as an IOException. */
    void handleException(Exception e) throws IOException {
        // Closing first leaves the socket shut on every failure. Non-IO exceptions are wrapped in
        // SSLException, which is an IOException.
        close();
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        throw new SSLException(e);
    }

    void close() throws IOException {
        eof = true;
        socket.close();
    }
}
