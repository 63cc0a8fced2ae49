package com.ralvizo.aws.internal.apache.hc.core5.ssl;

import java.util.Map;

import javax.net.ssl.SSLParameters;

/**
 * Callback for selecting an authentication subject's private key alias.
 */
public interface PrivateKeyStrategy {

    /**
     * Determines which key to use from the specified aliases.
     *
     * @param aliases the SSLContext provided aliases
     * @param sslParameters the SSLEngine or SSLSocket associated SSLParameters. Unless set by others, this will be
     * created each handshake by the {@link javax.net.ssl.SSLSocketFactory#getDefaultSSLParameters()} or
     * {@link javax.net.ssl.SSLServerSocketFactory#getDefaultSSLParameters()} method.
     * @return the alias to use - must be found in the {@code aliases} map's keys
     */
    String chooseAlias(Map<String, PrivateKeyDetails> aliases, SSLParameters sslParameters);

}
