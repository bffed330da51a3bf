/*
 * Part of the game-server stand-in (GameServer): the remote Windows desktop of one session, as the
 * SDK's PC API drives it. It keeps the cursor (position, buttons, mode, style and image), the
 * keyboard (held keys, shift, caps lock), the game's login window with its account and password
 * boxes, a gamepad, the seats of a multiplayer session and the user ports of data channels. It
 * answers the PC requests on ack from that state, takes mouse moves and key sequences on km and
 * cursor acks on cd, echoes user ports, and pushes what changes: cursor images on cd, the desktop
 * on km and cursor_state on ack when the cursor shows or hides, game launch and seat pushes on ack,
 * game status, archive, auto-login and input-status pushes on sv.
 */
package cloudgame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.twebrtc.LoopbackWire;

public final class PcDesktop {
    /** The title of the game's login window; the server session's login helper names it. */
    public static final String LOGIN_TITLE = "Game Login";
    public static final int LOGIN_WIDTH = 400;
    public static final int LOGIN_HEIGHT = 300;
    /** The account and password boxes: their centres in the login window, 240x28 each. */
    static final int[] ACCOUNT_BOX = {200, 120};
    static final int[] PASSWORD_BOX = {200, 170};
    static final int BOX_WIDTH = 240;
    static final int BOX_HEIGHT = 28;
    static final int TITLE_HEIGHT = 24;
    public static final int SEATS = 4;
    /** How long the game takes to start again after a restart. */
    static final long RELAUNCH_MS = 200;

    private static final int VK_BACK = 8;
    private static final int VK_RETURN = 13;
    private static final int VK_SHIFT = 16;
    private static final int VK_CAPITAL = 20;
    private static final String DIGITS_SHIFTED = ")!@#$%^&*(";
    private static final Map<Integer, String> OEM_KEYS = new LinkedHashMap<>();

    static {
        // US layout: each OEM key's character, then its shifted character.
        OEM_KEYS.put(32, "  ");
        OEM_KEYS.put(186, ";:");
        OEM_KEYS.put(187, "=+");
        OEM_KEYS.put(188, ",<");
        OEM_KEYS.put(189, "-_");
        OEM_KEYS.put(190, ".>");
        OEM_KEYS.put(191, "/?");
        OEM_KEYS.put(192, "`~");
        OEM_KEYS.put(219, "[{");
        OEM_KEYS.put(220, "\\|");
        OEM_KEYS.put(221, "]}");
        OEM_KEYS.put(222, "'\"");
    }

    private final GameServer.Session session;
    private final ScheduledExecutorService timer;
    private int cursorX;
    private int cursorY;
    private final Set<String> buttons = new HashSet<>();
    private int scroll;
    private int cursorMode;
    private String cursorStyle = "normal";
    /** When the cursor last showed or hid: the client keeps only states newer than the last it took. */
    private long cursorStamp;
    private String shownKey;
    private int cursorSeq;
    private final Set<String> cachedCursors = new HashSet<>();
    private final Set<Integer> heldKeys = new HashSet<>();
    private boolean capsLock;
    private boolean gamepad;
    private final Map<String, Integer> gamepadState = new LinkedHashMap<>();
    private boolean loginWindow = true;
    /** A click off the login window sends it behind; one on its title bar brings it to the front. */
    private boolean loginInFront = true;
    private String focus = "";
    private final StringBuilder account = new StringBuilder();
    private final StringBuilder password = new StringBuilder();
    private String loggedInAs;
    private final Set<String> ports = new HashSet<>();
    private final String[] players = new String[SEATS];
    private final List<String> viewers = new ArrayList<>();
    private long launchedAt;

    PcDesktop(GameServer.Session session, ScheduledExecutorService timer) {
        this.session = session;
        this.timer = timer;
        Arrays.fill(players, "");
        players[0] = session.userId;
    }

