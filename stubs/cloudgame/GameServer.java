/*
 * Stand-in for the cloud-game server, a host program here on 127.0.0.1. For each session it
 * answers the SDK's offer (mids, m-lines and codecs mirrored, a tcp host candidate with the
 * session's own loopback port), takes the org.twebrtc stand-in's connection on that port, sends
 * frames of the session's screen size, and speaks the SDK's data-channel protocol as the SDK reads
 * it: heartbeats on hb answered with token and timestamp, requests on ack answered by seq, the
 * desktop on km, screen config changes on sv, stop codes on hb. It serves the reconnect request
 * over HTTPS on <host>:7392 with a new server session for the re-offer; its certificate is made
 * here, and this JVM's HTTPS connections trust it, as a device trusts a real server's. It records
 * what the client sends.
 */
package cloudgame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.twebrtc.LoopbackWire;

public final class GameServer {
    /** The port that the SDK's reconnect URL names on the session's server_ip. */
    public static final int RECONNECT_PORT = 7392;
    /** Server-session code when every instance of the server is taken. */
    public static final int NO_IDLE_INSTANCE = 4001;

    /** Answers one request that arrived on ack (its "data" object) with the reply's "data". */
    public interface AckHandler {
        JSONObject reply(Session session, JSONObject request) throws JSONException;
    }

    final String host = "127.0.0.1";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, AckHandler> ackHandlers = new ConcurrentHashMap<>();
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    private HttpServer reconnectServer;
    private int capacity = 4;
    private int width = 720;
    private int height = 1280;
    private String orientation = "portrait";
    private int fps = 30;
    private final long reconnectWindow = 30000;

    public GameServer() {
        ackHandlers.put("event_touch", (session, request) -> {
            // The point is scaled from the sender's viewport onto the remote screen.
            double x = request.getDouble("x") * session.width / request.getInt("width");
            double y = request.getDouble("y") * session.height / request.getInt("height");
            boolean inside = x >= 0 && y >= 0 && x <= session.width && y <= session.height;
            return reply(request, inside ? 0 : -1).put("screen_x", (int) x).put("screen_y", (int) y);
        });
        ackHandlers.put("keyboard", (session, request) ->
                reply(request, 0).put("key", request.getInt("key")).put("down", request.getBoolean("down")));
        ackHandlers.put("show_touch_pos", (session, request) -> {
            session.showPointer = request.getBoolean("show");
            return reply(request, 0).put("show", session.showPointer);
        });
        ackHandlers.put("game_op", (session, request) -> {
            String op = request.getString("op");
            if (!op.equals("pause") && !op.equals("resume")) {
                return reply(request, -1);
            }
            session.paused = op.equals("pause");
            return reply(request, 0).put("op", op);
        });
        pcRequests();
    }

