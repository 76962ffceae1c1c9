package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the launcher's game server (app-server.example): not the real server, a plain
 * HTTPS server on this machine that answers the calls the launcher makes, with its state in
 * memory seeded from stubs/data. The JVM setting -Djdk.net.hosts.file points the host name at
 * -Dstub.ip; the certificate comes from -Dstub.keystore, made in the build by keytool.
 */
public final class StubServer {

    /** One request: path, query and form values, the session header. */
    public static final class Call {
        public final HttpExchange ex;
        public final String method, path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> form = new LinkedHashMap<>();
        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            parse(ex.getRequestURI().getRawQuery(), query);
            if ("POST".equals(method)) parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        }
        public String token() { return ex.getRequestHeaders().getFirst("X-Durango-Login"); }
        public String q(String k) { String v = query.get(k); return v == null ? "" : v; }
        public String f(String k) { String v = form.get(k); return v == null ? "" : v; }
        private static void parse(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** An answer to a call, or null for 404. */
    public interface Route { Reply handle(Call c) throws Exception; }

    public static final class Reply {
        public final int code; public final byte[] body; public final String type;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public Reply(int code, byte[] body, String type) { this.code = code; this.body = body; this.type = type; }
    }

    public static Reply json(int code, Object body) {
        return new Reply(code, String.valueOf(body).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    public static Reply error(int code, String text) {
        return json(code, new JSONObject(Map.of("error", text)));
    }

    /** Path prefix (ending in '/' for a subtree) to its route; the longest match wins. */
    private static final Map<String, Route> ROUTES = new LinkedHashMap<>();
    private static HttpsServer server;

    private StubServer() {}

    public static void route(String path, Route r) { ROUTES.put(path, r); }

    /** A file under stubs/data. */
    public static Path data(String name) { return Paths.get(System.getProperty("stub.data", "stubs/data"), name); }

    public static String dataText(String name) {
        try { return Files.readString(data(name)); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** Starts the server once per JVM and (re)seeds every area's state. */
    public static synchronized void start() throws Exception {
        ROUTES.clear();
        StubAreas.seed();
        if (server != null) return;
        KeyStore ks = KeyStore.getInstance("JKS");
        char[] pass = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub/stub.jks"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub"); t.setDaemon(true); return t; }));
        server.createContext("/", StubServer::serve);
        server.start();
    }

    private static void serve(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Call c = new Call(ex);
            Route route = null; String best = "";
            for (Map.Entry<String, Route> e : ROUTES.entrySet()) {
                String k = e.getKey();
                boolean hit = k.endsWith("/") ? c.path.startsWith(k) : c.path.equals(k);
                if (hit && k.length() > best.length()) { best = k; route = e.getValue(); }
            }
            r = route == null ? null : route.handle(c);
            if (r == null) r = error(404, "not found");
        } catch (Exception e) {
            r = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }
}
