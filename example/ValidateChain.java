/*
 * Checks a server certificate chain from the command line. It loads a key store as the set of
 * trusted certificates and reads every certificate in a PEM file, keeping the file's order. It
 * passes them, with a key-exchange name, to a PKIX CertChainValidator. It then prints the subject
 * of each certificate in the chain the validator returns.
 */
import com.ibm.jsse2.util.CertChainValidator;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Validates a PEM certificate chain for a TLS server with the PKIX validator.
 * Usage: ValidateChain truststore storepass chain.pem [key-exchange]
 */
public class ValidateChain {

    public static void main(String[] args) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(args[0])) {
            trustStore.load(in, args[1].toCharArray());
        }
        X509Certificate[] chain;
        try (FileInputStream in = new FileInputStream(args[2])) {
            chain = CertificateFactory.getInstance("X.509").generateCertificates(in)
                    .toArray(new X509Certificate[0]);
        }
        // With no fourth argument the key exchange is ECDHE_RSA. Fewer than three arguments throw
        // before any file is read.
        String keyExchange = args.length > 3 ? args[3] : "ECDHE_RSA";
        CertChainValidator validator = CertChainValidator.getInstance(
                CertChainValidator.TYPE_PKIX, CertChainValidator.NAME_H, trustStore);
        try {
            for (X509Certificate cert : validator.validate(chain, null, null, keyExchange)) {
                System.out.println(cert.getSubjectX500Principal());
            }
        } catch (CertificateException e) {
            // A refused chain prints the reason and exits with status 1. Any other failure escapes
            // main as an exception.
            System.out.println("Not valid: " + e.getMessage());
            System.exit(1);
        }
    }
}
