/*
 * Stand-in for React Native's ReactNativeHost: the host that would run the JavaScript bundle.
 * It builds the ReactInstanceManager from the app's packages and bundle settings.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            // getUseDeveloperSupport is never consulted here, unlike React Native.
            reactInstanceManager = new ReactInstanceManager(application, getPackages(),
                    getJSBundleFile(), getJSMainModuleName());
        }
        return reactInstanceManager;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSBundleFile() {
        return null;
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }
}