    /** The server session's game_config: the login helper's script for this game's login window. */
    static JSONObject gameConfig() throws JSONException {
        JSONObject helper = new JSONObject().put("title", LOGIN_TITLE)
                .put("acc_pos", new JSONObject().put("x", ACCOUNT_BOX[0]).put("y", ACCOUNT_BOX[1]))
                .put("pwd_pos", new JSONObject().put("x", PASSWORD_BOX[0]).put("y", PASSWORD_BOX[1]))
                // Before typing: a click on the title bar brings the window to the front.
                .put("before_script", new JSONArray()
                        .put(new JSONObject().put("type", "mousemove").put("x", LOGIN_WIDTH / 2).put("y", 12))
                        .put(new JSONObject().put("type", "mouseleft").put("down", true))
                        .put(new JSONObject().put("type", "mouseleft").put("down", false)))
                // After typing: Enter submits.
                .put("after_script", new JSONArray()
                        .put(new JSONObject().put("type", "keyboard").put("key", VK_RETURN).put("down", true))
                        .put(new JSONObject().put("type", "keyboard").put("key", VK_RETURN).put("down", false)));
        return new JSONObject().put("sdk_conf", new JSONObject().put("login_helper", helper));
    }

    // ---- what tests and examples read ----

    public synchronized int cursorX() {
        return cursorX;
    }

    public synchronized int cursorY() {
        return cursorY;
    }

    public synchronized boolean cursorShowing() {
        return showing();
    }

    /** The time the cursor last showed or hid, 0 before it ever did; the desktop carries it. */
    public synchronized long cursorStamp() {
        return cursorStamp;
    }

    public synchronized int scroll() {
        return scroll;
    }

    public synchronized boolean capsLock() {
        return capsLock;
    }

    public synchronized boolean gamepadConnected() {
        return gamepad;
    }

    /** The last value of each gamepad input: "key<n>" (1 down, 0 up), axisleft.x, lt, ... */
    public synchronized Map<String, Integer> gamepadState() {
        return new LinkedHashMap<>(gamepadState);
    }

    public synchronized Set<Integer> heldKeys() {
        return new HashSet<>(heldKeys);
    }

    public synchronized String accountText() {
        return account.toString();
    }

    public synchronized String passwordText() {
        return password.toString();
    }

    /** The account that logged in through the login window, or null while it is open. */
    public synchronized String loggedInAs() {
        return loggedInAs;
    }

    public synchronized List<String> players() {
        return new ArrayList<>(Arrays.asList(players));
    }

    public synchronized List<String> viewers() {
        return new ArrayList<>(viewers);
    }

    /** Another user joins the session as a viewer; every client hears the new seats. */
    public synchronized void join(String userId) {
        if (!viewers.contains(userId) && !Arrays.asList(players).contains(userId)) {
            viewers.add(userId);
            pushSeats();
        }
    }

    /** The login window's top-left corner on the screen. */
    synchronized int[] loginWindowOrigin() {
        return new int[] {(session.width - LOGIN_WIDTH) / 2, (session.height - LOGIN_HEIGHT) / 2};
    }

    boolean showing() {
        // The remote cursor shows unless the client draws its own pointer (mode 0) or the game
        // hides it for mouse look, which lasts while the right button is held.
        return cursorMode != 0 && !buttons.contains("mouseright");
    }

    // ---- channel events ----

    synchronized void onOpen(String label) throws JSONException {
        if (label.equals("sv") && launchedAt == 0) {
            launchGame("");
        } else if (label.equals("cd")) {
            sendCursorImage();
        }
    }

