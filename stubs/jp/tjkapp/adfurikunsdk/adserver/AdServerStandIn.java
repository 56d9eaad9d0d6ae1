/*
 * Stand-in for the ad server: listens on the loopback address at a port chosen at start, answers
 * GetInfo (GET /getinfo?app_id=...) with the app's ad info from adinfo.json beside it, serves the
 * RTB content and files from there, and takes every other request (events, beacons, tracking) with
 * 200. It keeps each request it receives, and can be told to fail with a status.
 */
package jp.tjkapp.adfurikunsdk.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class AdServerStandIn {
    /** One request as received; the body is unzipped when it came gzip-encoded. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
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
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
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
            raw = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            received.add(new Request(exchange.getRequestMethod(), path, new String(raw, StandardCharsets.UTF_8)));
        }
        if (failStatus == 0 && answerRtb(exchange, path)) {
            return;
        }
        int status = 200;
        String answer = "{}";
        if (failStatus > 0) {
            status = failStatus;
            answer = "";
        } else if ("/getinfo".equals(path)) {
            JSONObject apps = data.optJSONObject("apps");
            JSONObject app = apps == null ? null : apps.optJSONObject(param(query, "app_id"));
            status = app == null ? 404 : 200;
            answer = app == null ? "" : app.toString();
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

    /**
     * RTB: POST /rtb/<app id>/<content id> answers the "rtb_content" of the app's RTB
     * network (key 7...) whose params carry that content_id, 404 when none does; GET of a path
     * under "rtb_files" answers that file (base64 in the data). "{base}" in the content becomes this
     * server's address. Other paths are left to handle.
     */
    private boolean answerRtb(HttpExchange exchange, String path) throws IOException {
        JSONObject files = data.optJSONObject("rtb_files");
        String[] parts = path.split("/");
        byte[] out = null;
        if (files != null && files.has(path)) {
            out = Base64.getDecoder().decode(files.optString(path));
        } else if (parts.length == 4 && "rtb".equals(parts[1])) {
            JSONObject apps = data.optJSONObject("apps");
            JSONObject app = apps == null ? null : apps.optJSONObject(parts[2]);
            JSONArray networks = app == null ? null : app.optJSONArray("ad_networks");
            for (int i = 0; networks != null && i < networks.length(); i++) {
                JSONObject network = networks.optJSONObject(i);
                JSONObject params = network.optJSONObject("params");
                if (network.optString("adnetwork_key").startsWith("7") && network.has("rtb_content")
                        && params != null && parts[3].equals(params.optString("content_id"))) {
                    out = network.optJSONObject("rtb_content").toString().replace("{base}", getBaseUrl())
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
            if (out == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return true;
            }
        } else {
            return false;
        }
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
        return true;
    }
}
