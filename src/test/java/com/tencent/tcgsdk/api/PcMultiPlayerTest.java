/*
 * Checks seat handling in a multiplayer session. Before each test a host connects, its own user id
 * is read from the server session, and a seat listener is registered that turns each seat callback
 * into an event line. The tests then drive seat sync, a guest joining through the desktop,
 * applications and changes, and read the resulting lines through host.event. Seat lists print as
 * four player slots, empty where no one sits, followed by a viewer list.
 */
package com.tencent.tcgsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.tencent.tcgsdk.api.multiplayer.IApplyResult;
import com.tencent.tcgsdk.api.multiplayer.IChangeResult;
import com.tencent.tcgsdk.api.multiplayer.IMultiPlayer;
import com.tencent.tcgsdk.api.multiplayer.ISeatListener;
import com.tencent.tcgsdk.api.multiplayer.Role;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Seats of a multiplayer session: sync, a guest's application, the host's change. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PcMultiPlayerTest {
    private PcHost host;
    private IMultiPlayer seats;
    private String me;

    @Before
    public void connect() throws Exception {
        host = PcHost.connect();
        me = host.session.userId;
        // Fetched once here; the test checks that later calls return the same object.
        seats = host.sdk.supportMultiPlayer();
        seats.registerSeatChangeListener(new ISeatListener() {
            @Override
            public void onRoleApplied(String userId, Role role, int seatIndex) {
                host.add("applied " + userId + " " + role + " " + seatIndex);
            }

            @Override
            public void onSeatChanged(String id, List<String> players, List<String> viewers) {
                host.add("seats of " + id + ": players " + players + " viewers " + viewers);
            }
        });
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void guestAppliesAndTheHostSeatsIt() throws Exception {
        assertSame(seats, host.sdk.supportMultiPlayer());
        seats.syncSeatInfo();
        // The host sits in slot 0 of four, the other slots are empty, and there are no viewers.
        assertEquals("seats of " + me + ": players [" + me + ", , , ] viewers []", host.event("seats"));
        // Cleared so the next seats line read is the one the join causes.
        host.clear();
        host.session.pc.join("guest-1");
        // A guest who joins starts as a viewer.
        assertEquals("seats of " + me + ": players [" + me + ", , , ] viewers [guest-1]", host.event("seats"));
        seats.apply("guest-1", Role.PLAYER, 2, code -> host.add("apply status " + code));
        // The listener hears the application with the role printed in lower case and the seat
        // index.
        assertEquals("applied guest-1 player 2", host.event("applied"));
        assertEquals("apply status " + IApplyResult.STATUS_SUCCESS, host.event("apply status"));
        host.clear();
        // The change seats the guest in slot 2, and the seat list then no longer shows it as a
        // viewer.
        seats.change("guest-1", Role.PLAYER, 2, code -> host.add("change status " + code));
        assertEquals("change status " + IChangeResult.STATUS_SUCCESS, host.event("change status"));
        assertEquals("seats of " + me + ": players [" + me + ", , guest-1, ] viewers []", host.event("seats"));
        host.clear();
        // The host moving to viewer frees slot 0; the test waits for result code 0 before reading
        // the seats.
        seats.change(me, Role.VIEWER, 0, code -> host.add("host leaves " + code));
        host.event("host leaves 0");
        assertEquals("seats of " + me + ": players [, , guest-1, ] viewers [" + me + "]", host.event("seats"));
    }

    @Test
    public void refusedSeatChanges() throws Exception {
        host.session.pc.join("guest-1");
        // Four refused requests are sent together, and each result is awaited by its own prefix.
        seats.change("nobody", Role.PLAYER, 1, code -> host.add("unknown user " + code));
        // Index 4 is past the last of the four slots, 0 to 3.
        seats.change("guest-1", Role.PLAYER, 4, code -> host.add("bad seat " + code));
        // Slot 0 belongs to the host.
        seats.change("guest-1", Role.PLAYER, 0, code -> host.add("taken seat " + code));
        seats.apply("guest-1", Role.PLAYER, -1, code -> host.add("bad apply " + code));
        assertEquals("unknown user " + IChangeResult.STATUS_NO_SUCH_USER, host.event("unknown user"));
        assertEquals("bad seat " + IChangeResult.STATUS_INVALID_SEAT_INDEX, host.event("bad seat"));
        assertEquals("taken seat " + IChangeResult.STATUS_ASSIGN_SEAT_FAILED, host.event("taken seat"));
        assertEquals("bad apply " + IApplyResult.STATUS_INVALID_SEAT_INDEX, host.event("bad apply"));
        // A refused application never reaches the seat listener.
        assertEquals(null, host.latest("applied"));
    }
}
