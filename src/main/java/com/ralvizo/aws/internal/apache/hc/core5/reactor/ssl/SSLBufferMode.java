package com.ralvizo.aws.internal.apache.hc.core5.reactor.ssl;

/**
 * SSL buffer management modes. Static buffer mode is the original mode used by
 * the client and server session factories. It maintains an output application
 * data buffer. Entering "handshake" instantiates an IO buffer. In dynamic mode,
 * the same output buffers are used after handshake. Additionally two application
 * input buffers are used. In dynamic mode, buffers are only allocated when
 * needed and released when not in use.
 */
public enum SSLBufferMode { STATIC, DYNAMIC }
