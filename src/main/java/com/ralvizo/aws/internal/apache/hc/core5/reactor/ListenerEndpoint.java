package com.ralvizo.aws.internal.apache.hc.core5.reactor;

import com.ralvizo.aws.internal.apache.hc.core5.io.ModalCloseable;

import java.net.SocketAddress;

/**
 * Listener endpoint obtained as a result of a successful listen request sent to
 * the {@link IOReactor}. Endpoints can be closed in order to stop accepting new
 * incoming connections.
 */
public interface ListenerEndpoint extends ModalCloseable {
    /**
     * Returns the socket address this listener endpoint is bound to.
     */
    SocketAddress getAddress();

    /**
     * Tells whether this listener endpoint is being closed or fully closed.
     */
    boolean isClosed();
}
