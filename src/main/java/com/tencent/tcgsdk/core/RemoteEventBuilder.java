/*
 * Builds and schedules synthetic input for a remote desktop as RemoteEvent lists: mouse moves
 * shifted by offsetX and offsetY, left clicks, field clearing and typed text. dispatchEvents hands
 * a list to the EventCallback through the Android Handler after a delay. toJsonArray turns each
 * event into a JSON string for its type, and getWindowPosJson builds a wnd_pos command for the
 * configured title. listener must be set before a dispatched batch runs.
 */
package com.tencent.tcgsdk.core;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.tencent.tcgsdk.bean.AckCmd;
import com.tencent.tcgsdk.bean.LoginHelperConf;
import com.tencent.tcgsdk.bean.RemoteEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class RemoteEventBuilder {
    private static final Gson gson = new Gson();
    /**
     * Typed char by char by buildTypingEvents. Every char must be in KeyCodeMap, or a
     * RuntimeException is thrown.
     */
    public String accountText;
    public LoginHelperConf config;
    public EventCallback listener;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread. The builder must be
     * created on a thread with a Looper, and callbacks run on that thread.
     */
    private Handler handler;
    /**
     * Added to every mouse move this class builds or copies. With an offset of (100, 50), a click
     * at (10, 20) moves to (110, 70).
     */
    public int offsetX;
    public int offsetY;
    public String passwordText;

    /**
     * Gson writes the inherited AckCmd fields, set up with "wnd_pos", plus name.
     */
    public static final class WindowPosCmd extends AckCmd {
        @SerializedName("name")
        public String name;

        public WindowPosCmd(String title) {
            super("wnd_pos");
            this.name = title;
        }
    }

    public interface EventCallback {
        void onEvents(List<RemoteEvent> list);
    }

    /**
     * The common shape of the mouse button events: a type string and a down flag.
     */
    static class InputEvent {
        @SerializedName("type")
        public String type;
        @SerializedName("down")
        public boolean down;

        public InputEvent(String type, boolean down) {
            this.type = type;
            this.down = down;
        }
    }

    static final class KeyboardEvent {
        @SerializedName("type")
        public String type = "keyboard";
        @SerializedName("key")
        public int key;
        @SerializedName("down")
        public boolean down;

        public KeyboardEvent(int key, boolean down) {
            this.key = key;
            this.down = down;
        }
    }

    static final class MouseLeftEvent extends InputEvent {
        public MouseLeftEvent(boolean down) {
            super("mouseleft", down);
        }
    }

    static final class MouseMoveEvent {
        @SerializedName("type")
        public String type = "mousemove";
        @SerializedName("x")
        public int x;
        @SerializedName("y")
        public int y;

        public MouseMoveEvent(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    static final class MouseRightEvent extends InputEvent {
        public MouseRightEvent(boolean down) {
            super("mouseright", down);
        }
    }

    public RemoteEventBuilder(LoginHelperConf loginHelperConf) {
        this.config = loginHelperConf;
        this.handler = new Handler();
    }

    /**
     * Builds 32 press/release pairs of code 8, which is "BackSpace" in KeyCodeMap: 64 events in
     * all. This deletes up to 32 characters before the cursor.
     */
    private static List<RemoteEvent> buildBackspaceEvents() {
        ArrayList events = new ArrayList();
        for (int i = 0; i < 32; i++) {
            events.add(new RemoteEvent("keyboard", 8, true));
            events.add(new RemoteEvent("keyboard", 8, false));
        }
        return events;
    }

    /**
     * Gives 69 events: one move, a left press and release, an End press and release, and 64
     * backspaces.
     */
    final List<RemoteEvent> buildMoveAndClick(int x, int y) {
        ArrayList events = new ArrayList();
        events.add(new RemoteEvent(x + this.offsetX, y + this.offsetY));
        events.add(new RemoteEvent("mouseleft", true));
        events.add(new RemoteEvent("mouseleft", false));
        // press End, then clear the field with backspaces
        events.add(new RemoteEvent("keyboard", 35, true));
        events.add(new RemoteEvent("keyboard", 35, false));
        events.addAll(buildBackspaceEvents());
        return events;
    }

    /**
     * "aB" gives a down and up for 65, then Shift down, a down and up for 66, and Shift up: six
     * events. An empty string gives an empty list. An unknown char throws before any list is
     * returned.
     */
    static List<RemoteEvent> buildTypingEvents(String text) {
        ArrayList events = new ArrayList();
        for (int i = 0; i < text.length(); i++) {
            String character = String.valueOf(text.charAt(i));
            Integer code = KeyCodeMap.allKeyCodes.get(character);
            if (code != null) {
                // shifted characters are typed with Shift held down
                if (KeyCodeMap.isShiftChar(character)) {
                    events.add(new RemoteEvent("keyboard", 16, true));
                }
                events.add(new RemoteEvent("keyboard", code.intValue(), true));
                events.add(new RemoteEvent("keyboard", code.intValue(), false));
                if (KeyCodeMap.isShiftChar(character)) {
                    events.add(new RemoteEvent("keyboard", 16, false));
                }
            } else {
                throw new RuntimeException("char " + text.charAt(i) + " is not concerned!!");
            }
        }
        return events;
    }

    /**
     * Events of any other type are dropped without error. Each element is a JSON string, not a
     * nested object, because the Gson output is put as a String.
     */
    public static JSONArray toJsonArray(List<RemoteEvent> list) {
        JSONArray array = new JSONArray();
        for (RemoteEvent remoteEvent : list) {
            if (remoteEvent.type.equals("keyboard")) {
                array.put(gson.toJson(new KeyboardEvent(remoteEvent.key, remoteEvent.down)));
            }
            if (remoteEvent.type.equals("mousemove")) {
                array.put(gson.toJson(new MouseMoveEvent(remoteEvent.x, remoteEvent.y)));
            }
            if (remoteEvent.type.equals("mouseleft")) {
                array.put(gson.toJson(new MouseLeftEvent(remoteEvent.down)));
            }
            if (remoteEvent.type.equals("mouseright")) {
                array.put(gson.toJson(new MouseRightEvent(remoteEvent.down)));
            }
        }
        return array;
    }

    /**
     * An empty list posts nothing, so the follow-up runnable never runs either. Each delay counts
     * from its own post, so chaining through the runnable runs batches one after another.
     */
    public final void dispatchEvents(final List<RemoteEvent> list, long delayMs, final Runnable runnable) {
        if (!list.isEmpty()) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // listener is read when the task fires, so it must not be null by then.
                    RemoteEventBuilder.this.listener.onEvents(list);
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }, delayMs);
        }
    }

    /**
     * config.title is read at call time. Gson leaves a null name out by default.
     */
    public final String getWindowPosJson() {
        return gson.toJson(new WindowPosCmd(this.config.title));
    }

    /**
     * Returns the events with moved copies of the mouse moves; the given list stays as it is. A
     * null list returns an empty list.
     */
    public final List<RemoteEvent> offsetMoveEvents(List<RemoteEvent> list) {
        ArrayList events = new ArrayList();
        if (!(list == null || list.isEmpty())) {
            for (RemoteEvent event : list) {
                if ("mousemove".equals(event.type)) {
                    // A new event is built instead of changing the original. The caller's script
                    // keeps its coordinates, and repeated calls do not add the offset twice.
                    event = new RemoteEvent(event.x + this.offsetX, event.y + this.offsetY);
                }
                events.add(event);
            }
        }
        return events;
    }
}
