/*
 * Describes the bulk ciphers as constant CipherSuiteInfo records: a JCE transformation, an IV
 * length and two flags. A suite whose allowed flag is false is refused by BulkCipher.create with
 * NoSuchAlgorithmException.
 */
package com.ibm.jsse2;

/**
 * The bulk ciphers that the cipher suites use.
 */
final class CipherSuite {

    /**
     * A bulk cipher: its JCE transformation, the size of its IV (for
     * AES-GCM the implicit part of the nonce), whether records carry an
     * explicit IV or nonce, and whether it may be used.
     */
    static final class CipherSuiteInfo {
        final String description;
        final String transformation;
        /**
         * Bytes of IV the key setup supplies. It is 0 for NULL and RC4, which then get no
         * IvParameterSpec.
         */
        final int ivSize;
        final boolean explicitIv;
        final boolean allowed;

        CipherSuiteInfo(String description, String transformation, int ivSize,
                        boolean explicitIv, boolean allowed) {
            this.description = description;
            this.transformation = transformation;
            this.ivSize = ivSize;
            this.explicitIv = explicitIv;
            this.allowed = allowed;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    static final CipherSuiteInfo NULL_CIPHER =
            new CipherSuiteInfo("NULL", "NULL", 0, false, true);
    /**
     * RC4 is a stream cipher, so it has no IV and no explicit per-record IV.
     */
    static final CipherSuiteInfo RC4_128 =
            new CipherSuiteInfo("RC4_128", "RC4", 0, false, true);
    static final CipherSuiteInfo AES_128_CBC =
            new CipherSuiteInfo("AES_128_CBC", "AES/CBC/NoPadding", 16, true, true);
    static final CipherSuiteInfo AES_128_GCM =
            new CipherSuiteInfo("AES_128_GCM", "AES/GCM/NoPadding", 4, true, true);

    private CipherSuite() {
    }
}
