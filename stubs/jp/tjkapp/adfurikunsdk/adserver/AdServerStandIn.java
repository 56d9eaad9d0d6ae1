/*
 * Stand-in for the ad server: listens on 127.0.0.1 at a port chosen at start, answers GetInfo
 * (GET /getinfo?app_id=...) with the app's ad info from adinfo.json beside it, answers the paths
 * listed under "responses" there with their JSON, and takes every other request (events, beacons,
 * tracking) with 200. It keeps each request it receives, and can be told to fail with a status.
 */
package jp.tjkapp.adfurikunsdk.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class AdServerStandIn {
    /** One request as received; the body is unzipped when it came gzip-encoded. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final JSONObject data;
    private final List<Request> received = new ArrayList<>();
    private volatile int failStatus;

    private AdServerStandIn(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with the data of adinfo.json. */
    public static AdServerStandIn start() throws Exception {
        try (InputStream in = AdServerStandIn.class.getResourceAsStream("adinfo.json")) {
            return new AdServerStandIn(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A status above 0 makes every later request fail with it; 0 answers normally again. */
    public void setFailStatus(int status) {
        failStatus = status;
    }

    public synchronized List<Request> getReceived() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] raw = readAll(exchange.getRequestBody());
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            raw = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(raw)));
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            received.add(new Request(exchange.getRequestMethod(), path, query, new String(raw, StandardCharsets.UTF_8)));
        }
        int status = 200;
        String answer = "{}";
        JSONObject responses = data.optJSONObject("responses");
        if (failStatus > 0) {
            status = failStatus;
            answer = "";
        } else if ("/getinfo".equals(path)) {
            JSONObject apps = data.optJSONObject("apps");
            JSONObject app = apps == null ? null : apps.optJSONObject(param(query, "app_id"));
            status = app == null ? 404 : 200;
            answer = app == null ? "" : app.toString();
        } else if (responses != null && responses.has(path)) {
            answer = String.valueOf(responses.opt(path));
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            exchange.getResponseBody().write(out);
        }
        exchange.close();
    }

    private static String param(String query, String name) {
        if (query == null) {
            return "";
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
