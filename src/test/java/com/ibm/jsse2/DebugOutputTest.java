/*
 * Sends one CBC-encrypted application-data record with javax.net.debug set to all, capturing
 * System.out and restoring it afterwards. The test expects a line naming the version and content
 * type, and exactly two hex dumps.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (see the pom): the debug options are read as the classes load. */
class DebugOutputTest {

    static {
        // The property is set in the static initializer so it is in place before Debug reads it on
        // loading.
        System.setProperty("javax.net.debug", "all");
    }

    @Test
    void writingAndEncryptingARecordPrintsItsDebugLinesAndHexDumps() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(printed, true, "US-ASCII"));
        try {
            RecordIoTest.send(new ByteArrayOutputStream(), (byte) 23, "debug me",
                              RecordIoTest.mac(), RecordIoTest.cbc(true));
        } finally {
            System.setOut(stdout);
        }
        // Each dump is counted by a line starting with 0000:. Splitting with limit -1 keeps
        // trailing empty parts, so the number of pieces minus one is the count.
        String out = printed.toString(StandardCharsets.US_ASCII);
        assertTrue(out.contains("TLSv1.2 Application Data"), out);
        // the plaintext before encryption and the record as written
        assertEquals(2, out.split("\n0000: ", -1).length - 1, out);
    }
}