    /** Messages on km, cd and user ports; the others are GameServer's. */
    synchronized void onMessage(String label, String text) throws JSONException {
        if (label.equals("km")) {
            JSONObject event = new JSONObject(text);
            if (event.optString("type").equals("key_seq")) {
                JSONArray keys = event.getJSONArray("keys");
                for (int i = 0; i < keys.length(); i++) {
                    input(new JSONObject(keys.getString(i)));
                }
            } else {
                input(event);
            }
        } else if (label.equals("cd")) {
            JSONObject ack = new JSONObject(text);
            if (ack.optString("data_type").equals("mouse")) {
                if (ack.optString("type").equals("ack")) {
                    cachedCursors.add(ack.getString("data_key"));
                } else if (ack.optString("type").equals("nack")) {
                    cachedCursors.remove(ack.getString("data_key"));
                    shownKey = null;
                    sendCursorImage();
                }
            }
        }
    }

    /** A message on a user port that udp_trans opened goes back to the sender as it came. */
    synchronized boolean echo(GameServer.Link from, LoopbackWire.Record message) {
        if (!ports.contains(message.label)) {
            return false;
        }
        from.sendBytes(message.label, message.binary, message.data);
        return true;
    }

    /** One input event, from km or from a key sequence. Returns the reply's extra fields. */
    JSONObject input(JSONObject event) throws JSONException {
        String type = event.optString("type");
        JSONObject result = new JSONObject();
        boolean wasShowing = showing();
        switch (type) {
            case "mousemove":
                moveTo(event.getInt("x"), event.getInt("y"));
                break;
            case "mousedeltamove":
                moveTo(cursorX + event.getInt("x"), cursorY + event.getInt("y"));
                break;
            case "mouseleft":
            case "mouseright":
            case "mousemiddle":
                boolean down = event.getBoolean("down");
                if (down) {
                    buttons.add(type);
                } else {
                    buttons.remove(type);
                }
                if (type.equals("mouseleft") && !down) {
                    int[] origin = loginWindowOrigin();
                    int x = cursorX - origin[0];
                    int y = cursorY - origin[1];
                    if (x < 0 || y < 0 || x >= LOGIN_WIDTH || y >= LOGIN_HEIGHT) {
                        loginInFront = false;
                    } else if (y < TITLE_HEIGHT) {
                        loginInFront = true;
                    }
                    // A click puts the keyboard focus on the box under the cursor, if any.
                    focus = boxAt(cursorX, cursorY);
                    result.put("hit_input", !focus.isEmpty()).put("enable_auto_login", loginWindow);
                }
                result.put("x", cursorX).put("y", cursorY);
                break;
            case "mousescroll":
                scroll += event.getInt("delta");
                result.put("scroll", scroll);
                break;
            case "keyboard":
                key(event.getInt("key"), event.getBoolean("down"));
                result.put("capslock", capsLock ? 1 : 0);
                break;
            default:
                break;
        }
        if (wasShowing != showing()) {
            pushCursorState();
        }
        return result;
    }

    private void moveTo(int x, int y) {
        cursorX = Math.max(0, Math.min(x, session.width - 1));
        cursorY = Math.max(0, Math.min(y, session.height - 1));
        sendCursorImage();
    }

    /** "account", "password" or "" for the point on the screen. */
    private String boxAt(int x, int y) {
        if (!loginWindow || !loginInFront) {
            return "";
        }
        int[] origin = loginWindowOrigin();
        if (inBox(x - origin[0], y - origin[1], ACCOUNT_BOX)) {
            return "account";
        }
        return inBox(x - origin[0], y - origin[1], PASSWORD_BOX) ? "password" : "";
    }

    private static boolean inBox(int x, int y, int[] centre) {
        return Math.abs(x - centre[0]) <= BOX_WIDTH / 2 && Math.abs(y - centre[1]) <= BOX_HEIGHT / 2;
    }

