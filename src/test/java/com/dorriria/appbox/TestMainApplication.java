package com.dorriria.appbox;

import java.io.File;

/**
 * Robolectric boots this in place of the manifest's MainApplication (its rule for a class named
 * "Test" + the application's name): the same app, given the native library dir that a device's
 * package manager sets for every app and Robolectric leaves unset (SoLoader.init reads it).
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        // Set before super.onCreate, so the directory is already in place when SoLoader.init reads
        // it during startup.
        getApplicationInfo().nativeLibraryDir = new File(getApplicationInfo().dataDir, "lib").getPath();
        super.onCreate();
    }
}
