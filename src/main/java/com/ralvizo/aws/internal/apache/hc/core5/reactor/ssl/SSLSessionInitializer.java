/*
 * Declares one callback that receives a named endpoint and its SSLEngine so the engine can be set
 * up.
 */
package com.ralvizo.aws.internal.apache.hc.core5.reactor.ssl;

import com.ralvizo.aws.internal.apache.hc.core5.net.NamedEndpoint;

import javax.net.ssl.SSLEngine;

/**
 * Interface used to initialize SSLEngine.
 */
public interface SSLSessionInitializer {

    /**
     * Returns nothing, so its work shows only through side effects.
     */
    void initialize(NamedEndpoint endpoint, SSLEngine sslEngine);

}
