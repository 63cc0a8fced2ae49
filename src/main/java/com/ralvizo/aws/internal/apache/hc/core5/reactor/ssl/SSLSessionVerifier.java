/*
 * Declares one callback that checks an SSLEngine against the named endpoint it serves.
 */
package com.ralvizo.aws.internal.apache.hc.core5.reactor.ssl;

import com.ralvizo.aws.internal.apache.hc.core5.net.NamedEndpoint;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

public interface SSLSessionVerifier {

    /**
     * Returns TlsDetails as its result, or throws SSLException instead.
     */
    TlsDetails verify(NamedEndpoint endpoint, SSLEngine sslEngine) throws SSLException;

}
