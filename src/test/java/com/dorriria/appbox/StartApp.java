/*
 * Runs one scripted pass over the app and prints as it goes: each step heading starts with "* ",
 * and each result, callback answer or file path gets an indented arrow. Native graphics mode lets
 * drawing the decor view produce real pixels for the PNGs. The steps depend on order: download
 * tasks are set up before they are listed, and the countdown and ping labels are awaited before
 * the first screenshot. The drawer is opened before the second one. CloudGame is stopped in
 * finally, so a failed wait still shuts everything down.
 */
package com.dorriria.appbox;

import static com.dorriria.appbox.CloudGame.find;
import static com.dorriria.appbox.CloudGame.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.lxj.xpopup.impl.LoadingPopupView;

import gdut.bsx.view.FloatDragLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start (README): boots MainApplication, launches MainActivity, calls the native modules
 * as the JavaScript would, opens GameCloud against the backend and game-server stand-ins on
 * loopback, prints each step and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Prints every argument a native method passes back, for calls whose answer comes through a
     * callback.
     */
    private final Callback print = args -> System.out.println("    -> " + Arrays.toString(args));

    private static void step(String text) {
        System.out.println("* " + text);
    }

    /**
     * Draws the window's whole decor view, so the caller must wait until it has been laid out:
     * Bitmap.createBitmap rejects a width or height of 0.
     */
    private static void screenshot(GameCloud screen, String path) throws Exception {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(path);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    -> " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x"
                + bitmap.getHeight() + ")");
    }

    @Test
    public void start() throws Exception {
        step("boot " + RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + ", launch MainActivity, backend and game server on loopback");
        CloudGame app = new CloudGame();
        try {
            // Printed to show which activity is in front after boot, and where the backend
            // listens.
            System.out.println("    -> current activity " + app.rc.getCurrentActivity().getClass().getName()
                    + ", backend " + app.backend.baseUrl());

            step("NativeStorage.saveLoginInfo({username: alice, ...}), then getClipboard after setClipboard");
            app.rc.callNativeMethod("NativeStorage", "saveLoginInfo",
                    JavaOnlyMap.of("username", "alice", "password", "pw", "postfix", "/api"));
            app.rc.callNativeMethod("NativeStorage", "setClipboard", JavaOnlyMap.of("text", "hello"));
            System.out.println("    -> " + app.rc.callNativeMethod("NativeStorage", "getClipboard"));
            step("NativeStorage.getMetaInfo");
            app.rc.callNativeMethod("NativeStorage", "getMetaInfo", print);
            step("NativeStorage.CheckApkIsInstall(com.example.game)");
            app.rc.callNativeMethod("NativeStorage", "CheckApkIsInstall", "com.example.game", print);
            step("NativeUtils.InitDownloadTask, getApkDownloadPath, getAllTaskList");
            app.rc.callNativeMethod("NativeUtils", "InitDownloadTask");
            app.rc.callNativeMethod("NativeUtils", "getApkDownloadPath", print);
            app.rc.callNativeMethod("NativeUtils", "getAllTaskList", print);

            // Turned into text only for the step heading; open gets a freshly built object.
            String params = app.params(app.backend.baseUrl(), 600).toString();
            step("NativeUtils.startActivityFromJS(" + params + ")");
            GameCloud screen = app.open(app.params(app.backend.baseUrl(), 600));
            View content = screen.findViewById(android.R.id.content);
            // Found by type, since only the loading popup is expected right after opening.
            LoadingPopupView loading = find(content, LoadingPopupView.class, v -> true);
            System.out.println("    -> " + screen.getClass().getSimpleName() + " with a loading popup: "
                    + loading.isShow());

            step("wait for the backend's server session, the connection and the first frame");
            // The countdown label appears once the screen is connected, so waiting on it also
            // waits for the session.
            waitFor("the connection", 15_000, () -> find(content, TextView.class,
                    v -> v.getText().toString().matches("\\d+:\\d\\d")) != null);
            System.out.println("    -> game server session " + app.session().token + " connected: "
                    + app.session().isConnected());
            // The loading popup closes on the first frame.
            waitFor("the first frame", 15_000, () -> !loading.isShow());
            System.out.println("    -> first frame drawn, loading popup closed");
            waitFor("the ping", 15_000, () -> find(content, TextView.class,
                    v -> v.getText().toString().matches("\\d+ms")) != null);
            // Both labels are looked up again here, so the printed values are the ones current at
            // this instant.
            System.out.println("    -> countdown " + find(content, TextView.class,
                    v -> v.getText().toString().matches("\\d+:\\d\\d")).getText() + ", delay "
                    + find(content, TextView.class, v -> v.getText().toString().matches("\\d+ms")).getText());

            step("screenshot");
            screenshot(screen, "target/gamecloud.png");
            step("open the drawer with the float handle, screenshot");
            // Clicking the float handle opens the drawer; its time line is awaited so the
            // screenshot shows filled text.
            find(content, FloatDragLayout.class, v -> true).performClick();
            waitFor("the drawer's time", 5_000, () -> ((TextView) screen.findViewById(R.id.drawer_timeOut))
                    .getText().toString().matches("剩余体验时间：\\d+:\\d\\d"));
            // Looked up through the screen, since the drawer's views sit in its window.
            System.out.println("    -> " + ((TextView) screen.findViewById(R.id.drawer_timeOut)).getText());
            screenshot(screen, "target/gamecloud-drawer.png");
        } finally {
            app.stop();
        }
    }
}
