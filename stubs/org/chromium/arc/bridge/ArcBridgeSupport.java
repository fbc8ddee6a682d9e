// Stand-in for the bridge library: one instance with one Mojo thread, that answers a request for
// the bridge with the far side connected to it (see standin.FarSideHost), wraps hosts in proxies
// that post each call to the Mojo thread, and turns descriptors into handles.
package org.chromium.arc.bridge;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.mojo.system.UntypedHandle;

import standin.FarSideHost;

public class ArcBridgeSupport {
    public interface ProxyCallback<T> {
        void call(T proxy, int version);
    }

    private static final ArcBridgeSupport sInstance = new ArcBridgeSupport();

    private final ExecutorService mMojoThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Mojo");
        thread.setDaemon(true);
        return thread;
    });

    /** Tasks posted and not yet ended; one that posts another ends after posting it. */
    private final AtomicInteger mPending = new AtomicInteger();

    private FarSideHost mFarSide;

    public static ArcBridgeSupport getInstance() {
        return sInstance;
    }

    /** Puts the far side of the bridge in place; the start or a test does this. */
    public void connect(FarSideHost farSide) {
        mFarSide = farSide;
    }

    public void requestArcBridgeProxyAsync(Context context, ArcService service, int version) {
        runOnMojoThread(() -> {
            if (mFarSide.bridgeVersion < version) {
                service.onBridgeVersionMismatch(mFarSide.bridgeVersion);
            } else {
                service.onBridgeReady(mFarSide);
            }
        });
    }

    /**
     * Hands the callback a proxy of host that posts every call to the Mojo thread, with the
     * version of the far side's interface. The owner is not used here.
     */
    public static <T> void buildThreadSafeProxy(T host, Class<T> manager, Object owner,
            ProxyCallback<T> callback) {
        T proxy = manager.cast(Proxy.newProxyInstance(manager.getClassLoader(),
                new Class<?>[] {manager}, (self, method, args) -> {
                    sInstance.runOnMojoThread(() -> {
                        try {
                            method.invoke(host, args);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw new RuntimeException(e);
                        }
                    });
                    return null;
                }));
        callback.call(proxy, sInstance.mFarSide.version);
    }

    public UntypedHandle convertFileDescriptorToMojoHandle(int fd) {
        return new UntypedHandle(fd);
    }

    public void runOnMojoThread(Runnable task) {
        mPending.incrementAndGet();
        mMojoThread.execute(() -> {
            try {
                task.run();
            } finally {
                mPending.decrementAndGet();
            }
        });
    }

    /** Waits until the Mojo thread has run every task posted to it; for whoever drives it. */
    public void awaitIdle() throws InterruptedException {
        while (mPending.get() > 0) {
            Thread.sleep(10);
        }
    }
}
