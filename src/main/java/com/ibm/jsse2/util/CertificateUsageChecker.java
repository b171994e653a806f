package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Checks that a certificate's key usage, extended key usage and extensions
 * fit a configured usage.
 */
class CertificateUsageChecker {

    private static final String anyEku, serverEku, clientEku, caEku;
    private static final String strictEku, altEkuSet;
    private static final String altEkuG, altEkuH;

    private static final String extraOid;
    private static final String serverOid, clientOid, caOid;

    /*
     * Key Usages
     */
    private static final int digitalSignatureIndex = 0;
    private static final int keyEnciphermentIndex = 2;
    private static final int keyAgreementIndex = 4;

    private static final Collection<String> digitalSignaturePurposes;
    private static final Collection<String> keyEnciphermentPurposes;
    private static final Collection<String> keyAgreementPurposes;

    private final String label;
    private final String usage;

    private static final String[] strings;

    // Strings are stored obfuscated and decoded when the class is loaded.
    static {
        altEkuH = decodeString(toXorChars(""));
        anyEku = decodeString(toXorChars(""));
        strictEku = decodeString(toXorChars(""));
        clientOid = decodeString(toXorChars(""));
        caOid = decodeString(toXorChars(""));
        altEkuSet = decodeString(toXorChars(""));
        clientEku = decodeString(toXorChars(""));
        caEku = decodeString(toXorChars(""));
        serverOid = decodeString(toXorChars(""));
        serverEku = decodeString(toXorChars(""));
        extraOid = decodeString(toXorChars(""));
        altEkuG = decodeString(toXorChars(""));

        final String[] strs = new String[23];
        strs[0] = decodeString(toXorChars(""));
        strs[1] = decodeString(toXorChars(""));
        strs[2] = decodeString(toXorChars(""));
        strs[3] = decodeString(toXorChars(""));
        strs[4] = decodeString(toXorChars(""));
        strs[5] = decodeString(toXorChars(""));
        strs[6] = decodeString(toXorChars(""));
        strs[7] = decodeString(toXorChars(""));
        strs[8] = decodeString(toXorChars(""));
        strs[9] = decodeString(toXorChars(""));
        strs[10] = decodeString(toXorChars(""));
        strs[11] = decodeString(toXorChars(""));
        strs[12] = decodeString(toXorChars(""));
        strs[13] = decodeString(toXorChars(""));
        strs[14] = decodeString(toXorChars(""));
        strs[15] = decodeString(toXorChars(""));
        strs[16] = decodeString(toXorChars(""));
        strs[17] = decodeString(toXorChars(""));
        strs[18] = decodeString(toXorChars(""));
        strs[19] = decodeString(toXorChars(""));
        strs[20] = decodeString(toXorChars(""));
        strs[21] = decodeString(toXorChars(""));
        strs[22] = decodeString(toXorChars(""));
        strings = strs;
    }

    static {
        final String[] digitalSignatureStrs = new String[6];
        digitalSignatureStrs[0] = decodeString(toXorChars(""));
        digitalSignatureStrs[1] = decodeString(toXorChars(""));
        digitalSignatureStrs[2] = decodeString(toXorChars(""));
        digitalSignatureStrs[3] = decodeString(toXorChars(""));
        digitalSignatureStrs[4] = decodeString(toXorChars(""));
        digitalSignatureStrs[5] = decodeString(toXorChars(""));
        digitalSignaturePurposes = Arrays.asList(digitalSignatureStrs);

        final String[] keyEnciphermentStrs = new String[1];
        keyEnciphermentStrs[0] = decodeString(toXorChars(""));
        keyEnciphermentPurposes = Arrays.asList(keyEnciphermentStrs);

        final String[] keyAgreementStrs = new String[4];
        keyAgreementStrs[0] = decodeString(toXorChars(""));
        keyAgreementStrs[1] = decodeString(toXorChars(""));
        keyAgreementStrs[2] = decodeString(toXorChars(""));
        keyAgreementStrs[3] = decodeString(toXorChars(""));
        keyAgreementPurposes = Arrays.asList(keyAgreementStrs);
    }

    private CertificateUsageChecker(String s, String usage) {
        this.label = s;
        this.usage = usage;
    }

    /**
     * Creates the certificate usage checker.
     * 
     * @param s The label.
     * @param usage The usage.
     */
    static CertificateUsageChecker create(String s, String usage) {
        return new CertificateUsageChecker(s, usage);
    }

    /**
     * Checks a certificate for usage.
     * 
     * @param x509certificate The certificate.
     * @param object The purpose.
     * @throws CertificateException
     *             If the usage or the purpose is not recognized, or the
     *             certificate does not fit them.
     */
    void checkCertificate(X509Certificate x509certificate, Object object) throws CertificateException {
        if (usage.equals(strings[22])) {
            return;
        }

        if (usage.equals(strings[21])) {
            checkPurpose(x509certificate, (String) object);
            return;
        }

        if (usage.equals(strings[17])) {
            checkServer(x509certificate);
            return;
        }

        if (usage.equals(strings[20])) {
            checkCa(x509certificate);
            return;
        }

        if (usage.equals(strings[7])) {
            checkCa(x509certificate);
            return;
        }

        if (usage.equals(strings[19])) {
            checkCa(x509certificate);
            return;
        }

        if (usage.equals(strings[16])) {
            checkEkuRequired(x509certificate);
            return;
        }

        throw new CertificateException(strings[18] + usage);
    }

    private Set<String> getCriticalOids(X509Certificate x509certificate) {
        final Set<String> x509set = x509certificate.getCriticalExtensionOIDs();
        return x509set == null
               ? Collections.<String>emptySet()
               : x509set;
    }

