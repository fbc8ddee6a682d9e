// Stand-in for the generated Mojo interface that the crash collector implements.
package org.chromium.arc.mojom;

import org.chromium.mojo.system.MojoException;

public interface CrashCollectorInstance {
    interface InitResponse {
        void call();
    }

    void init(CrashCollectorHost host, InitResponse callback);

    void close();

    void onConnectionError(MojoException e);
}
