/*
 * Carries a refusal of a chain or a usage as a CertificateException, with an optional type code
 * and the certificate concerned. The message-only and message-and-cause constructors set type 0
 * and no certificate.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Thrown when a validator refuses a certificate chain, or a certificate
 * does not fit the usage it is checked for.
 */
public class CertificateUsageException extends CertificateException {

    private static final long serialVersionUID = 1L;

    /** The type of a failure of the usage checks. */
    public static final int USAGE = 1;

    /** The message when no trusted certificate is found. */
    public static final String REASON = "No trusted certificate found";

    private final int type;
    /**
     * The certificate is transient, so after deserialization getCertificate returns null.
     */
    private final transient X509Certificate certificate;

    public CertificateUsageException(String message) {
        this(message, 0, null);
    }

    /**
     * Wraps a lower-level failure and keeps it as the cause.
     */
    public CertificateUsageException(String message, Throwable cause) {
        super(message, cause);
        this.type = 0;
        this.certificate = null;
    }

    public CertificateUsageException(String message, int type, X509Certificate certificate) {
        super(message);
        this.type = type;
        this.certificate = certificate;
    }

    /** The type of the failure, such as USAGE, or 0. */
    public int getType() {
        return type;
    }

    /** The certificate that was refused, or null. */
    public X509Certificate getCertificate() {
        return certificate;
    }
}