    private void key(int key, boolean down) throws JSONException {
        if (!down) {
            heldKeys.remove(key);
            return;
        }
        heldKeys.add(key);
        if (key == VK_CAPITAL) {
            capsLock = !capsLock;
        } else if (key == VK_RETURN && loginWindow && !focus.isEmpty()) {
            submitLogin();
        } else if (!focus.isEmpty()) {
            StringBuilder box = focus.equals("account") ? account : password;
            if (key == VK_BACK) {
                if (box.length() > 0) {
                    box.setLength(box.length() - 1);
                }
            } else {
                // Only VK_SHIFT (16) held counts as shift here. On Windows the left and right
                // shift codes (160 and 161) also shift the key typed with them.
                String typed = typed(key, heldKeys.contains(VK_SHIFT));
                box.append(typed);
            }
        }
    }

    /** The character a key types on a US layout, or "" for a key that types none. */
    private String typed(int key, boolean shift) {
        if (key >= 'A' && key <= 'Z') {
            char c = (char) key;
            return String.valueOf(shift != capsLock ? c : Character.toLowerCase(c));
        }
        if (key >= '0' && key <= '9') {
            return String.valueOf(shift ? DIGITS_SHIFTED.charAt(key - '0') : (char) key);
        }
        String oem = OEM_KEYS.get(key);
        // Numeric keypad keys (96 to 105) type nothing in this stub. On Windows they type their
        // digits into an edit box.
        return oem == null ? "" : String.valueOf(oem.charAt(shift ? 1 : 0));
    }

    private void submitLogin() throws JSONException {
        boolean ok = account.length() > 0 && password.length() > 0;
        if (ok) {
            loggedInAs = account.toString();
            loginWindow = false;
            focus = "";
        }
        push("sv", "auto_login", new JSONObject().put("status", ok ? 0 : 1)
                .put("user_id", session.userId).put("game_id", session.gameId));
    }

    // ---- requests on ack ----

    synchronized JSONObject reply(JSONObject request) throws JSONException {
        String type = request.optString("type");
        JSONObject reply = new JSONObject().put("type", type).put("code", 0);
        switch (type) {
            case "mouseleft":
            case "mouseright":
            case "mousemiddle":
            case "mousescroll":
            case "keyboard":
                copy(input(request), reply);
                break;
            case "gamepadconnect":
            case "gamepaddisconnect":
                boolean connect = type.equals("gamepadconnect");
                reply.put("code", gamepad == connect ? -1 : 0);
                gamepad = connect;
                if (!connect) {
                    gamepadState.clear();
                }
                break;
            case "gamepadkey":
            case "axisleft":
            case "axisright":
            case "lt":
            case "rt":
                if (!gamepad) {
                    return reply.put("code", -1).put("message", "no gamepad connected");
                }
                if (type.equals("gamepadkey")) {
                    gamepadState.put("key" + request.getInt("key"), request.getBoolean("down") ? 1 : 0);
                } else {
                    gamepadState.put(type + ".x", request.getInt("x"));
                    if (request.has("y")) {
                        gamepadState.put(type + ".y", request.getInt("y"));
                    }
                }
                break;
            case "set_cursor":
                boolean wasShowing = showing();
                cursorMode = request.getInt("show");
                if (wasShowing != showing()) {
                    pushCursorState();
                }
                shownKey = null;
                sendCursorImage();
                reply.put("show", cursorMode);
                break;
            case "set_pointer_style":
                String style = request.getString("style");
                if (!style.equals("normal") && !style.equals("huge")) {
                    return reply.put("code", -1).put("message", "unknown style");
                }
                cursorStyle = style;
                sendCursorImage();
                reply.put("style", style);
                break;
            case "cursor_state":
                reply.put("state", showing() ? "showing" : "hidden").put("millisecond", cursorStamp);
                break;
            case "cursor_pos":
                reply.put("x", cursorX).put("y", cursorY);
                break;
            case "get_capslock":
                reply.put("capslock", capsLock ? 1 : 0);
                break;
            case "reset_capslock":
                capsLock = false;
                break;
            case "keys_clean":
                reply.put("released", new JSONArray(heldKeys));
                heldKeys.clear();
                break;
            case "wnd_pos":
                int[] origin = loginWindowOrigin();
                boolean found = loginWindow && LOGIN_TITLE.equals(request.optString("name"));
                reply.put("found", found ? 1 : 0).put("left", found ? origin[0] : 0)
                        .put("top", found ? origin[1] : 0).put("capslock", capsLock ? 1 : 0);
                break;
            case "paste":
                if (focus.isEmpty()) {
                    return reply.put("code", -1).put("message", "no input box has the focus");
                }
                (focus.equals("account") ? account : password).append(request.getString("content"));
                break;
            case "res_mode":
                // Frames a second 10 to 60, bit rates within 1 to 15 Mbit/s, as the client checks.
                int fps = request.getInt("fps");
                int bound = request.optString("unit").equals("KB") ? 1000 : 1;
                int min = request.getInt("min_bitrate");
                int max = request.getInt("max_bitrate");
                if (fps < 10 || fps > 60 || min < bound || max > 15 * bound || min > max) {
                    return reply.put("code", -1).put("message", "invalid stream profile");
                }
                session.restream(fps);
                reply.put("fps", fps).put("min_bitrate", min).put("max_bitrate", max);
                break;
            case "udp_trans":
                int port = request.getInt("dest_port");
                if (port < 1 || port > 65535) {
                    return reply.put("code", -1).put("label", request.optString("label"));
                }
                ports.add(request.getString("label"));
                reply.put("label", request.getString("label"));
                break;
            case "sync_seats":
                reply.put("type", "seats_info_sync").put("players", new JSONArray(players)).put("viewers", new JSONArray(viewers));
                break;
            case "submit_seat_change":
            case "seat_change":
                reply.put("code", seatChange(type, request));
                break;
            default:
                return reply.put("code", -1).put("message", "unsupported type");
        }
        return reply;
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (java.util.Iterator<String> it = from.keys(); it.hasNext(); ) {
            String name = it.next();
            to.put(name, from.get(name));
        }
    }

