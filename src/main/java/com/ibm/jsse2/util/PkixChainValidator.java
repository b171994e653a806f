/*
 * Validates X.509 chains against a fixed set of trust anchors with the platform's PKIX path
 * validator and builder. doValidate walks the supplied chain in order. An ordered chain that
 * reaches a trusted certificate, or whose last issuer is trusted, goes straight to validatePath,
 * while an out-of-order or untrusted chain is passed to buildPath, which searches the supplied
 * certificates and extra issuers for a path. Each call clones the shared builder parameters, and
 * both helpers return the path with the anchor certificate appended.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

public final class PkixChainValidator extends CertChainValidator {

    /**
     * Either the caller's set itself or a copy of the collection; doValidate tests membership with
     * equals.
     */
    private final Set<X509Certificate> trustedCerts;
    private final PKIXBuilderParameters params;
    private final CertificateFactory certFactory;
    /**
     * Trusted public keys grouped by subject, so a certificate counts as trusted when its subject
     * and key match a trusted one even if the certificate object differs.
     */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;
    /**
     * True only for the variant in STRINGS[8]; it turns on signature checks of the last issuer and
     * stops doValidate from searching for a path when the chain ends untrusted.
     */
    private final boolean strictChain;
    /**
     * Length of the path last passed to validatePath; -1 until then, and not changed by buildPath.
     */
    private int pathLength = -1;

    PkixChainValidator(String variant, Collection<X509Certificate> trustedCerts) {
        super(STRINGS[2], variant);
        // A Set argument is kept by reference rather than copied; any other collection is copied
        // into a HashSet, dropping duplicates.
        if (trustedCerts instanceof Set)
            this.trustedCerts = (Set<X509Certificate>) trustedCerts;
        else
            this.trustedCerts = new HashSet<X509Certificate>(trustedCerts);
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (X509Certificate trustedCert : trustedCerts)
            anchors.add(new TrustAnchor(trustedCert, null));

        try {
            // PKIX parameters reject an empty anchor set, which surfaces here as a
            // RuntimeException, so at least one trusted certificate is required.
            params = new PKIXBuilderParameters(anchors, null);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(STRINGS[7] + e.toString(), e);
        }
        // Revocation is configured only for parameters this class builds; the other constructor
        // keeps whatever the caller set.
        configureRevocation(variant);
        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate cert : trustedCerts) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<PublicKey> keys;
            // Several trusted certificates may share a subject, so their keys accumulate in one
            // list per subject.
            if (keysBySubject.containsKey(subject))
                keys = keysBySubject.get(subject);
            else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(cert.getPublicKey());
        }

        try {
            // The factory comes from a named provider, and failure of either kind aborts
            // construction.
            certFactory = CertificateFactory.getInstance(STRINGS[4], STRINGS[6]);
        }
        catch (CertificateException e) {
            throw new RuntimeException(STRINGS[3], e);
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException(STRINGS[5], e);
        }
        strictChain = variant.equals(STRINGS[8]);
    }

    PkixChainValidator(String variant, PKIXBuilderParameters params) {
        super(STRINGS[2], variant);
        trustedCerts = new HashSet<X509Certificate>();
        // Anchors given only as name and key have no certificate and are skipped, so they still
        // take part in PKIX checks but not in doValidate's trusted-set and key lookups.
        for (TrustAnchor trustAnchor : params.getTrustAnchors()) {
            X509Certificate cert = trustAnchor.getTrustedCert();
            if (cert != null)
                trustedCerts.add(cert);
        }

        this.params = params;
        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate cert : trustedCerts) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<PublicKey> keys;
            if (keysBySubject.containsKey(subject))
                keys = keysBySubject.get(subject);
            else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(cert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(STRINGS[4], STRINGS[6]);
        }
        catch (CertificateException e) {
            throw new RuntimeException(STRINGS[3], e);
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException(STRINGS[5], e);
        }
        strictChain = variant.equals(STRINGS[8]);
    }

    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trustedCerts;
    }

    public int getPathLength() {
        return pathLength;
    }

    private void configureRevocation(String variant) {
        // Variants are matched by reference against the interned constants STRINGS[11] and
        // STRINGS[10]. For those two, revocation follows the system property read at class load,
        // and every other variant has revocation off.
        if (variant == STRINGS[11] || variant == STRINGS[10]) {
            params.setRevocationEnabled(revocationEnabled);
        } else {
            params.setRevocationEnabled(false);
        }
    }

    public PKIXBuilderParameters getParameters() {
        return params;
    }

    @Override
    X509Certificate[] doValidate(X509Certificate certs[], Collection<X509Certificate> parameters, AlgorithmConstraints algConstraints, Object extras) throws CertificateException {
        if (certs == null || certs.length == 0)
            throw new CertificateException(STRINGS[12]);
        // The per-call clone keeps the checker, trust anchors, target constraints and cert stores
        // added below off the shared parameters.
        PKIXBuilderParameters params = (PKIXBuilderParameters) this.params.clone();
        if (algConstraints != null) {
            params.addCertPathChecker(new AlgorithmChecker(algConstraints));
        }
        X500Principal lastIssuer = null;
        for (int j = 0; j < certs.length; j++) {
            X509Certificate cert = certs[j];
            X500Principal subjectPrincipal = cert.getSubjectX500Principal();
            // A break in the subject-to-issuer linkage means the chain is not in order, so a path
            // is searched for instead.
            if (j != 0 && !subjectPrincipal.equals(lastIssuer))
                return buildPath(certs, parameters, params);
            // Example: for [leaf, intermediate, root] with root trusted, j reaches 2 and [leaf,
            // intermediate] is validated with root as the anchor. If the leaf itself is trusted,
            // it is returned alone without any PKIX validation.
            if (trustedCerts.contains(cert) || keysBySubject.containsKey(subjectPrincipal) && keysBySubject.get(subjectPrincipal).contains(cert.getPublicKey())) {
                if (j == 0)
                    return new X509Certificate[] { certs[0] };
                X509Certificate result[] = new X509Certificate[j];
                System.arraycopy(certs, 0, result, 0, j);
                return validatePath(result, params);
            }
            lastIssuer = cert.getIssuerX500Principal();
        }

        // Reached when no certificate in the chain is trusted. If the last one's issuer names a
        // trusted subject (and, in strict mode, a key of that subject verifies it), the whole
        // chain is validated.
        X509Certificate root = certs[certs.length - 1];
        X500Principal issuer = root.getIssuerX500Principal();
        if (keysBySubject.containsKey(issuer) && verifySignature(keysBySubject.get(issuer), root))
            return validatePath(certs, params);
        // Strict mode validates all but the last certificate against the last one as the sole
        // anchor, so a path error is thrown first from validatePath. The usage exception below is
        // thrown whichever way that check ends, and a single certificate goes straight to it.
        if (strictChain) {
            if (certs.length > 1) {
                X509Certificate certs2[] = new X509Certificate[certs.length - 1];
                System.arraycopy(certs, 0, certs2, 0, certs2.length);
                try {
                    params.setTrustAnchors(Collections.singleton(new TrustAnchor(certs[certs.length - 1], null)));
                }
                catch (InvalidAlgorithmParameterException e) {
                    throw new CertificateException(e);
                }
                validatePath(certs2, params);
            }
            throw new CertificateUsageException(CertificateUsageException.REASON);
        } else {
            // Non-strict mode lets the builder look for a path through the supplied certificates
            // and extra issuers.
            return buildPath(certs, parameters, params);
        }
    }

    private boolean verifySignature(List<PublicKey> keys, X509Certificate cert) {
        boolean validTrustedAnchor = false;
        // Returns true on the first key that verifies the signature; a key that fails or throws is
        // skipped, and no match yields false.
        if (strictChain) {
            for (PublicKey key : keys) {
                try {
                    cert.verify(key);
                    validTrustedAnchor = true;
                    break;
                }
                catch (Exception e) {
                    continue;
                }
            }

            return validTrustedAnchor;
        } else {
            // Outside strict mode the subject match alone is accepted here, and the PKIX validator
            // still checks the path's signatures.
            return true;
        }
    }

    private static X509Certificate[] pathToChain(CertPath certPath, TrustAnchor anchor) throws CertificateException {
        List<? extends Certificate> certs = certPath.getCertificates();
        // The array has one slot more than the path, for the anchor certificate; toArray fills the
        // front of the larger array, and the last slot is overwritten below.
        X509Certificate chain[] = new X509Certificate[certs.size() + 1];
        certs.toArray(chain);
        X509Certificate root = anchor.getTrustedCert();
        // An anchor given only by name and key has no certificate to append, so the result is
        // refused.
        if (root == null)
            throw new CertificateUsageException(STRINGS[9]);
        chain[chain.length - 1] = root;
        return chain;
    }

    private void applyDate(PKIXBuilderParameters params) {
        // Reads the volatile field once so the null test and the use see the same value; a null
        // date leaves the parameters' own date.
        Date d = date;
        if (d != null) {
            params.setDate(d);
        }
    }

    private X509Certificate[] validatePath(X509Certificate inputPath[], PKIXBuilderParameters params) throws CertificateException {
        try {
            applyDate(params);
            // STRINGS[2] names the algorithm and STRINGS[1] the provider.
            CertPathValidator validator = CertPathValidator.getInstance(STRINGS[2], STRINGS[1]);
            CertPath certPath = certFactory.generateCertPath(Arrays.asList(inputPath));
            // Set before validation runs, so it changes even when validation then fails.
            pathLength = inputPath.length;
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(certPath, params);
            return pathToChain(certPath, result.getTrustAnchor());
        }
        catch (GeneralSecurityException e) {
            // Any failure in lookup, path generation or validation is rethrown as a usage
            // exception carrying the cause text.
            throw new CertificateUsageException(STRINGS[0] + e.toString(), e);
        }
    }

    private X509Certificate[] buildPath(X509Certificate inputPath[], Collection<X509Certificate> issuers, PKIXBuilderParameters params) throws CertificateException {
        try {
            applyDate(params);
            X509CertSelector targetConstraints = new X509CertSelector();
            // The target is pinned to the first supplied certificate, so any path the builder
            // finds must start from it.
            targetConstraints.setCertificate(inputPath[0]);
            params.setTargetCertConstraints(targetConstraints);
            Collection<Certificate> certs = new ArrayList<Certificate>();
            // Input certificates and optional extra issuers go into one collection store, which
            // lets the builder use them in any order; a null issuers argument adds nothing.
            certs.addAll(Arrays.asList(inputPath));
            if (issuers != null)
                certs.addAll(issuers);
            CertStore certStore = CertStore.getInstance(STRINGS[13], new CollectionCertStoreParameters(certs), STRINGS[1]);
            params.addCertStore(certStore);
            CertPathBuilder builder = CertPathBuilder.getInstance(STRINGS[2], STRINGS[1]);
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(params);
            return pathToChain(result.getCertPath(), result.getTrustAnchor());
        }
        catch (GeneralSecurityException e) {
            throw new CertificateUsageException(STRINGS[14] + e.toString(), e);
        }
    }

    private static final String STRINGS[];
    private static final boolean revocationEnabled;
    private static final boolean revocationDefault = true;

    // Reverses the XOR applied to the string constants
    private static String decode(String s) {
        // Uses the same five-key cycle as the decoder in CertChainValidator but with different
        // keys; input must be non-empty for the same reason.
        char ac[] = s.toCharArray();
        int k = 0;
        do {
            char c1;
            switch (k % 5) {
            case 0:
                c1 = '`';
                break;
            case 1:
                c1 = '\177';
                break;
            case 2:
                c1 = '8';
                break;
            case 3:
                c1 = '\013';
                break;
            default:
                c1 = '=';
                break;
            }
            ac[k] = (char) (ac[k] ^ c1);
            k++;
        } while (k < ac.length);
        return new String(ac).intern();
    }

    static {
        String as[] = new String[16];
        as[0] = decode("04qS\035\020\036Lc\035\026\036TbY\001\013QdS@\031YbQ\005\033\002+");
        as[1] = decode("3*v");
        as[2] = decode("04qS");
        as[3] = decode("#\036VeR\024__nI@\013Pn\0358Q\015;\004@\034]yI\011\031Qh\134\024\032\030m\134\003\013WyD");
        as[4] = decode("8Q\015;\004");
        as[5] = decode("4\027]+M\022\020NbY\005\015\030d[@\013Pn\0358Q\015;\004@\034]yI\011\031Qh\134\024\032\030m\134\003\013WyD@\026K+P\011\014KbS\007");
        as[6] = decode("3*v");
        as[7] = decode("5\021]sM\005\034LnY@\032JyR\022E\030");
        as[8] = decode("\020\023MlT\016_[dY\005_KbZ\016\026Vl");
        as[9] = decode("4\015MxI@\036VhU\017\015\030c\134\023_Vd\035\003\032J\177T\006\026[jI\005");
        as[10] = decode("\024\023K+N\005\015NnO");
        as[11] = decode("\024\023K+^\014\026]eI");
        as[12] = decode(".\012Tg\035\017\015\030qX\022\020\025gX\016\030Lc\035\003\032J\177T\006\026[jI\005_[c\134\011\021");
        as[13] = decode("#\020TgX\003\013QdS");
        as[14] = decode("04qS\035\020\036Lc\035\002\012QgY\011\021_+[\001\026TnYZ_");
        as[15] = decode("\003\020U%T\002\022\026aN\023\032\012%^\010\032[`o\005\011Wh\134\024\026We");
        STRINGS = as;
        // Read once at class load inside a privileged action; the flag is true only when the
        // system property named by STRINGS[15] equals true, ignoring case.
        revocationEnabled = AccessController.doPrivileged(new GetBooleanAction(STRINGS[15]));
    }
}
