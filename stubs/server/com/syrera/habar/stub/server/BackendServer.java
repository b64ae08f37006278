/*
 * Stands in for the app's backend (the /api/v1/ host of rest/MainTransport and rest/RetrofitFactory, the feed's file
 * host), the Google Places web search (nearbysearch, textsearch, staticmap) and QuickBlox's REST notifications.json
 * that mute calls and its content downloads (the files uploaded through the QBContent stand-in): one small HTTP server
 * on 127.0.0.1 with its state in memory. Tests and the start command run it in the same JVM; start() points the app's
 * hosts at it through system properties.
 */
package com.syrera.habar.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class BackendServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final SecureRandom RANDOM = new SecureRandom();
    private static final long SESSION_MS = 14L * 24 * 3600 * 1000;

    private static HttpServer server;
    private static String url;
    private static volatile Function<String, Integer> qbIdResolver;

    // state, cleared by reset()
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, User> tokens = new HashMap<>();
    private static final Map<Integer, double[]> positions = new HashMap<>();
    private static final Map<Integer, Map<Object, Long>> grants = new HashMap<>();
    private static final Map<String, String> mutes = new HashMap<>();
    private static final List<String> requests = new ArrayList<>();
    private static boolean refuseSignIn;
    private static int lastId;

    static final class User {
        int id;
        String phone, device, password, qbLogin, qbPassword, code, pendingDevice;
        Integer qbId;
        long sessionUntil;
    }

    private BackendServer() {
    }

    // ---- static API for tests and the start command ----

    /** Starts the server once per JVM and points the app's hosts at it. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", BackendServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        // the dispatcher thread takes the daemon flag of the thread that starts it, so it won't keep the JVM alive
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("habar.api.url", url + "/api/v1/");
        System.setProperty("habar.google.url", url + "/");
        System.setProperty("habar.feed.url", url);
        System.setProperty("habar.qb.api.url", url);
        // QuickBlox content: the QBContent stand-in hands out these URLs for uploaded files
        System.setProperty("quickblox.content.url", url + "/qb/content/");
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:40123 */
    public static synchronized String url() {
        return url;
    }

    /** Forgets users, sessions, codes, positions, grants, mutes, the feed and the request log. */
    public static synchronized void reset() {
        users.clear();
        tokens.clear();
        positions.clear();
        grants.clear();
        mutes.clear();
        requests.clear();
        refuseSignIn = false;
        Feed.reset();
    }

    /** The SMS code last issued for this phone (auth/create_user or auth/change_device), or null. */
    public static synchronized String lastCode(String phone) {
        User u = users.get(phone);
        return u == null ? null : u.code;
    }

    /** While on, auth/sign_in (also the token refresh) answers 401. */
    public static synchronized void refuseSignIn(boolean refuse) {
        refuseSignIn = refuse;
    }

    /** Ends every session, so the next authorised call gets 401 and the app refreshes its token. */
    public static synchronized void expireSessions() {
        for (User u : users.values()) u.sessionUntil = 0;
    }

    /** Registers the phone if needed, links it to a QuickBlox user id and opens a session: the auth headers. */
    public static synchronized Map<String, String> signIn(String phone, int qbUserId) {
        User u = users.get(phone);
        if (u == null) u = newUser(phone, "test-device");
        u.qbId = qbUserId;
        return openSession(u);
    }

    /** Maps a backend-issued QuickBlox login to the QuickBlox user id (e.g. from the QuickBlox stand-in); kept by reset(). */
    public static void setQbIdResolver(Function<String, Integer> resolver) {
        qbIdResolver = resolver;
    }

    /** Another user's last known position, as geoposition/set would store it. */
    public static synchronized void setPosition(int qbUserId, double lat, double lng) {
        positions.put(qbUserId, new double[]{lat, lng, System.currentTimeMillis()});
    }

    /** The same, stored as sent minutesAgo minutes ago. */
    public static synchronized void setPosition(int qbUserId, double lat, double lng, int minutesAgo) {
        positions.put(qbUserId, new double[]{lat, lng, System.currentTimeMillis() - minutesAgo * 60_000L});
    }

    /** Another user lets viewerQbId see their position with no end, as geoposition/observe would. */
    public static synchronized void allowObserve(int ownerQbId, int viewerQbId) {
        grants.computeIfAbsent(ownerQbId, k -> new HashMap<>()).put(viewerQbId, Long.MAX_VALUE);
    }

    /** The "enabled" value the last notifications.json PUT set for this dialog, or null. */
    public static synchronized String notificationsEnabled(String dialogId) {
        return mutes.get(dialogId);
    }

    /** Every request so far as "METHOD /path?query body". */
    public static synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (BackendServer.class) {
                requests.add(r.method + " " + ex.getRequestURI() + (r.isMultipart() ? " [multipart]" : " " + r.text()));
                reply = route(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().add("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply route(Req r) {
        String p = r.path;
        if (p.startsWith("/api/v1/")) return api(r, p.substring("/api/v1/".length()));
        if (p.startsWith("/maps/api/place/")) return Places.search(r, p.substring("/maps/api/place/".length()));
        // Only the size parameter reaches the picture, so center, zoom and markers do not change
        // it and no key is asked for. Google's Static Maps API draws the requested area and
        // refuses requests without a key.
        if (p.equals("/maps/api/staticmap")) return Reply.bytes(StubFiles.staticMap(r.q("size")), "image/png");
        // Only PUT is routed here, so a GET on this path gets 404; QuickBlox answers such a GET
        // with the dialog's current setting.
        if (p.startsWith("/chat/Dialog/") && p.endsWith("/notifications.json") && r.method.equals("PUT")) return mute(r, p);
        if (p.startsWith("/files/")) return StubFiles.get(url, p.substring("/files/".length()));
        if (p.startsWith("/uploads/")) return Feed.download(p.substring("/uploads/".length()));
        if (p.startsWith("/qb/content/")) return qbContent(p.substring("/qb/content/".length()));
        return Reply.status(404);
    }

    /** A file uploaded through QBContent, with the type its first bytes tell. */
    private static Reply qbContent(String uid) {
        java.io.File file = com.quickblox.chat.QBServer.content(uid);
        if (file == null) return Reply.status(404);
        try {
            byte[] body = java.nio.file.Files.readAllBytes(file.toPath());
            // The type is guessed from the first bytes, and a file that cannot be placed goes out
            // as application/octet-stream; QuickBlox serves the content type given when the blob
            // was created.
            String type = java.net.URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(body));
            return Reply.bytes(body, type != null ? type : "application/octet-stream");
        } catch (IOException e) {
            return Reply.status(500);
        }
    }

    private static Reply api(Req r, String p) {
        if (p.startsWith("auth/")) return auth(r, p.substring("auth/".length()));
        User me = null;
        String token = r.header("access-token");
        if (token != null) {
            me = tokens.get(token);
            if (me == null || me.sessionUntil < System.currentTimeMillis()) return Reply.status(401);
        }
        Integer meId = me == null ? null : qbId(me);
        switch (r.method + " " + p) {
            case "GET adhans":
                return Reply.json(StubFiles.adhans(url));
            case "GET postcards":
                return Reply.json(StubFiles.postcards(url));
            case "GET koran/variants":
                return Reply.json(StubFiles.koranVariants(url));
            case "GET namaz/holidays":
                return Reply.json(StubFiles.holidays());
            case "GET cards":
                return Reply.json(new ArrayList<>()); // nothing in the app issues cards
        }
        if (p.startsWith("geoposition/")) return meId == null ? Reply.status(401) : geo(r, p.substring("geoposition/".length()), meId);
        if (p.startsWith("newsline") || p.startsWith("comments") || p.startsWith("subscriptions")) return Feed.handle(r, p, meId);
        return Reply.status(404);
    }

    // ---- auth ----

    private static Reply auth(Req r, String p) {
        JsonObject b = r.json();
        User u;
        switch (p) {
            case "create_user": {
                String phone = str(b, "login"), device = str(b, "password");
                if (phone == null || device == null) return Reply.status(422);
                u = users.get(phone);
                if (u == null) u = newUser(phone, device);
                else if (!device.equals(u.device)) {
                    u.pendingDevice = device;
                    return Reply.status(401);
                }
                u.code = newCode();
                return Reply.json(map());
            }
            case "validate": {
                u = users.get(str(b, "login"));
                if (u == null || u.code == null || !u.code.equals(str(b, "code")) || !u.device.equals(str(b, "password")))
                    return Reply.status(401);
                u.code = null;
                return Reply.json(map("user", userJson(u)));
            }
            case "sign_in": {
                u = users.get(str(b, "login"));
                if (refuseSignIn || u == null || !u.password.equals(str(b, "password")))
                    return Reply.json(401, map("errors", Arrays.asList("Invalid login credentials")));
                Reply reply = Reply.json(userJson(u));
                reply.headers.putAll(openSession(u));
                return reply;
            }
            case "change_device": {
                // the app sends the phone number in this field; a device id with a pending move is taken too
                String v = str(b, "device_id", "deviceId");
                for (User each : users.values()) {
                    if (each.pendingDevice != null && (each.phone.equals(v) || each.pendingDevice.equals(v))) {
                        each.device = each.pendingDevice;
                        each.pendingDevice = null;
                        each.code = newCode();
                        tokens.values().removeIf(t -> t == each);
                        return Reply.json(map());
                    }
                }
                return Reply.status(404);
            }
            case "check_device": {
                String id = str(b, "user_id", "userId");
                for (User each : users.values()) {
                    if (String.valueOf(each.id).equals(id) && each.code != null && each.code.equals(str(b, "code")))
                        return Reply.json(map());
                }
                return Reply.status(401);
            }
        }
        return Reply.status(404);
    }

    private static User newUser(String phone, String device) {
        User u = new User();
        u.id = ++lastId;
        u.phone = phone;
        u.device = device;
        u.password = randomHex(16);
        u.qbLogin = "habar" + phone.replaceAll("\\D", "");
        u.qbPassword = randomHex(12);
        users.put(phone, u);
        return u;
    }

    private static Map<String, String> openSession(User u) {
        String token = randomHex(22);
        tokens.put(token, u);
        u.sessionUntil = System.currentTimeMillis() + SESSION_MS;
        Map<String, String> h = new LinkedHashMap<>();
        h.put("access-token", token);
        h.put("token-type", "Bearer");
        h.put("client", randomHex(22));
        h.put("expiry", String.valueOf(u.sessionUntil / 1000));
        h.put("uid", u.phone);
        return h;
    }

    private static Map<String, Object> userJson(User u) {
        return map("id", u.id, "login", u.phone, "password", u.password,
                "qb_login", u.qbLogin, "qb_password", u.qbPassword, "qbLogin", u.qbLogin, "qbPassword", u.qbPassword);
    }

    private static int qbId(User u) {
        if (u.qbId != null) return u.qbId;
        Function<String, Integer> resolver = qbIdResolver;
        Integer id = resolver == null ? null : resolver.apply(u.qbLogin);
        return id != null ? id : u.id;
    }

    private static String newCode() {
        return String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
    }

    static String randomHex(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) s.append(Integer.toHexString(RANDOM.nextInt(16)));
        return s.toString();
    }

    // ---- geo ----

    private static Reply geo(Req r, String p, int me) {
        long now = System.currentTimeMillis();
        switch (r.method + " " + p) {
            case "POST set": {
                JsonObject b = r.json();
                positions.put(me, new double[]{b.get("lat").getAsDouble(), b.get("long").getAsDouble(), now});
                return Reply.json(map());
            }
            case "POST observe":
            case "POST group_observe": {
                // read by type, as the body's field names are the model's own: a number is the user, a string that
                // is no date the chat, a boolean the permission and a date its end (an end not in the future: none)
                Object whom = null;
                boolean allow = false;
                Long until = null;
                for (Map.Entry<String, JsonElement> e : r.json().entrySet()) {
                    if (!e.getValue().isJsonPrimitive()) continue;
                    JsonPrimitive v = e.getValue().getAsJsonPrimitive();
                    if (v.isBoolean()) allow = v.getAsBoolean();
                    else if (v.isNumber() && whom == null) whom = v.getAsInt();
                    else if (v.isString()) {
                        Long date = parseDate(v.getAsString());
                        if (date != null) until = date;
                        else whom = v.getAsString();
                    }
                }
                if (whom == null) return Reply.status(422);
                Map<Object, Long> mine = grants.computeIfAbsent(me, k -> new HashMap<>());
                if (!allow) mine.remove(whom);
                else mine.put(whom, until == null || until <= now + 60_000 ? Long.MAX_VALUE : until);
                return Reply.json(map());
            }
            case "GET positions": {
                List<Object> answer = new ArrayList<>();
                List<String> chats = r.qs("qb_chats");
                for (Map.Entry<Integer, double[]> e : positions.entrySet()) {
                    Map<Object, Long> theirs = grants.get(e.getKey());
                    if (e.getKey() == me || theirs == null) continue;
                    boolean visible = theirs.getOrDefault(me, 0L) > now;
                    for (String chat : chats) visible |= theirs.getOrDefault(chat, 0L) > now;
                    double[] at = e.getValue();
                    if (visible) answer.add(map("qb_user_id", e.getKey(), "lat", at[0], "long", at[1], "updated", iso((long) at[2])));
                }
                return Reply.json(answer);
            }
        }
        return Reply.status(404);
    }

    private static Long parseDate(String s) {
        List<DateFormat> formats = Arrays.asList(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss z", Locale.US),
                DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US), isoFormat());
        for (DateFormat f : formats) {
            try {
                return f.parse(s).getTime();
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    // ---- QuickBlox REST: chat/Dialog/{id}/notifications.json ----

    private static Reply mute(Req r, String p) {
        // Any QB-Token value passes, as only its presence is checked; QuickBlox answers 401 to a
        // token it did not issue or that has expired.
        if (r.header("QB-Token") == null) return Reply.status(401);
        String dialogId = p.substring("/chat/Dialog/".length(), p.length() - "/notifications.json".length());
        String enabled = str(r.json(), "enabled");
        mutes.put(dialogId, enabled);
        return Reply.json(map("notifications", map("enabled", enabled)));
    }

    // ---- helpers ----

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** The first of these keys that holds a value, as a string. */
    static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive()) return e.getAsString();
        }
        return null;
    }

    static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String iso(long millis) {
        return isoFormat().format(millis);
    }

    static final class Req {
        final String method, path;
        final Map<String, List<String>> query = new HashMap<>();
        final byte[] body;
        private final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                body = out.toByteArray();
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String q(String k) {
            List<String> v = query.get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        int qi(String k, int def) {
            String v = q(k);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }

        List<String> qs(String k) {
            return query.getOrDefault(k, new ArrayList<>());
        }

        boolean isMultipart() {
            String type = header("Content-Type");
            return type != null && type.startsWith("multipart/");
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            JsonElement e = body.length == 0 ? null : new JsonParser().parse(text());
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    static final class Reply {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Reply json(Object o) {
            return json(200, o);
        }

        static Reply json(int status, Object o) {
            return new Reply(status, GSON.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Reply status(int status) {
            return json(status, map("status", status));
        }

        static Reply bytes(byte[] body, String type) {
            return body == null ? status(404) : new Reply(200, body, type);
        }
    }
}
