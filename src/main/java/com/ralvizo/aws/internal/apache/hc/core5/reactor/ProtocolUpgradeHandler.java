package com.ralvizo.aws.internal.apache.hc.core5.reactor;

import com.ralvizo.aws.internal.apache.hc.core5.annotation.Internal;
import com.ralvizo.aws.internal.apache.hc.core5.concurrent.FutureCallback;

/**
 * Handler capable of upgrading the underlying {@link IOSession} to a new protocol.
 */
@Internal
public interface ProtocolUpgradeHandler {

    /**
     * Upgrades the underlying {@link IOSession} to a new protocol.
     * <p>
     * This method is expected to complete the "resultCallback" upon completion of
     * the upgrade operation.
     *
     * @param ioSession specified I/O session to upgrade.
     * @param resultCallback result callback that MUST be invoked upon completion of the actual upgrade.
     */
    void upgrade(ProtocolIOSession ioSession, FutureCallback<ProtocolIOSession> resultCallback);

}
