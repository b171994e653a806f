/*
 * Validates an X.509 end-entity certificate against a usage string fixed at creation, plus a
 * per-call purpose that one usage reads. checkCertificate compares the usage with entries of the
 * decoded string table and either returns at once, routes to one of four check methods, or throws
 * for an unknown usage. Each check method reads the certificate's critical extension OIDs and
 * tests key usage bits and extended key usage through two shared helpers. It may also ask
 * CertificateExtensionChecker for more, then removes the OIDs it handled and passes the rest to
 * checkRemainingCriticalExtensions. All constants come from static initializers, which class
 * loading runs before any check.
 */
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

    /**
     * OID strings matched against a certificate's extended key usage list; anyEku in that list
     * satisfies any requested purpose in hasExtendedKeyUsage.
     */
    private static final String anyEku, serverAuthEku, clientAuthEku, codeSigningEku;
    private static final String timeStampingEku, extendedKeyUsageOid;
    private static final String altEkuG, altEkuH;

    private static final String extraOid;
    /**
     * Passed to CertificateExtensionChecker.check to choose which extension test it runs for the
     * client, server or signing paths.
     */
    private static final String sslClientBit, sslServerBit, objectSigningBit;

    /*
     * Key Usages
     */
    private static final int digitalSignatureIndex = 0;
    /**
     * Positions in the boolean array from getKeyUsage, which follows the X.509 KeyUsage bit order;
     * hasKeyUsage reads positions 0, 2 and 4.
     */
    private static final int keyEnciphermentIndex = 2;
    private static final int keyAgreementIndex = 4;

    /**
     * Purpose names that checkTlsServer maps to one key usage bit; matching is exact through
     * String.equals, and each list is a fixed-size view from Arrays.asList.
     */
    private static final Collection<String> digitalSignaturePurposes;
    private static final Collection<String> keyEnciphermentPurposes;
    private static final Collection<String> keyAgreementPurposes;

    /**
     * label decides only whether leftover critical extensions are refused; usage picks which
     * checks run and is compared with equals, so a null usage fails with NullPointerException on
     * the first comparison.
     */
    private final String label;
    private final String usage;

    /**
     * Table of 23 decoded strings read by fixed index: some are usage names compared in
     * checkCertificate, some prefix exception messages, and some are removed from critical OID
     * sets before the leftover check.
     */
    private static final String[] strings;

    // Strings are stored obfuscated and decoded when the class is loaded.
    static {
        // Each value is built by toXorChars and then decodeString, in that order, so a
        // one-character literal is XORed twice.
        altEkuH = decodeString(toXorChars("\033KG\013\032\021QF\023\005\007TG\016\003\032UX\011\032\030"));
        anyEku = decodeString(toXorChars("\033KC\023\006\020KE\012\032\031"));
        timeStampingEku = decodeString(toXorChars("\030KE\023\002\007TX\010\032\034KA\023\007\007]"));
        sslServerBit = decodeString(toXorChars("Z\026\032bGL\027\000XF"));
        objectSigningBit = decodeString(toXorChars("F\007\034XW]:\005TSG\014\030Z"));
        extendedKeyUsageOid = decodeString(toXorChars("\033KC\023\006\020KE\012"));
        clientAuthEku = decodeString(toXorChars("\030KE\023\002\007TX\010\032\034KA\023\007\007W"));
        codeSigningEku = decodeString(toXorChars("\030KE\023\002\007TX\010\032\034KA\023\007\007V"));
        sslClientBit = decodeString(toXorChars("Z\026\032bWE\014\023S@"));
        serverAuthEku = decodeString(toXorChars("\030KE\023\002\007TX\010\032\034KA\023\007\007T"));
        extraOid = decodeString(toXorChars("Z:\033TYL"));
        altEkuG = decodeString(toXorChars("\030KE\023\002\007TX\011\032\030KE\014\005\007TF\023\007\007V"));

        // The slots are filled one by one and the array is stored in the static field only once
        // complete.
        final String[] strs = new String[23];
        strs[0] = decodeString(toXorChars("\033KC\023\006\020KG\010"));
        strs[1] = decodeString(toXorChars("\033KG\013\032\021QF\023\005\007TG\016\003\032UX\014\032\030"));
        strs[2] = decodeString(toXorChars("b\000\017hGH\002\023\035PF\000\005\035ZF\021V\134XE\012\001\035P@\002\037IUEE\005TSG\004\002HFL\026"));
        strs[3] = decodeString(toXorChars("l\035\002XZM\000\022\035_L\034VHGH\002\023\035PF\000\005\035ZF\021VMQ[\010\037I\024\134\026\023\035RF\027VixzE\025Q]L\013\002\035U\134\021\036XZ]\014\025\134@@\012\030"));
        strs[4] = decodeString(toXorChars("g\000\002NWH\025\023\035WL\027\002\035@P\025\023\035PF\000\005\035ZF\021VMQ[\010\037I\024\134\026\023\035RF\027VngeE\025Q]L\013\002"));
        strs[5] = decodeString(toXorChars("l\035\002XZM\000\022\035_L\034VHGH\002\023\035PF\000\005\035ZF\021VMQ[\010\037I\024\134\026\023\035RF\027V^[M\000VN]N\013\037SS"));
        strs[6] = decodeString(toXorChars("g\000\002NWH\025\023\035WL\027\002\035@P\025\023\035PF\000\005\035ZF\021VMQ[\010\037I\024\134\026\023\035RF\027VRVC\000\025I\024Z\014\021S]G\002"));
        strs[7] = decodeString(toXorChars("C\006\023\035G@\002\030TZN"));
        strs[8] = decodeString(toXorChars("l\035\002XZM\000\022\035_L\034VHGH\002\023\035QQ\021\023SG@\012\030\035]ZE\033TGZ\014\030Z"));
        strs[9] = decodeString(toXorChars("l\035\002XZM\000\022\035_L\034VHGH\002\023\035PF\000\005\035ZF\021VMQ[\010\037I\024\134\026\023\035RF\027VI]D\000VN@H\010\006TZN"));
        strs[10] = decodeString(toXorChars("l\035\002XZM\000\022\035_L\034VHGH\002\023\035PF\000\005\035ZF\021VMQ[\010\037I\024\134\026\023\035RF\027VixzE\005XF_\000\004\035U\134\021\036XZ]\014\025\134@@\012\030"));
        strs[11] = decodeString(toXorChars("|\013\035S[^\013VVQPE\023EWA\004\030ZQ\023E"));
        strs[12] = decodeString(toXorChars("g\000\002NWH\025\023\035WL\027\002\035@P\025\023\035PF\000\005\035ZF\021VMQ[\010\037I\024\134\026\023\035RF\027VngeE\005XF_\000\004"));
        strs[13] = decodeString(toXorChars("b\000\017hGH\002\023\035PF\000\005\035ZF\021V\134XE\012\001\035_L\034VXZJ\014\006UQ[\010\023S@"));
        strs[14] = decodeString(toXorChars("b\000\017hGH\002\023\035PF\000\005\035ZF\021V\134XE\012\001\035_L\034V\134S[\000\023PQG\021"));
        strs[15] = decodeString(toXorChars("\033KC\023\006\020KG\012"));
        strs[16] = decodeString(toXorChars("]\026\027\035GL\027\000XF"));
        strs[17] = decodeString(toXorChars("]\011\005\035WE\014\023S@"));
        strs[18] = decodeString(toXorChars("|\013\035S[^\013VKU[\014\027S@\023E"));
        strs[19] = decodeString(toXorChars("Y\011\003Z]GE\025RPLE\005TSG\014\030Z"));
        strs[20] = decodeString(toXorChars("J\012\022X\024Z\014\021S]G\002"));
        strs[21] = decodeString(toXorChars("]\011\005\035GL\027\000XF"));
        strs[22] = decodeString(toXorChars("N\000\030XF@\006"));
        strings = strs;
    }

    static {
        // Runs after the first static block; Arrays.asList backs each list with its array rather
        // than copying it.
        final String[] digitalSignatureStrs = new String[6];
        digitalSignatureStrs[0] = decodeString(toXorChars("m-3bpz6"));
        digitalSignatureStrs[1] = decodeString(toXorChars("m-3bfz$"));
        digitalSignatureStrs[2] = decodeString(toXorChars("l&2uqv 5ygh"));
        digitalSignatureStrs[3] = decodeString(toXorChars("l&2uqv7%|"));
        digitalSignatureStrs[4] = decodeString(toXorChars("{67bqq59o`"));
        digitalSignatureStrs[5] = decodeString(toXorChars("|+=s{~+"));
        digitalSignaturePurposes = Arrays.asList(digitalSignatureStrs);

        final String[] keyEnciphermentStrs = new String[1];
        keyEnciphermentStrs[0] = decodeString(toXorChars("{67"));
        keyEnciphermentPurposes = Arrays.asList(keyEnciphermentStrs);

        final String[] keyAgreementStrs = new String[4];
        keyAgreementStrs[0] = decodeString(toXorChars("m-)ygz"));
        keyAgreementStrs[1] = decodeString(toXorChars("m-)ogh"));
        keyAgreementStrs[2] = decodeString(toXorChars("l&2ukl&2nu"));
        keyAgreementStrs[3] = decodeString(toXorChars("l&2uk{67"));
        keyAgreementPurposes = Arrays.asList(keyAgreementStrs);
    }

    private CertificateUsageChecker(String label, String usage) {
        this.label = label;
        this.usage = usage;
    }

    /**
     * Creates the certificate usage checker.
     * 
     * @param label The label.
     * @param usage The usage.
     */
    static CertificateUsageChecker create(String label, String usage) {
        // No argument is checked here, so an unknown usage is only reported when checkCertificate
        // runs.
        return new CertificateUsageChecker(label, usage);
    }

    /**
     * Checks a certificate for usage.
     * 
     * @param x509certificate The certificate.
     * @param purpose The purpose.
     * @throws CertificateException
     *             If the usage or the purpose is not recognized, or the
     *             certificate does not fit them.
     */
    void checkCertificate(X509Certificate x509certificate, Object purpose) throws CertificateException {
        // Comparisons run in this order and the first match wins; a match on strings[22] accepts
        // the certificate with no checks at all.
        if (usage.equals(strings[22])) {
            return;
        }

        if (usage.equals(strings[21])) {
            // purpose is cast to String only on this path, so a non-String purpose fails here with
            // ClassCastException; the other paths ignore purpose.
            checkTlsServer(x509certificate, (String) purpose);
            return;
        }

        if (usage.equals(strings[17])) {
            checkTlsClient(x509certificate);
            return;
        }

        // Three usages share checkCodeSigning, which itself treats strings[7] differently from the
        // other two.
        if (usage.equals(strings[20])) {
            checkCodeSigning(x509certificate);
            return;
        }

        if (usage.equals(strings[7])) {
            checkCodeSigning(x509certificate);
            return;
        }

        if (usage.equals(strings[19])) {
            checkCodeSigning(x509certificate);
            return;
        }

        if (usage.equals(strings[16])) {
            checkEkuRequired(x509certificate);
            return;
        }

        // Any usage not matched above ends here, with the usage appended to the message prefix in
        // strings[18].
        throw new CertificateException(strings[18] + usage);
    }

    private Set<String> getCriticalOids(X509Certificate x509certificate) {
        // A certificate without critical extensions may yield null; mapping that to an empty set
        // lets callers use remove and isEmpty without null checks.
        final Set<String> x509set = x509certificate.getCriticalExtensionOIDs();
        return x509set == null
               ? Collections.<String>emptySet()
               : x509set;
    }

    /*
     * Refuses the critical extensions left over that the extension validator
     * does not handle; the PKIX validator has already checked all of them.
     * Basic constraints do not matter in an end-entity certificate.
     */
    private void checkRemainingCriticalExtensions(Set<String> set) throws CertificateException {
        // Removing an absent OID is a no-op, so callers may remove OIDs the certificate never had.
        set.remove(strings[15]);
        set.remove("2.5.29.19");
        // Leftover OIDs fail only when label equals CertChainValidator.TYPE_EXTENSION; under any
        // other label they pass silently.
        if (!set.isEmpty() && label.equals(CertChainValidator.TYPE_EXTENSION)) {
            throw new CertificateException("Certificate contains unsupported critical extensions: " + set);
        }
    }

    private boolean hasExtendedKeyUsage(X509Certificate x509certificate, Set<String> set, String purpose) throws CertificateException {
        final List<String> list = x509certificate.getExtendedKeyUsage();
        // A certificate with no extended key usage list passes for every purpose; otherwise the
        // list must name the purpose or contain anyEku. For example, a list holding only
        // clientAuthEku fails a serverAuthEku request.
        return list == null
               || list.contains(purpose)
               || list.contains(anyEku);
    }

    private boolean hasKeyUsage(X509Certificate x509certificate, int usage) throws CertificateException {
        final boolean[] array = x509certificate.getKeyUsage();
        // A missing key usage extension (null) passes; otherwise the bit must exist and be set.
        // For example, with an array of length 3, asking for keyAgreementIndex 4 returns false
        // rather than throwing.
        return array == null
               || (array.length > usage && array[usage]);
    }

    private void checkTlsClient(X509Certificate x509certificate) throws CertificateException {
        final Set<String> set = getCriticalOids(x509certificate);

        // Checks run key usage, then extended key usage, then the extension checker; the first
        // failure throws, so its message reflects the earliest check that failed.
        if (!hasKeyUsage(x509certificate, digitalSignatureIndex)) {
            throw new CertificateUsageException(strings[2], CertificateUsageException.USAGE, x509certificate);
        }

        if (!hasExtendedKeyUsage(x509certificate, set, clientAuthEku)) {
            throw new CertificateUsageException(strings[3], CertificateUsageException.USAGE, x509certificate);
        }

        if (!CertificateExtensionChecker.check(x509certificate, sslClientBit)) {
            throw new CertificateUsageException(strings[4], CertificateUsageException.USAGE, x509certificate);
        }

        // Only after every test passes are the OIDs this method handled dropped, so the leftover
        // check sees just the extensions nothing here examined.
        set.remove(strings[0]);
        set.remove(extendedKeyUsageOid);
        set.remove(strings[1]);

        checkRemainingCriticalExtensions(set);
    }

    private void checkTlsServer(X509Certificate x509certificate, String purpose) throws CertificateException {
        final Set<String> set = getCriticalOids(x509certificate);

        // The purpose picks exactly one key usage bit, tried in this order: key encipherment,
        // digital signature, key agreement. A purpose in none of the three lists fails with
        // strings[11] plus the purpose, before any extended key usage test.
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

        // Any one of three extended key usage values is enough; the check fails only when all
        // three are absent from a non-null list that also lacks anyEku.
        if (!hasExtendedKeyUsage(x509certificate, set, serverAuthEku)
            && !hasExtendedKeyUsage(x509certificate, set, altEkuH)
            && !hasExtendedKeyUsage(x509certificate, set, altEkuG)) {
            throw new CertificateUsageException(strings[10], CertificateUsageException.USAGE, x509certificate);
        }

        // A false result from CertificateExtensionChecker for sslServerBit fails the certificate
        // even though the key usage tests passed.
        if (!CertificateExtensionChecker.check(x509certificate, sslServerBit)) {
            throw new CertificateUsageException(strings[12], CertificateUsageException.USAGE, x509certificate);
        }

        set.remove(strings[0]);
        set.remove(extendedKeyUsageOid);
        set.remove(strings[1]);

        checkRemainingCriticalExtensions(set);
    }

    private void checkCodeSigning(X509Certificate x509certificate) throws CertificateException {
        final Set<String> set = getCriticalOids(x509certificate);

        if (!hasKeyUsage(x509certificate, digitalSignatureIndex)) {
            throw new CertificateUsageException(strings[2], CertificateUsageException.USAGE, x509certificate);
        }

        if (!hasExtendedKeyUsage(x509certificate, set, codeSigningEku)) {
            throw new CertificateUsageException(strings[5], CertificateUsageException.USAGE, x509certificate);
        }

        // For usage strings[7] the extension checker is skipped and strings[1] stays in the
        // critical set, so a critical extension with that OID is then refused under the
        // TYPE_EXTENSION label.
        if (!usage.equals(strings[7])) {
            if (!CertificateExtensionChecker.check(x509certificate, objectSigningBit)) {
                throw new CertificateUsageException(strings[6], CertificateUsageException.USAGE, x509certificate);
            }

            set.remove(strings[1]);
        }

        set.remove(strings[0]);
        set.remove(extendedKeyUsageOid);

        checkRemainingCriticalExtensions(set);
    }

    private void checkEkuRequired(X509Certificate x509certificate) throws CertificateException {
        final Set<String> set = getCriticalOids(x509certificate);

        if (!hasKeyUsage(x509certificate, digitalSignatureIndex)) {
            throw new CertificateUsageException(strings[2], CertificateUsageException.USAGE, x509certificate);
        }

        // Unlike the other checks, a missing extended key usage list fails here, because
        // hasExtendedKeyUsage alone would accept a null list.
        if (x509certificate.getExtendedKeyUsage() == null) {
            throw new CertificateUsageException(strings[8], CertificateUsageException.USAGE, x509certificate);
        }

        if (!hasExtendedKeyUsage(x509certificate, set, timeStampingEku)) {
            throw new CertificateUsageException(strings[9], CertificateUsageException.USAGE, x509certificate);
        }

        // strings[1] is not removed on this path, so a critical extension with that OID counts as
        // a leftover.
        set.remove(strings[0]);
        set.remove(extendedKeyUsageOid);

        checkRemainingCriticalExtensions(set);
    }

    private static char[] toXorChars(String s) {
        final char[] chars = s.toCharArray();
        // Strings of two or more characters, and a zero-length one, come back unchanged; a single
        // character is first XORed with 0x34, and decodeString then applies 0x29 at index 0, a net
        // XOR of 0x1D.
        return (chars.length < 2)
               ? (chars.length == 0) ? chars : new char[] { (char) (chars[0] ^ 0x34) }
               : chars;
    }

    private static String decodeString(final char[] chars) {
        for (int x = 0; x < chars.length; x++) {
            char c;

            // The key cycles through five values by position and then repeats; for example index 7
            // gives 7 % 5 = 2 and so 0x76.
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

            // The array is changed in place; it is the fresh copy made by toCharArray, so the
            // string literal itself is untouched.
            chars[x] = (char) (c ^ chars[x]);
        }

        // Interning returns one shared instance for equal contents; comparisons elsewhere still
        // use equals.
        return new String(chars).intern();
    }

}
