/*
 * Builds the native modules this React Native package exposes: one NativeUtilsModel and one
 * NativeStorage, both created with the React application context passed in and returned in a new
 * list on each call.
 */
package com.dorriria.appbox;

import com.dorriria.appbox.storage.NativeStorage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册原生模块 NativeUtils 与 NativeStorage
 */
public class NativeUtilsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new NativeUtilsModel(reactContext));
        modules.add(new NativeStorage(reactContext));
        return modules;
    }
}
