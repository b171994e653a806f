/*
 * Encrypts and decrypts TLS record payloads in place for one connection direction, using a JCE
 * Cipher chosen by the cipher suite. The factory create either returns the shared pass-through
 * instance or builds one with a stream cipher, a block cipher, or an AEAD cipher; every encrypt
 * and decrypt call branches on isGcm and then on blockSize. Block-cipher paths add or remove
 * padding with padBlock/padBuffer and unpadBlock/unpadBuffer, and from TLS 1.1 on they also insert
 * or strip a random explicit IV. AEAD paths build a fresh nonce and 13-byte AAD per record from
 * the shared sequence counter, which is incremented after each successful record, so both peers
 * must process records in the same order.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The BulkCipher class wraps SSL bulk cipher operations.
 */
final class BulkCipher {
    /**
     * Shared pass-through instance: its cipher is null, so encrypt and decrypt return the input
     * length and leave the data untouched.
     */
    static final BulkCipher NULL_INSTANCE = new BulkCipher();

    /**
     * Bytes of authentication tag appended by GCM; it matches the 128-bit tag length passed to
     * every GCMParameterSpec here.
     */
    static final int TAG_LENGTH = 16;

    /**
     * Message and debug-key strings, built once at class load and referenced only by index; the
     * same index is reused wherever the same text is needed.
     */
    private static final String[] strings;

    static {
        // Each entry is a string literal run through xorChars and then xorString, so the array
        // holds the interned results of that transformation.
        strings = new String[] {
                xorString(xorChars("R.\004U!b{\026\134+0(\017R(|{\026\134dx4\016Wdd3\007\0234q?\006Z*w")),
                xorString(xorChars("@:\006W-~<B_!~<\026[dy5\024R(y?X\023")),
                xorString(xorChars("Y5\024R(y?Bg\010C{\022R t2\014Tdt:\026R~0")),
                xorString(xorChars("Y5\024R(y?B`\027\134-Q\0234q?\006Z*waB")),
                xorString(xorChars("@7\003Z*d>\032Gdq=\026V60\037'p\026I\0136z\013^aB\023(u5B\016d")),
                xorString(xorChars("T>\001A=`/\013\134*0=\003Z(u?X\023")),
                xorString(xorChars("S2\022[!b/\007K009\007U+b>Bw\001S\011;c\020Y\024,\011d07\007]d-{")),
                xorString(xorChars("f>\020Q+c>")),
                xorString(xorChars("0=\020\134)0+\020\1342y?\007Ad")),
                xorString(xorChars("S2\022[!baB")),
                xorString(xorChars("`7\003Z*d>\032G")),
                xorString(xorChars("^4\014P!*")),
                xorString(xorChars("Q\032&\011")),
                xorString(xorChars("@:\006W-~<X")),
                xorString(xorChars("Q\0361\034\003S\026M}+@:\006W-~<")),
                xorString(xorChars("S2\022[!b{\000F\042v>\020Z*w{\007A6\177)BZ*0\021!vd`)\015E-t>\020\023")),
                xorString(xorChars("B>\001\1346t{\013@dd4\015\0237x4\020G")),
                xorString(xorChars("S2\022[!b{\021F-d>B]+d{\003_(\177,\007W~0")),
                xorString(xorChars("S2\022[!b{\000F\042v>\020Z*w{\007A6\177)X\023-~+\027Gdq5\006\023+e/\022F00+\015@-d2\015]70?\013U\042u)")),
                xorString(xorChars("@7\003Z*d>\032Gdr>\004\1346u{'}\007B\0022g\015_\025X\023d|>\014\023y0")),
                xorString(xorChars("K>\017C0i\006")),
                xorString(xorChars("E\010Or\027S\022+")),
                xorString(xorChars("B>\017\1342y5\005\0230x>Bc\017S\010A\002u00\007Jd\177=BG,u{\001Z4x>\020")),
                xorString(xorChars("^4\014P!09\007U+b>Bv\012S\011;c\020Y\024,\011")),
                xorString(xorChars("S2\022[!b/\007K0*")),
                xorString(xorChars("U5\001A=`/\013\134*0=\003Z(u?X\023")),
                xorString(xorChars("Q\032&\023&u=\015A!0\036,p\026I\0136z\013^a")),
                xorString(xorChars("S2\022[!b/\007K00:\004G!b{'}\007B\0022g\015_\025X")),
                xorString(xorChars("@7\003Z*d>\032Gdr>\004\1346u{'}\007B\0022g\015_\025X\023d|>\014\023y0")),
                xorString(xorChars("S2\022[!b/\007K00:\004G!b{'}\007B\0022g\015_\025X\023d|>\014\023y0")),
                xorString(xorChars("S:\014]+d{\001A!q/\007\023'y+\012V60=\015Ad"))};
    }

