/*
 * Gathers crash reports from three sources and hands each to the crash collector host as a Mojo
 * file handle: Android dropbox entries, native crash report pairs (a JSON .meta file plus a .dmp
 * minidump) in a vendor directory, and the pstore ramoops file. The bridge calls init, which
 * stores a thread-safe host proxy in mHost and then starts the service. onStartCommand does
 * nothing until mHost is set. Every dump path turns a file descriptor into a Mojo handle and posts
 * a task to the Mojo thread, and that task rechecks mHost under this object's lock, because
 * close() can null it at any time. SharedPreferences keep the last dropbox timestamp, the recent
 * WTF times and the last ramoops hash across runs.
 */
package org.chromium.arc.crash_collector;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.android.internal.logging.MetricsLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.bridge.ArcService;
import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.CrashCollectorHost;
import org.chromium.arc.mojom.CrashCollectorInstance;
import org.chromium.mojo.system.MojoException;
import org.chromium.mojo.system.UntypedHandle;
import org.chromium.mojo_base.mojom.TimeDelta;

/**
 * Collects crash reports from Android DropBoxManager, native crash report files
 * and the kernel ramoops file, and forwards them to the crash collector host.
 *
 * The service is started upon receiving android.intent.action.DROPBOX_ENTRY_ADDED
 * and polls the dropbox for entries newer than the last recorded one.
 */
public class ArcCrashCollector extends Service implements ArcService, CrashCollectorInstance {

    private static final String TAG = "ArcCrashCollector";

    /**
     * System property key; getNdkExecutionHeaderForPackage reads its value and uses it as the
     * NDK-Execution header value for apps running through the native bridge.
     */
    private static final String NATIVE_BRIDGE = "ro.dalvik.vm.native.bridge";

    /**
     * Interval to wait for the subsequent WTF dumps in nanoseconds.
     */
    private static final long MAX_DUP_WTF_INTERVAL_IN_NANOS = ((long)(24 * 60 * 60)) * 1000 * 1000 * 1000;

    /**
     * Max number of WTF dumps entertained per MAX_DUP_WTF_INTERVAL_IN_NANOS.
     */
    private static final int MAX_DUP_WTF_COUNT = 8;

    /**
     * Prefs element to set/get the last poll date.
     */
    private static final String PREF_TIMESTAMP = "timestamp";

    /**
     * Prefs element to set/get the list of WTF timestamps.
     */
    private static final String PREF_TIMESTAMPS_WTF = "wtf.timestamps";

    /**
     * Prefs key for the MD5 hex digest of the last ramoops file handed to the host.
     * dumpKernelCrash compares against it so the same pstore contents are not sent again on every
     * start.
     */
    private static final String PREF_DMESG_RAMOOPS_HASH = "dmesg_ramoops_hash";

    /**
     * Handle to the crash collector host.
     */
    private CrashCollectorHost mHost;

    /**
     * Dropbox manager proxy.
     */
    private DropBoxManager mDropBox;

    /**
     * Preference object to store the latest recorded dropbox crash.
     */
    private SharedPreferences mPrefs;

    /**
     * Thread pool
     */
    private ExecutorService mPool;

    /**
     * Each time an app crashes, this counter is increased and
     * written to ARC++ UMA.
     */
    private int mAppCrashCount = 0;

    /**
     * Catches native reports that finish after the initial directory listing. It is created in
     * onCreate but only started in onStartCommand once mHost is set.
     */
    private FileObserver mNativeCrashReportObserver;

