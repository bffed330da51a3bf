/*
 * Parses data-channel messages from the mobile side and passes them on to an Observer. km messages
 * become a desktop rectangle through onDesktop. sv messages of type "screen_config_change" become
 * onConfigurationChange. Other kinds are ignored and every handler returns false. Parse failures
 * are logged and skipped. For sv messages, an unknown type or a missing observer only logs a
 * warning.
 */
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

public final class MobileDataHandler implements MessageHandler {
    /**
     * May be null. km messages are then skipped without a log, while sv config changes log a
     * warning.
     */
    private final Observer observer;

    public interface Observer {
        void onConfigurationChange(ScreenConfig screenConfig);

        void onDesktop(int left, int top, int width, int height);
    }

    public MobileDataHandler(Observer observer) {
        this.observer = observer;
    }

    @Override
    public boolean handleHbMessage(String message) {
        return false;
    }

    @Override
    public boolean handleBufferMessage(String label, DataChannel.Buffer buffer) {
        return false;
    }

    @Override
    public boolean handleKmMessage(String message) {
        if (this.observer == null) {
            return false;
        }
        KmDesktop kmDesktop = null;
        try {
            TLog.v("MobileDataHandler", "onKmMessage:" + message);
            // Gson returns null for a null or empty message. kmDesktop then stays null and
            // onDesktop is not called.
            kmDesktop = new Gson().fromJson(message, KmDesktop.class);
        } catch (JsonSyntaxException e) {
            TLog.i("MobileDataHandler", "parse km message:" + message + " failure, " + e);
        }
        if (kmDesktop != null) {
            this.observer.onDesktop(kmDesktop.left, kmDesktop.top, kmDesktop.width, kmDesktop.height);
        }
        return false;
    }

    @Override
    public boolean handleCdMessage(String message) {
        return false;
    }

    @Override
    public boolean handleSvMessage(String message) {
        String type = null;
        String warning;
        String tag;

        // An empty or null message returns before any parsing or logging.
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        try {
            TLog.v("MobileDataHandler", "onSvMessage:" + message);
            // A missing type field throws JSONException. type stays null, which leads to the
            // missing-type warning.
            type = new JSONObject(message).getString("type");
        } catch (JsonSyntaxException | JSONException e) {
            TLog.i("MobileDataHandler", "parse sv message:" + message + " failure, " + e);
        }
        if (TextUtils.isEmpty(type)) {
            tag = "MobileDataHandler";
            warning = String.format(Locale.ENGLISH, "The sv message do not contain type field, msg:%s", message);
        } else {
            if ("screen_config_change".equals(type)) {
                ScreenConfigChange screenConfigChange = null;
                try {
                    // The whole message is parsed a second time as ScreenConfigChange, and only
                    // its config goes to the observer.
                    screenConfigChange = new Gson().fromJson(message, ScreenConfigChange.class);
                } catch (JsonSyntaxException e) {
                    TLog.i("MobileDataHandler", "parse km message:" + message + " failure, " + e);
                }
                if (this.observer != null) {
                    // A failed parse with an observer present returns with no warning.
                    if (screenConfigChange != null) {
                        this.observer.onConfigurationChange(screenConfigChange.config);
                    }
                    return false;
                }
                tag = "MobileDataHandler";
                warning = "Observer is null.";
            } else {
                tag = "MobileDataHandler";
                warning = String.format(Locale.ENGLISH, "Message type:%s not handled.", type);
            }
        }
        // Reached only on the three warning paths. Every other path returns earlier.
        TLog.w(tag, warning);
        return false;
    }

    @Override
    public boolean handleAckMessage(String message) {
        return false;
    }
}
