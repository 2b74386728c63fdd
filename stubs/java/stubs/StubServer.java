// Stand-in for the app's server (POST /api: hello and licence, e-mail, apps, update, install,
// applink, ads), for its file host (GET /files/...) and, as an HTTP proxy, for the weather
// services ip-api.com (GET /json/) and api.openweathermap.org (GET /data/2.5/weather).
// Answers are computed from the request and from stubs/data/stubs.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds 127.0.0.1 on a free port and serves at once. Tests point the app at it with
 * BaseServer.SERVER_PROTOCOL = "http", BaseServer.SERVER_URL = "127.0.0.1:" + getPort(), and the
 * weather requests with the http.proxyHost / http.proxyPort system properties.
 */
public class StubServer {

    private final File mDir;
    private final JSONObject mData;
    private final HttpServer mServer;
    private final Set<String> mGreeted = new HashSet<>();
    private final Map<Integer, Integer> mClicks = new ConcurrentHashMap<>();

    public StubServer() throws IOException {
        this(new File("stubs/data"));
    }

    public StubServer(File dir) throws IOException {
        mDir = dir;
        try {
            mData = new JSONObject(new String(Files.readAllBytes(new File(dir, "stubs.json").toPath()), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (JSONException e) {
                    send(exchange, 400, e.getMessage().getBytes("UTF-8"), "text/plain");
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Clicks reported by ad.click for the ad id. */
    public int getClicks(int id) {
        Integer clicks = mClicks.get(id);
        return clicks == null ? 0 : clicks;
    }

    /** The packages the simulated TV has installed: package, label, category. */
    public JSONArray getInstalled() throws JSONException {
        return mData.getJSONArray("installed");
    }

    private String files() {
        return "http://127.0.0.1:" + getPort() + "/files/";
    }

    /**
     * The common.hello result for the whole request envelope. Always "free": a test that needs
     * paid, god or block overrides this and changes payment_status and is_paid.
     */
    protected JSONObject hello(JSONObject request) throws JSONException {
        JSONObject update = mData.getJSONObject("update");
        boolean newer = isNewer(update.getString("version"), request.getJSONObject("params").optString("app_version"));
        JSONObject result = new JSONObject()
                .put("payment_status", "free")
                .put("is_paid", false)
                .put("first_run", mGreeted.add(request.optString("dev_hash")))
                .put("update_available", newer)
                // The app builds the block image URL from its own server URL and this path.
                .put("splash_url", new JSONObject().put("splash_url", "files/" + mData.getString("block_image")));
        if (newer) {
            result.put("server_version", update.getString("version"))
                    .put("update_description", update.getString("description"));
        }
        return result;
    }

    /** Compares dotted versions part by part as numbers: "1.10" is newer than "1.9". */
    private static boolean isNewer(String version, String than) {
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int d = part(a, i) - part(b, i);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private JSONObject answer(String method, JSONObject request) throws JSONException {
        JSONObject params = request.getJSONObject("params");
        JSONObject result = new JSONObject();
        switch (method) {
            case "common.hello":
                return hello(request);
            case "common.email":
                String email = params.optString("email");
                if (!email.contains("@")) {
                    throw new IllegalArgumentException("Wrong e-mail address");
                }
                System.out.println("stub: activation code sent to " + email);
                return result;
            case "common.apps":
                for (String key : new String[] {"paid_apps", "god_apps"}) {
                    JSONArray apps = new JSONArray();
                    JSONArray data = mData.getJSONArray(key);
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject app = data.getJSONObject(i);
                        apps.put(new JSONObject()
                                .put("title", app.getString("title"))
                                .put("url", files() + app.getString("icon"))
                                .put("category", app.getString("category"))
                                .put("package", app.getString("package")));
                    }
                    result.put(key, apps);
                }
                return result;
            case "common.applink":
                String apk = mData.getJSONObject("apks").optString(params.optString("name"), null);
                if (apk == null) {
                    throw new IllegalArgumentException("No such application");
                }
                return result.put("url", files() + apk);
            case "ad.list":
                return result.put("img_base", files()).put("ads", mData.getJSONArray("ads"));
            case "ad.click":
                int id = params.getInt("id");
                JSONArray ads = mData.getJSONArray("ads");
                for (int i = 0; i < ads.length(); i++) {
                    if (ads.getJSONObject(i).getInt("id") == id) {
                        mClicks.put(id, getClicks(id) + 1);
                        return result;
                    }
                }
                throw new IllegalArgumentException("No such ad");
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        // Through a proxy the request line holds the absolute URI; routing uses its path alone.
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/api")) {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            String method = request.getString("method");
            if (method.equals("common.update") || method.equals("common.install")) {
                // The reply body is the apk itself.
                sendFile(exchange, method.equals("common.update")
                        ? mData.getJSONObject("update").getString("apk")
                        : mData.getJSONObject("apks").optString(request.getJSONObject("params").optString("package_name"), null));
                return;
            }
            JSONObject reply = new JSONObject();
            try {
                reply.put("result", answer(method, request));
            } catch (IllegalArgumentException e) {
                reply.put("error", e.getMessage());
            }
            sendJson(exchange, reply);
        } else if (path.equals("/json/")) {
            // The real ip-api.com locates the caller by its IP address and returns many more
            // fields. Here the caller is ignored: the answer is always the place named by "geo",
            // with only city, lat and lon.
            JSONObject place = place(mData.getString("geo"));
            String lang = query.get("lang");
            sendJson(exchange, new JSONObject()
                    .put("city", text(place.getJSONObject("city"), lang))
                    .put("lat", place.getDouble("lat"))
                    .put("lon", place.getDouble("lon")));
        } else if (path.equals("/data/2.5/weather")) {
            // The real OpenWeatherMap service needs an appid key and returns many more fields.
            // Here any key is ignored, and the answer is the data's nearest place with only
            // main.temp and one weather entry.
            JSONObject place = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            sendJson(exchange, new JSONObject()
                    .put("main", new JSONObject().put("temp", place.getDouble("temp")))
                    .put("weather", new JSONArray().put(new JSONObject()
                            .put("description", text(place.getJSONObject("description"), query.get("lang")))
                            .put("icon", place.getString("icon")))));
        } else if (path.startsWith("/files/")) {
            sendFile(exchange, path.substring("/files/".length()));
        } else {
            send(exchange, 404, new byte[0], "text/plain");
        }
    }

    private JSONObject place(String city) throws JSONException {
        JSONArray places = mData.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            if (places.getJSONObject(i).getJSONObject("city").getString("en").equals(city)) {
                return places.getJSONObject(i);
            }
        }
        throw new JSONException("No place " + city);
    }

    private JSONObject nearest(double lat, double lon) throws JSONException {
        JSONArray places = mData.getJSONArray("places");
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double dLat = place.getDouble("lat") - lat;
            double dLon = place.getDouble("lon") - lon;
            if (dLat * dLat + dLon * dLon < bestDistance) {
                bestDistance = dLat * dLat + dLon * dLon;
                best = place;
            }
        }
        return best;
    }

    /** The text in the asked language when the data has it, else in English. */
    private static String text(JSONObject texts, String lang) throws JSONException {
        return texts.has(String.valueOf(lang)) ? texts.getString(lang) : texts.getString("en");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(mDir, String.valueOf(name));
        if (name == null || !file.isFile()) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(exchange, 200, Files.readAllBytes(file.toPath()), type == null ? "application/octet-stream" : type);
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, json.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
