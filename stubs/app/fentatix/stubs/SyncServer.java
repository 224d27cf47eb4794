/*
 * STAND-IN for the family's sync server, over HTTP on loopback. POST /sync with
 * "authorization: Bearer <key>" and {"since": rev, "changes": {name: sealed text or null}}.
 * Each key's documents are kept apart, each with the rev at which it last changed; a request with
 * changes takes the next rev for them. The answer is {"rev": the latest rev, "docs": {every
 * document changed after since}}, or, when since is past the latest rev, {"rev", "all": true,
 * "docs": every document}. A request without a key is refused. Start it on its own with a port:
 * see the README.
 */
package app.fentatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncServer {

    /** One key's documents: name to {rev, sealed text or null}, and its latest rev. */
    private static final class Family {
        final Map<String, Object[]> docs = new LinkedHashMap<>();
        int rev;
    }

    private final Map<String, Family> families = new HashMap<>();
    private final HttpServer http;

    private SyncServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/sync", this::handle);
        http.start();
    }

    /** Starts on this port of loopback; 0 takes a free one. */
    public static SyncServer start(int port) throws IOException {
        return new SyncServer(port);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        try {
            String auth = x.getRequestHeaders().getFirst("authorization");
            if (!"POST".equals(x.getRequestMethod())) {
                answer(x, 405, "{}");
            } else if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
                answer(x, 401, "{}");
            } else {
                JSONObject body = new JSONObject(
                    new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer(x, 200, sync(auth.substring(7), body.getInt("since"),
                    body.optJSONObject("changes")).toString());
            }
        } catch (JSONException e) {
            answer(x, 400, "{}");
        }
    }

    private synchronized JSONObject sync(String key, int since, JSONObject changes)
            throws JSONException {
        Family family = families.computeIfAbsent(key, k -> new Family());
        if (changes != null && changes.length() > 0) {
            family.rev++;
            for (Iterator<String> it = changes.keys(); it.hasNext(); ) {
                String name = it.next();
                family.docs.put(name, new Object[] {family.rev, changes.get(name)});
            }
        }
        boolean all = since > family.rev;
        JSONObject docs = new JSONObject();
        for (Map.Entry<String, Object[]> doc : family.docs.entrySet()) {
            if (all || (int) doc.getValue()[0] > since) docs.put(doc.getKey(), doc.getValue()[1]);
        }
        JSONObject out = new JSONObject().put("rev", family.rev).put("docs", docs);
        return all ? out.put("all", true) : out;
    }

    private static void answer(HttpExchange x, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("content-type", "application/json");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = start(Integer.parseInt(args[0]));
        System.out.println("sync stand-in on http://127.0.0.1:" + server.port() + "/sync");
    }
}
