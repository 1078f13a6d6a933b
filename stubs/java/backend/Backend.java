/*
 * Stand-in for the app maker's account backend (the real one is not available here): a small HTTP server
 * for the endpoints that utilities/HttpClient calls, with the signalling server (Signalling) beside it. It
 * runs inside the network namespace zpc (stubs/backend/run) and keeps its books in memory: users come from a
 * JSON file that it reads again whenever the file changes (passwords as salted PBKDF2 hashes; print one with
 * `Backend hash PASSWORD`), tokens it issues and checks, the hosts bound to each user (phones and PCs log in
 * through checkin2 alike), one-time connection credentials, and each user's uploaded layouts.
 *
 * Settings (a properties file given as the only argument): address, httpPort, syncPort, users (the users
 * file), keyStore and keyStorePassword (the signalling server's TLS key), tokenSeconds, credentialSeconds,
 * freeLayoutLimit, premiumLayoutLimit.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class Backend {
    /** A device bound to a user: a phone or a PC, as checkin2 with the "host" scope made it. */
    static final class Host {
        String id, alias, os, syncServer, createdAt, updatedAt;
        int userId;
        Integer versionCode;
        Long syncedAt;
    }

    record Token(String subject, long expiresAt) { }
    record Credential(int userId, String code, long createdAt) { }
    record Layout(String name, byte[] file) { }

    final Properties settings;
    final String address;
    private final Path usersFile;
    private long usersModified = -1;
    private Map<Integer, JsonObject> users = new HashMap<>();
    private final Map<String, Token> userTokens = new HashMap<>(), hostTokens = new HashMap<>();
    final Map<String, Host> hosts = new LinkedHashMap<>();
    private final Map<Integer, Credential> credentials = new HashMap<>();
    private final Map<Integer, Map<String, Layout>> layouts = new HashMap<>();
    private final Map<String, byte[]> downloads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextCredentialId = 1;
    Signalling signalling;

    Backend(Properties settings) {
        this.settings = settings;
        address = settings.getProperty("address", "10.28.51.1");
        usersFile = Path.of(settings.getProperty("users", "stubs/backend/users.json"));
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("hash")) {
            System.out.println(hash(args[1], HexFormat.of().formatHex(new SecureRandom().generateSeed(16))));
            return;
        }
        Properties settings = new Properties();
        if (args.length > 0) try (InputStream in = new FileInputStream(args[0])) { settings.load(in); }
        Backend backend = new Backend(settings);
        int httpPort = Integer.parseInt(settings.getProperty("httpPort", "8080"));
        HttpServer http = HttpServer.create(new InetSocketAddress(backend.address, httpPort), 0);
        http.createContext("/", backend::handle);
        http.start();
        backend.signalling = new Signalling(backend, new InetSocketAddress(backend.address,
                Integer.parseInt(settings.getProperty("syncPort", "8443"))));
        backend.signalling.start();
        log("HTTP on " + backend.address + ":" + httpPort + ", users from " + backend.usersFile);
    }

    static synchronized void log(String line) {
        System.out.println("[backend] " + line);
        System.out.flush();
    }

    /** "pbkdf2$salt$hash", PBKDF2WithHmacSHA256 over 10000 rounds. */
    static String hash(String password, String salt) throws Exception {
        KeySpec spec = new PBEKeySpec(password.toCharArray(), HexFormat.of().parseHex(salt), 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return "pbkdf2$" + salt + "$" + HexFormat.of().formatHex(key);
    }

    String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    long tokenSeconds() {
        return Long.parseLong(settings.getProperty("tokenSeconds", "2592000"));
    }

    static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The users file as it is now: read again whenever it has changed. */
    private Map<Integer, JsonObject> users() throws IOException {
        long modified = Files.getLastModifiedTime(usersFile).toMillis();
        if (modified != usersModified) {
            Map<Integer, JsonObject> read = new HashMap<>();
            for (JsonElement e : JsonParser.parseString(Files.readString(usersFile)).getAsJsonArray()) {
                read.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
            }
            users = read;
            usersModified = modified;
        }
        return users;
    }

    /** The subject of a token that is known and not yet expired, else null. */
    private static String valid(Map<String, Token> tokens, String token) {
        Token t = token == null ? null : tokens.get(token);
        return t != null && t.expiresAt > System.currentTimeMillis() ? t.subject : null;
    }

    String hostOfToken(String hostToken) {
        synchronized (this) {
            return valid(hostTokens, hostToken);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> form = type != null && type.startsWith("multipart/") ? multipart(body, type) : form(body);
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        log(method + " " + path + " " + form.keySet());
        Object[] reply;
        try {
            synchronized (this) {
                reply = route(method, path, form, bearer == null ? null : bearer.replaceFirst("^Bearer ", ""), exchange);
            }
        } catch (Exception e) {
            log("error: " + e);
            reply = new Object[]{500, error("server_error")};
        }
        byte[] out = reply[1] instanceof byte[] bytes ? bytes : new Gson().toJson(reply[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply[1] instanceof byte[] ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders((Integer) reply[0], out.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
    }

    private static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static JsonObject result(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("result", text);
        return o;
    }

    private Object[] route(String method, String path, Map<String, Object> form, String bearer, HttpExchange exchange) throws Exception {
        String[] p = path.replaceFirst("^/", "").split("/");
        if (path.equals("/api/v1/checkin2") && method.equals("POST")) return new Object[]{200, checkin(form)};
        if (p.length == 4 && p[2].equals("host") && method.equals("GET")) return hostInfo(p[3]);
        if (path.equals("/api/v1/credential/verify") && method.equals("POST")) return new Object[]{200, verifyCredential(form)};
        if (p.length == 2 && p[0].equals("files") && downloads.containsKey(p[1])) return new Object[]{200, downloads.remove(p[1])};
        String userToken = valid(userTokens, bearer);
        JsonObject user = userToken == null ? null : users().get(Integer.parseInt(userToken));
        if (user == null) return new Object[]{401, message("Unauthenticated.")};
        int userId = user.get("id").getAsInt();
        if (path.equals("/api/v1/user/logout") && method.equals("POST")) {
            userTokens.remove(bearer);
            String hostId = valid(hostTokens, (String) form.get("host_token"));
            if (hostId != null && hosts.containsKey(hostId) && hosts.get(hostId).userId == userId) hosts.remove(hostId);
            hostTokens.remove((String) form.get("host_token"));
            log("user " + userId + " logged out, host " + hostId + " unbound");
            return new Object[]{200, result("success")};
        }
        if (path.equals("/api/v1/credential") && method.equals("POST")) {
            int id = nextCredentialId++;
            credentials.put(id, new Credential(userId, newToken(), System.currentTimeMillis()));
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("user_id", userId);
            o.addProperty("code", credentials.get(id).code);
            return new Object[]{200, o};
        }
        if (path.equals("/api/v1/hosts") && method.equals("GET")) {
            JsonArray array = new JsonArray();
            for (Host h : hosts.values()) if (h.userId == userId && h.syncServer != null) array.add(hostJson(h));
            return new Object[]{200, array};
        }
        if (p.length == 4 && p[2].equals("hosts")) {
            Host host = hosts.get(p[3]);
            if (host == null || host.userId != userId) return new Object[]{404, message("No query results for model [Host].")};
            if (method.equals("DELETE")) {   // the website's "remove this device"
                hosts.remove(host.id);
                return new Object[]{200, result("success")};
            }
            String alias = (String) form.get("alias");
            if (alias == null || alias.isBlank() || alias.length() > 32) {
                JsonObject o = message("The given data was invalid."), errors = new JsonObject();
                JsonArray list = new JsonArray();
                list.add(alias == null || alias.isBlank() ? "The alias field is required." : "The alias may not be greater than 32 characters.");
                errors.add("alias", list);
                o.add("errors", errors);
                return new Object[]{422, o};
            }
            host.alias = alias;
            host.updatedAt = utc(System.currentTimeMillis());
            log("host " + host.id + " renamed to " + alias);
            return new Object[]{200, hostJson(host)};
        }
        if (p.length >= 3 && p[2].equals("layout")) return layout(method, p.length == 4 ? p[3] : null, form, user, exchange);
        return new Object[]{404, message("Not found.")};
    }

    private JsonObject checkin(Map<String, Object> form) throws Exception {
        String scopes = (String) form.getOrDefault("scopes", "");
        JsonObject user;
        JsonObject reply = new JsonObject();
        Host host = null;
        if (form.containsKey("email") && form.containsKey("password")) {
            user = users().values().stream().filter(u -> u.get("email").getAsString().equalsIgnoreCase((String) form.get("email")))
                    .findFirst().orElse(null);
            if (user == null) return error("invalid_grant_user");
            String[] stored = user.get("password").getAsString().split("\\$");
            if (!hash((String) form.get("password"), stored[1]).equals(user.get("password").getAsString())) {
                log("wrong password for " + form.get("email"));
                return error("invalid_user_credential");
            }
        } else if (form.containsKey("userToken") && form.containsKey("hostToken")) {
            String userId = valid(userTokens, (String) form.get("userToken"));
            if (userId == null) return error(userTokens.containsKey((String) form.get("userToken")) ? "token_expired" : "invalid_user_token");
            user = users().get(Integer.parseInt(userId));
            if (user == null) return error("user_not_found");
            String hostId = valid(hostTokens, (String) form.get("hostToken"));
            if (hostId == null) return error("invalid_host_token");
            host = hosts.get(hostId);
            if (host == null || host.userId != user.get("id").getAsInt()) return error("host_not_found");
            if (scopes.contains("oldUser")) reply.add("user", userJson(user));
            if (scopes.contains("host")) reply.add("host", hostJson(host));
        } else {
            return error("invalid_request");
        }
        int userId = user.get("id").getAsInt();
        long expires = System.currentTimeMillis() / 1000 + tokenSeconds();
        if (scopes.contains("newUser")) {
            String token = newToken();
            userTokens.put(token, new Token(String.valueOf(userId), expires * 1000));
            JsonObject newUser = new JsonObject();
            newUser.addProperty("expires_at", expires);
            newUser.addProperty("access_token", token);
            newUser.add("user", userJson(user));
            reply.add("newUser", newUser);
        }
        if (host == null && (scopes.contains("newHost") || scopes.contains("host"))) {
            host = new Host();
            do host.id = String.valueOf(100000000 + random.nextInt(900000000)); while (hosts.containsKey(host.id));
            host.userId = userId;
            host.alias = (String) form.getOrDefault("alias", "Host");
            host.os = (String) form.get("os");
            host.versionCode = form.containsKey("versionCode") ? Integer.valueOf((String) form.get("versionCode")) : null;
            host.createdAt = host.updatedAt = utc(System.currentTimeMillis());
            hosts.put(host.id, host);
            String token = newToken();
            hostTokens.put(token, new Token(host.id, expires * 1000));
            JsonObject newHost = new JsonObject();
            newHost.addProperty("expires_at", expires);
            newHost.addProperty("access_token", token);
            JsonObject h = hostJson(host);
            h.addProperty("sync_server", address + ":" + settings.getProperty("syncPort", "8443"));
            newHost.add("host", h);
            reply.add("newHost", newHost);
            log("user " + userId + " bound host " + host.id + " (" + host.alias + ", " + host.os + ")");
        }
        if (scopes.contains("iceServers")) reply.add("iceServers", new JsonArray());
        return reply;
    }

    private static JsonObject userJson(JsonObject user) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "name", "email", "email_verified_at", "vip_level", "vip_expiration_date"}) {
            o.add(key, user.get(key));
        }
        return o;
    }

    private JsonObject hostJson(Host h) {
        JsonObject o = new JsonObject();
        o.addProperty("host_id", h.id);
        o.addProperty("alias", h.alias);
        o.addProperty("os", h.os);
        o.addProperty("version_code", h.versionCode);
        boolean online = signalling != null && signalling.isOnline(h.id);
        o.addProperty("synced_at", online ? utc(System.currentTimeMillis()) : h.syncedAt == null ? null : utc(h.syncedAt));
        o.addProperty("sync_server", h.syncServer);
        o.addProperty("created_at", h.createdAt);
        o.addProperty("updated_at", h.updatedAt);
        return o;
    }

    /** GET /api/v1/host/{id}: what connecting by host ID needs; only hosts that have synced are found. */
    private Object[] hostInfo(String id) {
        Host h = hosts.get(id);
        if (h == null || h.syncServer == null) return new Object[]{404, error("host_not_found")};
        boolean online = signalling.isOnline(h.id);
        JsonObject o = new JsonObject();
        o.addProperty("lastSeen", utc(online ? System.currentTimeMillis() : h.syncedAt));
        o.addProperty("syncServer", h.syncServer);
        o.addProperty("versionCode", h.versionCode);
        return new Object[]{200, o};
    }

    /** A PC host asks whether a credential that a phone sent it is good for it (04 03 on mbus). */
    private JsonObject verifyCredential(Map<String, Object> form) {
        String hostId = valid(hostTokens, (String) form.get("host_token"));
        Host host = hostId == null ? null : hosts.get(hostId);
        if (host == null) return error("invalid_host_token");
        Credential c = credentials.get(Integer.parseInt((String) form.get("id")));
        String outcome;
        if (c == null || c.userId != Integer.parseInt((String) form.get("user_id")) || !c.code.equals(form.get("code"))) outcome = "wrong_credential";
        else if (System.currentTimeMillis() - c.createdAt > 1000 * Long.parseLong(settings.getProperty("credentialSeconds", "60"))) outcome = "expired_credential";
        else if (c.userId != host.userId) outcome = "not_allowed";
        else outcome = "success";
        if (c != null && outcome.equals("success")) credentials.remove(Integer.parseInt((String) form.get("id")));
        log("credential " + form.get("id") + " for host " + host.id + ": " + outcome);
        return result(outcome);
    }

    /** GET|POST /api/v1/layout and GET|DELETE /api/v1/layout/{sha1}: the user's layouts in the cloud. */
    private Object[] layout(String method, String sha1, Map<String, Object> form, JsonObject user, HttpExchange exchange) {
        Map<String, Layout> mine = layouts.computeIfAbsent(user.get("id").getAsInt(), k -> new LinkedHashMap<>());
        if (sha1 == null && method.equals("GET")) {
            JsonArray array = new JsonArray();
            mine.forEach((key, l) -> {
                JsonObject o = new JsonObject();
                o.addProperty("sha1", key);
                o.addProperty("name", l.name);
                array.add(o);
            });
            return new Object[]{200, array};
        }
        if (sha1 == null && method.equals("POST")) {
            String key = (String) form.get("sha1");
            if (key == null || !(form.get("file") instanceof byte[] file)) return new Object[]{422, message("The given data was invalid.")};
            if (mine.containsKey(key)) return new Object[]{200, result("already_uploaded")};
            JsonElement until = user.get("vip_expiration_date");
            boolean premium = until != null && !until.isJsonNull() && until.getAsLong() > System.currentTimeMillis();
            int free = Integer.parseInt(settings.getProperty("freeLayoutLimit", "5"));
            int vip = Integer.parseInt(settings.getProperty("premiumLayoutLimit", "50"));
            if (mine.size() >= (premium ? vip : free)) {
                JsonObject o = result(premium ? "vip_user_layout_count_exceed_limit" : "free_user_layout_count_exceed_limit");
                o.addProperty("vip_user_layout_count_limit", vip);
                o.addProperty("free_user_layout_count_limit", free);
                return new Object[]{200, o};
            }
            mine.put(key, new Layout((String) form.getOrDefault("name", ""), file));
            return new Object[]{200, result("success")};
        }
        Layout l = sha1 == null ? null : mine.get(sha1);
        if (l == null) return new Object[]{404, error("layout_not_found")};
        if (method.equals("DELETE")) {
            mine.remove(sha1);
            return new Object[]{200, result("success")};
        }
        String key = newToken();
        downloads.put(key, l.file);
        JsonObject o = new JsonObject();
        o.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + key);
        return new Object[]{200, o};
    }

    // ------------------------------------------------------------------ request bodies

    private static Map<String, Object> form(byte[] body) {
        Map<String, Object> map = new HashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** multipart/form-data: text parts as strings, the part with a filename as bytes. */
    private static Map<String, Object> multipart(byte[] body, String type) {
        Map<String, Object> map = new HashMap<>();
        byte[] boundary = ("--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String b = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(b))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String name = headers.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            String content = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            map.put(name, headers.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
        return map;
    }
}
