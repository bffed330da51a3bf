/*
 * Test fixture that starts the loopback game server and backend, then the app through AppHost, and
 * opens GameCloud the way JavaScript does. stop tears down in the reverse order: the screen if one
 * was opened, then the backend, then the game server. The fixed token and game id in params are
 * the keys session() uses to find the game server's session.
 */
package com.dorriria.appbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import cloudgame.BackendServer;
import cloudgame.GameServer;

/** The app started by its launcher, with the backend and game-server stand-ins on loopback. */
final class CloudGame {
    final GameServer gameServer = new GameServer();
    final BackendServer backend = new BackendServer(gameServer);
    final ReactContext rc;
    /**
     * Null until open runs; stop only destroys it when set.
     */
    ActivityController<GameCloud> screen;

    CloudGame() throws IOException {
        gameServer.start();
        backend.start();
        rc = AppHost.start();
    }

    void stop() {
        if (screen != null) screen.pause().stop().destroy();
        backend.stop();
        gameServer.stop();
    }

    /** GameCloud's params as JavaScript hands them over. */
    JSONObject params(String baseUrl, int secs) throws Exception {
        return new JSONObject().put("CloudGameAppID", 1300).put("token", "tok-1").put("baseUrl", baseUrl)
                .put("gameId", "77").put("game_id", "g77").put("secs", secs);
    }

    /** Calls NativeUtils.startActivityFromJS as JavaScript does and runs the screen it starts. */
    GameCloud open(JSONObject params) {
        Activity launcher = rc.getCurrentActivity();
        rc.callNativeMethod("NativeUtils", "startActivityFromJS", params.toString());
        // Takes the intent the launcher recorded for startActivityFromJS and checks that it
        // targets GameCloud.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameCloud.class.getName(), intent.getComponent().getClassName());
        // setup drives the screen through create, start, postCreate, resume and visible.
        screen = Robolectric.buildActivity(GameCloud.class, intent).setup();
        return screen.get();
    }

    GameServer.Session session() {
        return gameServer.sessionOf("tok-1", "g77");
    }

    /** Runs the main looper at the pace of the real clock until done, for at most the given time. */
    static void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now - start > millis) fail("timed out waiting for " + what);
            // Advances the looper by the real time since the last pass, so delayed posts fire on
            // schedule: if 30 ms passed, messages due within those 30 ms run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // Pausing 10 ms between checks gives threads outside the main looper time to work.
            Thread.sleep(10);
        }
    }

    /** The first view under root that matches, depth first. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
        // Checks the node itself before its children, so the first match in pre-order wins; null
        // when nothing matches.
        if (type.isInstance(root) && match.test((T) root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
