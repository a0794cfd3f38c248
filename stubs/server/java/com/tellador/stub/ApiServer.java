// Stand-in for the app's API server (its backend), for the tests and the start: a small HTTP server
// on 127.0.0.1 serving the paths of TellaDorInterface that the app calls, the track audio (MP3 and a
// one-segment HLS playlist of it) and the cover PNGs, with its catalogue and one demo account from
// catalog.json on the class path.
package com.tellador.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServer {

    /** One received request: method, path relative to the base URL, query and form parameters. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    static class Account {
        String username, email, password, gender, dob;
        int favoritesPlaylist;
        List<Integer> playlists = new ArrayList<>();
    }

    static class Playlist {
        int id;
        String name;
        List<Integer> tracks = new ArrayList<>();
    }

    /** An answer other than 2xx; its text goes into the body's "key" and "message". */
    static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final List<JsonElement> events = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> pushRegistrations = new CopyOnWriteArrayList<>();

    private final JsonObject radioPlaylists;
    private final Map<Integer, JsonObject> tracks = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> mixtapes = new LinkedHashMap<>();
    private final JsonObject mixtapeLists;
    private final Map<Integer, Playlist> playlists = new LinkedHashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final byte[] mp3;
    private HttpServer server;
    private String baseUrl;

    public ApiServer() throws IOException {
        JsonObject catalog;
        try (InputStream in = getClass().getResourceAsStream("/catalog.json")) {
            catalog = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        radioPlaylists = catalog.getAsJsonObject("radioPlaylists");
        mixtapeLists = catalog.getAsJsonObject("mixtapeLists");
        for (JsonElement t : catalog.getAsJsonArray("tracks")) {
            tracks.put(t.getAsJsonObject().get("id").getAsInt(), t.getAsJsonObject());
        }
        for (JsonElement m : catalog.getAsJsonArray("mixtapes")) {
            mixtapes.put(m.getAsJsonObject().get("id").getAsInt(), m.getAsJsonObject());
        }
        for (JsonElement e : catalog.getAsJsonArray("playlists")) {
            Playlist p = new Playlist();
            p.id = e.getAsJsonObject().get("id").getAsInt();
            p.name = e.getAsJsonObject().get("name").getAsString();
            for (JsonElement id : e.getAsJsonObject().getAsJsonArray("tracks")) p.tracks.add(id.getAsInt());
            playlists.put(p.id, p);
        }
        JsonObject a = catalog.getAsJsonObject("account");
        Account demo = new Account();
        demo.username = a.get("username").getAsString();
        demo.email = a.get("email").getAsString();
        demo.password = a.get("password").getAsString();
        demo.gender = a.get("gender").getAsString();
        demo.dob = a.get("dob").getAsString();
        demo.favoritesPlaylist = a.get("favoritesPlaylist").getAsInt();
        for (JsonElement id : a.getAsJsonArray("playlists")) demo.playlists.add(id.getAsInt());
        accounts.add(demo);
        try (InputStream in = getClass().getResourceAsStream("/tone.mp3")) {
            mp3 = in.readAllBytes();
        }
    }

    /** Starts on 127.0.0.1 at a free port; returns the base URL "http://127.0.0.1:PORT/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /** The demo account's password as the app sends it (UserSession.md5). */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(method)) {
            params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        requests.add(new Request(method, path, params));
        System.out.println("[stub api] " + method + " " + path + " " + params);
        try {
            if (path.startsWith("media/")) {
                media(ex, path.substring(6));
            } else {
                JsonElement body = route(method, path, params);
                send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (HttpError e) {
            sendError(ex, e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(ex, 500, "Server error: " + e);
        }
    }

    private JsonElement route(String method, String path, Map<String, String> p) throws HttpError {
        String[] seg = path.split("/");
        boolean post = "POST".equals(method);
        switch (post + " " + seg[0] + (seg.length > 1 ? "/" + (seg[0].equals("user") && !post ? "*" : seg[1]) : "")) {
            case "true user/login": return login(p.get("username"), p.get("password"));
            case "false user": return profile(authed(p));
            case "true user/signup": return signup(p);
            case "false user/*": return availability(seg[1], p.get("search"));
            case "true user/forgotpassword": return forgotPassword(p.get("email"));
            case "false radio/playlists": return radioPlaylists;
            case "false playlist/list": {
                JsonObject o = new JsonObject();
                JsonArray list = new JsonArray();
                for (int id : authed(p).playlists) list.add(playlist(playlists.get(id), "1".equals(p.get("withtracks"))));
                o.add("playlists", list);
                return o;
            }
            case "true radio/favorite": return favorite(authed(p), p.get("track"), true);
            case "true radio/unfavorite": return favorite(authed(p), p.get("track"), false);
            case "false search": return search(p.get("query"));
            case "true user/android_push":
                optionalAuth(p);
                pushRegistrations.add(p);
                System.out.println("[stub api] push registration " + p);
                return new JsonObject();
            case "true event/post":
                optionalAuth(p);
                try {
                    for (JsonElement e : JsonParser.parseString(p.get("events")).getAsJsonArray()) {
                        events.add(e);
                        System.out.println("[stub api] event " + e);
                    }
                } catch (RuntimeException e) {
                    throw new HttpError(400, "events must be a JSON array");
                }
                return new JsonObject();
        }
        if (!post && seg.length == 2 && seg[0].equals("playlist") && seg[1].matches("\\d+")
                && playlists.containsKey(Integer.parseInt(seg[1]))) {
            return playlist(playlists.get(Integer.parseInt(seg[1])), true);
        }
        if (!post && seg.length == 2 && seg[0].equals("mixtape") && mixtapeLists.has(seg[1])
                && !seg[1].equals("topMixtapes")) {
            JsonObject o = new JsonObject();
            o.add("Mixtapes", mixtapeList(mixtapeLists.getAsJsonArray(seg[1])));
            if (seg[1].equals("all")) o.add("topMixtapes", mixtapeList(mixtapeLists.getAsJsonArray("topMixtapes")));
            return o;
        }
        throw new HttpError(404, "Not found");
    }

    private JsonElement login(String username, String password) throws HttpError {
        Account a = find(username);
        if (a == null || !md5(a.password).equals(password)) {
            throw new HttpError(401, "Invalid username or password.");
        }
        String token = String.format("%032x", new BigInteger(128, new SecureRandom()));
        tokens.put(token, a);
        JsonObject o = profile(a);
        o.addProperty("authToken", token);
        return o;
    }

    private JsonObject profile(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("dob", a.dob);
        o.addProperty("gender", a.gender);
        o.addProperty("favoritesPlaylist", String.valueOf(a.favoritesPlaylist));
        JsonArray list = new JsonArray();
        for (int id : a.playlists) list.add(playlist(playlists.get(id), true));
        o.add("playlistsComplete", list);
        return o;
    }

    private JsonElement signup(Map<String, String> p) throws HttpError {
        for (String f : new String[]{"username", "email", "password"}) {
            if (p.get(f) == null || p.get(f).trim().isEmpty()) throw new HttpError(400, "The " + f + " is required.");
        }
        if (find(p.get("username")) != null) throw new HttpError(400, "That username is already taken.");
        if (find(p.get("email")) != null) throw new HttpError(400, "That email address is already registered.");
        Account a = new Account();
        a.username = p.get("username");
        a.email = p.get("email");
        a.password = p.get("password");
        a.gender = p.get("gender");
        try {
            a.dob = String.format("%04d-%02d-%02dT00:00:00Z", Integer.parseInt(p.get("dob_year")),
                    Integer.parseInt(p.get("dob_month")), Integer.parseInt(p.get("dob_day")));
        } catch (RuntimeException e) {
            throw new HttpError(400, "The date of birth is not valid.");
        }
        Playlist favorites = new Playlist();
        favorites.id = playlists.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        favorites.name = "Favorites";
        playlists.put(favorites.id, favorites);
        a.favoritesPlaylist = favorites.id;
        accounts.add(a);
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("message", "Your account has been created.");
        return o;
    }

    private JsonElement availability(String field, String search) throws HttpError {
        boolean byName = field.equals("name") || field.equals("username");
        if (!byName && !field.equals("email")) throw new HttpError(404, "Not found");
        boolean taken = false;
        for (Account a : accounts) taken |= (byName ? a.username : a.email).equalsIgnoreCase(search);
        JsonObject o = new JsonObject();
        o.addProperty("available", !taken);
        o.addProperty("detail", taken ? (byName ? "That username is already taken." : "That email address is already registered.") : "Available");
        return o;
    }

    private JsonElement forgotPassword(String email) {
        JsonObject o = new JsonObject();
        boolean known = false;
        for (Account a : accounts) known |= a.email.equalsIgnoreCase(email);
        if (known) o.addProperty("detail", "Password reset instructions have been sent to " + email + ".");
        else o.addProperty("error", "No account uses that email address.");
        return o;
    }

    private JsonElement favorite(Account a, String track, boolean add) throws HttpError {
        Integer id;
        try {
            id = Integer.valueOf(track);
        } catch (NumberFormatException e) {
            throw new HttpError(404, "Track not found.");
        }
        if (!tracks.containsKey(id)) throw new HttpError(404, "Track not found.");
        List<Integer> favorites = playlists.get(a.favoritesPlaylist).tracks;
        favorites.remove(id);
        if (add) favorites.add(id);
        return new JsonObject();
    }

    private JsonElement search(String query) {
        String q = query == null ? "" : query.trim().toLowerCase();
        JsonArray foundMixtapes = new JsonArray(), foundTracks = new JsonArray();
        Set<Integer> trackMixtapes = new LinkedHashSet<>();
        for (JsonObject m : mixtapes.values()) {
            if (!q.isEmpty() && matches(m, q)) foundMixtapes.add(mixtape(m));
        }
        for (JsonObject t : tracks.values()) {
            if (!q.isEmpty() && matches(t, q)) {
                foundTracks.add(track(t));
                trackMixtapes.add(t.get("mixtapeId").getAsInt());
            }
        }
        JsonArray tm = new JsonArray();
        for (int id : trackMixtapes) tm.add(mixtape(mixtapes.get(id)));
        JsonObject o = new JsonObject();
        o.add("mixtapes", foundMixtapes);
        o.add("tracks", foundTracks);
        o.add("trackMixtapes", tm);
        return o;
    }

    private static boolean matches(JsonObject o, String q) {
        return o.get("title").getAsString().toLowerCase().contains(q)
                || o.get("artist").getAsString().toLowerCase().contains(q);
    }

    private void media(HttpExchange ex, String name) throws IOException, HttpError {
        if (name.matches("track\\d+\\.(mp3|m3u8)") && tracks.containsKey(Integer.parseInt(name.substring(5, name.indexOf('.'))))) {
            if (name.endsWith(".mp3")) {
                send(ex, 200, "audio/mpeg", mp3);
            } else {
                String m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:0\n"
                        + "#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:3.0,\n" + name.replace(".m3u8", ".mp3") + "\n#EXT-X-ENDLIST\n";
                send(ex, 200, "application/vnd.apple.mpegurl", m3u8.getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        try (InputStream in = name.matches("(tn_)?cover\\d+\\.png") ? getClass().getResourceAsStream("/" + name) : null) {
            if (in == null) throw new HttpError(404, "Not found");
            send(ex, 200, "image/png", in.readAllBytes());
        }
    }

    private JsonObject track(JsonObject t) {
        JsonObject o = t.deepCopy();
        int id = t.get("id").getAsInt();
        o.addProperty("mixtapeThumb", baseUrl + "media/tn_cover" + t.get("mixtapeId").getAsInt() + ".png");
        o.addProperty("fileUrl", baseUrl + "media/track" + id + ".mp3");
        o.addProperty("streamUrl", baseUrl + "media/track" + id + ".m3u8");
        return o;
    }

    private JsonArray trackList(List<Integer> ids) {
        JsonArray list = new JsonArray();
        for (int id : ids) list.add(track(tracks.get(id)));
        return list;
    }

    private JsonObject mixtape(JsonObject m) {
        JsonObject o = m.deepCopy();
        List<Integer> ids = new ArrayList<>();
        for (JsonElement id : m.getAsJsonArray("tracks")) ids.add(id.getAsInt());
        o.addProperty("cover", baseUrl + "media/cover" + m.get("id").getAsInt() + ".png");
        o.add("tracks", trackList(ids));
        return o;
    }

    private JsonArray mixtapeList(JsonArray ids) {
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) list.add(mixtape(mixtapes.get(id.getAsInt())));
        return list;
    }

    private JsonObject playlist(Playlist p, boolean withTracks) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        if (withTracks) o.add("tracks", trackList(p.tracks));
        return o;
    }

    private Account find(String nameOrEmail) {
        for (Account a : accounts) {
            if (a.username.equalsIgnoreCase(nameOrEmail) || a.email.equalsIgnoreCase(nameOrEmail)) return a;
        }
        return null;
    }

    private Account authed(Map<String, String> p) throws HttpError {
        Account a = p.get("auth") == null ? null : tokens.get(p.get("auth"));
        if (a == null) throw new HttpError(401, "Not authorized.");
        return a;
    }

    /** Guests (no token) may post; a token that is given must be valid. */
    private void optionalAuth(Map<String, String> p) throws HttpError {
        if (p.get("auth") != null && !p.get("auth").isEmpty()) authed(p);
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void sendError(HttpExchange ex, int code, String text) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("key", text);
        err.addProperty("message", text);
        send(ex, code, "application/json; charset=utf-8", err.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
