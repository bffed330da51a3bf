/*
 * Stand-in for the app's backend (baseUrl in GameCloud's params): a small HTTP server on
 * 127.0.0.1 with an ephemeral port. GET /game/tencentCloud turns the SDK's client session (base64
 * JSON with its offer) into a server session on the game-server stand-in and answers
 * {"code":200,"data":{"ServerSession":"<base64 JSON>"}}; GET /game/tencentCloudOut ends that
 * session. Bad input gets a non-200 code in the body, as the backend reports it.
 */
package cloudgame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
    private final GameServer gameServer;
    private HttpServer http;

    public BackendServer(GameServer gameServer) {
        this.gameServer = gameServer;
    }

    public BackendServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(gameServer.host, 0), 0);
        http.createContext("/game/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The baseUrl that GameCloud's params carry. */
    public String baseUrl() {
        return "http://" + gameServer.host + ":" + port();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JSONObject body;
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                body = error(405, "method not allowed");
            } else if (path.equals("/game/tencentCloud")) {
                body = createSession(query);
            } else if (path.equals("/game/tencentCloudOut")) {
                body = endSession(query);
            } else {
                body = error(404, "not found");
            }
        } catch (JSONException e) {
            body = new JSONObject();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject createSession(Map<String, String> query) throws JSONException {
        for (String name : new String[] {"gameId", "token", "clientSession", "game_id"}) {
            if (query.get(name) == null || query.get(name).isEmpty()) {
                return error(400, "missing " + name);
            }
        }
        JSONObject clientSession;
        try {
            byte[] json = Base64.getDecoder().decode(query.get("clientSession"));
            clientSession = new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return error(400, "clientSession is not base64 JSON");
        }
        JSONObject serverSession;
        try {
            serverSession = gameServer.createSession(
                    query.get("token"), query.get("game_id"), clientSession);
        } catch (IllegalArgumentException e) {
            return error(400, e.getMessage());
        }
        String encoded = Base64.getEncoder().encodeToString(
                serverSession.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("code", 200).put("msg", "ok")
                .put("data", new JSONObject().put("ServerSession", encoded));
    }

    private JSONObject endSession(Map<String, String> query) throws JSONException {
        String token = query.get("token");
        String gameId = query.get("game_id");
        if (token == null || token.isEmpty() || gameId == null || gameId.isEmpty()) {
            return error(400, "missing token or game_id");
        }
        GameServer.Session session = gameServer.sessionOf(token, gameId);
        if (session == null) {
            return error(404, "no session for this token and game");
        }
        session.stopGame();
        return new JSONObject().put("code", 200).put("msg", "ok");
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** Decodes the query as given; a '+' stays a '+', since base64 text carries it. */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(decode(name), decode(value));
        }
        return result;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
