/*
 * Tests CertChainValidator against EC keys and certificates that Bouncy Castle builds when the
 * class loads: a self-signed CA that is trusted, a second self-signed root that never is, and a
 * leaf EE issued by the CA. Each test gets a validator from getInstance with a type, a variant
 * name and a trust source (key store, certificate list or builder parameters). It then checks that
 * validate returns the completed chain or throws. The usage helper turns each outcome into null or
 * an exception class, so the per-variant usage table reads as one assertion per line.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertChainValidatorTest {

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, done in long arithmetic; in cert, fromDay * DAY is int
     * times long, so day offsets cannot overflow int.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * Static fields initialize in text order, so the keys must come before the certificates below
     * that are signed with them.
     */
    static final KeyPair CA_KEY = keyPair(), EE_KEY = keyPair(), OTHER_KEY = keyPair();
    /**
     * Self-signed (same name and key on both sides), valid from 30 days ago to 30 days ahead, so
     * it outlives every shorter test certificate, including the setDate case.
     */
    static final X509Certificate CA = cert("CN=CA", CA_KEY, "CN=CA", CA_KEY, -30, 30, ca());
    static final X509Certificate OTHER_CA = cert("CN=Other", OTHER_KEY, "CN=Other", OTHER_KEY, -30, 30, ca());
    /**
     * Issued by CA, valid for one day either side of now, and carries no extensions.
     */
    static final X509Certificate EE = ee();

    static KeyPair keyPair() {
        try {
            // No initialize call, so the key size is the provider's default for EC. Checked
            // exceptions become AssertionError so the method can run in static initializers.
            return KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object[] ca() {
        // One OID/value pair in the flat form cert's varargs expects; critical per the rule in
        // cert.
        return new Object[] {Extension.basicConstraints, new BasicConstraints(true)};
    }

    /** An extension that no validator knows. */
    static final ASN1ObjectIdentifier UNKNOWN = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1");

    /** Extensions as pairs: OID, value; all but the basic constraints and UNKNOWN not critical. */
    static X509Certificate cert(String subject, KeyPair key, String issuer, KeyPair issuerKey,
                                int fromDay, int toDay, Object... extensions) {
        try {
            // Validity is relative to now, e.g. fromDay -10 and toDay -5 give a certificate that
            // expired five days ago.
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                    BigInteger.valueOf(System.nanoTime()), new Date(now + fromDay * DAY), new Date(now + toDay * DAY),
                    new X500Name(subject), key.getPublic());
            // Walks the varargs two at a time; an odd count or a wrong type throws and is rethrown
            // below as AssertionError.
            for (int i = 0; i < extensions.length; i += 2) {
                ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) extensions[i];
                b.addExtension(oid, oid.equals(Extension.basicConstraints) || oid.equals(UNKNOWN), (ASN1Encodable) extensions[i + 1]);
            }
            return new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.getPrivate())));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static X509Certificate ee(Object... extensions) {
        return cert("CN=EE", EE_KEY, "CN=CA", CA_KEY, -1, 1, extensions);
    }

    static CertChainValidator pkix(String variant) {
        // Trusts only CA, so chains ending at OTHER_CA have no anchor.
        return CertChainValidator.getInstance(CertChainValidator.TYPE_PKIX, variant, List.of(CA));
    }

    @Test
    void pkixValidatesAChainToATrustedRootFromAKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store; entries cannot be set before a load.
        ks.load(null, null);
        ks.setCertificateEntry("ca", CA);
        CertChainValidator v = CertChainValidator.getInstance(
                CertChainValidator.TYPE_PKIX, CertChainValidator.NAME_H, ks);
        // The third argument is the algorithm constraints (see the refusal test) and the fourth
        // the key exchange; EE has no usage extensions to conflict with it.
        assertArrayEquals(new X509Certificate[] {EE, CA},
                          v.validate(new X509Certificate[] {EE, CA}, null, null, "ECDHE_ECDSA"));
    }

    @Test
    void pkixBuildsThePathWithExtraCertificates() throws Exception {
        KeyPair interKey = keyPair();
        // A CA-flagged intermediate under CA, so the leaf below needs one extra certificate to
        // reach the anchor.
        X509Certificate inter = cert("CN=Inter", interKey, "CN=CA", CA_KEY, -1, 1, ca());
        X509Certificate leaf = cert("CN=Leaf", EE_KEY, "CN=Inter", interKey, -1, 1);
        X509Certificate[] chain = pkix(CertChainValidator.NAME_D)
                .validate(new X509Certificate[] {leaf}, List.of(inter));
        // Only the leaf was passed in; the result adds the intermediate from the extra list and
        // then the trust anchor.
        assertArrayEquals(new X509Certificate[] {leaf, inter, CA}, chain);
    }

    @Test
    void pkixRefusesUntrustedExpiredAndForbiddenChains() throws Exception {
        // Correctly signed, but its root is not in the trusted list.
        X509Certificate[] untrusted = {cert("CN=EE", EE_KEY, "CN=Other", OTHER_KEY, -1, 1), OTHER_CA};
        assertThrows(CertificateUsageException.class,
                     () -> pkix(CertChainValidator.NAME_D).validate(untrusted));

        X509Certificate[] expired = {cert("CN=EE", EE_KEY, "CN=CA", CA_KEY, -10, -5), CA};
        CertChainValidator v = pkix(CertChainValidator.NAME_D);
        assertThrows(CertificateUsageException.class, () -> v.validate(expired));
        // Seven days ago falls inside the expired certificate's window (-10 to -5 days) and inside
        // CA's, so the same chain now passes.
        v.setDate(new Date(System.currentTimeMillis() - 7 * DAY));
        assertEquals(2, v.validate(expired).length);

        AlgorithmConstraints noSha256 = new AlgorithmConstraints() {
            public boolean permits(Set<CryptoPrimitive> p, String alg, AlgorithmParameters params) {
                // Every test certificate is signed SHA256withECDSA, so this refuses all of them by
                // signature algorithm; keys are always permitted.
                return !alg.toUpperCase().contains("SHA256");
            }
            public boolean permits(Set<CryptoPrimitive> p, Key key) {
                return true;
            }
            public boolean permits(Set<CryptoPrimitive> p, String alg, Key key, AlgorithmParameters params) {
                return permits(p, alg, params);
            }
        };
        X509Certificate[] good = {EE, CA};
        // Both validator types must honour caller constraints, not only the PKIX one.
        for (String type : new String[] {CertChainValidator.TYPE_PKIX, CertChainValidator.TYPE_EXTENSION}) {
            CertChainValidator validator = CertChainValidator.getInstance(
                    type, CertChainValidator.NAME_D, List.of(CA));
            assertThrows(CertificateUsageException.class, () -> validator.validate(good, null, noSha256, null));
        }
    }

    @Test
    void pluginCodeSigningRefusesAChainNotIssuedByATrustedCertificate() {
        X509Certificate[] chain = {cert("CN=EE", EE_KEY, "CN=Other", OTHER_KEY, -1, 1), OTHER_CA};
        CertificateException e = assertThrows(CertificateUsageException.class,
                () -> pkix(CertChainValidator.NAME_J).validate(chain));
        // The message is expected to be exactly the REASON constant, not text built from the
        // failure.
        assertEquals(CertificateUsageException.REASON, e.getMessage());
    }

    @Test
    void pkixValidatesWithTheCallersBuilderParameters() throws Exception {
        // Null name constraints on the anchor. PKIXParameters enable revocation checking by
        // default, and these certificates name no CRL or OCSP source, so it is switched off here.
        PKIXBuilderParameters params = new PKIXBuilderParameters(Set.of(new TrustAnchor(CA, null)), null);
        params.setRevocationEnabled(false);
        CertChainValidator v = CertChainValidator.getInstance(
                CertChainValidator.TYPE_PKIX, CertChainValidator.NAME_D, params);
        assertArrayEquals(new X509Certificate[] {EE, CA}, v.validate(new X509Certificate[] {EE, CA}));
        // Builder parameters are accepted only for TYPE_PKIX; the extension type rejects them at
        // creation.
        assertThrows(IllegalArgumentException.class, () -> CertChainValidator.getInstance(
                CertChainValidator.TYPE_EXTENSION, CertChainValidator.NAME_D, params));
    }

    @Test
    void extensionValidatorAcceptsAGoodChainAndRefusesABrokenOne() throws Exception {
        CertChainValidator v = CertChainValidator.getInstance(
                CertChainValidator.TYPE_EXTENSION, CertChainValidator.NAME_D, List.of(CA));
        // Given only EE, the validator appends the trusted CA it issued from.
        assertArrayEquals(new X509Certificate[] {EE, CA}, v.validate(new X509Certificate[] {EE}));
        // Names CA as issuer but is signed with OTHER_KEY, so its signature fails whether or not
        // CA is supplied in the chain.
        X509Certificate forged = cert("CN=EE", EE_KEY, "CN=CA", OTHER_KEY, -1, 1);
        assertThrows(CertificateUsageException.class, () -> v.validate(new X509Certificate[] {forged, CA}));
        assertThrows(CertificateUsageException.class, () -> v.validate(new X509Certificate[] {forged}));
        // No basic constraints, so it may not issue; the chain under it is refused although every
        // signature verifies.
        X509Certificate notCa = cert("CN=X", OTHER_KEY, "CN=CA", CA_KEY, -1, 1);
        X509Certificate underNotCa = cert("CN=EE", EE_KEY, "CN=X", OTHER_KEY, -1, 1);
        assertThrows(CertificateUsageException.class,
                     () -> v.validate(new X509Certificate[] {underNotCa, notCa, CA}));
        // An unknown type fails at creation with IllegalArgumentException, unlike an unknown
        // variant, which fails in validate.
        assertThrows(IllegalArgumentException.class,
                     () -> CertChainValidator.getInstance("none", CertChainValidator.NAME_D, List.of(CA)));
    }

    @Test
    void unsupportedCriticalExtensionsOfTheEndEntityAreRefused() throws Exception {
        // Basic constraints are always added critical but are understood, so this leaf must pass;
        // UNKNOWN is critical and must not.
        Object[] notCa = {Extension.basicConstraints, new BasicConstraints(false)};
        Object[] unknown = {UNKNOWN, DERNull.INSTANCE};
        for (String type : new String[] {CertChainValidator.TYPE_PKIX, CertChainValidator.TYPE_EXTENSION}) {
            CertChainValidator v = CertChainValidator.getInstance(type, CertChainValidator.NAME_H, List.of(CA));
            assertEquals(2, v.validate(new X509Certificate[] {ee(notCa), CA}, null, null, "RSA").length);
            assertThrows(CertificateException.class,
                         () -> v.validate(new X509Certificate[] {ee(unknown), CA}, null, null, "RSA"), type);
        }
    }

    /**
     * The KeyUsage bits may be ORed to set several usages at once.
     */
    static Object[] ku(int bits) {
        return new Object[] {Extension.keyUsage, new KeyUsage(bits)};
    }

    static Object[] eku(KeyPurposeId id) {
        return new Object[] {Extension.extendedKeyUsage, new ExtendedKeyUsage(id)};
    }

    static Object[] certType(int bits) {
        return new Object[] {MiscObjectIdentifiers.netscapeCertType, new NetscapeCertType(bits)};
    }

    static Object[] concat(Object[]... parts) {
        // Flattens several OID/value pairs into one array for the varargs of ee.
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray();
    }

    /** Validates {ee, CA} for the variant; null when accepted, else the exception's class. */
    static Class<?> usage(String variant, Object extras, Object... extensions) {
        try {
            // pkix declares no checked exception, so a plain CertificateException caught here
            // comes from validate.
            pkix(variant).validate(new X509Certificate[] {ee(extensions), CA}, null, null, extras);
            return null;
        } catch (Exception e) {
            // The exact class is returned, so expecting CertificateException.class means a plain
            // one, not the CertificateUsageException subclass used for refusals.
            return e.getClass();
        }
    }

    @Test
    void usageIsCheckedForEachVariant() {
        Class<?> refused = CertificateUsageException.class;
        String tlsServer = CertChainValidator.NAME_H, tlsClient = CertChainValidator.NAME_G;
        Object[] serverEku = eku(KeyPurposeId.id_kp_serverAuth);
        // Plain RSA exchange needs keyEncipherment; the same key usage is refused for ECDHE_RSA,
        // which needs digitalSignature.
        assertNull(usage(tlsServer, "RSA", concat(ku(KeyUsage.keyEncipherment), serverEku)));
        assertEquals(refused, usage(tlsServer, "ECDHE_RSA", concat(ku(KeyUsage.keyEncipherment), serverEku)));
        assertNull(usage(tlsServer, "ECDHE_RSA", concat(ku(KeyUsage.digitalSignature), serverEku)));
        // Static ECDH needs keyAgreement, and digitalSignature alone is refused.
        assertNull(usage(tlsServer, "ECDH_ECDSA", ku(KeyUsage.keyAgreement)));
        assertEquals(refused, usage(tlsServer, "ECDH_ECDSA", ku(KeyUsage.digitalSignature)));
        // A client-only extended key usage or Netscape type rules the certificate out for the
        // server side.
        assertEquals(refused, usage(tlsServer, "RSA", eku(KeyPurposeId.id_kp_clientAuth)));
        assertEquals(refused, usage(tlsServer, "RSA", certType(NetscapeCertType.sslClient)));
        // An unknown key exchange is an error of its own, not a usage refusal.
        assertEquals(CertificateException.class, usage(tlsServer, "NO_SUCH_EXCHANGE"));

        // The client variant takes null for the exchange and accepts a leaf marked for clients in
        // all three extensions.
        assertNull(usage(tlsClient, null, concat(ku(KeyUsage.digitalSignature),
                eku(KeyPurposeId.id_kp_clientAuth), certType(NetscapeCertType.sslClient))));
        assertEquals(refused, usage(tlsClient, null, serverEku));
        assertEquals(refused, usage(tlsClient, null, certType(NetscapeCertType.sslServer)));
        assertEquals(refused, usage(tlsClient, null, ku(KeyUsage.keyEncipherment)));

        Object[] signing = eku(KeyPurposeId.id_kp_codeSigning);
        // A code-signing extended key usage whose Netscape type allows only SSL server.
        Object[] sslOnly = concat(signing, certType(NetscapeCertType.sslServer));
        for (String v : new String[] {CertChainValidator.NAME_E, CertChainValidator.NAME_J}) {
            assertNull(usage(v, null, concat(signing, certType(NetscapeCertType.objectSigning))));
            assertEquals(refused, usage(v, null, sslOnly));
            assertEquals(refused, usage(v, null, serverEku));
        }
        // NAME_F accepts the code-signing usage together with a Netscape sslServer type.
        assertNull(usage(CertChainValidator.NAME_F, null, sslOnly));

        assertNull(usage(CertChainValidator.NAME_I, null, eku(KeyPurposeId.id_kp_timeStamping)));
        // The NAME_I variant refuses a leaf with no extended key usage and one with only code
        // signing; it needs time stamping.
        assertEquals(refused, usage(CertChainValidator.NAME_I, null));
        assertEquals(refused, usage(CertChainValidator.NAME_I, null, signing));

        // NAME_D accepts key agreement with server authentication.
        assertNull(usage(CertChainValidator.NAME_D, null, concat(ku(KeyUsage.keyAgreement), serverEku)));
        assertEquals(CertificateException.class, usage("no such variant", null));
    }
}
