/*
 * Validates a chain by walking it from the first certificate. Each certificate is checked for its
 * dates, the algorithm constraints and a CA issuer's signature. The walk stops at the first
 * trusted certificate. Past the end, it stops at a trusted certificate that verifies as the last
 * one's issuer. The static check method separately tests one usage bit of the certificate-type
 * extension.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The extension validator: checks a chain certificate by certificate,
 * without the PKIX algorithm.
 */
final class CertificateExtensionChecker extends CertChainValidator {

    private static final String NETSCAPE_CERT_TYPE = "2.16.840.1.113730.1.1";

    /** The Netscape certificate-type bits, by name, in bit order. */
    private static final List<String> CERT_TYPE_BITS = Arrays.asList("ssl_client", "ssl_server",
            "s_mime", "object_signing", "reserved", "ssl_ca", "s_mime_ca", "object_signing_ca");

    private final Collection<X509Certificate> trustedCerts;

    CertificateExtensionChecker(String variant, Collection<X509Certificate> trustedCerts) {
        super(TYPE_EXTENSION, variant);
        this.trustedCerts = trustedCerts;
    }

    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trustedCerts;
    }

    /**
     * Each certificate must be valid at the date, pass the algorithm
     * constraints and be signed by the next one, which must be a CA; the
     * chain ends at a trusted certificate or at one that a trusted
     * certificate issued, which then ends the result.
     */
    @Override
    X509Certificate[] doValidate(X509Certificate[] certs, Collection<X509Certificate> extraCerts,
            AlgorithmConstraints constraints, Object extras) throws CertificateException {
        if (certs == null || certs.length == 0) {
            throw new CertificateException("Empty certificate chain");
        }
        Date now = date == null ? new Date() : date;
        for (int i = 0; i < certs.length; i++) {
            X509Certificate cert = certs[i];
            // contains compares certificates by their encoded form. A trusted certificate is
            // accepted without date or algorithm checks, and the certificates after it are
            // dropped. For example, a trusted certs[1] returns certs[0] and certs[1].
            if (trustedCerts.contains(cert)) {
                return Arrays.copyOf(certs, i + 1);
            }
            // Expired or not-yet-valid certificates throw their own CertificateException outside
            // the try, so they are not wrapped.
            cert.checkValidity(now);
            try {
                if (constraints != null) {
                    new AlgorithmChecker(constraints).check(cert, Collections.<String>emptySet());
                }
                if (i + 1 < certs.length) {
                    verifyIssuer(cert, certs[i + 1]);
                }
            } catch (GeneralSecurityException e) {
                // Algorithm and issuer failures become CertificateUsageException, keeping the
                // message and the cause.
                throw new CertificateUsageException(e.getMessage(), e);
            }
        }
        X509Certificate last = certs[certs.length - 1];
        // An anchor whose subject matches but which is not a CA, or whose key does not verify the
        // signature, is passed over. The first one that verifies is appended.
        for (X509Certificate anchor : trustedCerts) {
            if (anchor.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
                try {
                    verifyIssuer(last, anchor);
                } catch (GeneralSecurityException e) {
                    continue;
                }
                X509Certificate[] chain = Arrays.copyOf(certs, certs.length + 1);
                chain[certs.length] = anchor;
                return chain;
            }
        }
        // No trusted certificate was found in the chain or above it, so the chain is refused with
        // REASON as the message.
        throw new CertificateUsageException(CertificateUsageException.REASON);
    }

    private static void verifyIssuer(X509Certificate cert, X509Certificate issuer)
            throws GeneralSecurityException {
        // getBasicConstraints is -1 for a certificate that is not a CA, so that check comes before
        // the signature.
        if (issuer.getBasicConstraints() < 0) {
            throw new CertificateException("Issuer is not a CA: " + issuer.getSubjectX500Principal());
        }
        cert.verify(issuer.getPublicKey());
    }

    /**
     * Whether the certificate has no Netscape certificate-type extension,
     * or has the named bit set in it.
     */
    static boolean check(X509Certificate cert, String bitName) {
        byte[] der = cert.getExtensionValue(NETSCAPE_CERT_TYPE);
        if (der == null) {
            return true;
        }
        // An unknown bit name gives -1, which makes the result false when the extension is
        // present.
        int bit = CERT_TYPE_BITS.indexOf(bitName);
        // OCTET STRING { BIT STRING }: two tags, two short lengths, the unused-bits count
        int index = 5 + bit / 8;
        // Bits count from the most significant bit of each byte. ssl_server is bit 1, so index 5
        // and mask 0x40; s_mime_ca is bit 6, so mask 0x02. An index past the value's end counts as
        // not set.
        return bit >= 0 && index < der.length && (der[index] & (0x80 >> (bit % 8))) != 0;
    }
}
