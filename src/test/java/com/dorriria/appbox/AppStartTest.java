/*
 * Robolectric tests that start the app through AppHost. They check that the React context belongs
 * to MainApplication, with MainActivity current and both native modules built. They also check how
 * the host picks its JS bundle file from a hot update path saved through NativeUtils.
 */
package com.dorriria.appbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ReactContext rc;
    private MainApplication app;

    @Before
    public void start() {
        rc = AppHost.start();
        app = MainApplication.getInstance();
    }

    @Test
    public void appStartsAndItsHostBuildsBothModules() {
        assertSame(app, rc.getApplicationContext());
        assertTrue(rc.getCurrentActivity() instanceof MainActivity);
        assertNotNull(rc.getNativeModule("NativeUtils"));
        assertNotNull(rc.getNativeModule("NativeStorage"));
    }

    private String bundleFile() throws Exception {
        ReactNativeHost host = app.getReactNativeHost();
        // The method is found on the host's runtime class, and setAccessible lets it be invoked
        // even if that class is not public.
        Method m = host.getClass().getMethod("getJSBundleFile");
        m.setAccessible(true);
        return (String) m.invoke(host);
    }

    private File bundleIn(File dir) throws Exception {
        dir.mkdirs();
        File bundle = new File(dir, "index.android.bundle");
        // The assertion fails if the file already exists, so each step must create a bundle that
        // was not there before.
        assertTrue(bundle.createNewFile());
        return bundle;
    }

    @Test
    public void jsBundleFileIsTheSavedHotUpdateInsideTheFilesDirElseTheRootOneElseNull() throws Exception {
        assertNull(bundleFile());
        File root = bundleIn(app.getFilesDir());
        assertEquals(root.getPath(), bundleFile());

        // Once a path is saved, a missing bundle there gives null even though the root bundle
        // exists.
        rc.callNativeMethod("NativeUtils", "saveJsBundlePath", "v2");
        assertNull(bundleFile());
        File v2 = bundleIn(new File(app.getFilesDir(), "v2"));
        assertEquals(v2.getPath(), bundleFile());

        bundleIn(new File(app.getFilesDir().getParentFile(), "outside"));
        // This path leads out of the files dir, so its bundle is ignored and the root one is used
        // again.
        rc.callNativeMethod("NativeUtils", "saveJsBundlePath", "../outside");
        assertEquals(root.getPath(), bundleFile());
        assertTrue(root.delete());
        assertNull(bundleFile());
    }
}
