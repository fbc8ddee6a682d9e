// Stand-in for the bridge library's callback to a service that asked for the bridge's host.
package org.chromium.arc.bridge;

import org.chromium.arc.mojom.ArcBridgeHost;

public interface ArcService {
    void onBridgeReady(ArcBridgeHost host);

    void onBridgeVersionMismatch(int version);
}