    /** The screen of the sessions made from now on: width, height, "portrait" or "landscape". */
    public GameServer screen(int width, int height, String orientation) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        return this;
    }

    /** Frames a second that new sessions send; 0 sends none. */
    public GameServer fps(int fps) {
        this.fps = fps;
        return this;
    }

    /** How many sessions may run at once. */
    public GameServer capacity(int capacity) {
        this.capacity = capacity;
        return this;
    }

    /** Binds the reconnect port; another server on this machine may hold it for a while. */
    public GameServer start() throws IOException {
        long deadline = System.currentTimeMillis() + 30000;
        while (reconnectServer == null) {
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress(host, RECONNECT_PORT), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls()));
                reconnectServer = server;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        reconnectServer.createContext("/cloud_gaming/reconnect", this::handleReconnect);
        reconnectServer.start();
        return this;
    }

    private static SSLContext tls;

    /** A key and certificate for 127.0.0.1, made once with the JDK's keytool. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            File store = File.createTempFile("gameserver", ".p12");
            store.delete();
            store.deleteOnExit();
            String password = "gameserver";
            try {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "gameserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", password).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, password.toCharArray());
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password.toCharArray());
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
                tls = context;
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    /** Ends every session and frees the ports; a stopped server does not start again. */
    public void stop() {
        if (reconnectServer != null) {
            reconnectServer.stop(0);
            reconnectServer = null;
        }
        for (Session session : new ArrayList<>(sessions.values())) {
            session.close();
        }
        timer.shutdownNow();
    }

    /** The running session of this user (token) and game, or null. */
    public Session sessionOf(String token, String gameId) {
        Session session = sessions.get(userIdOf(token));
        return session != null && session.gameId.equals(gameId) ? session : null;
    }

    /**
     * Makes a session for this user and game from the client session (JSON with the offer) and
     * returns its server session. A bad offer throws IllegalArgumentException; a full server
     * gives a server session with code NO_IDLE_INSTANCE.
     */
    public JSONObject createSession(String token, String gameId, JSONObject clientSession)
            throws JSONException {
        String offer = offerOf(clientSession);
        String userId = userIdOf(token);
        Session old = sessions.get(userId);
        if (old != null) {
            // The same user logged in again: the older client hears of the duplicate login.
            old.sendStopCode(1);
        }
        if (sessions.size() >= capacity) {
            return new JSONObject().put("code", NO_IDLE_INSTANCE).put("retcode", 0)
                    .put("message", "no idle instance").put("request_id", hex(8));
        }
        Session session;
        try {
            session = new Session(userId, gameId);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot open a port: " + e.getMessage());
        }
        try {
            JSONObject serverSession = session.serverSession(offer, clientSession.optInt("payloadType", -1));
            sessions.put(userId, session);
            return serverSession;
        } catch (IllegalArgumentException e) {
            session.close();
            throw e;
        }
    }

    private static String offerOf(JSONObject clientSession) {
        String sdp = clientSession.optString("sdp", "");
        if (!"offer".equalsIgnoreCase(clientSession.optString("type")) || !sdp.startsWith("v=0")) {
            throw new IllegalArgumentException("client session holds no offer");
        }
        return sdp;
    }

    private static String userIdOf(String token) {
        return "u" + md5(token).substring(0, 12);
    }

    private void handleReconnect(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String token = query.getOrDefault("token", "");
            String ts = query.getOrDefault("ts", "");
            Session session = null;
            for (Session candidate : sessions.values()) {
                if (candidate.token.equals(token)) {
                    session = candidate;
                }
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                body = "{\"code\":405,\"message\":\"method not allowed\"}";
            } else if (session == null) {
                status = 401;
                body = "{\"code\":401,\"message\":\"token is invalid\"}";
            } else if (!md5(token + ts + token).equals(query.get("sig"))
                    || !session.userId.equals(query.get("uid"))) {
                status = 403;
                body = "{\"code\":403,\"message\":\"bad signature\"}";
            } else {
                byte[] request = exchange.getRequestBody().readAllBytes();
                JSONObject clientSession = new JSONObject(new String(request, StandardCharsets.UTF_8));
                status = 200;
                session.reconnects++;
                body = session.serverSession(offerOf(clientSession),
                        clientSession.optInt("payloadType", -1)).toString();
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            body = "{\"code\":400,\"message\":\"bad client session\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The PC API's requests on ack: the session's PcDesktop answers them. */
    private void pcRequests() {
        for (String type : new String[] {"mouseleft", "mouseright", "mousemiddle", "mousescroll",
                "gamepadconnect", "gamepaddisconnect", "gamepadkey", "axisleft", "axisright", "lt", "rt",
                "set_cursor", "set_pointer_style", "cursor_state", "cursor_pos", "get_capslock", "reset_capslock",
                "keys_clean", "wnd_pos", "paste", "res_mode", "udp_trans", "sync_seats", "submit_seat_change",
                "seat_change"}) {
            ackHandlers.put(type, (session, request) -> session.pc.reply(request));
        }
        AckHandler keyboard = ackHandlers.get("keyboard");
        ackHandlers.put("keyboard", (session, request) ->
                keyboard.reply(session, request).put("capslock", session.pc.reply(request).get("capslock")));
        AckHandler gameOp = ackHandlers.get("game_op");
        ackHandlers.put("game_op", (session, request) -> {
            String op = request.optString("op");
            JSONObject answer = op.equals("restart") ? reply(request, 0).put("op", op) : gameOp.reply(session, request);
            if (answer.getInt("code") == 0) {
                session.pc.onGameOp(op);
            }
            return answer;
        });
    }

    /** The value after the prefix of the first line that starts with it, or null. */
    static String attribute(List<String> lines, String prefix) {
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    static JSONObject reply(JSONObject request, int code) throws JSONException {
        return new JSONObject().put("type", request.optString("type")).put("code", code);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** One game running for one user; it outlives a dropped connection until stopped. */
    public final class Session {
        public final String userId;
        public final String gameId;
        public final String token = hex(16);
        public final String requestId = hex(8);
        final String iceUfrag = hex(4);
        final String icePwd = hex(12);
        final long ssrc = 1 + (random.nextInt() & 0x7fffffffL);
        private final ServerSocket listener;
        private final List<String[]> received = new CopyOnWriteArrayList<>();
        private ScheduledFuture<?> frames;
        private volatile Link link;
        private int sdpVersion = 1;
        volatile int width = GameServer.this.width;
        volatile int height = GameServer.this.height;
        volatile String orientation = GameServer.this.orientation;
        volatile boolean paused;
        volatile boolean showPointer;
        volatile int connections;
        volatile int reconnects;
        volatile int framesSent;
        volatile int byes;
        volatile boolean stopped;
        private ScheduledFuture<?> release;
        /** The remote desktop that the PC API drives. */
        public final PcDesktop pc;

        Session(String userId, String gameId) throws IOException {
            this.userId = userId;
            this.gameId = gameId;
            pc = new PcDesktop(this, timer);
            listener = new ServerSocket();
            listener.bind(new InetSocketAddress(host, 0));
            Thread accept = new Thread(this::acceptLoop, "game-server-" + userId);
            accept.setDaemon(true);
            accept.start();
            frames = fps > 0 ? timer.scheduleAtFixedRate(this::sendFrame, 0, 1000 / fps, TimeUnit.MILLISECONDS) : null;
        }

        public int port() {
            return listener.getLocalPort();
        }

        public boolean isConnected() {
            Link current = link;
            return current != null && !current.closed;
        }

        public int connections() {
            return connections;
        }

        public int reconnects() {
            return reconnects;
        }

        public boolean isStopped() {
            return stopped;
        }

        /** How many times the client said bye (it closed its connection on purpose). */
        public int byes() {
            return byes;
        }

        public int framesSent() {
            return framesSent;
        }

        /** The texts that arrived on this channel label, oldest first. */
        public List<String> received(String label) {
            List<String> texts = new ArrayList<>();
            for (String[] message : received) {
                if (message[0].equals(label)) {
                    texts.add(message[1]);
                }
            }
            return texts;
        }

        /** The "data" of each request of this type that arrived on ack, oldest first. */
        public List<JSONObject> requests(String type) {
            List<JSONObject> result = new ArrayList<>();
            for (String text : received("ack")) {
                try {
                    JSONObject data = new JSONObject(text).optJSONObject("data");
                    if (data != null && type.equals(data.optString("type"))) {
                        result.add(data);
                    }
                } catch (JSONException e) {
                    // not a request
                }
            }
            return result;
        }

        /** Sends a text on a channel of the current connection; false when none is up. */
        public boolean send(String label, String text) {
            Link current = link;
            return current != null && current.sendText(label, text);
        }

        /** Ends the session with this code on hb (0 stop game, 1 duplicate login, 2 by server). */
        public void sendStopCode(int code) {
            send("hb", "{\"code\":" + code + "}");
            close();
        }

        /** The game was stopped through the backend: code 0 on hb, then the session ends. */
        public void stopGame() {
            sendStopCode(0);
        }

        /** Loses the connection, as a network would; the session stays for a reconnect. */
        public void dropConnection() {
            Link current = link;
            if (current != null) {
                current.close();
            }
        }

        /** The game turns its screen: screen_config_change on sv and the desktop on km. */
        public void changeScreen(int width, int height, String orientation) {
            this.width = width;
            this.height = height;
            this.orientation = orientation;
            try {
                send("sv", new JSONObject().put("type", "screen_config_change").put("data", screenConfig()).toString());
                send("km", desktop().toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        JSONObject screenConfig() throws JSONException {
            return new JSONObject().put("width", width).put("height", height).put("orientation", orientation);
        }

        JSONObject desktop() throws JSONException {
            double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
            return new JSONObject().put("screen_left", 0).put("screen_top", 0)
                    .put("screen_width", width).put("screen_height", height)
                    .put("cursor_showing", pc.cursorShowing()).put("millisecond", pc.cursorStamp())
                    .put("orientation", orientation.equals("landscape") ? 1 : 0)
                    .put("cpu_usage", String.format(Locale.ENGLISH, "%.0f", Math.max(load, 0) * 100))
                    .put("gpu_usage", "0");
        }

        /** The server session for this offer: an answer that names this session's port. */
        synchronized JSONObject serverSession(String offer, int payloadType) throws JSONException {
            String answer = answer(offer, payloadType, sdpVersion++);
            return new JSONObject().put("type", "answer").put("sdp", answer)
                    .put("server_ip", host).put("user_ip", host).put("user_distance_km", "0")
                    .put("code", 0).put("retcode", 0).put("message", "")
                    .put("request_id", requestId).put("user_id", userId).put("game_id", gameId)
                    .put("region", "loopback").put("server_version", "stand-in")
                    .put("instance_type", "loopback").put("metric_key", md5(token + requestId))
                    .put("screen_config", screenConfig()).put("game_config", PcDesktop.gameConfig());
        }

        /**
         * Mirrors each offered section: the m-line with the codecs the server sends (opus for
         * audio, the client's H264 payload for video, the data channel as offered), the mid,
         * extensions and codec lines, the opposite direction, its own ICE and DTLS identity, and
         * the tcp host candidate of this session in the first bundled section.
         */
        String answer(String offer, int payloadType, int version) {
            List<List<String>> sections = new ArrayList<>();
            List<String> head = new ArrayList<>();
            List<String> current = head;
            for (String line : offer.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    current = new ArrayList<>();
                    sections.add(current);
                }
                current.add(line);
            }
            String fingerprint = fingerprint();
            List<String> mids = new ArrayList<>();
            List<String> body = new ArrayList<>();
            boolean candidateWritten = false;
            for (List<String> section : sections) {
                String[] m = section.get(0).substring(2).split(" ");
                String media = m[0];
                String mid = attribute(section, "a=mid:");
                Map<String, String> rtpmap = new LinkedHashMap<>();
                for (String line : section) {
                    if (line.startsWith("a=rtpmap:")) {
                        String[] parts = line.substring(9).split(" ", 2);
                        rtpmap.put(parts[0], parts[1]);
                    }
                }
                List<String> chosen = new ArrayList<>();
                for (int i = 3; i < m.length; i++) {
                    String codec = rtpmap.getOrDefault(m[i], "");
                    if (media.equals("application")
                            || (media.equals("audio") && codec.toLowerCase(Locale.ENGLISH).startsWith("opus/") && chosen.isEmpty())
                            || (media.equals("video") && codec.startsWith("H264/") && chosen.isEmpty()
                                && (payloadType < 0 || m[i].equals(String.valueOf(payloadType))))) {
                        chosen.add(m[i]);
                    }
                }
                if (media.equals("video") && !chosen.isEmpty()) {
                    for (String line : section) {
                        if (line.startsWith("a=fmtp:") && line.endsWith(" apt=" + chosen.get(0))) {
                            chosen.add(line.substring(7, line.indexOf(' ')));
                        }
                    }
                }
                if (chosen.isEmpty()) {
                    // Nothing the server can send or take here: the section is refused.
                    body.add("m=" + media + " 0 " + m[2] + " " + String.join(" ", java.util.Arrays.copyOfRange(m, 3, m.length)));
                    body.add("c=IN IP4 0.0.0.0");
                    if (mid != null) {
                        body.add("a=mid:" + mid);
                    }
                    if (media.equals("video")) {
                        throw new IllegalArgumentException("the offer has no H264 video the server can send");
                    }
                    continue;
                }
                if (mid != null) {
                    mids.add(mid);
                }
                body.add("m=" + media + " " + port() + " " + m[2] + " " + String.join(" ", chosen));
                body.add("c=IN IP4 " + host);
                body.add("a=ice-ufrag:" + iceUfrag);
                body.add("a=ice-pwd:" + icePwd);
                body.add("a=fingerprint:sha-256 " + fingerprint);
                body.add("a=setup:passive");
                if (mid != null) {
                    body.add("a=mid:" + mid);
                }
                String direction = null;
                for (String line : section) {
                    if (line.startsWith("a=extmap:") || line.equals("a=rtcp-mux") || line.equals("a=rtcp-rsize")
                            || line.startsWith("a=sctp-port:") || line.startsWith("a=sctpmap:")
                            || line.startsWith("a=max-message-size:")) {
                        body.add(line);
                    }
                    if (line.equals("a=sendrecv") || line.equals("a=recvonly") || line.equals("a=sendonly")
                            || line.equals("a=inactive")) {
                        direction = line.substring(2);
                    }
                }
                for (String pt : chosen) {
                    for (String line : section) {
                        if (line.startsWith("a=rtpmap:" + pt + " ") || line.startsWith("a=rtcp-fb:" + pt + " ")
                                || line.startsWith("a=fmtp:" + pt + " ")) {
                            body.add(line);
                        }
                    }
                }
                if (!media.equals("application")) {
                    String answered = direction == null || direction.equals("sendrecv") ? "sendrecv"
                            : direction.equals("recvonly") ? "sendonly"
                            : direction.equals("sendonly") ? "recvonly" : "inactive";
                    body.add("a=" + answered);
                    if (answered.startsWith("send")) {
                        String stream = "game_" + userId;
                        String track = media + "_" + userId;
                        long trackSsrc = ssrc + (media.equals("audio") ? 0 : 1);
                        body.add("a=msid:" + stream + " " + track);
                        body.add("a=ssrc:" + trackSsrc + " cname:" + iceUfrag);
                        body.add("a=ssrc:" + trackSsrc + " msid:" + stream + " " + track);
                    }
                }
                if (!candidateWritten) {
                    body.add("a=candidate:1 1 tcp 2122260223 " + host + " " + port() + " typ host");
                    body.add("a=end-of-candidates");
                    candidateWritten = true;
                }
            }
            List<String> answer = new ArrayList<>();
            answer.add("v=0");
            answer.add("o=- " + ssrc + " " + version + " IN IP4 " + host);
            answer.add("s=-");
            answer.add("t=0 0");
            answer.add("a=ice-lite");
            if (attribute(head, "a=group:BUNDLE") != null) {
                answer.add("a=group:BUNDLE " + String.join(" ", mids));
            }
            answer.add("a=msid-semantic: WMS game_" + userId);
            answer.addAll(body);
            return String.join("\r\n", answer) + "\r\n";
        }

        /**
         * The a=fingerprint value is a SHA-256 of this session's token and ICE ufrag, not of any
         * certificate. A WebRTC answer following the standard must give the hash of the DTLS
         * certificate the endpoint presents, so a peer doing a real DTLS handshake would reject
         * it. Here the Link's LoopbackWire hello is the only check on the connection.
         */
        private String fingerprint() {
            byte[] digest;
            try {
                digest = MessageDigest.getInstance("SHA-256").digest((token + iceUfrag).getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            StringBuilder text = new StringBuilder();
            for (byte b : digest) {
                text.append(text.length() == 0 ? "" : ":").append(String.format(Locale.ENGLISH, "%02X", b & 0xff));
            }
            return text.toString();
        }

        private void acceptLoop() {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Link previous = link;
                    link = new Link(this, socket);
                    connections++;
                    if (previous != null) {
                        previous.close();
                    }
                    synchronized (this) {
                        if (release != null) {
                            release.cancel(false);
                        }
                    }
                    link.start();
                } catch (IOException e) {
                    return;
                }
            }
        }

        void onOpen(Link from, String label) throws JSONException {
            if (label.equals("km")) {
                from.sendText("km", desktop().toString());
            }
            pc.onOpen(label);
        }

        void onMessage(Link from, String label, String text) throws JSONException {
            received.add(new String[] {label, text});
            if (label.equals("hb")) {
                JSONObject heartbeat = new JSONObject(text);
                if (heartbeat.has("timestamp")) {
                    from.sendText("hb", new JSONObject().put("token", token)
                            .put("timestamp", heartbeat.getLong("timestamp")).toString());
                }
            } else if (label.equals("ack")) {
                JSONObject request = new JSONObject(text);
                JSONObject data = request.getJSONObject("data");
                AckHandler handler = ackHandlers.get(data.optString("type"));
                JSONObject answer = handler != null ? handler.reply(this, data)
                        : reply(data, -1).put("message", "unsupported type");
                from.sendText("ack", new JSONObject().put("seq", request.getLong("seq")).put("data", answer).toString());
            }
            pc.onMessage(label, text);
        }

        /** Without a connection the session waits reconnectWindow ms for the client, then ends. */
        synchronized void onLinkDown(Link from) {
            if (link == from && !stopped) {
                try {
                    release = timer.schedule(() -> {
                        if (!isConnected()) {
                            close();
                        }
                    }, reconnectWindow, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException e) {
                    // the server is stopping
                }
            }
        }

        private void sendFrame() {
            Link current = link;
            if (current != null && !paused && current.sendFrame(width, height)) {
                framesSent++;
            }
        }

        /** The stream's frame rate changes, as the PC API's res_mode asks. */
        synchronized void restream(int newFps) {
            if (frames != null) {
                frames.cancel(false);
            }
            frames = timer.scheduleAtFixedRate(this::sendFrame, 0, 1000 / newFps, TimeUnit.MILLISECONDS);
        }

        /** Ends the session on the server's side. */
        void close() {
            stopped = true;
            sessions.remove(userId, this);
            if (frames != null) {
                frames.cancel(false);
            }
            try {
                listener.close();
            } catch (IOException e) {
                // already closed
            }
            dropConnection();
        }
    }

    /** The org.twebrtc stand-in's connection to one session, speaking LoopbackWire. */
    final class Link {
        private final Session session;
        private final Socket socket;
        private final DataOutputStream out;
        private final Set<String> open = ConcurrentHashMap.newKeySet();
        volatile boolean closed;
        /** Frames go out only after the hello is answered, which must be the first record. */
        volatile boolean greeted;

        Link(Session session, Socket socket) throws IOException {
            this.session = session;
            this.socket = socket;
            socket.setTcpNoDelay(true);
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void start() {
            Thread reader = new Thread(this::readLoop, "game-server-link-" + session.userId);
            reader.setDaemon(true);
            reader.start();
        }

        private void readLoop() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                // The hello names the pair as "<server ufrag>:<client ufrag>", as an ICE check does.
                if (!LoopbackWire.acceptHello(in, out).startsWith(session.iceUfrag + ":")) {
                    throw new IOException("hello for another session");
                }
                greeted = true;
                while (!closed) {
                    LoopbackWire.Record record = LoopbackWire.read(in);
                    if (record.kind.equals(LoopbackWire.BYE)) {
                        session.byes++;
                        break;
                    } else if (record.kind.equals(LoopbackWire.OPEN)) {
                        open.add(record.label);
                        session.onOpen(this, record.label);
                    } else if (record.kind.equals(LoopbackWire.CLOSE)) {
                        open.remove(record.label);
                    } else if (record.kind.equals(LoopbackWire.MSG) && session.pc.echo(this, record)) {
                        // a user port's message went back as it came
                    } else if (record.kind.equals(LoopbackWire.MSG)) {
                        session.onMessage(this, record.label, new String(record.data, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException | JSONException e) {
                // the client is gone or spoke out of turn
            } finally {
                close();
                session.onLinkDown(this);
            }
        }

        boolean sendText(String label, String text) {
            if (closed || !open.contains(label)) {
                return false;
            }
            try {
                LoopbackWire.writeMessage(out, label, false, text.getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        boolean sendBytes(String label, boolean binary, byte[] data) {
            if (closed || !open.contains(label)) {
                return false;
            }
            try {
                LoopbackWire.writeMessage(out, label, binary, data);
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        boolean sendFrame(int width, int height) {
            if (closed || !greeted) {
                return false;
            }
            try {
                LoopbackWire.writeFrame(out, width, height, 0, new byte[0]);
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