    /** prototype; just indicates no encryption is in use */
    private BulkCipher() {
        // Only NULL_INSTANCE uses this; random, iv and sequence stay null and blockSize stays 0,
        // which is harmless because every encrypt and decrypt returns early when cipher is null.
        this.version = ProtocolVersion.NONE;
        this.cipher = null;
        this.explicitIv = false;
        this.key = null;
    }

    /**
     * Create a new bulk cipher, telling it whether to encrypt or not.
     *
     * @param version           the protocol version
     * @param cipherSuite       describes the cipher transformation and IV size
     * @param key               encapsulates the cipher key and algorithm
     * @param iv                may be a block cipher IV, or null
     * @param random            source of randomness, or null for the default
     * @param encrypting        true iff this will be used for encryption
     */

    private BulkCipher(ProtocolVersion version, CipherSuite.CipherSuiteInfo cipherSuite,
                       SecretKey key, IvParameterSpec iv, SecureRandom random,
                       boolean encrypting)
            throws NoSuchAlgorithmException {
        // Any failure while building the cipher ends up as a NoSuchAlgorithmException, so callers
        // see a single checked exception type for an unusable suite, key or provider.
        try {
            this.version = version;
            this.cipher = CipherUtil.getCipher(cipherSuite.transformation);
            this.key = key;
            // The direction is fixed at construction; a later re-init in the GCM methods sets its
            // own mode for each record.
            int cMode = encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            explicitIv = cipherSuite.explicitIv;
            // A null random falls back to the shared SecureRandom from CipherUtil; it is used for
            // explicit CBC IVs and for GCM explicit nonces.
            if (random == null) {
                random = CipherUtil.getSecureRandom();
            }
            this.random = random;
            // from TLS 1.1 on, decryption without an IV uses a zero IV
            if ((iv == null) && (cipherSuite.ivSize != 0)
                    && (cMode == Cipher.DECRYPT_MODE)
                    && (version.v >= ProtocolVersion.TLS11.v)) {
                // This is sound for CBC because from TLS 1.1 the first decrypted block is the
                // explicit IV, which decrypt discards, so a wrong starting IV only corrupts bytes
                // that are thrown away.
                iv = zeroIv(cipherSuite.ivSize);
            }
            this.iv = iv;
            // For non-GCM ciphers this init is the only one, and the cipher then chains across
            // records through repeated update calls.
            if (!isGcm(cipher)) {
                cipher.init(cMode, key, iv, random);
                if ((debug != null) && Debug.isOn(strings[7])) {
                    System.out.println(strings[9]
                                       + cipherSuite.transformation + strings[8]
                                       + cipher.getProvider());
                }
            } else {
                // GCM needs a nonce at init, so a throwaway all-zero 12-byte nonce and a six-byte
                // AAD are used here; a problem with the key or provider then surfaces now through
                // the catch below, and each record later re-inits with its real nonce.
                byte[] dummyNonce = new byte[12];
                byte[] dummyAad = {1, 1, 1, 1, 1, 1};
                GCMParameterSpec gcmSpec = new GCMParameterSpec(128, dummyNonce);
                cipher.init(cMode, key, gcmSpec);
                cipher.updateAAD(dummyAad, 0, dummyAad.length);
            }
            // A block size of 1 marks a stream cipher and is stored as 0, which is the value the
            // encrypt and decrypt paths test to skip padding and explicit IVs.
            blockSize = cipher.getBlockSize();
            if (blockSize == 1) { // stream cipher
                blockSize = 0;
            }
            // The sequence counter is created only for GCM on TLS 1.1 or later, and the GCM record
            // methods rely on it being present.
            if (version.v >= ProtocolVersion.TLS11.v) {
                if (isGcm(cipher)) {
                    sequence = new SequenceCounter();
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchanged so it is not wrapped a second time by the general Exception
            // handler below.
            throw e;
        } catch (Exception e) {
            // The suite is appended to the message so the failing suite can be identified from the
            // exception alone.
            throw new NoSuchAlgorithmException(strings[30]
                                               + cipherSuite, e);
        } catch (ExceptionInInitializerError eie) {
            // ExceptionInInitializerError is an Error, not an Exception, so it needs its own
            // handler to be wrapped the same way.
            throw new NoSuchAlgorithmException(strings[30]
                                               + cipherSuite, eie);
        }
    }

    // the null cipher shares a single instance
    static BulkCipher create(ProtocolVersion protocolVersion,
                             CipherSuite.CipherSuiteInfo cipherSuite,
                             SecretKey key, IvParameterSpec iv,
                             SecureRandom random, boolean encrypt)
            throws NoSuchAlgorithmException {
        // This check runs before the null-suite check, so a disallowed NULL_CIPHER is also
        // rejected.
        if (!cipherSuite.allowed) {
            throw new NoSuchAlgorithmException(strings[17]
                                               + cipherSuite);
        }
        // Identity comparison: only the NULL_CIPHER constant itself gets the shared pass-through
        // instance.
        if (cipherSuite == CipherSuite.NULL_CIPHER) {
            return NULL_INSTANCE;
        }
        return new BulkCipher(protocolVersion, cipherSuite, key,
                              iv, random, encrypt);
    }


    /* cache of zero IVs */
    private static Hashtable<Integer, IvParameterSpec> zeroIvCache;

    /**
     * Returns one IvParameterSpec of nBytes zero bytes per size and reuses it across instances;
     * the table is created lazily on the first call.
     */
    private static IvParameterSpec zeroIv(int nBytes) {
        if (zeroIvCache == null) {
            zeroIvCache = new Hashtable<Integer, IvParameterSpec>(5);
        }
        // Autoboxed size is the key, so a second call with 16 returns the same object as the
        // first.
        IvParameterSpec iv = zeroIvCache.get(nBytes);
        if (iv == null) {
            iv = new IvParameterSpec(new byte[nBytes]);
            zeroIvCache.put(nBytes, iv);
        }
        return iv;
    }


    /** with prior MAC and (optional) padding; inplace; modifies content */
    int encrypt(byte[] src, int offset, int length, byte ctype) {
        // Pass-through for the null cipher: the content length comes back unchanged.
        if (cipher == null) {
            return length;
        }
        // GCM records take a separate path that prepends a nonce and appends a tag instead of
        // padding.
        if (isGcm(cipher)) {
            return encryptGcm(src, offset, length, ctype);
        }
        try {
            if (blockSize != 0) {

                // The caller's array must have room past offset + length for blockSize IV bytes
                // plus up to blockSize padding bytes, because everything is written in place.
                if (version.v >= ProtocolVersion.TLS11.v) {
                    // generate a new random explicit IV
                    byte[] temp = new byte[blockSize]; // make new buf
                    this.random.nextBytes(temp);
                    // The content is shifted right by blockSize first and the random IV is then
                    // written into the freed front, so the IV becomes the first encrypted block.
                    System.arraycopy(src, offset, src, offset
                                                       + temp.length, length);
                    System.arraycopy(temp, 0, src, offset, temp.length);
                    length += temp.length;
                }
                // Example with blockSize 16 and 20 content bytes on TLS 1.1: the IV makes 36, and
                // padBlock rounds 37 up to 48, which is the value returned.
                length = padBlock(src, offset, length, blockSize);
            }
            if ((debug != null) && Debug.isOn(strings[10])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[19] + length);
                dumpHex(hd, src, offset, length);
            }
            // Input and output are the same array region; for a padded block cipher or a stream
            // cipher the output length equals the input length, and any other count is treated as
            // a provider fault.
            int out = cipher.update(src, offset, length, src, offset);
            if (out != length) {
                throw new RuntimeException(strings[15]
                                           + cipher.getProvider().getName());
            }
            return out;
        } catch (ShortBufferException e) {
            // ShortBufferException is checked, so it is rethrown as an unchecked out-of-bounds
            // error.
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }


    /** with prior MAC and (optional) padding; inplace; modifies content */
    int encrypt(ByteBuffer bb, byte ctype) {
        // Encrypts the bytes between position and limit in place; on return position equals limit
        // and the ciphertext runs from the original position to the limit.
        int outRemaining = bb.remaining();
        if (cipher == null) {
            bb.position(bb.limit());
            return outRemaining;
        }
        if (isGcm(cipher)) {
            return encryptGcm(bb, ctype);
        }
        try {
            int pos = bb.position();
            if (blockSize != 0) {

                if (version.v >= ProtocolVersion.TLS11.v) {
                    // generate a new random explicit IV
                    byte[] temp = new byte[blockSize];
                    this.random.nextBytes(temp);
                    int lim = bb.limit();
                    // Array-backed buffers are shifted directly in the backing array, offset by
                    // arrayOffset; other buffers go through a temporary copy. Either way the limit
                    // grows by blockSize, so capacity must allow it.
                    if (bb.hasArray()) {
                        byte[] array = bb.array();
                        int arrayPos = bb.arrayOffset();
                        System.arraycopy(array,
                                         pos + arrayPos,
                                         array,
                                         pos + arrayPos + temp.length,
                                         lim - pos);
                        bb.limit(lim + temp.length);
                    } else {
                        byte[] tmp = new byte[lim - pos];
                        bb.get(tmp, 0, lim - pos);
                        bb.position(pos + temp.length);
                        bb.limit(lim + temp.length);
                        bb.put(tmp);
                    }
                    // Writes the random IV into the freed first block and rewinds, so padBuffer
                    // measures IV plus content.
                    bb.position(pos);
                    bb.put(temp);
                    bb.position(pos);
                }
                // padBuffer leaves position at the new limit, so it is reset to pos so that the
                // cipher reads the whole padded record.
                outRemaining = padBuffer(bb, blockSize);
                bb.position(pos);
            }
            if ((debug != null) && Debug.isOn(strings[10])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[19] + outRemaining);
                dumpHex(hd, bb);
                bb.position(pos);
            }
            // The duplicate reads the plaintext while bb receives the ciphertext over the same
            // bytes; both positions must advance by the same amount, otherwise a RuntimeException
            // is thrown.
            ByteBuffer dup = bb.duplicate();
            int out = cipher.update(dup, bb);
            if (bb.position() != dup.position()) {
                throw new RuntimeException(strings[18]);
            }
            if (out != outRemaining) {
                throw new RuntimeException(strings[15]
                                           + cipher.getProvider().getName());
            }
            return out;
        } catch (ShortBufferException e) {
            RuntimeException exc = new RuntimeException(e.toString());
            exc.initCause(e);
            throw exc;
        }
    }


    // AES/GCM encrypt
    int encryptGcm(ByteBuffer bb, byte ctype) {
        // Output layout is 8-byte explicit nonce, ciphertext, then 16-byte tag, written from the
        // original position. The buffer needs 24 spare bytes of capacity past its limit.
        byte explicitNonce[];
        byte nonce[];
        byte aad[];
        int pos = bb.position();
        int inRemaining = bb.remaining();
        int outReposition = bb.limit();

        // A fresh random explicit nonce is drawn for every record and combined with the fixed
        // implicit part held in iv.
        explicitNonce = new byte[8];
        this.random.nextBytes(explicitNonce);
        // The AAD length is the plaintext length, not the record length, so the peer must subtract
        // the 24 bytes of overhead before rebuilding it.
        aad = buildAad(sequence.getSequenceNumber(), ctype, inRemaining);
        nonce = buildNonce(iv.getIV(),
                           explicitNonce);
        // The plaintext is copied out byte by byte with absolute gets, so the buffer's position is
        // not moved before the result is written back.
        byte[] buf = new byte[outReposition - pos];
        for (int i = 0; i < buf.length; i++) { // copy input to working buffer
            buf[i] = bb.get(pos + i);
        }
        if ((debug != null) && Debug.isOn(strings[10])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[23]);
            dumpHex(hd, nonce);
            System.out.println(strings[26]);
            dumpHex(hd, aad);
            System.out.println(strings[28] + inRemaining);
            dumpHex(hd, buf);
        }
        // Example: 100 plaintext bytes give 116 bytes of ciphertext plus tag, and 124 bytes with
        // the nonce prepended, which is the value returned.
        byte[] out = new byte[outReposition - pos + TAG_LENGTH];
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(buf, 0, buf.length, out, 0);
            if ((debug != null) && Debug.isOn(strings[10])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[27]);
                dumpHex(hd, out);
            }
        } catch (Exception e) {
            throw new RuntimeException(strings[25] + e.getMessage());
        }
        byte fragment[];
        // The explicit nonce travels in clear at the front of the fragment so that the receiver
        // can rebuild the full nonce.
        fragment = new byte[out.length + explicitNonce.length];
        System.arraycopy(explicitNonce,
                         0,
                         fragment,
                         0,
                         explicitNonce.length);
        System.arraycopy(out, 0, fragment, explicitNonce.length, out.length);
        // The counter advances only after a successful seal; an exception above leaves it
        // unchanged.
        sequence.increment();

        // The limit is moved to the end of the larger fragment before the put, otherwise the extra
        // 24 bytes would overflow it.
        outReposition = pos + fragment.length;
        bb.limit(outReposition);
        bb.position(pos);
        bb.put(fragment, 0, fragment.length);
        bb.position(outReposition);
        return fragment.length;
    }

    /**
     * Decrypts length bytes at offset in place and returns the plaintext length, which starts at
     * offset. On the block-cipher path the padding, and from TLS 1.1 the leading explicit IV, are
     * removed.
     */
    int decrypt(byte[] src, int offset, int length, byte ctype)
            throws BadPaddingException {
        if (cipher == null) {
            return length;
        }
        if (isGcm(cipher)) {
            return decryptGcm(src, offset, length, ctype);
        }
        try {
            // Decrypting in place must yield exactly the input length; a different count is
            // treated as a provider fault.
            int outlen = cipher.update(src, offset, length, src, offset);
            if (outlen != length) {
                throw new RuntimeException(strings[15]
                                           + cipher.getProvider().getName());
            }
            if ((debug != null) && Debug.isOn(strings[10])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                dumpHex(hd, src, offset, outlen);
            }
            if (blockSize != 0) {
                // Example: 48 decrypted bytes whose last byte is 11 leave 36 after unpadding, and
                // on TLS 1.1 removing the 16-byte IV block leaves 20.
                outlen = unpadBlock(src, offset, outlen, blockSize, version);
                if (version.v >= ProtocolVersion.TLS11.v) {
                    // remove the explicit IV
                    if (outlen < blockSize)
                        throw new BadPaddingException(strings[16]);
                    // Shifting left by blockSize drops the explicit IV so the content starts at
                    // offset again.
                    System
                            .arraycopy(src, offset + blockSize, src,
                                       offset, outlen - blockSize);
                    outlen = outlen - blockSize;
                }
            }
            return outlen;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * Decrypts the bytes between position and limit in place; on return position equals limit and
     * the plaintext runs from the original position to the limit.
     */
    int decrypt(ByteBuffer bb, byte ctype) throws BadPaddingException {
        int inRemaining = bb.remaining();
        if (cipher == null) {
            bb.position(bb.limit());
            return inRemaining;
        }
        if (isGcm(cipher)) {
            return decryptGcm(bb, ctype);
        }
        try {
            int pos = bb.position();
            ByteBuffer dup = bb.duplicate();
            // The duplicate is read while bb is written over the same bytes, leaving bb's position
            // at the end of the record.
            int outlen = cipher.update(dup, bb);
            if (outlen != inRemaining) {
                throw new RuntimeException(strings[15]
                                           + cipher.getProvider().getName());
            }
            if ((debug != null) && Debug.isOn(strings[10])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                bb.position(pos);
                dumpHex(hd, bb);
            }
            if (blockSize != 0) {
                // Rewinding is required because unpadBuffer measures the record from position to
                // limit.
                bb.position(pos);
                outlen = unpadBuffer(bb, blockSize, version);
                if (version.v >= ProtocolVersion.TLS11.v) {
                    // remove the explicit IV
                    if (outlen < blockSize)
                        throw new BadPaddingException(strings[16]);
                    // After unpadBuffer the limit already excludes the padding, so lim - pos -
                    // blockSize is the content length that follows the IV block.
                    int lim = bb.limit();
                    if (bb.hasArray()) {
                        byte[] array = bb.array();
                        int arrayPos = bb.arrayOffset();
                        System.arraycopy(array,
                                         pos + arrayPos + blockSize,
                                         array,
                                         pos + arrayPos,
                                         lim - pos - blockSize);
                        bb.limit(lim - blockSize);
                    } else {
                        byte[] tmp = new byte[lim - pos - blockSize];
                        bb.position(pos + blockSize);
                        bb.get(tmp);
                        bb.position(pos);
                        bb.put(tmp);
                        bb.limit(lim - blockSize);
                    }
                    // Position is left at the new limit, which is how the other ByteBuffer methods
                    // here end as well.
                    bb.position(bb.limit());
                    outlen -= blockSize;
                }
            }
            return outlen;
        } catch (ShortBufferException e) {
            RuntimeException exc = new RuntimeException(e.toString());
            exc.initCause(e);
            throw exc;
        }
    }

    /**
     * Pads the len bytes at offset in place up to a multiple of blockSize
     * and returns the padded length.
     */
    private static int padBlock(byte[] src, int offset, int len, int blockSize) {
        // Example with blockSize 16: len 20 gives lim 21, which rounds to 32, so 12 bytes each
        // holding 11 are written; len 15 gives lim 16, which is already aligned, so a single 0
        // byte is written.
        int lim = len + 1; // one byte for the padding length
        // Round up the padded length to the next blocksize boundary

        if ((lim % blockSize) != 0)
            lim += (blockSize - 1) - ((lim - 1) % blockSize);
        // b counts the padding bytes including the length byte; every one of them holds b - 1,
        // which unpadBlock reads back as the pad count.
        byte b = (byte) (lim - len); // padding length
        // Only the end of the padded region is bounds-checked, against the array length.
        if (src.length < lim + offset)
            throw new IllegalArgumentException(strings[0]);
        int dst = offset + len;
        for (int i = 0; i < b; i++)
            src[dst++] = (byte) (b - 1);
        return lim;
    }


    /**
     * Returns the length of the padded block
     */
    private static int padBuffer(ByteBuffer bb, int blockSize) {
        // Same rounding as padBlock, measured over position to limit; on return position and limit
        // both sit at the end of the padded data.
        int len = bb.remaining();
        int pos = bb.position();
        int lim = len + 1; // one byte for the padding length
        // Round up the padded length to the next blocksize boundary

        if ((lim % blockSize) != 0)
            lim += (blockSize - 1) - ((lim - 1) % blockSize);
        byte b = (byte) (lim - len); // padding length
        // The limit is raised first so that the absolute puts past the old end are allowed.
        bb.limit(lim + pos);
        int dst = pos + len;
        for (int i = 0; i < b; i++)
            bb.put(dst++, (byte) (b - 1));
        // Leaving position at the end matches the state cipher update leaves, so callers reset it
        // before reading.
        bb.position(dst);
        bb.limit(dst);
        return lim;
    }


    /**
     * Reads the pad count from the last byte and returns len minus that count plus one. For TLS
     * 1.0 and later every padding byte must equal the count; for earlier versions only the count
     * is bounded by blockSize.
     */
    private static int unpadBlock(byte[] src, int offset, int len,
                                  int blockSize, ProtocolVersion version)
            throws BadPaddingException {
        // From here on offset points at the last byte, and padding bytes are read backwards from
        // it.
        offset += len - 1; // last byte
        int b = src[offset] & 0xFF;
        // Example: len 48 and last byte 11 gives 36; a last byte of 50 would give -3 and is
        // rejected.
        int newlen = len - (b + 1);
        if (newlen < 0)
            throw new BadPaddingException(strings[1] + b);
        if (version.v >= ProtocolVersion.TLS10.v) {
            // check the padding (all must be the padding length)
            for (int i = 1; i <= b; i++) {
                int value = src[offset - i] & 0xFF;
                if (value != b) {
                    throw new BadPaddingException(strings[2]
                                                  + value);
                }
            }
        } else {
            // Before TLS 1.0 the padding bytes themselves are not checked, only that the count
            // does not exceed one block.
            if (b > blockSize) {
                throw new BadPaddingException(strings[3]
                                              + b);
            }
        }
        return newlen;
    }

    /**
     * Buffer form of unpadBlock over position to limit; on success position and limit both become
     * pos + newlen, cutting off the padding.
     */
    private static int unpadBuffer(ByteBuffer bb, int blockSize,
                                   ProtocolVersion version)
            throws BadPaddingException {
        int len = bb.remaining();
        int pos = bb.position();
        int offset = pos + len - 1; // last byte
        int b = bb.get(offset) & 0xFF;
        int newlen = len - (b + 1);
        if (newlen < 0)
            throw new BadPaddingException(strings[1] + b);
        if (version.v >= ProtocolVersion.TLS10.v) {
            // The last byte is overwritten with 0 after its value is read, which the padding loop
            // below never reads again.
            bb.put(offset, (byte) 0); // zero it
            // check the padding (all must be the padding length)
            for (int i = 1; i <= b; i++) {
                int value = bb.get(offset - i) & 0xFF;
                if (value != b) {
                    throw new BadPaddingException(strings[2]
                                                  + value);
                }
            }
        } else {
            if (b > blockSize) {
                throw new BadPaddingException(strings[3]
                                              + b);
            }
        }
        // Setting position and limit together leaves an empty remaining range; callers rewind to
        // pos to read the plaintext.
        bb.position(pos + newlen); // move position to no padding text
        bb.limit(pos + newlen);
        return newlen;
    }

    /**
     * Any exception from the cipher is swallowed and reported as a null return, so callers must
     * check for null.
     */
    byte[] doFinal(byte[] input) {
        try {
            return cipher.doFinal(input);
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Each step has its own try, so a failing doFinal still lets the key cleanup run.
     */
    void close() {
        try {
            if (cipher != null) {
                cipher.doFinal();
            }
        } catch (Exception e) {  /* swallow */ }
        try {
            if ((key != null) && (key instanceof P11Key)) {
                if ((debug != null) && Debug.isOn(strings[7])) {
                    System.out.println(strings[22]);
                }
                ((P11Key) key).rm();
            }
        } catch (Exception e) {  /* swallow */ }
    }

    /**
     * Reports the suite's explicitIv flag captured at construction; the null instance reports
     * false.
     */
    boolean isExplicitIv() {
        return explicitIv;
    }


    /**
     * Array form of GCM sealing: the output nonce, ciphertext and tag replace the plaintext at
     * offset, so the array needs 24 spare bytes past offset + length, and length + 24 is returned.
     */
    private int encryptGcm(byte src[], int offset, int length, byte ctype) {
        byte explicitNonce[];
        byte nonce[];
        byte aad[];
        // The plaintext is copied first because the fragment written back is longer and would
        // overwrite input still being read.
        byte[] buf = new byte[length];
        System.arraycopy(src, offset, buf, 0, length);
        explicitNonce = new byte[8];
        this.random.nextBytes(explicitNonce);
        aad = buildAad(sequence.getSequenceNumber(), ctype, length);
        nonce = buildNonce(iv.getIV(),
                           explicitNonce);
        if ((debug != null) && Debug.isOn(strings[10])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[23]);
            dumpHex(hd, nonce);
            System.out.println(strings[26]);
            dumpHex(hd, aad);
            System.out.println(strings[28] + length);
            dumpHex(hd, buf);
        }
        byte[] out = new byte[length + TAG_LENGTH];
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
            if ((debug != null) && Debug.isOn(strings[7])) {
                System.out.println(strings[9]
                                   + cipher.getAlgorithm() + strings[8]
                                   + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(buf, 0, length, out, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[25] + e.getMessage());
        }
        byte fragment[];
        fragment =
                new byte[length + TAG_LENGTH + explicitNonce.length];
        System.arraycopy(explicitNonce,
                         0,
                         fragment,
                         0,
                         explicitNonce.length);
        System.arraycopy(out, 0, fragment, explicitNonce.length, out.length);
        // Only this copy touches the caller's array, and only after the seal has succeeded.
        System.arraycopy(fragment, 0, src, offset, fragment.length);
        if ((debug != null) && Debug.isOn(strings[10])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[29] + out.length);
            dumpHex(hd, out);
        }
        // The counter advances only after the fragment is written back.
        sequence.increment();
        return fragment.length;
    }

    // AES/GCM decrypt
    private int decryptGcm(ByteBuffer toFill, byte ctype) {
        // Opens one GCM record between position and limit; the plaintext overwrites the record
        // from position and the limit is cut to its end.
        byte explicitNonce[];
        byte nonce[];
        byte aad[];
        int pos = toFill.position();
        int lim = toFill.limit();
        explicitNonce = new byte[8];
        // A record shorter than the 8-byte nonce plus 16-byte tag has no room for any ciphertext
        // and is rejected.
        if ((lim - pos) < (explicitNonce.length + TAG_LENGTH)) {
            throw new RuntimeException(strings[16]);
        }
        for (int i = 0;
             i < explicitNonce.length;
             i++) {
            explicitNonce[i] = toFill.get(pos + i);
        }
        nonce = buildNonce(iv.getIV(),
                           explicitNonce);
        // Example: a 124-byte record gives 124 - 8 - 16 = 100 plaintext bytes, and that 100 goes
        // into the AAD as the sender's did.
        int txDataLen = lim - pos - explicitNonce.length - TAG_LENGTH;
        aad = buildAad(sequence.getSequenceNumber(), ctype, txDataLen);
        byte fragment[] = new byte[txDataLen + TAG_LENGTH];
        byte[] result = new byte[txDataLen];
        for (int i = 0;
             i < (txDataLen + TAG_LENGTH);
             i++) {
            fragment[i] =
                    toFill.get(pos + explicitNonce.length + i);
        }
        try {
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
            if ((debug != null) && Debug.isOn(strings[7])) {
                System.out.println(strings[9]
                                   + cipher.getAlgorithm() + strings[8]
                                   + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            // doFinal verifies the tag; a mismatch or other failure becomes a RuntimeException and
            // the counter does not advance.
            cipher.doFinal(fragment, 0, fragment.length, result, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[5] + e.getMessage());
        }
        if ((debug != null) && Debug.isOn(strings[10])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[11]);
            dumpHex(hd, nonce);
            System.out.println(strings[12]);
            dumpHex(hd, aad);
            System.out.println(strings[4] + result.length);
            dumpHex(hd, result);
        }
        // the plaintext replaces the record starting at pos
        toFill.put(result, 0, txDataLen);
        // The put has left position at pos + txDataLen, so position and limit end up together at
        // the end of the plaintext.
        toFill.limit(pos + txDataLen);
        sequence.increment();
        return txDataLen;
    }

    /**
     * Array form of GCM opening: the input must hold at least 24 bytes, the plaintext is written
     * back at offset, and length minus 24 is returned.
     */
    private int decryptGcm(byte bb[],
                           int offset,
                           int length,
                           byte ctype) throws BadPaddingException {
        byte explicitNonce[];
        byte nonce[];
        byte aad[];
        // Short input is reported as BadPaddingException here, while an authentication failure
        // below is a RuntimeException.
        if (length < (8 + TAG_LENGTH)) {
            throw new BadPaddingException(strings[16]);
        }
        byte[] txData = new byte[length];
        System.arraycopy(bb, offset, txData, 0, length);
        explicitNonce = new byte[8];
        System.arraycopy(txData,
                         0,
                         explicitNonce,
                         0,
                         explicitNonce.length);
        nonce = buildNonce(iv.getIV(),
                           explicitNonce);
        byte[] fragment = new byte[txData.length - explicitNonce.length];
        System.arraycopy(txData,
                         explicitNonce.length,
                         fragment,
                         0,
                         fragment.length);
        aad =
                buildAad(sequence.getSequenceNumber(), ctype, fragment.length - TAG_LENGTH);
        byte[] result = new byte[fragment.length - TAG_LENGTH];
        if ((debug != null) && Debug.isOn(strings[10])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[11]);
            dumpHex(hd, nonce);
            System.out.println(strings[12]);
            dumpHex(hd, aad);
            System.out.println(strings[6] + fragment.length);
            dumpHex(hd, fragment);
        }
        try {
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
            if ((debug != null) && Debug.isOn(strings[7])) {
                System.out.println(strings[9]
                                   + cipher.getAlgorithm() + strings[8]
                                   + cipher.getProvider());
            }
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(fragment, 0, fragment.length, result, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[5] + e.getMessage());
        }
        if ((debug != null) && Debug.isOn(strings[10])) {
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[4] + result.length);
            dumpHex(hd, result);
        }
        int resultLen = length - explicitNonce.length - TAG_LENGTH;
        // The plaintext is shorter than the record, so it fits in place at offset.
        System
                .arraycopy(result, 0, bb, offset, result.length);
        sequence.increment();
        return resultLen;
    }

    /**
     * Compares the cipher's algorithm name, ignoring case, with one fixed entry of strings; every
     * encrypt and decrypt path routes on this result.
     */
    private boolean isGcm(Cipher cipherObj) {
        return (cipherObj.getAlgorithm().equalsIgnoreCase(strings[14]));
    }

    // sequence number, content type, version and length
    private byte[] buildAad(byte[] seqNum, byte ctype, int length) {
        // Layout is 8 bytes of sequence number, content type, protocol major and minor, and a
        // 2-byte big-endian length; example: length 300 gives bytes 0x01 and 0x2C at indexes 11
        // and 12.
        byte[] aad = new byte[13];

        System.arraycopy(seqNum, 0, aad, 0, seqNum.length);
        aad[8] = ctype;
        aad[9] = version.major;
        aad[10] = version.minor;
        int lenIdx = aad.length - 1;
        // Only the low 16 bits of length are kept.
        aad[lenIdx - 1] = (byte) (length >> 8);
        aad[lenIdx] = (byte) length;
        return aad;
    }


    /**
     * The nonce is the implicit part from iv followed by the 8 explicit bytes; the 12-byte array
     * fits only when the implicit part is at most 4 bytes.
     */
    private byte[] buildNonce(byte[] implicitNonce,
                              byte[] explicitNonce) {
        byte[] nonce = new byte[12]; // implicit + explicit
        int nonceLen = 0;
        int implicitLen = implicitNonce.length;
        // The explicit part starts right after however many implicit bytes were copied.
        System.arraycopy(implicitNonce, 0, nonce, nonceLen, implicitLen);
        nonceLen += implicitLen;
        int explicitLen = 8;
        System.arraycopy(explicitNonce,
                         0,
                         nonce,
                         nonceLen,
                         explicitLen);
        return nonce;
    }

    /**
     * A null buffer prints a fixed message instead of a dump; an IOException while encoding
     * suppresses the output.
     */
    private static void dumpHex(HexDumpEncoder hd, byte[] buf) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (buf == null) {
            System.out.println(strings[20]);
            return;
        }
        try {
            hd.encodeBuffer(buf, baos);
            // The collected bytes are converted to text with the charset named by strings[21]
            // before printing.
            System.out.println(baos.toString(strings[21]));
            baos.reset();
        } catch (IOException e) {
        }
    }

    /**
     * Copies the len bytes at offset into a new array so that only that slice is dumped.
     */
    private static void dumpHex(HexDumpEncoder hd,
                                byte[] buf,
                                int offset,
                                int len) {
        byte[] bb = new byte[len];
        System.arraycopy(buf, offset, bb, 0, len);
        dumpHex(hd, bb);
    }

    /**
     * Only a zero limit counts as empty here; callers reset the buffer's position after dumping.
     */
    private static void dumpHex(HexDumpEncoder hd, ByteBuffer bb) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (bb.limit() == 0) {
            System.out.println(strings[20]);
            return;
        }
        try {
            hd.encodeBuffer(bb, baos);
            System.out.println(baos.toString(strings[21]));
            baos.reset();
        } catch (IOException e) {
        }
    }

    /**
     * Copies the string into a fresh char array; only a one-character string has its character
     * XORed with 68 here.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 68;
        }
        return chars;
    }

    /**
     * XORs each char in place with one of five values picked by index modulo 5, then returns the
     * interned result.
     */
    private static String xorString(char[] chars) {
        for (int i = 0; i < chars.length; i++)
            chars[i] ^= (i % 5 == 0) ? 16
                           : (i % 5 == 1) ? 91
                                     : (i % 5 == 2) ? 98
                                               : (i % 5 == 3) ? 51 : 68;
        return new String(chars).intern();
    }

    /**
     * Decides the explicit-IV and zero-IV handling and supplies the major and minor bytes in the
     * AAD.
     */
    private final ProtocolVersion             version;
    /**
     * Null only in NULL_INSTANCE, which is the condition every operation checks for pass-through.
     */
    private final Cipher cipher;
    private final SecretKey key;
    /**
     * 0 means no padding or explicit IV is applied on the non-GCM paths.
     */
    private       int blockSize;            // 0 for stream ciphers
    private final boolean     explicitIv;
    /**
     * Source of explicit CBC IVs and GCM explicit nonces; never null outside NULL_INSTANCE.
     */
    private       SecureRandom             random;
    /**
     * The CBC IV given at init, or for GCM the implicit nonce prefix read on every record.
     */
    private       IvParameterSpec          iv;
    /**
     * Per-record sequence number for the GCM AAD; it exists only for GCM on TLS 1.1 and later.
     */
    private       SequenceCounter          sequence;

    // optionally output debugging msgs
    private static final Debug debug =
            Debug.getInstance(xorString(xorChars("c(\016")));
}
