package com.ralvizo.aws.internal.apache.hc.core5.reactor.ssl;

/**
 * SSL/TLS operational mode.
 */
public enum SSLMode { CLIENT, SERVER }
