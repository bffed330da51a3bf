/*
 * Drives the PC remote helpers through a connected PcHost and checks two things: the events it
 * records and the state of the PcDesktop behind the session. Each test gets a fresh host from
 * connect() and releases it in close(). The two anonymous callbacks turn login-window and
 * caps-lock answers into text events. A test calls the sdk, waits for the event that starts with a
 * given label through host.event, and then asserts on that text or on desktop fields such as typed
 * text, the logged-in user and held keys.
 */
package com.tencent.tcgsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cloudgame.PcDesktop;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The remote helpers: auto login with the login script, caps lock, paste, keys, game restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PcRemoteHelperTest {
    private PcHost host;
    /**
     * Taken from host.session.pc so the tests can read what the remote machine received, not just
     * what the callbacks said.
     */
    private PcDesktop desktop;

    @Before
    public void connect() throws Exception {
        host = PcHost.connect();
        desktop = host.session.pc;
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Records the found flag, failures and timeouts as events; onSuccess records nothing, so tests
     * wait on the "window found" event instead.
     */
    private final ITcgSdk.IAutoLoginWindowStatCallback window = new ITcgSdk.IAutoLoginWindowStatCallback() {
        @Override
        public void onFailed(String msg) {
            host.add("window failed " + msg);
        }

        @Override
        public void onLoginWindowStat(boolean found) {
            host.add("window found " + found);
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onTimeout() {
            host.add("window timeout");
        }
    };

    /**
     * Same pattern as the login-window callback, with events labelled "caps lock".
     */
    private final ITcgSdk.IInputMethodCallback capsLock = new ITcgSdk.IInputMethodCallback() {
        @Override
        public void onFailed(String msg) {
            host.add("caps lock failed " + msg);
        }

        @Override
        public void onInputmethod(boolean on) {
            host.add("caps lock " + on);
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onTimeout() {
            host.add("caps lock timeout");
        }
    };

    @Test
    public void loginHelperRunsTheLoginScript() throws Exception {
        host.sdk.getLoginWindowStat(window);
        // The login window has to be showing before the helper runs; the same query after a login
        // reports false.
        assertEquals("window found true", host.event("window found"));
        // Credentials the script cannot type are refused before anything is sent.
        host.sdk.loginHelper("", "pw", host.result("empty"));
        host.sdk.loginHelper("玩家", "pw", host.result("chinese"));
        host.sdk.loginHelper("Player1", "pw\t", host.result("tab"));
        // host.result(label) produces events of the form "label ok" or "label failed: message".
        // The last three events are compared in order, so each refusal has to be reported in the
        // order its call was made.
        assertEquals(Arrays.asList("empty failed: account or password is empty.", "chinese failed: account is not valid.",
                "tab failed: password is not valid."), host.events.subList(host.events.size() - 3, host.events.size()));

        host.sdk.loginHelper("Player1", "s3cret!", host.result("login"));
        // This event comes from the host, not from the "login" result, and it names the game the
        // script ran in.
        assertEquals("auto login 0 pc-game", host.event("auto login"));
        assertEquals("Player1", desktop.accountText());
        assertEquals("s3cret!", desktop.passwordText());
        assertEquals("Player1", desktop.loggedInAs());
        // Clearing drops the earlier "window found true", so the next host.event call can only
        // match the fresh answer.
        host.clear();
        host.sdk.getLoginWindowStat(window);
        assertEquals("window found false", host.event("window found"));
    }

    @Test
    public void capsLockPasteAndKeys() throws Exception {
        // Key code 20 is pressed with no result callback; the state query that follows reports
        // caps lock as on.
        host.sdk.sendKeyboardEvent(20, true, null);
        host.sdk.getInputMethodStat(capsLock);
        assertEquals("caps lock true", host.event("caps lock"));
        host.sdk.resetRemoteCapsLock(host.result("reset"));
        // Waiting on the "reset" label matches either outcome, which only orders the reset before
        // the next query.
        host.event("reset");
        host.clear();
        host.sdk.getInputMethodStat(capsLock);
        assertEquals("caps lock false", host.event("caps lock"));

        host.sdk.pasteInputBox("", host.result("empty paste"));
        // The exact refusal text is matched, so any change to the SDK message breaks this
        // assertion.
        assertEquals("empty paste failed: content is emptys.", host.event("empty paste"));
        // The click at (640, 380) comes before the paste, and the pasted text then shows up in the
        // desktop's password field.
        host.sdk.mouseMove(640, 380);
        host.sdk.sendMouseLeft(true);
        host.sdk.sendMouseLeft(false);
        host.sdk.pasteInputBox("hunter2", host.result("paste"));
        host.event("paste ok");
        assertEquals("hunter2", desktop.passwordText());

        host.sdk.sendKeyboardEvent(17, true, null);
        // Only the second press has a result callback; after waiting on it, the test expects both
        // codes to be held.
        host.sdk.sendKeyboardEvent(18, true, host.result("alt"));
        host.event("alt");
        assertTrue(desktop.heldKeys().containsAll(Arrays.asList(17, 18)));
        host.sdk.clearRemoteKeys(host.result("clear"));
        host.event("clear");
        assertTrue(desktop.heldKeys().isEmpty());
    }

    @Test
    public void gameRestartSavesAndRelaunchesForASecondLogin() throws Exception {
        host.sdk.loginHelper("Player1", "s3cret!", null);
        host.event("auto login");
        host.clear();
        // Restart is requested right after a login and a clear, so events.get(0) is the first
        // thing the restart produced: the archive save.
        host.sdk.gameRestart(host.result("restart"));
        host.event("archive loaded");
        assertTrue(host.events.get(0).startsWith("archive saved 0 pc-game.sav"));
        assertTrue(host.events.containsAll(Arrays.asList("restart ok", "game launched pc-game for " + host.session.userId,
                "game status 0")));
        // latest returns null when no event carries the label, so this only checks that a process
        // launch was seen.
        assertTrue(host.latest("process launched") != null);
        // The game starts at its login window again.
        host.sdk.getLoginWindowStat(window);
        assertEquals("window found true", host.event("window found"));
        // A second login runs the same cached script, its title-bar click where the first one's was.
        host.sdk.loginHelper("Player2", "other", null);
        host.event("auto login");
        assertEquals("Player2", desktop.loggedInAs());
    }
}