    @Override
    public void onCreate() {
        Log.i(TAG, "Starting service...");
        super.onCreate();
        // Threads to handle dumping crashes.
        mPool = Executors.newFixedThreadPool(/*nThreads*/ 4);
        // Obtain dropbox service.
        mDropBox = (DropBoxManager) getSystemService(Context.DROPBOX_SERVICE);
        // Setup preference file.
        mPrefs = getSharedPreferences(TAG, MODE_PRIVATE);

        // The service itself is the ArcService callback; onBridgeReady then registers this object
        // with the bridge host as the crash collector instance.
        ArcBridgeSupport.getInstance().requestArcBridgeProxyAsync(
                getApplicationContext(), this, 7);

        // Event paths are relative to the watched directory, which is why
        // processNativeCrashRelatedFile joins them back onto the same directory. Only CLOSE_WRITE
        // is watched, so a file is handled once its writer closes it.
        mNativeCrashReportObserver = new FileObserver("/data/vendor/arc_native_crash_reports/",
            FileObserver.CLOSE_WRITE) {
                @Override
                public void onEvent(int event, String path) {
                    // Runs on the observer's own thread rather than the main thread. Each .meta
                    // file closed after writing is sent right away.
                    processNativeCrashRelatedFile(path);
                }
            };
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping service...");
        // Stops the pool from taking new streamer tasks; tasks already queued still run.
        mPool.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is not intended to be bound.
        return null;
    }

    @Override
    public void onBridgeReady(ArcBridgeHost host) {
        Log.i(TAG, "Bridge ready.");
        host.onCrashCollectorInstanceReady(this);
    }

    @Override
    public void onBridgeVersionMismatch(int version) {
        Log.e(TAG, "Bridge version mismatch: " + version);
    }

    @Override
    public void onConnectionError(MojoException e) {
        Log.e(TAG, "Mojo connection error.", e);
    }

    @Override
    public void close() {
        Log.i(TAG, "Mojo connection closed.");
        // close() and the Mojo-thread tasks may run on different threads. Every read and write of
        // mHost holds this lock, so a task that runs after disconnect sees null and closes its
        // handle instead of calling the host.
        synchronized (this) {
            mHost = null;
        }
    }

    @Override
    public void init(CrashCollectorHost host, InitResponse callback) {
        // The callback receives the wrapped proxy, which may be called from any thread, together
        // with the host's interface version.
        ArcBridgeSupport.buildThreadSafeProxy(host, CrashCollectorHost.MANAGER, this,
            (threadSafeHost, version) -> {
                Log.i(TAG, "Host version " + version);
                synchronized (this) {
                    mHost = threadSafeHost;
                }
                callback.call();

                // setBuildProperties is only sent to hosts reporting version 1 or later; older
                // hosts only receive crash dumps.
                if(version >=1) {
                    synchronized (this) {
                        mHost.setBuildProperties(
                            Build.DEVICE,
                            Build.BOARD,
                            Build.CPU_ABI,
                            Build.FINGERPRINT);
                    }
                }
                // This triggers the first real scan, since any onStartCommand that ran before
                // mHost was set returned early.
                startService(new Intent(this, ArcCrashCollector.class));
            });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Returning here does not touch the saved timestamp, so all pending dropbox entries
            // stay for the next start, which init or the dropbox receiver triggers.
            if(mHost == null) {
                Log.i(TAG, "Host not ready yet.");
                return Service.START_STICKY;
            }
        }
        // Picks up reports written before the observer started watching; list() returns null when
        // the directory is missing or unreadable.
        String[] list = new File("/data/vendor/arc_native_crash_reports/").list();
        if (list != null) {
            for (String path : list) {
                processNativeCrashRelatedFile(path);
            }
        }
        mNativeCrashReportObserver.startWatching();

        final Path dmesgRamoopsFilePath = Paths.get("/sys/fs/pstore/dmesg-ramoops-0");
        // dumpKernelCrash skips the upload when the file's hash matches the saved one, so calling
        // it on every start does not resend an unchanged file.
        if (Files.exists(dmesgRamoopsFilePath)) {
            dumpKernelCrash(dmesgRamoopsFilePath);
        }

        // Defaults to 0 when nothing was saved, so the first run walks every entry the dropbox
        // still holds.
        long timestamp = mPrefs.getLong(PREF_TIMESTAMP, 0);
        ArrayList<Long> wtfTimestamps = deserializeWtfTimestamps(
                mPrefs.getString(PREF_TIMESTAMPS_WTF, ""));

