/*
 * Logs the battery level each time Android reports a battery change, from register until
 * unRegister is called on the same context.
 */
package com.dorriria.appbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

/**
 * 电量变化监听
 */
public class BatteryBroadcastReceiver extends BroadcastReceiver implements ReceiverManager.IReceiver {
    private static final String TAG = "HDYY";

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is logged when the intent carries no level extra.
        Log.i(TAG, "battery level " + intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
    }

    @Override
    public void register(Context context) {
        // ACTION_BATTERY_CHANGED is sticky, so the current state is delivered right after
        // registering.
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void unRegister(Context context) {
        context.unregisterReceiver(this);
    }
}
