/*
 * The start: runs the service under Robolectric's runner, playing Android's part and no more. It
 * creates the service (which connects to the far side of the bridge by itself), puts each file of
 * the input folder into the dropbox, its tag the file name up to the first dot, in name order,
 * broadcasts DROPBOX_ENTRY_ADDED, hands each start that was asked for to onStartCommand, waits
 * until the streams end and prints what the host received. The input folder is samples/ unless
 * the property "input" names another. It is not part of the test run; see README.md.
 */
package org.chromium.arc.crash_collector;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.DropBoxManager;
import android.os.Looper;
import android.os.SystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ThreadPoolExecutor;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import standin.FarSideHost;

@RunWith(RobolectricTestRunner.class)
public class CrashCollectorStart {
    @Test
    public void start() throws Exception {
        FarSideHost host = new FarSideHost(/*bridgeVersion*/ 7, /*version*/ 1);
        ArcBridgeSupport.getInstance().connect(host);
        new File("/data/vendor/arc_native_crash_reports/").mkdirs();
        ServiceController<ArcCrashCollector> service =
                Robolectric.buildService(ArcCrashCollector.class).create();

        // Android's state that the entries may call on: installed apps with their primary ABI
        // (-Dapps=package:abi,...), the device's ABIs (-Dabis=...) and the properties it reads.
        for (String app : System.getProperty("apps", "com.example.app:armeabi-v7a").split(",")) {
            String[] nameAndAbi = app.split(":");
            installApp(nameAndAbi[0], nameAndAbi.length > 1 ? nameAndAbi[1] : null);
        }
        if (System.getProperty("abis") != null) {
            ShadowBuild.setSupportedAbis(System.getProperty("abis").split(","));
        }
        for (String key : new String[] {"ro.dalvik.vm.native.bridge", "arc.abi.migrationstatus"}) {
            if (System.getProperty(key) != null) {
                SystemProperties.set(key, System.getProperty(key));
            }
        }

        Context context = RuntimeEnvironment.getApplication();
        DropBoxManager dropBox = context.getSystemService(DropBoxManager.class);
        File[] files = new File(System.getProperty("input", "samples")).listFiles();
        Arrays.sort(files);
        long time = System.currentTimeMillis() - files.length;
        for (File file : files) {
            shadowOf(dropBox).addData(file.getName().split("\\.")[0], time++,
                    Files.readAllBytes(file.toPath()));
        }
        context.sendBroadcast(new Intent(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED));
        deliverStarts(service);

        for (FarSideHost.Report report : host.reports()) {
            System.out.println(report + "\n");
        }
    }

    static void installApp(String packageName, String primaryCpuAbi) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.primaryCpuAbi = primaryCpuAbi;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Hands each start that was asked for to onStartCommand, until none is left and the service's
     * streams and the Mojo thread have finished their work.
     */
    static void deliverStarts(ServiceController<ArcCrashCollector> service) throws Exception {
        ThreadPoolExecutor pool = ReflectionHelpers.getField(service.get(), "mPool");
        int startId = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Every task handed to the pool before has ended once all its threads are in ours.
            CyclicBarrier barrier = new CyclicBarrier(pool.getCorePoolSize() + 1);
            for (int i = 0; i < pool.getCorePoolSize(); i++) {
                pool.execute(() -> {
                    try {
                        barrier.await();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            }
            barrier.await();
            ArcBridgeSupport.getInstance().awaitIdle();
            if (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() == null) {
                return;
            }
            service.startCommand(0, ++startId);
        }
    }
}
