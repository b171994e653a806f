/*
 * Provides the shared entry point for certificate chain validation. Static factories pick a
 * concrete validator from a type constant and the trust material, and the final validate overloads
 * all funnel into one four-argument form. That form calls the subclass's doValidate, then runs the
 * usage checker on the first certificate when the returned chain is longer than one. The string
 * constants are stored XOR-masked and decoded once in the static initializer, so they are ready
 * before any factory compares a type against them.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

public abstract  class CertChainValidator {

    public static final String TYPE_EXTENSION;
    public static final String TYPE_PKIX;
    public static final String NAME_D;
    public static final String NAME_E;
    public static final String NAME_F;
    public static final String NAME_G;
    public static final String NAME_H;
    public static final String NAME_I;
    public static final String NAME_J;
    static final X509Certificate[] EMPTY_CERTS;
    private static final String STRINGS[];
    /**
     * Variant name given at construction; the usage checker is created from the same value
     * together with the subclass's label.
     */
    final String variant;
    final CertificateUsageChecker checker;
    @Deprecated
    volatile Date date;

    CertChainValidator(String label, String variant) {
        this.variant = variant;
        checker = CertificateUsageChecker.create(label, variant);
    }

    public static CertChainValidator getInstance(String type, String variant, KeyStore ks) {
        // Reduces the key store to its trusted certificates and hands them to the collection-based
        // factory.
        return getInstance(type, variant, KeyStoreCertificates.getTrustedCertificates(ks));
    }

    public static CertChainValidator getInstance(String type, String variant, Collection<X509Certificate> trustedCerts) {
        // Type is matched with equals, so a null type throws NullPointerException; an unrecognised
        // type reaches the IllegalArgumentException below with the type appended to STRINGS[0].
        if (type.equals(TYPE_EXTENSION)) {
            return new CertificateExtensionChecker(variant, trustedCerts);
        }
        if (type.equals(TYPE_PKIX)) {
            return new PkixChainValidator(variant, trustedCerts);
        } else {
            throw new IllegalArgumentException(STRINGS[0] + type);
        }
    }

    public static CertChainValidator getInstance(String type, String variant, PKIXBuilderParameters params) {
        // Only the PKIX type accepts ready-made builder parameters; any other type is rejected.
        if (type.equals(TYPE_PKIX))
            return new PkixChainValidator(variant, params);
        else
            throw new IllegalArgumentException(STRINGS[1]);
    }

    public abstract Collection<X509Certificate> getTrustedCertificates();

    @Deprecated
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The shorter overloads fill each missing argument with null and all end in the four-argument
     * validate.
     */
    public final X509Certificate[] validate(X509Certificate certs[]) throws CertificateException {
        return validate(certs, null, null);
    }

    public final X509Certificate[] validate(X509Certificate certs[], Collection<X509Certificate> parameters) throws CertificateException {
        return validate(certs, parameters, null);
    }

    public final X509Certificate[] validate(X509Certificate certs[], Collection<X509Certificate> parameters, Object extras) throws CertificateException {
        return validate(certs, parameters, null, extras);
    }

    public final X509Certificate[] validate(X509Certificate certs[], Collection<X509Certificate> parameters, AlgorithmConstraints algoConstraint, Object extras) throws CertificateException {
        // In PkixChainValidator the returned chain ends with its trust anchor, and a one-element
        // result is a first certificate that is itself trusted, so the usage check below is
        // skipped for it.
        X509Certificate chain[] = doValidate(certs, parameters, algoConstraint, extras);
        if (chain.length > 1)
            checker.checkCertificate(chain[0], extras);
        return chain;
    }

    abstract X509Certificate[] doValidate(X509Certificate certs[], Collection<X509Certificate> parameters, AlgorithmConstraints algoConstraint, Object extras) throws CertificateException;

    // Reverses the XOR applied to the string constants
    private static String decode(String s) {
        // Each character is XORed with one of five keys picked by index modulo 5. The do-while
        // runs its body before testing the length, so the input must be non-empty. Interning lets
        // decoded constants be compared by reference.
        char ac[] = s.toCharArray();
        int i = 0;
        do {
            char c1;
            switch (i % 5) {
            case 0:
                c1 = 70;
                break;
            case 1:
                c1 = 116;
                break;
            case 2:
                c1 = 118;
                break;
            case 3:
                c1 = 122;
                break;
            default:
                c1 = 120;
                break;
            }
            ac[i] = (char) (ac[i] ^ c1);
            i++;
        } while (i < ac.length);
        return new String(ac).intern();
    }

    static  {
        // Runs once at class load, so every constant is assigned before any static factory can
        // read it.
        NAME_G = decode("2\030\005Z\033*\035\023\024\014");
        NAME_H = decode("2\030\005Z\013#\006\000\037\012");
        TYPE_EXTENSION = decode("\003\014\002\037\0265\035\031\024");
        NAME_D = decode("!\021\030\037\012/\027");
        TYPE_PKIX = decode("\026??\042");
        NAME_F = decode(",\027\023Z\013/\023\030\023\026!");
        NAME_I = decode("2\007\027Z\013#\006\000\037\012");
        NAME_E = decode("%\033\022\037X5\035\021\024\021(\023");
        NAME_J = decode("6\030\003\035\021(T\025\025\034#T\005\023\037(\035\030\035");
        String as[] = new String[2];
        as[0] = decode("\023\032\035\024\0271\032V\014\031*\035\022\033\014)\006V\016\0016\021LZ");
        as[1] = decode("\011\032\032\003X2\034\023Z(\015=.Z\016'\030\037\036\0312\033\004Z\014'\037\023\011X\026??\042:3\035\032\036\0354$\027\010\031+\021\002\037\0125");
        STRINGS = as;
        // Shared zero-length array for callers that need an empty chain.
        EMPTY_CERTS = new X509Certificate[0];
    }
}