    private void removeAnyOid(Set<String> set) throws CertificateException {
        set.remove(strings[15]);
    }

    private boolean hasExtendedKeyUsage(X509Certificate x509certificate, Set<String> set, String purpose) throws CertificateException {
        final List<String> list = x509certificate.getExtendedKeyUsage();
        return list == null
               || list.contains(purpose)
               || list.contains(anyEku);
    }

    private boolean hasKeyUsage(X509Certificate x509certificate, int usage) throws CertificateException {
        final boolean[] array = x509certificate.getKeyUsage();
        return array == null
               || (array.length > usage && array[usage]);
    }

    private void checkServer(X509Certificate x509certificate) throws CertificateException {
        final Set<String> set = getCriticalOids(x509certificate);

        if (!hasKeyUsage(x509certificate, digitalSignatureIndex)) {
            throw new CertificateUsageException(strings[2], CertificateUsageException.USAGE, x509certificate);
        }

        if (!hasExtendedKeyUsage(x509certificate, set, clientEku)) {
            throw new CertificateUsageException(strings[3], CertificateUsageException.USAGE, x509certificate);
        }

        if (!CertificateExtensionChecker.check(x509certificate, serverOid)) {
            throw new CertificateUsageException(strings[4], CertificateUsageException.USAGE, x509certificate);
        }

        set.remove(strings[0]);
        set.remove(altEkuSet);
        set.remove(strings[1]);

        removeAnyOid(set);
    }

    private void checkPurpose(X509Certificate x509certificate, String purpose) throws CertificateException {
        final Set<String> set = getCriticalOids(x509certificate);

        if (keyEnciphermentPurposes.contains(purpose)) {
            if (!hasKeyUsage(x509certificate, keyEnciphermentIndex)) {
                throw new CertificateUsageException(strings[13], CertificateUsageException.USAGE, x509certificate);
            }
        } else if (digitalSignaturePurposes.contains(purpose)) {
            if (!hasKeyUsage(x509certificate, digitalSignatureIndex)) {
                throw new CertificateUsageException(strings[2], CertificateUsageException.USAGE, x509certificate);
            }
        }
        else if (keyAgreementPurposes.contains(purpose)) {
            if (!hasKeyUsage(x509certificate, keyAgreementIndex)) {
                throw new CertificateUsageException(strings[14], CertificateUsageException.USAGE, x509certificate);
            }
        }
        else {
            throw new CertificateException(strings[11] + purpose);
        }

        if (!hasExtendedKeyUsage(x509certificate, set, serverEku)
            && !hasExtendedKeyUsage(x509certificate, set, altEkuH)
            && !hasExtendedKeyUsage(x509certificate, set, altEkuG)) {
            throw new CertificateUsageException(strings[10], CertificateUsageException.USAGE, x509certificate);
        }

        if (!CertificateExtensionChecker.check(x509certificate, clientOid)) {
            throw new CertificateUsageException(strings[12], CertificateUsageException.USAGE, x509certificate);
        }

        set.remove(strings[0]);
        set.remove(altEkuSet);
        set.remove(strings[1]);

        removeAnyOid(set);
    }

    private void checkCa(X509Certificate x509certificate) throws CertificateException {
        final Set<String> set = getCriticalOids(x509certificate);

        if (!hasKeyUsage(x509certificate, digitalSignatureIndex)) {
            throw new CertificateUsageException(strings[2], CertificateUsageException.USAGE, x509certificate);
        }

        if (!hasExtendedKeyUsage(x509certificate, set, caEku)) {
            throw new CertificateUsageException(strings[5], CertificateUsageException.USAGE, x509certificate);
        }

        if (!usage.equals(strings[7])) {
            if (!CertificateExtensionChecker.check(x509certificate, caOid)) {
                throw new CertificateUsageException(strings[6], CertificateUsageException.USAGE, x509certificate);
            }

            set.remove(strings[1]);
        }

        set.remove(strings[0]);
        set.remove(altEkuSet);

        removeAnyOid(set);
    }

    private void checkEkuRequired(X509Certificate x509certificate) throws CertificateException {
        final Set<String> set = getCriticalOids(x509certificate);

        if (!hasKeyUsage(x509certificate, digitalSignatureIndex)) {
            throw new CertificateUsageException(strings[2], CertificateUsageException.USAGE, x509certificate);
        }

        if (x509certificate.getExtendedKeyUsage() == null) {
            throw new CertificateUsageException(strings[8], CertificateUsageException.USAGE, x509certificate);
        }

        if (!hasExtendedKeyUsage(x509certificate, set, strictEku)) {
            throw new CertificateUsageException(strings[9], CertificateUsageException.USAGE, x509certificate);
        }

        set.remove(strings[0]);
        set.remove(altEkuSet);

        removeAnyOid(set);
    }

    private static char[] toXorChars(String s) {
        final char[] chars = s.toCharArray();
        return (chars.length < 2)
               ? (chars.length == 0) ? chars : new char[] { (char) (chars[0] ^ 0x34) }
               : chars;
    }

    private static String decodeString(final char[] chars) {
        for (int x = 0; x < chars.length; x++) {
            char c;

            switch (x % 5) {
                case 0: {
                    c = 0x29;
                    break;
                }

                case 1: {
                    c = 0x65;
                    break;
                }

                case 2: {
                    c = 0x76;
                    break;
                }

                case 3: {
                    c = 0x3d;
                    break;
                }

                default: {
                    c = 0x34;
                }
            }

            chars[x] = (char) (c ^ chars[x]);
        }

        return new String(chars).intern();
    }

}