        while (true) {
            // A null tag matches every tag. Each call returns the first entry after the given
            // time, so moving timestamp to each entry's time walks the dropbox oldest-first until
            // null.
            final DropBoxManager.Entry entry = mDropBox.getNextEntry(/*tag*/ null, timestamp);
            if (entry == null)
                break;
            timestamp = entry.getTimeMillis();
            // Captured at poll time and passed to the streamer as the collection time of this
            // report.
            final long uptime = SystemClock.elapsedRealtime();
            switch (entry.getTag()) {
                // Extracts ARC user space crashes.
                case "data_app_anr":
                case "data_app_crash":
                case "data_app_native_crash":
                    increaseAppCrashCounter();
                    // For a data_app_crash whose header is "Process: com.example.app", then other
                    // lines, then an empty line and a stack trace, the edited output is: the
                    // Process line with the NDK-Execution line appended, the other header lines,
                    // then a newline plus the redaction marker in place of the empty line. ANR and
                    // native crash entries keep the empty line and lose only the body.
                    mPool.execute(new ArcCrashDumpStreamer(this, entry, uptime) {
                        // mDone is set once the empty line ending the header is read;
                        // all following lines are dropped.
                        private boolean mDone = false;
                        @Override
                        protected String lineEdit(String line) {
                            if (mDone)
                                return null;
                            mDone = line.isEmpty();
                            if (mDone && "data_app_crash".equals(entry.getTag())) {
                                // The stack trace is replaced by a redaction marker.
                                return "\n" + RedactedException.STACK_TRACE;
                            }
                            if (line.startsWith("Process: ")) {
                                // substring(9) strips the nine-character "Process: " prefix, so
                                // "Process: com.example.app" looks up the package
                                // "com.example.app".
                                return line + getNdkExecutionHeaderForPackage(
                                        ArcCrashCollector.this.getPackageManager(),
                                        line.substring(9));
                            }
                            return line;
                        }
                    });
                    break;

                // Extracts ARC system crashes.
                case "system_server_crash":
                case "system_app_crash":
                case "system_app_anr":
                case "system_server_watchdog":
                    // System crashes and ANRs are streamed whole, with no line edits.
                    mPool.execute(new ArcCrashDumpStreamer(this, entry, uptime));
                    break;

                // Extracts WTF, possibly ignoring them if there are too many
                // during a recent period.
                case "system_server_wtf":
                case "system_app_wtf":
                    // wtfTimestamps holds only WTF times from the last 24 hours, loaded at the
                    // start of this poll. Once it holds 8, further WTF entries are closed without
                    // being sent.
                    if (wtfTimestamps.size() < MAX_DUP_WTF_COUNT) {
                        // Stores the dropbox time in milliseconds, the same clock
                        // deserializeWtfTimestamps compares against.
                        wtfTimestamps.add(timestamp);
                        mPool.execute(new ArcCrashDumpStreamer(this, entry, uptime));
                    } else {
                        Log.w(TAG, "Ignoring "  + entry.getTag()
                                + " dump because we have exceeded the rate limit.");
                        entry.close();
                    }
                    break;

                // Receives and ignores other crashes.
                default:
                    entry.close();
            }
        }
        // Save the last dropbox check so that already handled entries are not
        // polled again.
        SharedPreferences.Editor editor = mPrefs.edit();
        // The saved time is that of the last entry seen, including ignored ones, so no entry is
        // polled twice; apply() writes asynchronously.
        editor.putLong(PREF_TIMESTAMP, timestamp);
        editor.putString(PREF_TIMESTAMPS_WTF, serializeWtfTimestamps(wtfTimestamps));
        editor.apply();

