/*
 * Robolectric tests that run ArcCrashCollector against a FarSideHost joined through the
 * ArcBridgeSupport singleton, and check what the host receives. Each test first sets up state:
 * dropbox entries, .meta/.dmp pairs in NATIVE_DIR, a ramoops file, installed apps or system
 * properties. It then calls start(), which relies on CrashCollectorStart.deliverStarts to run
 * every requested start and wait for the pool and the Mojo thread to finish. Results are read back
 * through received(), the log, the service's shared preferences and the event log.
 */
package org.chromium.arc.crash_collector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.FileObserver;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.util.EventLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.FarSideHost;

@RunWith(RobolectricTestRunner.class)
public class ArcCrashCollectorTest {
    /**
     * The trailing slash matters: the expected log message in badNativeCrashPairsAreDeletedUnsent
     * is built as NATIVE_DIR plus a bare file name.
     */
    private static final String NATIVE_DIR = "/data/vendor/arc_native_crash_reports/";
    private static final Path RAMOOPS = Paths.get("/sys/fs/pstore/dmesg-ramoops-0");
    /**
     * 3,600,000 ms; 25 of these put entries just past a one-day window.
     */
    private static final long HOUR_MILLIS = 60 * 60 * 1000;

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final DropBoxManager mDropBox = mContext.getSystemService(DropBoxManager.class);
    /**
     * Bridge version 7 and interface version 1; the version test shows that interface version 0
     * gets no build properties and bridge version 6 is refused.
     */
    private FarSideHost mHost = new FarSideHost(7, 1);
    /**
     * Null until start() first builds the service; tests that build it themselves assign it
     * directly.
     */
    private ServiceController<ArcCrashCollector> mService;
    /**
     * Timestamp for the next dropbox entry; addEntry advances it by one each time, so entries keep
     * their insertion order and never share a time.
     */
    private long mTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        // ArcBridgeSupport is one static instance, so each test must connect its own host or it
        // would inherit the previous one.
        ArcBridgeSupport.getInstance().connect(mHost);
        // These are real paths on disk, so they are emptied here so that no pair or ramoops file
        // left by another test gets picked up.
        new File(NATIVE_DIR).mkdirs();
        for (File file : new File(NATIVE_DIR).listFiles()) {
            file.delete();
        }
        Files.deleteIfExists(RAMOOPS);
    }

    /** Creates the service on the first call; then as Android does on a new dropbox entry. */
    private void start() throws Exception {
        // Later calls reuse the same service, so what it remembers between starts (sent
        // timestamps, wtf times) carries over.
        if (mService == null) {
            mService = Robolectric.buildService(ArcCrashCollector.class).create();
        }
        // The broadcast's receiver asks for a start of the service; deliverStarts then hands that
        // start to onStartCommand.
        mContext.sendBroadcast(new Intent(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED));
        // Returns only when no start is pending and the pool and Mojo thread are idle, so
        // assertions after start() see every report.
        CrashCollectorStart.deliverStarts(mService);
    }

    private void addEntry(String tag, String text) {
        shadowOf(mDropBox).addData(tag, mTime++, text.getBytes());
    }

    /**
     * Sorting makes the result independent of arrival order; e.g. "wtf 2\n" always comes before
     * "wtf 4\n". The first reports() call reads each handle's bytes.
     */
    private List<String> received(String type) throws Exception {
        List<String> contents = new ArrayList<>();
        for (FarSideHost.Report report : mHost.reports()) {
            if (report.type.equals(type)) {
                contents.add(report.content);
            }
        }
        Collections.sort(contents);
        return contents;
    }

    /**
     * Exact match against any message captured by ShadowLog, whatever its tag or level.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("ArcCrashCollector", Context.MODE_PRIVATE);
    }

    /**
     * With a null minidump only the .meta file is written, which gives the no_minidump case.
     */
    private static void writePair(String name, String metadata, String minidump)
            throws Exception {
        if (minidump != null) {
            Files.writeString(Paths.get(NATIVE_DIR, name + ".dmp"), minidump);
        }
        Files.writeString(Paths.get(NATIVE_DIR, name + ".meta"), metadata);
    }

    /**
     * True while either half of the pair remains; false means the service deleted both.
     */
    private static boolean pairExists(String name) {
        return new File(NATIVE_DIR, name + ".meta").exists()
                || new File(NATIVE_DIR, name + ".dmp").exists();
    }

    /** Holds the Mojo thread until the latch is counted down, or ten seconds at most. */
    private static CountDownLatch holdMojoThread() {
        CountDownLatch release = new CountDownLatch(1);
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return release;
    }

    /** The buckets of the arc_app_crash histogram, in the order they were logged. */
    private static List<Integer> appCrashBuckets() throws Exception {
        // Reads the events of tag 524292 and, for each one whose data contains "arc_app_crash",
        // takes the value just after 801; e.g. data [..., 801, 3, ...] gives 3.
        List<EventLog.Event> events = new ArrayList<>();
        EventLog.readEvents(new int[] {524292}, events);
        List<Integer> buckets = new ArrayList<>();
        for (EventLog.Event event : events) {
            List<Object> data = Arrays.asList((Object[]) event.getData());
            if (data.contains("arc_app_crash")) {
                buckets.add((Integer) data.get(data.indexOf(801) + 1));
            }
        }
        return buckets;
    }

    @Test
    public void connectsToTheHostAndStarts() throws Exception {
        // Built without start(), so awaitIdle alone must cover init and setBuildProperties, which
        // the service does through the Mojo thread.
        Robolectric.buildService(ArcCrashCollector.class).create();
        ArcBridgeSupport.getInstance().awaitIdle();

        assertTrue(mHost.initAnswered);
        assertArrayEquals(new String[] {Build.DEVICE, Build.BOARD, Build.CPU_ABI,
                Build.FINGERPRINT}, mHost.buildProperties);
        // create() by itself asks for a start of the service.
        assertEquals(ArcCrashCollector.class.getName(),
                shadowOf(mContext).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void versionZeroHostGetsNoBuildPropertiesAndOldBridgeMismatches() throws Exception {
        // Interface version 0: init is answered, but setBuildProperties is expected not to be
        // called.
        FarSideHost versionZero = new FarSideHost(7, 0);
        ArcBridgeSupport.getInstance().connect(versionZero);
        Robolectric.buildService(ArcCrashCollector.class).create();
        ArcBridgeSupport.getInstance().awaitIdle();
        assertTrue(versionZero.initAnswered);
        assertNull(versionZero.buildProperties);

        // ArcBridgeSupport reports a mismatch when the far side's bridge version is below the
        // requested one, so 6 fails where 7 succeeds.
        FarSideHost oldBridge = new FarSideHost(6, 1);
        ArcBridgeSupport.getInstance().connect(oldBridge);
        Robolectric.buildService(ArcCrashCollector.class).create();
        ArcBridgeSupport.getInstance().awaitIdle();
        assertFalse(oldBridge.initAnswered);
        assertTrue(logged("Bridge version mismatch: 6"));
    }

    @Test
    public void dropboxBroadcastStartsTheServiceAndOtherIntentsAreLogged() {
        mContext.sendBroadcast(new Intent(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED));
        // Delivers the broadcast queued on the main looper so its receiver runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ArcCrashCollector.class.getName(),
                shadowOf(mContext).getNextStartedService().getComponent().getClassName());

        // A receiver called directly with any other action starts nothing and only logs.
        new ArcCrashCollector.Receiver().onReceive(mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(mContext).getNextStartedService());
        assertTrue(logged("Unknown intent."));
    }

    @Test
    public void startBeforeTheHostIsReadyLeavesEntriesForLater() throws Exception {
        // With the Mojo thread held, onBridgeReady has not run when startCommand arrives, so the
        // service finds no host. The entry is expected to stay in the dropbox and be sent once the
        // host is ready.
        CountDownLatch bridgeBusy = holdMojoThread();
        addEntry("system_app_crash", "Process: com.android.settings\n");
        mService = Robolectric.buildService(ArcCrashCollector.class).create();
        mService.startCommand(0, 1);
        assertTrue(logged("Host not ready yet."));

        bridgeBusy.countDown();
        CrashCollectorStart.deliverStarts(mService);
        assertEquals(List.of("Process: com.android.settings\n"), received("system_app_crash"));
    }

    @Test
    public void appCrashSendsOnlyItsHeaderWithNdkExecution() throws Exception {
        // The device's supported ABIs are left as they are here; an armeabi-v7a app is expected to
        // get "NDK-Execution: native".
        CrashCollectorStart.installApp("com.example.app", "armeabi-v7a");
        addEntry("data_app_crash", "Process: com.example.app\nFlags: 0x1\n\n"
                + "java.lang.RuntimeException: secret\n\tat com.example.app.Main.run(Main.java:1)\n");
        start();

        // The header up to the blank line is kept, NDK-Execution is inserted after Process, and
        // the stack trace is replaced by RedactedException.STACK_TRACE.
        assertEquals(List.of("Process: com.example.app\nNDK-Execution: native\nFlags: 0x1\n\n"
                + RedactedException.STACK_TRACE + "\n"), received("data_app_crash"));
        assertEquals(List.of(1), appCrashBuckets());
    }

    @Test
    public void ndkExecutionNamesTheBridgeOrNothingAndAnrsKeepTheEmptyLine() throws Exception {
        // With x86 listed first and a native bridge set, the armeabi-v7a app is expected to name
        // the bridge library and the x86_64 app "native". The app with a null ABI and the
        // uninstalled one get no NDK line. Each report keeps its header and the blank line, but
        // not the body.
        ShadowBuild.setSupportedAbis(new String[] {"x86", "armeabi-v7a"});
        SystemProperties.set("ro.dalvik.vm.native.bridge", "libndk_translation.so");
        CrashCollectorStart.installApp("com.example.arm", "armeabi-v7a");
        CrashCollectorStart.installApp("com.example.x86", "x86_64");
        CrashCollectorStart.installApp("com.example.java", null);
        addEntry("data_app_anr", "Process: com.example.arm\n\nbody\n");
        addEntry("data_app_anr", "Process: com.example.x86\n\nbody\n");
        addEntry("data_app_native_crash", "Process: com.example.java\n\nbody\n");
        addEntry("data_app_native_crash", "Process: com.example.unknown\n\nbody\n");
        start();

        assertEquals(List.of("Process: com.example.arm\nNDK-Execution: libndk_translation.so\n\n",
                "Process: com.example.x86\nNDK-Execution: native\n\n"), received("data_app_anr"));
        assertEquals(List.of("Process: com.example.java\n\n", "Process: com.example.unknown\n\n"),
                received("data_app_native_crash"));
        // One histogram value per entry, in the order the entries were added.
        assertEquals(List.of(1, 2, 3, 4), appCrashBuckets());
    }

    @Test
    public void systemCrashIsSentWhole() throws Exception {
        // System server crashes are expected to be forwarded unchanged, stack trace included.
        String report = "Process: system_server\n\njava.lang.NullPointerException\n"
                + "\tat com.android.server.Example.run(Example.java:1)\n";
        addEntry("system_server_crash", report);
        start();

        assertEquals(List.of(report), received("system_server_crash"));
    }

    @Test
    public void watchdogTakesItsDataFileAndMigrationStatusLeads() throws Exception {
        // The migration status becomes the first header line. The Data File line, the inline trace
        // and End Data File are replaced by the file's contents.
        SystemProperties.set("arc.abi.migrationstatus", "done");
        Path dataFile = Files.createTempFile("traces", ".txt");
        Files.writeString(dataFile, "full trace 1\nfull trace 2\n");
        addEntry("system_server_watchdog", "Process: system_server\nData File: " + dataFile
                + "\ninline trace\nEnd Data File\nSubject: Blocked\n");
        start();

        assertEquals(List.of("Abi-Migration-Status: done\nProcess: system_server\n"
                + "full trace 1\nfull trace 2\nSubject: Blocked\n"),
                received("system_server_watchdog"));
    }

    @Test
    public void atMostEightWtfsAreSent() throws Exception {
        // i = 0..8 gives five server wtfs (0, 2, 4, 6, 8) and four app wtfs (1, 3, 5, 7). The cap
        // of eight covers both tags together, so only wtf 8, the ninth by time, is dropped.
        for (int i = 0; i < 9; i++) {
            addEntry(i % 2 == 0 ? "system_server_wtf" : "system_app_wtf", "wtf " + i + "\n");
        }
        start();

        assertEquals(List.of("wtf 0\n", "wtf 2\n", "wtf 4\n", "wtf 6\n"),
                received("system_server_wtf"));
        assertEquals(List.of("wtf 1\n", "wtf 3\n", "wtf 5\n", "wtf 7\n"),
                received("system_app_wtf"));
        assertTrue(logged(
                "Ignoring system_server_wtf dump because we have exceeded the rate limit."));
    }

    @Test
    public void wtfTimesCountAcrossStartsForOneDay() throws Exception {
        // The first eight entries are 25 hours old and all are sent. The next eight are current
        // and also sent, since the old ones are outside the day. The ninth within the day is
        // refused, giving 16.
        mTime = System.currentTimeMillis() - 25 * HOUR_MILLIS;
        for (int i = 0; i < 8; i++) {
            addEntry("system_app_wtf", "old\n");
        }
        start();
        mTime = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            addEntry("system_app_wtf", "new\n");
        }
        start();
        addEntry("system_app_wtf", "one too many\n");
        start();

        assertEquals(16, received("system_app_wtf").size());
        assertFalse(received("system_app_wtf").contains("one too many\n"));
    }

    @Test
    public void entriesAreSentOnceAndOtherTagsAreClosedUnsent() throws Exception {
        // Timestamps are set explicitly and out of insertion order. SYSTEM_BOOT is not forwarded,
        // the second start resends nothing, and the stored timestamp is the newest entry's.
        shadowOf(mDropBox).addData("system_app_anr", mTime + 2, "anr\n".getBytes());
        shadowOf(mDropBox).addData("SYSTEM_BOOT", mTime + 1, "boot\n".getBytes());
        shadowOf(mDropBox).addData("system_app_crash", mTime, "crash\n".getBytes());
        start();
        start();

        assertEquals(2, mHost.reports().size());
        assertEquals(List.of("anr\n"), received("system_app_anr"));
        assertEquals(List.of("crash\n"), received("system_app_crash"));
        assertEquals(mTime + 2, prefs().getLong("timestamp", 0));
    }

    @Test
    public void nativeCrashPairIsSentAndDeleted() throws Exception {
        // Report fields come from the metadata and content from the minidump; the extra key is
        // ignored, and both files are deleted after sending.
        writePair("crash1", "{\"timestamp\": 1700000000, \"pid\": 321, "
                + "\"exec_name\": \"/system/bin/surfaceflinger\", \"extra\": [1, 2]}", "minidump");
        start();

        FarSideHost.Report report = mHost.reports().get(0);
        assertEquals("native_crash", report.type);
        assertEquals("/system/bin/surfaceflinger", report.execName);
        assertEquals(321, report.pid);
        assertEquals(1700000000, report.timestamp);
        assertEquals("minidump", report.content);
        assertFalse(pairExists("crash1"));
    }

    @Test
    public void observerSendsAPairWhenItsMetadataIsClosed() throws Exception {
        // start() runs first so that the observer field exists; it is private and is read by
        // reflection.
        start();
        writePair("crash2", "{\"timestamp\": 1, \"pid\": 2, \"exec_name\": \"app\"}", "dump");
        FileObserver observer = ReflectionHelpers.getField(mService.get(),
                "mNativeCrashReportObserver");
        // A closed .dmp alone sends nothing, because the pair is sent only when its .meta closes.
        observer.onEvent(FileObserver.CLOSE_WRITE, "crash2.dmp");
        ArcBridgeSupport.getInstance().awaitIdle();
        assertTrue(mHost.reports().isEmpty());

        observer.onEvent(FileObserver.CLOSE_WRITE, "crash2.meta");
        ArcBridgeSupport.getInstance().awaitIdle();
        assertEquals(List.of("dump"), received("native_crash"));
        assertFalse(pairExists("crash2"));
    }

    @Test
    public void badNativeCrashPairsAreDeletedUnsent() throws Exception {
        // Truncated JSON, missing pid and a missing minidump: each pair is expected to be deleted
        // without anything reaching the host.
        writePair("unreadable", "{\"timestamp\": ", "dump");
        writePair("incomplete", "{\"timestamp\": 1, \"exec_name\": \"app\"}", "dump");
        writePair("no_minidump", "{\"timestamp\": 1, \"pid\": 2, \"exec_name\": \"app\"}", null);
        start();

        assertTrue(mHost.reports().isEmpty());
        assertFalse(pairExists("unreadable"));
        assertFalse(pairExists("incomplete"));
        assertFalse(pairExists("no_minidump"));
        assertTrue(logged("Failed to read metadata file. Required values are not found."));
        assertTrue(logged("Failed to send native crash: " + NATIVE_DIR + "no_minidump.meta"));
    }

    @Test
    public void ramoopsIsSentOncePerContent() throws Exception {
        // The same ramoops content on a second start is not resent; new content is sent again.
        Files.writeString(RAMOOPS, "panic 1\n");
        start();
        start();
        assertEquals(List.of("panic 1\n"), received("kernel_crash"));

        Files.writeString(RAMOOPS, "panic 2\n");
        start();
        assertEquals(List.of("panic 1\n", "panic 2\n"), received("kernel_crash"));
    }

    @Test
    public void afterTheHostIsGoneNativeAndKernelCrashesWaitForTheNext() throws Exception {
        // Work for start 10 is held behind the Mojo thread while the host disconnects, so it and
        // start 11 find the host gone. Dropbox entries are logged as ignored, while the native
        // pair and ramoops are kept, with no hash stored.
        start();
        addEntry("system_app_crash", "crash\n");
        writePair("crash3", "{\"timestamp\": 1, \"pid\": 2, \"exec_name\": \"app\"}", "dump");
        Files.writeString(RAMOOPS, "panic\n");
        CountDownLatch bridgeBusy = holdMojoThread();
        mService.startCommand(0, 10);
        mHost.disconnect();
        bridgeBusy.countDown();
        mService.startCommand(0, 11);
        CrashCollectorStart.deliverStarts(mService);

        assertTrue(mHost.reports().isEmpty());
        assertTrue(logged("Mojo connection error."));
        assertTrue(logged("Ignoring system_app_crash dump because host is gone."));
        assertTrue(pairExists("crash3"));
        assertFalse(prefs().contains("dmesg_ramoops_hash"));

        // The host announces the instance again on the Mojo thread, as a reconnect would; the kept
        // pair and ramoops then go out and the pair is deleted.
        ArcBridgeSupport.getInstance().runOnMojoThread(
                () -> mHost.onCrashCollectorInstanceReady(mService.get()));
        CrashCollectorStart.deliverStarts(mService);
        assertEquals(List.of("dump"), received("native_crash"));
        assertEquals(List.of("panic\n"), received("kernel_crash"));
        assertFalse(pairExists("crash3"));
    }

    @Test
    public void dumpCrashHandsTheDescriptorToTheHost() throws Exception {
        start();
        // The writer end is closed before dumpCrash, so the host's read of the pipe ends.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
            out.write("report".getBytes());
        }
        assertTrue(mService.get().dumpCrash("some_crash", pipe[0], 1500));
        ArcBridgeSupport.getInstance().awaitIdle();

        FarSideHost.Report report = mHost.reports().get(0);
        assertEquals("some_crash", report.type);
        // 1500 ms becomes 1,500,000 µs in the TimeDelta.
        assertEquals(1500000, report.uptimeMicros);
        assertEquals("report", report.content);
        // A descriptor made with new FileDescriptor() holds no open file, and dumpCrash is
        // expected to return false for it.
        assertFalse(mService.get().dumpCrash("some_crash",
                new ParcelFileDescriptor(new FileDescriptor()), 1500));
    }
}
