package com.dorriria.appbox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.facebook.react.bridge.ReactContext;
import com.game.sdk.db.impl.UserLoginAndPackagedao;
import com.game.sdk.db.impl.UserLoginInfodao;
import com.liulishuo.filedownloader.download.DownloadLaunchRunnable;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its launcher does and hands back the host's React context, as JavaScript sees
 * it. What a device gives the app and Robolectric doesn't is set up first: the binding to
 * FileDownloader's download service and the disk's free space.
 */
final class AppHost {
    /**
     * The download service runs in this JVM, whose FileDownloader statics it shares with the app's
     * side, so one serves all tests.
     */
    private static IBinder downloadService;

    private AppHost() {
    }

    static ReactContext start() {
        // Each test is a new process for the app: its per-process account stores start empty.
        ReflectionHelpers.setStaticField(UserLoginInfodao.class, "userlogininfodao", null);
        ReflectionHelpers.setStaticField(UserLoginAndPackagedao.class, "userlogininfoandpackagedao", null);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        // Built once, then bound into each test's new application below.
        if (downloadService == null) {
            downloadService = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent)
                    .create().get().onBind(intent);
        }
        // Robolectric answers bindService for this component with the binder, instead of starting
        // a separate process.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), downloadService);
        // 100,000 blocks in total, with 50,000 free and available, so the app sees room for
        // downloads.
        ShadowStatFs.registerStats(app.getCacheDir(), 100_000, 50_000, 50_000);
        // setup runs create, start and resume, so the React host exists before its context is
        // read.
        Robolectric.buildActivity(MainActivity.class).setup();
        return app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /**
     * Whether a download still runs in FileDownloader's service. A pause reaches the app at once, while
     * the download's thread stops only at its next read.
     */
    static boolean downloadRunning() {
        // Any thread with DownloadLaunchRunnable on its stack counts, whatever that thread is
        // called.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().equals(DownloadLaunchRunnable.class.getName()));
    }

    /** Runs the main looper (where callbacks and events arrive) until done, for 10 s at most. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is measured in real time, not looper time.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what);
            }
            // Each pass advances the looper's clock by 50 ms but sleeps only 10 ms, so looper time
            // runs ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
