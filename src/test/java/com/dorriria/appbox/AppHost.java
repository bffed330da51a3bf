package com.dorriria.appbox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.ReactContext;
import com.game.sdk.db.impl.UserLoginAndPackagedao;
import com.game.sdk.db.impl.UserLoginInfodao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does and hands back the host's React context, as JavaScript sees it. */
final class AppHost {
    private AppHost() {
    }

    static ReactContext start() {
        // Each test is a new process for the app: its per-process account stores start empty.
        ReflectionHelpers.setStaticField(UserLoginInfodao.class, "userlogininfodao", null);
        ReflectionHelpers.setStaticField(UserLoginAndPackagedao.class, "userlogininfoandpackagedao", null);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        return app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /** Runs the main looper (where callbacks and events arrive) until done, for 10 s at most. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
