/*
 * Thin wrapper over the application's default SharedPreferences that stores int, String and
 * boolean values, one key per call, and reads them back with a caller-supplied default.
 */
package com.tencent.tcgsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefManager {
    private final SharedPreferences mPref;
    public PrefManager(Context context)
    {
        // The application context is used, so the manager does not keep the passed-in context
        // alive.
        mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public void put(String key, int value) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putInt(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, without
        // reporting failure.
        edit.apply();
    }

    public void put(String key, String value) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public void put(String key, boolean value) {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    /**
     * shared preferences中如果没有该key，则返回默认值value.
     *
     * @param value is the default value returned when no mapping exists.
     */
    public String get(String key, String value) {
        return mPref.getString(key, value);
    }

    /**
     * shared preferences中如果没有该key，则返回默认值value.
     *
     * @param value is the default value returned when no mapping exists.
     */
    public boolean get(String key, boolean value) {
        return mPref.getBoolean(key, value);
    }

    public int get(String key, int value) {
        // Returns the default when the key is missing. A key stored with a different type makes
        // SharedPreferences throw ClassCastException.
        return mPref.getInt(key, value);
    }
}
