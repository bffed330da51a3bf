/*
 * Checks that ListenerProxyFactory.create gives a proxy whose calls reach the target on the
 * handler's thread in call order, and that with a null target and tag it still returns a proxy
 * whose calls do not throw and which answers equals and toString.
 */
package com.tencent.xbright.lebwebrtcsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCEngineListeners;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListenerProxyFactoryTest {
    @Test
    public void callsArriveInOrderOnTheHandlerAndANullTargetDropsThem() throws Exception {
        // The thread's name appears in each recorded line, showing where the calls ran.
        HandlerThread thread = new HandlerThread("callbacks");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        List<String> calls = new CopyOnWriteArrayList<>();
        // Counts the two calls on the real target; the call on the null-target proxy is not
        // expected here.
        CountDownLatch done = new CountDownLatch(2);
        LEBWebRTCEngineListeners.PlaybackListener target = (LEBWebRTCEngineListeners.PlaybackListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{LEBWebRTCEngineListeners.PlaybackListener.class}, (proxy, method, args) -> {
                    // For example "callbacks onRemoteResolutionChanged 640x360"; a call without
                    // arguments adds only its name.
                    calls.add(Thread.currentThread().getName() + " " + method.getName() + (args == null ? "" : " " + args[0] + "x" + args[1]));
                    done.countDown();
                    return null;
                });

        LEBWebRTCEngineListeners.PlaybackListener proxy = ListenerProxyFactory.create(LEBWebRTCEngineListeners.PlaybackListener.class, target, handler, "tag");
        proxy.onRemoteResolutionChanged(640, 360);
        proxy.onFirstFrameRendered();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Comparing whole lists checks the thread and the order together.
        assertEquals(List.of("callbacks onRemoteResolutionChanged 640x360", "callbacks onFirstFrameRendered"), calls);

        LEBWebRTCEngineListeners.PublishStatsListener dropped = ListenerProxyFactory.create(LEBWebRTCEngineListeners.PublishStatsListener.class, null, handler, null);
        assertNotNull(dropped);
        // Must not throw with no target to call.
        dropped.onStats(new LEBWebRTCEngineListeners.PublishStats());
        assertNotEquals(dropped, proxy);
        assertNotNull(dropped.toString());
        // Ends the looper once its queued messages are handled.
        thread.quitSafely();
    }
}
