package com.ralvizo.aws.internal.apache.hc.core5.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A trust strategy for certificates.
 */
public interface TrustStrategy {

    /**
     * Determines whether the certificate chain can be trusted.
     * @param chain the peer certificate chain
     * @param authType the authentication type based on the client certificate
     * @return {@code true} if the certificate chain is deemed trusted,
     *         {@code false} otherwise
     * @throws CertificateException thrown if the certificate is not trusted or invalid.
     */
    boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;

}
