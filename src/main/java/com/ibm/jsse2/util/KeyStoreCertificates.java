package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Collects the X.509 certificates held in a KeyStore.
 */
public class KeyStoreCertificates {

    private KeyStoreCertificates() {
    }

    /**
     * Gets the certificates of all certificate entries and the first
     * certificate of the chain of every key entry in a keystore.
     *
     * @param store the keystore
     * @return the certificates found before any keystore error
     */
    public static Set<X509Certificate> getTrustedCertificates(final KeyStore store) {
        final Set<X509Certificate> certs = new HashSet<X509Certificate>();

        try {
            final Enumeration<String> aliases = store.aliases();

            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();

                if (store.isCertificateEntry(alias)) {
                    final Certificate cert = store.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        certs.add((X509Certificate) cert);
                    }
                } else if (store.isKeyEntry(alias)) {
                    final Certificate[] certChain = store.getCertificateChain(alias);
                    if (certChain != null && certChain.length > 0) {
                        if (certChain[0] instanceof X509Certificate) {
                            certs.add((X509Certificate) certChain[0]);
                        }
                    }
                }
            }
        } catch (KeyStoreException ignore) {
        }

        return certs;
    }

}
