// Stand-in for the far side of the bridge: the bridge's host and the crash collector host in one.
// It answers a new instance with init and its interface version, keeps every report it is given,
// reads the bytes of its handle when the reports are asked for (a pipe's writer has closed by
// then), logs each, and can break the connection.
package standin;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.CrashCollectorHost;
import org.chromium.arc.mojom.CrashCollectorInstance;
import org.chromium.mojo.system.MojoException;
import org.chromium.mojo.system.UntypedHandle;
import org.chromium.mojo_base.mojom.TimeDelta;

public class FarSideHost implements ArcBridgeHost, CrashCollectorHost {
    private static final String TAG = "FarSideHost";

    /** One dump as the host took it; content is null until it is read. */
    public static class Report {
        public final String type;
        public final long uptimeMicros;
        public final String execName;
        public final int pid;
        public final long timestamp;
        public String content;
        private final UntypedHandle mHandle;

        Report(String type, long uptimeMicros, String execName, int pid, long timestamp,
                UntypedHandle handle) {
            this.type = type;
            this.uptimeMicros = uptimeMicros;
            this.execName = execName;
            this.pid = pid;
            this.timestamp = timestamp;
            mHandle = handle;
        }

        @Override
        public String toString() {
            return "type=" + type + " uptime_us=" + uptimeMicros + " exec_name=" + execName
                    + " pid=" + pid + " timestamp=" + timestamp + "\n" + content;
        }
    }

    public final int bridgeVersion;
    public final int version;
    public volatile boolean initAnswered;
    public volatile String[] buildProperties;
    private final List<Report> mReports = new ArrayList<>();
    private CrashCollectorInstance mInstance;

    public FarSideHost(int bridgeVersion, int version) {
        this.bridgeVersion = bridgeVersion;
        this.version = version;
    }

    @Override
    public void onCrashCollectorInstanceReady(CrashCollectorInstance instance) {
        mInstance = instance;
        instance.init(this, () -> initAnswered = true);
    }

    /** Breaks the connection as Mojo does: the instance hears of the error, then is closed. */
    public void disconnect() {
        mInstance.onConnectionError(new MojoException("Connection closed by host"));
        mInstance.close();
    }

    @Override
    public void setBuildProperties(String device, String board, String cpuAbi,
            String fingerprint) {
        buildProperties = new String[] {device, board, cpuAbi, fingerprint};
    }

    @Override
    public void dumpCrash(String type, UntypedHandle pipe, TimeDelta uptime) {
        add(new Report(type, uptime.microseconds, null, -1, -1, pipe));
    }

    @Override
    public void dumpNativeCrash(String execName, int pid, long timestamp,
            UntypedHandle minidump) {
        add(new Report("native_crash", -1, execName, pid, timestamp, minidump));
    }

    @Override
    public void dumpKernelCrash(UntypedHandle ramoops) {
        add(new Report("kernel_crash", -1, null, -1, -1, ramoops));
    }

    private synchronized void add(Report report) {
        mReports.add(report);
    }

    /** Every report taken so far, in order, each read and logged the first time it is asked. */
    public synchronized List<Report> reports() throws IOException {
        for (Report report : mReports) {
            if (report.content == null) {
                report.content = new String(report.mHandle.readAll());
                Log.i(TAG, report.toString());
            }
        }
        return new ArrayList<>(mReports);
    }
}