        return Service.START_STICKY;
    }

    /**
     * Returns "\nNDK-Execution: native" or "\nNDK-Execution: " followed by the bridge property
     * value. It returns an empty string when the package is unknown, has no primary ABI, or the
     * bridge property is null. The result is appended directly after the Process line.
     */
    private static final String getNdkExecutionHeaderForPackage(PackageManager packageManager,
            String apkPackage) {
        final String primaryCpuAbi;
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(
                    apkPackage, PackageManager.GET_META_DATA);
            primaryCpuAbi = ai.primaryCpuAbi;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to collect app CPU ABI info.", e);
            return "";
        }

        if (primaryCpuAbi == null) {
            // Primary ABI won't be defined for apks not having natives.
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("\nNDK-Execution: ");

        String use_nativebridge_val = SystemProperties.get(NATIVE_BRIDGE);

        // For example, an app with primaryCpuAbi "armeabi-v7a" on a device listing "x86" takes the
        // bridge branch, while "x86_64" contains "x86" and counts as native.
        if (!isUsingNativeBridge(primaryCpuAbi)) {
            //  App is running native
            builder.append("native");
        } else {
            //  App is running with a native bridge
            //  The native bridge is supposed to be defined;
            //  if it's not defined, no header is added.
            if (use_nativebridge_val == null) {
                Log.e(TAG, "Missing native bridge.");
                return "";
            }

            builder.append(use_nativebridge_val);
        }

        return builder.toString();
    }

    /**
     * True only when the app's ABI string lacks "x86" and the device's supported ABI list has an
     * entry exactly equal to "x86".
     */
    private static final boolean isUsingNativeBridge(String primaryCpuAbi) {
        String[] supportedAbis = Build.SUPPORTED_ABIS;
        if (!primaryCpuAbi.contains("x86") && Arrays.asList(supportedAbis).contains("x86")) {
            return true;
        }
        return false;
    }

    /**
     * Dumps the Android crash report into Chrome through the crash collector host.
     * @param type specifies the Chrome-level type of the crash (crash_reporter flags).
     * @param pfd specifies the opened file descriptor of the crash report file.
     * @param time_absolute_ms the time (according to elapsedRealtime()) when the report was
     *        collected from Android logs.
     * @return true if report is successfully dumped.
     */
    public boolean dumpCrash(final String type, ParcelFileDescriptor pfd,
            final long time_absolute_ms) {
        // detachFd hands the descriptor to the Mojo handle, so the caller must not use or close
        // pfd afterwards.
        ArcBridgeSupport bridge_support = ArcBridgeSupport.getInstance();
        final UntypedHandle handle =
                bridge_support.convertFileDescriptorToMojoHandle(pfd.detachFd());

        // On an invalid handle nothing is posted and the caller gets false.
        if (!handle.isValid()) {
            return false;
        }
        final TimeDelta uptime = new TimeDelta();
        // Converts milliseconds to microseconds, e.g. 1500 ms becomes 1,500,000 µs.
        uptime.microseconds = time_absolute_ms * 1000;
        // Host calls only happen on the Mojo thread. The null check inside covers a host that
        // disconnects between posting and running.
        bridge_support.runOnMojoThread(new Runnable() {
            @Override
            public void run() {
                synchronized (ArcCrashCollector.this) {
                    if (mHost == null) {
                        Log.w(TAG, "Ignoring " + type + " dump because host is gone.");
                        handle.close();
                    } else {
                        mHost.dumpCrash(type, handle, uptime);
                    }
                }
            }
        });
        // True only means the task was posted, not that the host received the dump.
        return true;
    }

    /**
     * Only the metadata file triggers a report; the matching .dmp is found from its name, so .dmp
     * events are ignored.
     */
    private void processNativeCrashRelatedFile(String path) {
        if (!path.endsWith(".meta"))
            return;
        final Path metadataPath = Paths.get("/data/vendor/arc_native_crash_reports/", path);
        if (!dumpNativeCrash(metadataPath)) {
            Log.e(TAG, "Failed to send native crash: " + metadataPath.toString());
        }
    }

    /**
     * Maps "<base>.meta" to "<base>.dmp" in the same directory, e.g. "123.meta" to "123.dmp". The
     * two deletes are tried independently, so a missing minidump does not keep the metadata file.
     */
    private void deleteNativeCrashReport(Path metadataPath) {
        String pathStr = metadataPath.getFileName().toString().replace(".meta", "");
        Path minidumpPath = Paths.get(metadataPath.getParent().toString(), pathStr + ".dmp");
        try {
            Files.delete(minidumpPath);
        } catch (IOException e) {
            Log.e(TAG, "Failed to delete the crash report: " + e.getMessage());
        }

        try {
            Files.delete(metadataPath);
        } catch (IOException e) {
            Log.e(TAG, "Failed to delete the crash report: " + e.getMessage());
        }
    }

    /**
     * Reads timestamp, pid and exec_name from the JSON object and skips other keys; -1 and null
     * mark values not found. Unreadable or incomplete metadata, or a minidump that cannot be
     * opened, removes the pair so it is not retried.
     */
    private boolean dumpNativeCrash(final Path metadataPath) {
        String baseName = metadataPath.getFileName().toString().replace(".meta", "");
        long timestamp = -1;
        String executable = null;
        int pid = -1;
        try (JsonReader reader =
                new JsonReader(new InputStreamReader(
                    new FileInputStream(metadataPath.toString()), "UTF-8"))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("timestamp")) {
                        timestamp = reader.nextLong();
                } else if (name.equals("pid")) {
                        pid = reader.nextInt();
                } else if (name.equals("exec_name")) {
                    executable = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            Log.e(TAG, "Failed to read metadata file: " + e.getMessage());
            deleteNativeCrashReport(metadataPath);
            return false;
        }

        if (timestamp == -1 || pid == -1 || executable == null) {
            Log.e(TAG, "Failed to read metadata file. Required values are not found.");
            deleteNativeCrashReport(metadataPath);
            return false;
        }

        Log.i(TAG, "native_crash found" + " (exec name = " + executable + ")");

        // Final copies so the Runnable below can capture them.
        final String executableFinal = executable;
        final int pidFinal = pid;
        final long timestampFinal = timestamp;
        File minidumpFile = new File(metadataPath.getParent().toString(), baseName + ".dmp");
        ParcelFileDescriptor minidumpPfd;
        try {
            minidumpPfd = ParcelFileDescriptor.open(minidumpFile,
                ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to open minidump file: " + e.getMessage());
            deleteNativeCrashReport(metadataPath);
            return false;
        }
        ArcBridgeSupport bridge_support = ArcBridgeSupport.getInstance();
        final UntypedHandle minidumpHandle =
            bridge_support.convertFileDescriptorToMojoHandle(minidumpPfd.detachFd());
        if (!minidumpHandle.isValid()) {
            Log.e(TAG, "Failed to get Mojo handle for minidump file: " + minidumpFile.getPath());
            return false;
        }

        bridge_support.runOnMojoThread(new Runnable() {
            @Override
            public void run() {
                synchronized (ArcCrashCollector.this) {
                    if (mHost == null) {
                        Log.w(TAG, "Ignoring native_crash dump because host is gone.");
                        minidumpHandle.close();
                    } else {
                        mHost.dumpNativeCrash(executableFinal, pidFinal, timestampFinal,
                            minidumpHandle);
                        // The pair is deleted only after the host call. When the host is gone the
                        // files stay on disk and the directory listing in a later onStartCommand
                        // finds them again.
                        deleteNativeCrashReport(metadataPath);
                    }
                }
            }
        });
        return true;
    }

    /**
     * The hash is recorded before the upload is posted, so concurrent starts do not send the same
     * file twice. The Mojo-thread task clears it again if the host has gone.
     */
    private boolean dumpKernelCrash(Path dmesgRamoopsFilePath) {
        Log.i(TAG, "ARCVM kernel crash found");

        File dmesgRamoopsFile = new File(dmesgRamoopsFilePath.toString());
        String dmesgRamoopsMd5Hash;
        try {
            dmesgRamoopsMd5Hash = createMd5HexDigest(dmesgRamoopsFile);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read ramoops file: " + e.getMessage());
            return false;
        }
        // Locked because mPrefs is also edited from the Mojo-thread task below.
        synchronized (this) {
            String prefsDmesgRamoopsHash = mPrefs.getString(PREF_DMESG_RAMOOPS_HASH, "");
            if (dmesgRamoopsMd5Hash.equals(prefsDmesgRamoopsHash)) {
                // The current dmesg-ramoops is already dumped. Skip it.
                return true;
            }
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(PREF_DMESG_RAMOOPS_HASH, dmesgRamoopsMd5Hash);
            editor.apply();
        }

        ParcelFileDescriptor pfd;
        try {
            pfd = ParcelFileDescriptor.open(dmesgRamoopsFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to open ramoops file: " + e.getMessage());
            return false;
        }

        ArcBridgeSupport bridgeSupport = ArcBridgeSupport.getInstance();
        final UntypedHandle ramoopsHandle =
                bridgeSupport.convertFileDescriptorToMojoHandle(pfd.detachFd());
        if (!ramoopsHandle.isValid()) {
            Log.e(TAG, "Failed to get Mojo handle for ramoops file: "
                    + dmesgRamoopsFile.getPath());
            return false;
        }

        bridgeSupport.runOnMojoThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the key means the next onStartCommand sees no matching hash and sends
                // the same ramoops file again.
                synchronized (ArcCrashCollector.this) {
                    if (mHost == null) {
                        Log.w(TAG, "Ignoring kernel crash dump because host is gone.");
                        ramoopsHandle.close();
                        // Since the kernel crash could not be uploaded, clear the hash saved in
                        // the preferences so it can be retried next time.
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.remove(PREF_DMESG_RAMOOPS_HASH);
                        editor.apply();
                    } else {
                        mHost.dumpKernelCrash(ramoopsHandle);
                    }
                }
            }
        });
        return true;
    }

    private void increaseAppCrashCounter() {
        // Pre-increment, so the histogram records 1 for the first app crash seen by this service
        // instance, 2 for the second, and so on; the count starts over when the service is
        // recreated.
        MetricsLogger.histogram(this, "arc_app_crash", ++mAppCrashCount);
    }

    /**
     * The cutoff is MAX_DUP_WTF_INTERVAL_IN_NANOS converted to milliseconds: 86,400,000,000,000 ns
     * / 1,000,000 = 86,400,000 ms. With the current time T, any stored time below T − 86,400,000
     * is dropped.
     */
    private ArrayList<Long> deserializeWtfTimestamps(String val) {
        // Deserializes timestamps, removes outdated and put them into
        // an array for easy iteration.
        ArrayList<Long> timestamps = new ArrayList();
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
        splitter.setString(val);
        long currentTime =  System.currentTimeMillis();
        while (splitter.hasNext()) {
            long item = Long.parseLong(splitter.next());
            if (item < currentTime - MAX_DUP_WTF_INTERVAL_IN_NANOS / (1000 * 1000))
                continue;
            timestamps.add(item);
        }
        return timestamps;
    }

    /**
     * Joins with commas, e.g. [100, 200] becomes "100,200", the format deserializeWtfTimestamps
     * splits.
     */
    private String serializeWtfTimestamps(ArrayList<Long> timestamps) {
        // Serializes the array of timestamps into string.
        ArrayList<String> asStrings = new ArrayList();
        for (Long timestamp : timestamps) {
            asStrings.add(Long.toString(timestamp));
        }
        return TextUtils.join(",", asStrings);
    }

    /**
     * Reads the file in 8 KiB chunks until read returns -1, feeding only the bytes actually read
     * into the digest.
     */
    private String createMd5HexDigest(File file) throws java.io.IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is treated as unreachable and rethrown
            // unchecked.
            throw new RuntimeException(e);
        }

        // Update the digest with the value of the file.
        final int kBufferSize = 8 * 1024;
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[kBufferSize];
            for (;;) {
                int ret = is.read(buffer);
                if (ret == -1)
                    break;
                md.update(buffer, 0, ret);
            }
        }

        byte[] digest = md.digest();
        // Signum 1 makes the 16 digest bytes a non-negative number. %032x pads to 32 hex digits so
        // leading zero bytes are not lost.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Receiver for DropBox add entry event.
     */
    public static class Receiver extends BroadcastReceiver {
        /**
         * Only starts the service. The dropbox polling happens in onStartCommand, which returns
         * early if the host is not ready yet.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED.equals(intent.getAction())) {
                context.startService(new Intent(context, ArcCrashCollector.class));
            } else {
                Log.e(TAG, "Unknown intent.");
            }
        }
    }
}
