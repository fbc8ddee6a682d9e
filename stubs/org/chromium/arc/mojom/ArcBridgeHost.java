// Stand-in for the generated Mojo interface of the bridge's host, with the one call made of it.
package org.chromium.arc.mojom;

public interface ArcBridgeHost {
    void onCrashCollectorInstanceReady(CrashCollectorInstance instance);
}