    /** Pause and resume: while the game is paused it takes no input from the client. */
    synchronized void onGameOp(String op) throws JSONException {
        if (op.equals("pause") || op.equals("resume")) {
            push("sv", "client_input_status_changed",
                    new JSONObject().put("status", op.equals("pause") ? "disabled" : "enabled"));
        } else if (op.equals("restart")) {
            // The game saves the player's archive, exits and starts again.
            push("sv", "archive_save_status", archive().put("md5", GameServer.md5(session.userId + launchedAt))
                    .put("saved_size", archiveSize()));
            final String previous = session.gameId;
            timer.schedule(() -> {
                synchronized (PcDesktop.this) {
                    try {
                        loginWindow = true;
                        loginInFront = true;
                        loggedInAs = null;
                        account.setLength(0);
                        password.setLength(0);
                        focus = "";
                        launchGame(previous);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }, RELAUNCH_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** The game process starts: its launch on ack, then the start and the archive it loaded on sv. */
    private void launchGame(String previousGameId) throws JSONException {
        long begin = System.currentTimeMillis();
        launchedAt = begin;
        JSONObject launched = new JSONObject().put("type", "game_launched").put("app_id", "loopback")
                .put("user_id", session.userId).put("game_id", session.gameId).put("old_game_id", previousGameId)
                .put("launch_begin", begin).put("launch_complete", System.currentTimeMillis());
        session.send("ack", new JSONObject().put("seq", 0).put("data", launched).toString());
        push("sv", "game_start_complete", new JSONObject().put("user_id", session.userId)
                .put("game_id", session.gameId).put("app_id", "loopback").put("request_id", session.requestId)
                .put("status", 0));
        push("sv", "archive_load_status", archive().put("url", "file:///archives/" + session.userId + "/" + session.gameId)
                .put("loaded_size", archiveSize()));
    }

    private JSONObject archive() throws JSONException {
        return new JSONObject().put("status", 0).put("user_id", session.userId).put("game_id", session.gameId)
                .put("name", session.gameId + ".sav").put("save_type", "auto").put("category_id", "default")
                .put("archive_size", archiveSize());
    }

    private long archiveSize() {
        return 1024L * (1 + Math.abs(session.userId.hashCode() % 64));
    }

    private int seatChange(String type, JSONObject request) throws JSONException {
        String user = request.optString("user_id");
        String role = request.optString("to_role");
        int index = request.optInt("seat_index", -1);
        if (!role.equals("player") && !role.equals("viewer")) {
            return -5;
        }
        if (!viewers.contains(user) && !Arrays.asList(players).contains(user)) {
            return -3;
        }
        if (role.equals("player") && (index < 0 || index >= SEATS)) {
            return -1;
        }
        if (role.equals("player") && !players[index].isEmpty() && !players[index].equals(user)) {
            return -4;
        }
        if (type.equals("submit_seat_change")) {
            // An application goes to the host, who answers it with a seat change.
            session.send("ack", new JSONObject().put("seq", 0).put("data", new JSONObject()
                    .put("type", "submit_seat_change").put("user_id", user).put("to_role", role)
                    .put("seat_index", index)).toString());
            return 0;
        }
        viewers.remove(user);
        for (int i = 0; i < SEATS; i++) {
            if (players[i].equals(user)) {
                players[i] = "";
            }
        }
        if (role.equals("player")) {
            players[index] = user;
        } else {
            viewers.add(user);
        }
        pushSeats();
        return 0;
    }

    private void pushSeats() {
        try {
            session.send("ack", new JSONObject().put("seq", 0).put("data", new JSONObject()
                    .put("type", "seats_info_sync").put("players", new JSONArray(players))
                    .put("viewers", new JSONArray(viewers))).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void push(String label, String type, JSONObject data) throws JSONException {
        session.send(label, new JSONObject().put("type", type).put("data", data).toString());
    }

    /** The cursor shows or hides: cursor_state on ack and the desktop on km, stamped with the time. */
    private void pushCursorState() throws JSONException {
        // Two changes within a millisecond still get stamps in their order.
        long now = Math.max(System.currentTimeMillis(), cursorStamp + 1);
        cursorStamp = now;
        String state = showing() ? "showing" : "hidden";
        session.send("ack", new JSONObject().put("seq", 0).put("data", new JSONObject()
                .put("type", "cursor_state").put("state", state).put("millisecond", now)).toString());
        session.send("km", session.desktop().toString());
    }

    /**
     * With the remote system cursor (mode 1) the client draws the cursor: it gets the image of the
     * cursor's shape and style whenever that changes, only its key once the client acked it.
     */
    private void sendCursorImage() {
        if (cursorMode != 1) {
            return;
        }
        String shape = boxAt(cursorX, cursorY).isEmpty() ? "arrow" : "ibeam";
        int size = cursorStyle.equals("huge") ? 64 : 32;
        String key = shape + "_" + size;
        if (key.equals(shownKey)) {
            return;
        }
        shownKey = key;
        try {
            boolean ibeam = shape.equals("ibeam");
            session.send("cd", new JSONObject().put("hotspotx", ibeam ? size / 2 : 0).put("hotspoty", ibeam ? size / 2 : 0)
                    .put("seq", ++cursorSeq).put("data_key", key)
                    .put("data", cachedCursors.contains(key) ? "" : cursorImage(ibeam, size)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG of the cursor, base64: an arrow from the top-left corner or an I-beam. */
    private static String cursorImage(boolean ibeam, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        if (ibeam) {
            g.fillRect(size / 2 - size / 16, size / 8, Math.max(2, size / 8), size * 3 / 4);
        } else {
            g.fillPolygon(new int[] {0, 0, size * 2 / 3}, new int[] {0, size, size * 2 / 3}, 3);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
