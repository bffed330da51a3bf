package com.tencent.tcgsdk.core;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.bean.KmDesktop;
import com.tencent.tcgsdk.bean.ScreenConfig;
import com.tencent.tcgsdk.bean.ScreenConfigChange;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.twebrtc.DataChannel;

/**
 * Handles only km and sv messages. Every method returns false, including for messages it did
 * handle.
 */
public final class MobileDataHandler implements MessageHandler {
    private final Observer observer;

    public interface Observer {
        void onConfigurationChange(ScreenConfig screenConfig);

        void onDesktop(int i, int i2, int i3, int i4);
    }

    public MobileDataHandler(Observer observer2) {
        this.observer = observer2;
    }

    @Override
    public boolean handleHbMessage(String str) {
        return false;
    }

    @Override
    public boolean handleBufferMessage(String str, DataChannel.Buffer buffer) {
        return false;
    }

    @Override
    public boolean handleKmMessage(String str) {
        // Without an observer the km message is not even parsed.
        Observer observer2 = this.observer;
        if (observer2 == null) {
            return false;
        }
        KmDesktop kmDesktop = null;
        try {
            TLog.v("MobileDataHandler", "onKmMessage:" + str);
            // Gson may return null for empty input. The null check below covers that.
            kmDesktop = new Gson().fromJson(str, KmDesktop.class);
        } catch (JsonSyntaxException e) {
            TLog.i("MobileDataHandler", "parse km message:" + str + " failure, " + e);
        }
        if (kmDesktop != null) {
            this.observer.onDesktop(kmDesktop.left, kmDesktop.top, kmDesktop.width, kmDesktop.height);
        }
        return false;
    }

    @Override
    public boolean handleCdMessage(String str) {
        return false;
    }

    @Override
    public boolean handleSvMessage(String str) {
        String str2 = null;
        String str3;
        String str4;

        // Empty or null input returns before anything is logged.
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            TLog.v("MobileDataHandler", "onSvMessage:" + str);
            str2 = new JSONObject(str).getString("type");
        } catch (JsonSyntaxException | JSONException e) {
            TLog.i("MobileDataHandler", "parse sv message:" + str + " failure, " + e);
        }
        if (TextUtils.isEmpty(str2)) {
            str4 = "MobileDataHandler";
            str3 = String.format(Locale.ENGLISH, "The sv message do not contain type field, msg:%s", str);
        } else {
            // Only screen_config_change is acted on. Other types only produce a warning.
            if ("screen_config_change".equals(str2)) {
                ScreenConfigChange screenConfigChange = null;
                try {
                    screenConfigChange = new Gson().fromJson(str, ScreenConfigChange.class);
                } catch (JsonSyntaxException e) {
                    TLog.i("MobileDataHandler", "parse km message:" + str + " failure, " + e);
                }
                Observer observer2 = this.observer;
                if (observer2 != null) {
                    // A parse failure here produces no warning beyond the info log.
                    if (screenConfigChange != null) {
                        this.observer.onConfigurationChange(screenConfigChange.config);
                    }
                    return false;
                }
                str4 = "MobileDataHandler";
                str3 = "Observer is null.";
            } else {
                str4 = "MobileDataHandler";
                str3 = String.format(Locale.ENGLISH, "Message type:%s not handled.", str2);
            }
        }
        TLog.w(str4, str3);
        return false;
    }

    @Override
    public boolean handleAckMessage(String str) {
        return false;
    }
}
