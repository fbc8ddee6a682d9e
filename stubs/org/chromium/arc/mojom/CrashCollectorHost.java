// Stand-in for the generated Mojo interface of the crash collector host.
package org.chromium.arc.mojom;

import org.chromium.mojo.system.UntypedHandle;
import org.chromium.mojo_base.mojom.TimeDelta;

public interface CrashCollectorHost {
    /** Stands in for the generated manager: the interface that a proxy of the host implements. */
    Class<CrashCollectorHost> MANAGER = CrashCollectorHost.class;

    void setBuildProperties(String device, String board, String cpuAbi, String fingerprint);

    void dumpCrash(String type, UntypedHandle pipe, TimeDelta uptime);

    void dumpNativeCrash(String execName, int pid, long timestamp, UntypedHandle minidump);

    void dumpKernelCrash(UntypedHandle ramoops);
}
