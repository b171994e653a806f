/*
 * Tests BulkCipher on its own. create builds a cipher for any CipherSuiteInfo with a 16-byte key
 * and an IV of the suite's ivSize. The tests round-trip record bodies through the byte-array and
 * ByteBuffer paths. They also check that damaged, short or forbidden inputs are refused, that
 * closing a used GCM cipher removes its token key, and that MACs depend on the sequence number.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.pkcs11.P11Key;

import org.junit.jupiter.api.Test;

class BulkCipherTest {

    static final byte[] DATA = "a record body of 23 byte".getBytes(StandardCharsets.US_ASCII);

    static BulkCipher create(ProtocolVersion v, CipherSuite.CipherSuiteInfo suite, boolean encrypt)
            throws NoSuchAlgorithmException {
        // The key algorithm is the transformation's first part: AES/CBC/NoPadding gives AES, and
        // RC4 gives RC4.
        String alg = suite.transformation.split("/")[0];
        IvParameterSpec iv = suite.ivSize == 0 ? null : new IvParameterSpec(new byte[suite.ivSize]);
        return BulkCipher.create(v, suite, new SecretKeySpec(new byte[16], alg), iv, null, encrypt);
    }

    @Test
    void recordBodiesRoundTripForEachKindOfCipher() throws Exception {
        Object[][] cases = {
            {ProtocolVersion.TLS12, CipherSuite.NULL_CIPHER},
            {ProtocolVersion.TLS12, CipherSuite.RC4_128},
            {ProtocolVersion.TLS10, CipherSuite.AES_128_CBC},
            {ProtocolVersion.TLS11, CipherSuite.AES_128_CBC},
            {ProtocolVersion.TLS12, CipherSuite.AES_128_GCM}};
        for (Object[] c : cases) {
            ProtocolVersion v = (ProtocolVersion) c[0];
            CipherSuite.CipherSuiteInfo suite = (CipherSuite.CipherSuiteInfo) c[1];
            BulkCipher enc = create(v, suite, true), dec = create(v, suite, false);
            String what = suite + " " + v;

            // Copying into 100 bytes leaves room after the body for what encryption adds.
            byte[] buf = Arrays.copyOf(DATA, 100);
            int n = enc.encrypt(buf, 0, DATA.length, (byte) 23);
            // Only the NULL cipher may leave the body unchanged.
            assertEquals(suite != CipherSuite.NULL_CIPHER,
                         !Arrays.equals(DATA, Arrays.copyOf(buf, DATA.length)), what);
            int m = dec.decrypt(buf, 0, n, (byte) 23);
            assertArrayEquals(DATA, Arrays.copyOf(buf, m), what);

            // the body starts after a five-byte record header
            ByteBuffer bb = ByteBuffer.allocate(100).position(5).put(DATA).flip().position(5);
            n = enc.encrypt(bb, (byte) 23);
            // encrypt must advance the position to the end of what it wrote and return that count.
            assertEquals(bb.position() - 5, n, what + " encrypted ByteBuffer length");
            // The limit and position are reset to frame exactly the encrypted body for decrypt.
            bb.limit(bb.position()).position(5);
            m = dec.decrypt(bb, (byte) 23);
            bb.position(5);
            byte[] out = new byte[m];
            bb.get(out);
            assertArrayEquals(DATA, out, what + " ByteBuffer");
        }
    }

    /** A key held on a token, which close() must remove. */
    static class TokenKey extends SecretKeySpec implements P11Key {
        boolean removed;

        TokenKey() {
            super(new byte[16], "AES");
        }

        public void rm() {
            removed = true;
        }
    }

    @Test
    void closeRemovesTheTokenKeyOfAUsedGcmCipher() throws Exception {
        TokenKey key = new TokenKey();
        BulkCipher enc = BulkCipher.create(ProtocolVersion.TLS12, CipherSuite.AES_128_GCM, key,
                new IvParameterSpec(new byte[4]), null, true);
        // Encrypting one record first means close() acts on a cipher that has used the key.
        enc.encrypt(Arrays.copyOf(DATA, 100), 0, DATA.length, (byte) 23);
        enc.close();
        assertTrue(key.removed);
    }

    @Test
    void damagedPaddingIsRefused() throws Exception {
        BulkCipher enc = create(ProtocolVersion.TLS10, CipherSuite.AES_128_CBC, true);
        BulkCipher dec = create(ProtocolVersion.TLS10, CipherSuite.AES_128_CBC, false);
        byte[] buf = Arrays.copyOf(DATA, 100);
        int n = enc.encrypt(buf, 0, DATA.length, (byte) 23);
        // CBC XORs each decrypted block with the previous ciphertext block. Flipping a bit 17
        // bytes from the end therefore flips the same bit of the last plaintext byte, 16 bytes
        // later.
        buf[n - 17] ^= 1; // flips the padding length byte of the last block
        assertThrows(BadPaddingException.class, () -> dec.decrypt(buf, 0, n, (byte) 23));
    }

    @Test
    void tamperedOrShortGcmRecordsAreRefused() throws Exception {
        BulkCipher enc = create(ProtocolVersion.TLS12, CipherSuite.AES_128_GCM, true);
        BulkCipher dec = create(ProtocolVersion.TLS12, CipherSuite.AES_128_GCM, false);
        byte[] buf = Arrays.copyOf(DATA, 100);
        int n = enc.encrypt(buf, 0, DATA.length, (byte) 23);
        // Byte 10 lies in the encrypted record, so authentication must fail; any RuntimeException
        // is accepted.
        buf[10] ^= 1;
        assertThrows(RuntimeException.class, () -> dec.decrypt(buf, 0, n, (byte) 23));
        // A 23-byte record must give BadPaddingException on the array path, but any
        // RuntimeException on the ByteBuffer path.
        assertThrows(BadPaddingException.class, () -> dec.decrypt(buf, 0, 23, (byte) 23));
        assertThrows(RuntimeException.class, () -> dec.decrypt(ByteBuffer.wrap(buf, 0, 23), (byte) 23));
    }

    @Test
    void suiteThatIsNotAllowedIsRefused() {
        // The same parameters as AES_128_CBC, except that allowed is false.
        CipherSuite.CipherSuiteInfo forbidden = new CipherSuite.CipherSuiteInfo(
                "AES_128_CBC", "AES/CBC/NoPadding", 16, true, false);
        assertThrows(NoSuchAlgorithmException.class,
                     () -> create(ProtocolVersion.TLS12, forbidden, true));
    }

    @Test
    void macIsTheSameFromArrayAndBufferAndChangesWithTheSequenceNumber() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[32], "HmacSHA256");
        MAC a = new MAC("HmacSHA256", key, ProtocolVersion.TLS12);
        MAC b = new MAC("HmacSHA256", key, ProtocolVersion.TLS12);
        ByteBuffer bb = ByteBuffer.wrap(DATA);
        byte[] first = a.compute((byte) 23, DATA, 0, DATA.length);
        // Both MACs start at sequence 0, so the ByteBuffer form must equal the array form and
        // consume the whole buffer.
        assertArrayEquals(first, b.compute((byte) 23, bb));
        assertEquals(0, bb.remaining());
        assertEquals(32, first.length);
        // a's second call uses sequence 1, so the same data gives a different MAC.
        assertFalse(Arrays.equals(first, a.compute((byte) 23, DATA, 0, DATA.length)));
        assertEquals(0, MAC.NULL.size());
    }
}
