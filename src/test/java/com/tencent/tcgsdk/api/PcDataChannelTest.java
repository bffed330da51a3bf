/*
 * Tests user data channels over a PcHost whose game server echoes what it receives. Each test
 * connects a fresh host in @Before and closes it in @After. status(port) turns connect outcomes
 * into events named after the port, which host.event then waits for by prefix. One test covers the
 * echo, the size limit, a double close and reuse of a port; the other covers refused ports and the
 * limit on channel count.
 */
package com.tencent.tcgsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.tcgsdk.api.datachannel.IStatusChangeListener;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** User data channels on ports: connect, listen, send, close, with the game server echoing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PcDataChannelTest {
    private PcHost host;

    @Before
    public void connect() throws Exception {
        host = PcHost.connect();
    }

    @After
    public void close() {
        host.close();
    }

    private IStatusChangeListener status(int port) {
        return new IStatusChangeListener() {
            @Override
            public void onSuccess() {
                host.add(port + " connected");
            }

            @Override
            public void onFailed(String reason) {
                host.add(port + " failed: " + reason);
            }

            @Override
            public void onTimeout() {
                host.add(port + " timeout");
            }
        };
    }

    @Test
    public void portEchoesWhatWasSent() throws Exception {
        host.sdk.connect(6000, status(6000));
        host.event("6000 connected");
        host.sdk.listen(6000, buffer -> {
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            host.add("6000 got " + new String(bytes, StandardCharsets.UTF_8));
        });
        // send returns 0 when the bytes go out; the listener then receives the echo.
        assertEquals(0, host.sdk.send(6000, "ping".getBytes(StandardCharsets.UTF_8)));
        assertEquals("6000 got ping", host.event("6000 got"));
        // Over 1200 bytes is refused.
        assertEquals(-1, host.sdk.send(6000, new byte[1201]));
        // The first close finds the channel and returns true; the second finds none and returns
        // false.
        assertTrue(host.sdk.close(6000));
        assertFalse(host.sdk.close(6000));
        // The label is free again.
        host.clear();
        // Clearing earlier events keeps this wait from matching the first 6000 connected.
        host.sdk.connect(6000, status(6000));
        host.event("6000 connected");
    }

    @Test
    public void refusedPorts() throws Exception {
        host.sdk.connect(0, status(0));
        // The prefix "0 " matches whichever outcome port 0 reports, so the assertion checks the
        // failure text itself.
        assertEquals("0 failed: create data channel failed:-1", host.event("0 "));
        // The first 7001 connect is not awaited; the second, on a port already in use, is refused
        // with its own message.
        host.sdk.connect(7001, status(7001));
        host.sdk.connect(7001, status(7001));
        assertEquals("7001 failed: create DataChannel failed.", host.event("7001 failed"));
        host.sdk.connect(7002, status(7002));
        host.event("7002 connected");
        // At most three channels; the refused port 0 does not count.
        host.sdk.connect(7003, status(7003));
        host.event("7003 connected");
        // 7001, 7002 and 7003 fill the three channels, so 7004 is refused.
        host.sdk.connect(7004, status(7004));
        assertEquals("7004 failed: Max DataChannel count is limited to 3, now is 3", host.event("7004"));
    }
}
