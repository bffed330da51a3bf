/*
 * Parses JSON messages of several data-channel kinds (cd, km, ack, sv) into typed calls on a
 * PcEventListener, and the listener calls happen synchronously on the calling thread. The cd and
 * km handlers return true once a message has been parsed and forwarded, and false when parsing
 * throws. sv returns true for a recognised type and false otherwise. The buffer handler always
 * returns true, while the heartbeat and ack handlers always return false. Every parsing handler
 * catches Exception, so a malformed message is logged instead of being thrown to the caller.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.TLog;

import org.json.JSONObject;
import org.twebrtc.DataChannel;

public final class PcDataHandler implements MessageHandler {
    /**
     * The km and sv paths test this for null before use; the cd and ack paths call it directly
     * inside their try blocks.
     */
    private PcEventListener listener;

    public PcDataHandler(PcEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean handleCdMessage(String message) {
        TLog.v("PcDataHandler", "onCdMessage:" + message);

        try {
            JSONObject cur = new JSONObject(message);

            // Every cursor field is optional: a missing hotspotx, hotspoty or seq defaults to 0,
            // and a missing data_key or data defaults to "". For example, {"seq":5} reaches
            // onCursorImg(5, "", 0, 0, "").
            int x = 0;
            if (cur.has("hotspotx")) {
                x = cur.getInt("hotspotx");
            }
            int y = 0;
            if (cur.has("hotspoty")) {
                y = cur.getInt("hotspoty");
            }
            int seq = 0;
            if (cur.has("seq")) {
                seq = cur.getInt("seq");
            }

            String dataId = "";
            if (cur.has("data_key")) {
                dataId = cur.getString("data_key");
            }
            String imageData = "";
            if (cur.has("data")) {
                imageData = cur.getString("data");
            }

            // The argument order matches onCursorImg: seq, image data, x, y, then data_key as the
            // cursor ID.
            listener.onCursorImg(seq, imageData, x, y, dataId);

            return true;
        } catch (Exception e) {
            TLog.e("PcDataHandler", "cd message parse failed:" + e.getMessage());
            TLog.e("PcDataHandler", "cd message:" + message);
        }

        return false;
    }

    @Override
    public boolean handleBufferMessage(String message, DataChannel.Buffer buffer) {
        // Buffer messages are reported as handled without the message or the buffer being read.
        return true;
    }

    @Override
    public boolean handleHbMessage(String message) {
        // Heartbeat messages are never handled here.
        return false;
    }

    @Override
    public boolean handleAckMessage(String message) {
        // Only a game_launched type inside the nested data object triggers a callback, and false
        // is returned even after forwarding one.
        try {
            TLog.v("PcDataHandler", "onAckMessage:" + message);

            JSONObject json = new JSONObject(message);
            // All six launch fields are read as arguments to a single call. If any one is missing,
            // getString or getLong throws first and no callback is made.
            JSONObject cur = json.getJSONObject("data");
            if ("game_launched".equals(cur.getString("type"))) {
                listener.onGameProcessLaunched(cur.getString("app_id"), cur.getString("user_id"),
                        cur.getString("game_id"), cur.getString("old_game_id"),
                        cur.getLong("launch_begin"), cur.getLong("launch_complete"));
            }
        } catch (Exception e) {
            TLog.e("PcDataHandler", "ack message parse failed," + e.getMessage());
        }

        return false;
    }

    @Override
    public boolean handleKmMessage(String message) {
        TLog.v("PcDataHandler", "onKmMessage:" + message);
        try {
            JSONObject cur = new JSONObject(message);

            // cpu_usage and gpu_usage are required; if either is absent, getString throws before
            // the listener is reached. millisecond alone uses optLong, so when it is missing
            // onDesktop receives 0 as bootTime.
            String cpu_stats = cur.getString("cpu_usage");
            String gpu_stats = cur.getString("gpu_usage");

            if (null != listener) {
                listener.onDesktop(cur.getInt("screen_left"), cur.getInt("screen_top"), cur.getInt("screen_width"),
                        cur.getInt("screen_height"), cur.getBoolean("cursor_showing"),
                        cur.optLong("millisecond"), cur.getInt("orientation"), cpu_stats, gpu_stats);
            }

            return true;
        } catch (Exception e) {
            TLog.e("PcDataHandler", "km message parse failed," + e.getMessage());
        }

        return false;
    }

    @Override
    public boolean handleSvMessage(String message) {
        // A missing listener is checked before parsing, and the message is then dropped with
        // false.
        if (listener == null) {
            TLog.w("PcDataHandler", "sv observes.");
            return false;
        }
        try {
            JSONObject json = new JSONObject(message);
            // A message without a type field is logged as not belonging on this channel and is not
            // handled.
            if (!json.has("type")) {
                TLog.e("PcDataHandler", "sv message:" + message + " should not be in sv channel.");
                return false;
            }
            String type = json.getString("type");
            // Each recognised type reads its fields from the nested data object and returns true.
            // An unknown type falls through to the final false.
            if ("archive_load_status".equals(type)) {
                JSONObject cur = json.getJSONObject("data");
                // The url field is passed as the listener's address parameter.
                listener.onArchiveLoaded(cur.getInt("status"), cur.getString("user_id"), cur.getString("game_id"), cur.getString("name"),
                        cur.getString("url"), cur.getString("save_type"), cur.getString("category_id"), cur.getLong("archive_size"), cur.getLong("loaded_size"));
                return true;
            } else if ("archive_save_status".equals(type)) {
                JSONObject cur = json.getJSONObject("data");
                listener.onArchiveSaved(cur.getInt("status"), cur.getString("user_id"), cur.getString("game_id"), cur.getString("name"),
                        cur.getString("md5"), cur.getString("save_type"), cur.getString("category_id"), cur.getLong("archive_size"), cur.getLong("saved_size"));
                return true;
            } else if ("auto_login".equals(type)) {
                JSONObject cur = json.getJSONObject("data");
                listener.onAutoLogin(cur.getInt("status"), cur.getString("user_id"), cur.getString("game_id"));
                return true;
            } else if ("game_start_complete".equals(type)) {
                JSONObject cur = json.getJSONObject("data");
                listener.onGameStatus(cur.getString("user_id"), cur.getString("game_id"), cur.getString("app_id"), cur.getString("request_id"), cur.getInt("status"));
                return true;
            } else if ("client_input_status_changed".equals(type)) {
                JSONObject cur = json.getJSONObject("data");
                // status is optional here: a client_input_status_changed message without it
                // produces no callback but still returns true.
                if (cur.has("status")) {
                    listener.onInputAbilityChange(cur.getString("status"));
                }
                return true;
            }
        } catch (Exception e) {
            TLog.e("PcDataHandler", "sv message parse failed," + e.getMessage());
        }
        return false;
    }

    /**
     * Callbacks are invoked synchronously on the thread that called the matching handle method,
     * with values parsed straight from the message JSON.
     */
    public interface PcEventListener {

        void onArchiveLoaded(int status, String userId, String gameId, String name, String address, String save_type, String category_id, long archive_size, long loaded_size);

        void onArchiveSaved(int status, String userId, String gameId, String name, String md5, String save_type, String category_id, long archive_size, long saved_size);

        void onAutoLogin(int status, String userId, String gameId);

        void onGameProcessLaunched(String appId, String userId, String gameId, String prevGameId, long launchBegin, long launchCompleted);

        void onCursorImg(int seq, String bufferArr, int x, int y, String cursorId);

        void onDesktop(int left, int top, int width, int height, boolean cursorShow, long bootTime, int orientation, String cpu_stats, String gpu_stats);

        void onGameStatus(String userId, String cgId, String appId, String reqId, int errCode);

        void onInputAbilityChange(String status);

    }
}
