// Test stand-in for the VK API server (api.vk.com). It is not VK: a small working replacement
// that answers the few VK methods the app calls, computed from stubs/vk-data.json (users, posts,
// photos, albums, groups, blacklists), and records likes, reposts and group membership in memory.
//
// How the VK SDK reaches it: an HttpsServer on a loopback port holds a self-signed certificate for
// CN/SAN api.vk.com (a PKCS12 key store made by the JDK's keytool in target/), and a plain CONNECT
// proxy on another loopback port tunnels "CONNECT api.vk.com:443" into it. install() points the
// JVM's https.proxyHost/https.proxyPort at the proxy and trusts the certificate through
// HttpsURLConnection.setDefaultSSLSocketFactory. Other hosts are refused by the proxy (502).
//
// The caller is the access_token: "token-<userId>" for a user listed in the data file; any other
// token answers error 5 "User authorization failed: invalid access_token (4).".
// Errors computed here: 5 "User authorization failed: Application is blocked." for every method
// while the app is marked blocked; 15 "Access denied" for likes.add / wall.repost on a post whose
// owner blacklists the caller; 14 "Captcha needed" when a caller makes more than captcha.max_actions
// likes/reposts within captcha.window_seconds (a retry carrying that captcha_sid and any non-empty
// captcha_key passes and starts a new window); 100 for missing or unknown objects; 3 for other
// methods. Every image URL it hands out (https://api.vk.com/images/...,
// https://api.vk.com/captcha.php?...) answers the same placeholder PNG, for GET and POST alike.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves a handful of VK API methods from in-memory state loaded by reset(), which the constructor
 * calls before it builds the TLS contexts from the keytool key store, starts the HTTPS server and
 * the CONNECT proxy, and proves the certificate with one client handshake. Requests that the proxy
 * tunnels in reach handle(), and call() runs the matching handler while holding the instance
 * monitor, the same lock that the public setters, the queries and reset() take when they change or
 * read the maps. Handlers report failures by throwing ApiError, which call() turns into a VK-style
 * error object that echoes the request parameters except access_token and sig. An instance built
 * with a peer does not use its own maps: it forwards setAppBlocked, setCaptchaLimit, liked,
 * reposted, isMember and reset to the serving instance by reflection.
 */
public final class VkApiServer {
    private static final String HOST = "api.vk.com";
    private static final char[] PASS = "changeit".toCharArray();
    private static final Pattern WALL_OBJECT = Pattern.compile("wall(-?\\d+)_(\\d+)");

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final Map<String, Object> extra;

        ApiError(int code, String msg, Object... extra) {
            super(msg);
            this.code = code;
            this.extra = Json.obj(extra);
        }
    }

    private final Object peer; // the serving instance when this one belongs to another class loader
    private final Path dataFile;
    private HttpsServer https;
    private ServerSocket proxy;
    private SSLContext clientContext;

    private final Map<Long, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> posts = new LinkedHashMap<>();
    private final List<Map<String, Object>> photos = new ArrayList<>();
    private final List<Map<String, Object>> albums = new ArrayList<>();
    private final Map<Long, Map<String, Object>> groups = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> members = new HashMap<>();
    private final Map<Long, Set<Long>> blacklists = new HashMap<>();
    private final Map<String, Set<Long>> likes = new HashMap<>();
    private final Map<String, Map<Long, Long>> reposts = new HashMap<>();
    private final Map<Long, Deque<Long>> actions = new HashMap<>();
    private final Map<String, Long> captchas = new HashMap<>();
    private boolean appBlocked;
    private int captchaMax;
    private long captchaWindowMs;
    private long nextSid = 1000;

    /** Starts the HTTPS server and the proxy with stubs/vk-data.json from the working directory. */
    public VkApiServer() throws IOException {
        this.peer = null;
        this.dataFile = Paths.get("stubs", "vk-data.json");
        reset();
        try {
            KeyStore ks = keyStore();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            SSLContext server = tls();
            server.init(kmf.getKeyManagers(), null, null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            clientContext = tls();
            clientContext.init(null, tmf.getTrustManagers(), null);
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(server));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS set-up failed", e);
        }
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool(r -> Http.daemon(r, "vk-api-stub")));
        Http.startAsDaemon(https::start);
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Http.daemon(this::acceptLoop, "vk-api-stub-proxy").start();
        selfCheck();
    }

    /** One handshake as a client would make it: checks the certificate and sets TLS up now. */
    private void selfCheck() throws IOException {
        try (Socket raw = new Socket(InetAddress.getLoopbackAddress(), httpsPort());
             SSLSocket s = (SSLSocket) clientContext.getSocketFactory().createSocket(raw, HOST, 443, true)) {
            SSLParameters prm = s.getSSLParameters();
            prm.setEndpointIdentificationAlgorithm("HTTPS");
            s.setSSLParameters(prm);
            s.startHandshake();
        }
    }

    VkApiServer(Object peer) {
        this.peer = peer;
        this.dataFile = null;
    }

    /** Port of the CONNECT proxy (what https.proxyPort is set to). */
    public int proxyPort() {
        return proxy.getLocalPort();
    }

    /** Port of the HTTPS server behind the proxy. */
    private int httpsPort() {
        return https.getAddress().getPort();
    }

    /** Sends the JVM's https traffic through the proxy and trusts the api.vk.com certificate. */
    public void install() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxyPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    /** While blocked, every method answers error 5 "User authorization failed: Application is blocked." */
    public void setAppBlocked(boolean blocked) {
        if (peer != null) {
            Http.call(peer, "setAppBlocked", blocked);
            return;
        }
        synchronized (this) {
            appBlocked = blocked;
        }
    }

    /** How many likes/reposts a caller may make within the window before error 14. */
    public void setCaptchaLimit(int maxActions) {
        if (peer != null) {
            Http.call(peer, "setCaptchaLimit", maxActions);
            return;
        }
        synchronized (this) {
            captchaMax = maxActions;
            actions.clear();
        }
    }

    public boolean liked(long userId, long ownerId, long postId) {
        if (peer != null) return (Boolean) Http.call(peer, "liked", userId, ownerId, postId);
        synchronized (this) {
            return likes.getOrDefault(ownerId + "_" + postId, Set.of()).contains(userId);
        }
    }

    public boolean reposted(long userId, long ownerId, long postId) {
        if (peer != null) return (Boolean) Http.call(peer, "reposted", userId, ownerId, postId);
        synchronized (this) {
            return reposts.getOrDefault(ownerId + "_" + postId, Map.of()).containsKey(userId);
        }
    }

    public boolean isMember(long userId, long groupId) {
        if (peer != null) return (Boolean) Http.call(peer, "isMember", userId, groupId);
        synchronized (this) {
            return members.getOrDefault(groupId, Set.of()).contains(userId);
        }
    }

    /** Forgets likes, reposts, joins and flags, and reloads the data file. */
    public void reset() throws IOException {
        if (peer != null) {
            Http.call(peer, "reset");
            return;
        }
        Map<String, Object> data = Json.map(Json.MAPPER.readValue(dataFile.toFile(), Object.class));
        synchronized (this) {
            users.clear();
            posts.clear();
            photos.clear();
            albums.clear();
            groups.clear();
            members.clear();
            blacklists.clear();
            likes.clear();
            reposts.clear();
            actions.clear();
            captchas.clear();
            appBlocked = Boolean.TRUE.equals(data.get("app_blocked"));
            Map<String, Object> captcha = Json.map(data.get("captcha"));
            captchaMax = (int) Json.num(captcha.get("max_actions"), 100);
            captchaWindowMs = 1000 * Json.num(captcha.get("window_seconds"), 60);
            for (Object u : Json.list(data.get("users"))) users.put(Json.num(Json.map(u).get("id"), 0), Json.map(u));
            for (Object p : Json.list(data.get("posts"))) {
                Map<String, Object> m = Json.map(p);
                posts.put(Json.num(m.get("owner_id"), 0) + "_" + Json.num(m.get("id"), 0), m);
            }
            for (Object p : Json.list(data.get("photos"))) {
                Map<String, Object> m = Json.map(p);
                long first = Json.num(m.get("id"), 0), n = Json.num(m.get("count"), 1);
                for (long k = 0; k < n; k++) {
                    photos.add(Json.obj("owner_id", Json.num(m.get("owner_id"), 0), "id", first + k,
                            "album_id", Json.num(m.get("album_id"), -7), "date", Json.num(m.get("date"), 0) + 60 * k,
                            "width", Json.num(m.get("width"), 807)));
                }
            }
            for (Object a : Json.list(data.get("albums"))) albums.add(Json.map(a));
            for (Object g : Json.list(data.get("groups"))) {
                Map<String, Object> m = Json.map(g);
                long id = Json.num(m.get("id"), 0);
                groups.put(id, m);
                Set<Long> s = new HashSet<>();
                for (Object u : Json.list(m.get("members"))) s.add(Json.num(u, 0));
                members.put(id, s);
            }
            for (Object b : Json.list(data.get("blacklists"))) {
                Map<String, Object> m = Json.map(b);
                Set<Long> s = blacklists.computeIfAbsent(Json.num(m.get("owner_id"), 0), k -> new HashSet<>());
                for (Object u : Json.list(m.get("blocked"))) s.add(Json.num(u, 0));
            }
        }
    }

    // ---- TLS and the CONNECT proxy ----

    /**
     * The first provider's TLS: under Robolectric that is Conscrypt, and the JDK's own TLS must
     * not be used there (its first use with Conscrypt installed fails for the whole JVM).
     */
    private static SSLContext tls() throws Exception {
        return SSLContext.getInstance("TLS");
    }

    /** target/vk-api-stub.p12, made once by keytool (CN and SAN dNSName api.vk.com). */
    private static KeyStore keyStore() throws Exception {
        Path dir = Paths.get("target");
        Files.createDirectories(dir);
        Path file = dir.resolve("vk-api-stub.p12");
        for (int attempt = 0; ; attempt++) {
            if (!Files.exists(file)) {
                Path tmp = dir.resolve("vk-api-stub-" + ProcessHandle.current().pid() + ".p12");
                Files.deleteIfExists(tmp);
                String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", HOST, "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                        "-storetype", "PKCS12", "-keystore", tmp.toString(),
                        "-storepass", new String(PASS), "-keypass", new String(PASS))
                        .redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            try (InputStream in = Files.newInputStream(file)) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, PASS);
                ((java.security.cert.X509Certificate) ks.getCertificate(HOST)).checkValidity();
                return ks;
            } catch (Exception e) {
                if (attempt > 0) throw e;
                Files.deleteIfExists(file); // unreadable or expired: make a new one
            }
        }
    }

    private void acceptLoop() {
        while (!proxy.isClosed()) {
            try {
                Socket s = proxy.accept();
                Http.daemon(() -> tunnel(s), "vk-api-stub-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while (!head.toString().endsWith("\r\n\r\n") && head.length() < 8192 && (b = in.read()) >= 0) {
                head.append((char) b);
            }
            String[] first = head.toString().split("\r\n", 2)[0].split(" ");
            if (first.length < 2 || !first[0].equals("CONNECT")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (!first[1].split(":")[0].equalsIgnoreCase(HOST)) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket up = new Socket(InetAddress.getLoopbackAddress(), httpsPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = Http.daemon(() -> pipe(up, c), "vk-api-stub-pipe");
                back.start();
                pipe(c, up);
                back.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/images/") || path.equals("/captcha.php")) {
            ex.getRequestBody().readAllBytes();
            Http.png(ex);
        } else if (path.startsWith("/method/")) {
            Map<String, String> p = Http.params(ex);
            Object answer;
            synchronized (this) {
                answer = call(path.substring("/method/".length()), p);
            }
            Http.json(ex, answer);
        } else {
            Http.send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object call(String method, Map<String, String> p) {
        try {
            // No v parameter is ever read, so every answer has the same shape whatever API version
            // the caller names, unlike VK, where v is required and the answer shapes change with
            // it.
            if (appBlocked) throw new ApiError(5, "User authorization failed: Application is blocked.");
            String token = p.getOrDefault("access_token", "");
            long me = token.startsWith("token-") ? Json.num(token.substring(6), -1) : -1;
            if (!users.containsKey(me)) throw new ApiError(5, "User authorization failed: invalid access_token (4).");
            Object r;
            switch (method) {
                case "users.get": r = usersGet(me, p); break;
                case "wall.get": r = wallGet(me, p); break;
                case "wall.getById": r = wallGetById(me, p); break;
                case "photos.get": r = photosGet(me, p); break;
                case "photos.getAlbums": r = photosGetAlbums(me, p); break;
                case "likes.add": r = likesAdd(me, p); break;
                case "wall.repost": r = wallRepost(me, p); break;
                case "groups.getById": r = groupsGetById(me, p); break;
                case "groups.join": r = groupMembership(me, p, true); break;
                case "groups.leave": r = groupMembership(me, p, false); break;
                case "stats.trackVisitor": r = 1; break;
                default: throw new ApiError(3, "Unknown method passed.");
            }
            return Json.obj("response", r);
        } catch (ApiError e) {
            List<Object> rp = new ArrayList<>();
            rp.add(Json.obj("key", "oauth", "value", "1"));
            rp.add(Json.obj("key", "method", "value", method));
            for (Map.Entry<String, String> en : p.entrySet()) {
                if (!en.getKey().equals("access_token") && !en.getKey().equals("sig")) {
                    rp.add(Json.obj("key", en.getKey(), "value", en.getValue()));
                }
            }
            Map<String, Object> err = Json.obj("error_code", e.code, "error_msg", e.getMessage(), "request_params", rp);
            err.putAll(e.extra);
            return Json.obj("error", err);
        }
    }

    private static ApiError invalid(String what) {
        return new ApiError(100, "One of the parameters specified was missing or invalid: " + what);
    }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw invalid(name + " is undefined");
        return v;
    }

    private static long number(Map<String, String> p, String name, long dflt) {
        String v = p.get(name);
        return v == null || v.isEmpty() ? dflt : Json.num(v, dflt);
    }

    private static String img(String name) {
        return "https://" + HOST + "/images/" + name + ".png";
    }

    // ---- users ----

    private Map<String, Object> userJson(Map<String, Object> u, Set<String> fields) {
        long id = Json.num(u.get("id"), 0);
        Map<String, Object> m = Json.obj("id", id, "first_name", u.get("first_name"), "last_name", u.get("last_name"));
        String photo = Json.str(u.get("photo_100"), img("u" + id));
        for (String f : fields) {
            if (f.startsWith("photo_")) m.put(f, photo);
            else if (f.equals("screen_name")) m.put(f, "id" + id);
            else if (f.equals("sex")) m.put(f, Json.num(u.get("sex"), 0));
            else if (f.equals("online")) m.put(f, 0);
        }
        return m;
    }

    private static Set<String> fields(Map<String, String> p) {
        Set<String> s = new LinkedHashSet<>();
        for (String f : p.getOrDefault("fields", "").split(",")) if (!f.isBlank()) s.add(f.trim());
        return s;
    }

    /**
     * Only the caller's own profile comes back here: any user_ids parameter is ignored, whereas
     * VK's users.get returns the users listed in it.
     */
    private Object usersGet(long me, Map<String, String> p) {
        return List.of(userJson(users.get(me), fields(p)));
    }

    // ---- wall ----

    private Map<String, Object> attachmentJson(Map<String, Object> a, long owner, long postId, long date) {
        String type = Json.str(a.get("type"), "");
        long id = Json.num(a.get("id"), postId);
        switch (type) {
            case "photo": {
                for (Map<String, Object> ph : photos) {
                    if (Json.num(ph.get("owner_id"), 0) == owner && Json.num(ph.get("id"), 0) == id) {
                        return Json.obj("type", "photo", "photo", photoJson(ph));
                    }
                }
                return Json.obj("type", "photo", "photo", photoJson(Json.obj("owner_id", owner, "id", id, "album_id", -7L, "date", date)));
            }
            case "video":
                return Json.obj("type", "video", "video", Json.obj("id", id, "owner_id", owner,
                        "title", Json.str(a.get("title"), ""), "description", Json.str(a.get("description"), ""),
                        "duration", 95, "date", date, "views", 0, "comments", 0,
                        "photo_130", img("video" + owner + "_" + id + "_130"), "photo_320", img("video" + owner + "_" + id + "_320")));
            case "audio":
                return Json.obj("type", "audio", "audio", Json.obj("id", id, "owner_id", owner,
                        "artist", Json.str(a.get("artist"), ""), "title", Json.str(a.get("title"), ""),
                        "duration", 210, "url", "", "date", date));
            case "link": {
                Map<String, Object> link = Json.obj("url", Json.str(a.get("url"), ""), "title", Json.str(a.get("title"), ""));
                if (a.get("description") != null) link.put("description", a.get("description"));
                if (!Boolean.FALSE.equals(a.get("image"))) link.put("image_src", img("link" + owner + "_" + postId));
                return Json.obj("type", "link", "link", link);
            }
            default:
                return Json.obj("type", type);
        }
    }

    private Map<String, Object> postJson(Map<String, Object> post, long me, boolean inner) {
        long owner = Json.num(post.get("owner_id"), 0), id = Json.num(post.get("id"), 0), date = Json.num(post.get("date"), 0);
        String key = owner + "_" + id;
        Map<String, Object> m = Json.obj("id", id, "from_id", owner, "owner_id", owner, "date", date,
                "post_type", "post", "text", Json.str(post.get("text"), ""));
        if (post.get("attachment") != null) {
            m.put("attachments", List.of(attachmentJson(Json.map(post.get("attachment")), owner, id, date)));
        }
        Map<String, Object> original = posts.get(Json.str(post.get("copy_of"), ""));
        if (original != null) m.put("copy_history", List.of(postJson(original, me, true)));
        if (!inner) {
            Set<Long> l = likes.getOrDefault(key, Set.of());
            Map<Long, Long> r = reposts.getOrDefault(key, Map.of());
            // The comment count is fixed at 0 and can_post at 1 here, while VK reports each post's
            // real comment count and the caller's right to comment.
            m.put("comments", Json.obj("count", 0, "can_post", 1));
            m.put("likes", Json.obj("count", Json.num(post.get("likes"), 0) + l.size(), "user_likes", l.contains(me) ? 1 : 0,
                    "can_like", l.contains(me) ? 0 : 1, "can_publish", r.containsKey(me) ? 0 : 1));
            m.put("reposts", Json.obj("count", Json.num(post.get("reposts"), 0) + r.size(), "user_reposted", r.containsKey(me) ? 1 : 0));
        }
        return m;
    }

    private Map<String, Object> post(long owner, long id) {
        Map<String, Object> p = posts.get(owner + "_" + id);
        if (p == null) throw invalid("object not found");
        return p;
    }

    /** items plus, when extended, the profiles of their owners (and of reposted posts' owners). */
    private Object withProfiles(List<Map<String, Object>> items, Map<String, String> p) {
        if (number(p, "extended", 0) != 1) return items;
        Set<Long> ids = new LinkedHashSet<>();
        for (Map<String, Object> it : items) ids.add(Json.num(it.get("owner_id"), 0));
        for (Map<String, Object> it : items) {
            for (Object c : Json.list(it.get("copy_history"))) ids.add(Json.num(Json.map(c).get("owner_id"), 0));
        }
        List<Object> profiles = new ArrayList<>();
        Set<String> f = new LinkedHashSet<>(Arrays.asList("sex", "screen_name", "photo_50", "photo_100", "online"));
        for (long id : ids) if (users.containsKey(id)) profiles.add(userJson(users.get(id), f));
        Map<String, Object> r = Json.obj("items", items);
        r.put("profiles", profiles);
        r.put("groups", List.of());
        return r;
    }

    private Object wallGet(long me, Map<String, String> p) {
        long owner = number(p, "owner_id", me);
        if (!users.containsKey(owner)) throw invalid("owner_id is invalid");
        List<Map<String, Object>> own = new ArrayList<>();
        for (Map<String, Object> post : posts.values()) if (Json.num(post.get("owner_id"), 0) == owner) own.add(post);
        own.sort(Comparator.comparingLong((Map<String, Object> x) -> Json.num(x.get("date"), 0))
                .thenComparingLong(x -> Json.num(x.get("id"), 0)).reversed());
        // Only count is read: offset and extended are ignored here, unlike VK's wall.get, which
        // pages by offset and adds profiles and groups when extended is 1.
        int count = (int) Math.min(100, Math.max(0, number(p, "count", 20)));
        List<Map<String, Object>> items = new ArrayList<>();
        for (int k = 0; k < own.size() && k < count; k++) items.add(postJson(own.get(k), me, false));
        return Json.obj("count", own.size(), "items", items);
    }

    private Object wallGetById(long me, Map<String, String> p) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (String t : required(p, "posts").split(",")) {
            Map<String, Object> post = posts.get(t.trim());
            if (post != null) items.add(postJson(post, me, false));
        }
        return withProfiles(items, p);
    }

    // ---- photos ----

    private static Map<String, Object> photoJson(Map<String, Object> ph) {
        long o = Json.num(ph.get("owner_id"), 0), id = Json.num(ph.get("id"), 0);
        String base = "photo" + o + "_" + id + "_";
        long width = Json.num(ph.get("width"), 807);
        Map<String, Object> m = Json.obj("id", id, "album_id", Json.num(ph.get("album_id"), 0), "owner_id", o,
                "photo_75", img(base + 75), "photo_130", img(base + 130));
        if (width >= 604) m.put("photo_604", img(base + 604)); // VK gives only the sizes a photo reaches
        if (width >= 807) m.put("photo_807", img(base + 807));
        m.putAll(Json.obj("width", width, "height", width * 3 / 4, "text", "", "date", Json.num(ph.get("date"), 0)));
        return m;
    }

    /** The owner's photos of one album, oldest first. */
    private List<Map<String, Object>> albumPhotos(long owner, long album) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> ph : photos) {
            if (Json.num(ph.get("owner_id"), 0) == owner && Json.num(ph.get("album_id"), 0) == album) l.add(ph);
        }
        l.sort(Comparator.comparingLong((Map<String, Object> x) -> Json.num(x.get("date"), 0))
                .thenComparingLong(x -> Json.num(x.get("id"), 0)));
        return l;
    }

    private boolean albumExists(long owner, long album) {
        if (album == -6) return true;
        for (Map<String, Object> a : albums) {
            if (Json.num(a.get("owner_id"), 0) == owner && Json.num(a.get("id"), 0) == album) return true;
        }
        return false;
    }

    private Object photosGet(long me, Map<String, String> p) {
        long owner = number(p, "owner_id", me);
        long album = Json.num(required(p, "album_id"), Long.MIN_VALUE);
        if (!users.containsKey(owner) || !albumExists(owner, album)) throw invalid("album_id is invalid");
        List<Map<String, Object>> all = albumPhotos(owner, album);
        if (number(p, "rev", 0) == 1) java.util.Collections.reverse(all);
        int offset = (int) Math.max(0, number(p, "offset", 0));
        int count = (int) Math.min(1000, Math.max(0, number(p, "count", 50)));
        List<Object> items = new ArrayList<>();
        for (int k = offset; k < all.size() && k < offset + count; k++) items.add(photoJson(all.get(k)));
        return Json.obj("count", all.size(), "items", items);
    }

    private Object photosGetAlbums(long me, Map<String, String> p) {
        long owner = number(p, "owner_id", me);
        if (!users.containsKey(owner)) throw invalid("owner_id is invalid");
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> a : albums) {
            if (Json.num(a.get("owner_id"), 0) != owner) continue;
            long id = Json.num(a.get("id"), 0);
            List<Map<String, Object>> in = albumPhotos(owner, id);
            Map<String, Object> cover = in.isEmpty() ? null : in.get(in.size() - 1);
            long created = Json.num(a.get("created"), 0);
            Map<String, Object> m = Json.obj("id", id, "thumb_id", cover == null ? 0L : Json.num(cover.get("id"), 0),
                    "owner_id", owner, "title", Json.str(a.get("title"), ""), "description", Json.str(a.get("description"), ""),
                    "created", created, "updated", cover == null ? created : Json.num(cover.get("date"), 0), "size", in.size());
            if (number(p, "need_covers", 0) == 1) {
                m.put("thumb_src", cover == null ? img("album" + owner + "_" + id) : photoJson(cover).get("photo_130"));
            }
            items.add(m);
        }
        return Json.obj("count", items.size(), "items", items);
    }

    // ---- likes and reposts ----

    private void checkAccess(long me, long owner) {
        if (blacklists.getOrDefault(owner, Set.of()).contains(me)) throw new ApiError(15, "Access denied");
    }

    /** Counts one like/repost of the caller; past the rate it answers error 14 instead. */
    private void countAction(long me, Map<String, String> p) {
        Deque<Long> times = actions.computeIfAbsent(me, k -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        while (!times.isEmpty() && times.peekFirst() <= now - captchaWindowMs) times.pollFirst();
        String sid = p.get("captcha_sid");
        // Any non-empty captcha_key passes here, whereas VK compares the key with the text shown
        // in the captcha image and answers error 14 again when it does not match.
        if (sid != null && captchas.getOrDefault(sid, -1L) == me && !p.getOrDefault("captcha_key", "").isEmpty()) {
            captchas.remove(sid);
            times.clear();
        } else if (times.size() >= captchaMax) {
            String s = String.valueOf(nextSid++);
            captchas.put(s, me);
            throw new ApiError(14, "Captcha needed", "captcha_sid", s,
                    "captcha_img", "https://" + HOST + "/captcha.php?sid=" + s + "&s=1");
        }
        times.addLast(now);
    }

    private Object likesAdd(long me, Map<String, String> p) {
        // Only type=post is accepted here, while VK's likes.add also takes photos, comments,
        // videos and other object types.
        if (!required(p, "type").equals("post")) throw invalid("type is invalid");
        long owner = Json.num(required(p, "owner_id"), 0), id = Json.num(required(p, "item_id"), 0);
        post(owner, id);
        checkAccess(me, owner);
        countAction(me, p);
        likes.computeIfAbsent(owner + "_" + id, k -> new HashSet<>()).add(me);
        return Json.obj("likes", Json.map(postJson(post(owner, id), me, false).get("likes")).get("count"));
    }

    private Object wallRepost(long me, Map<String, String> p) {
        Matcher m = WALL_OBJECT.matcher(required(p, "object"));
        if (!m.matches()) throw invalid("object is invalid");
        long owner = Long.parseLong(m.group(1)), id = Long.parseLong(m.group(2));
        String key = owner + "_" + id;
        post(owner, id);
        checkAccess(me, owner);
        countAction(me, p);
        Map<Long, Long> by = reposts.computeIfAbsent(key, k -> new LinkedHashMap<>());
        Long newId = by.get(me);
        if (newId == null) {
            long max = 0;
            for (Map<String, Object> x : posts.values()) {
                if (Json.num(x.get("owner_id"), 0) == me) max = Math.max(max, Json.num(x.get("id"), 0));
            }
            newId = max + 1;
            // Any message parameter is ignored, so the copy's text stays empty, while VK's
            // wall.repost puts the given message on the new post.
            posts.put(me + "_" + newId, Json.obj("owner_id", me, "id", newId, "date", System.currentTimeMillis() / 1000,
                    "text", "", "copy_of", key));
            by.put(me, newId);
        }
        Map<String, Object> counts = postJson(post(owner, id), me, false);
        return Json.obj("success", 1, "post_id", newId,
                "reposts_count", Json.map(counts.get("reposts")).get("count"),
                "likes_count", Json.map(counts.get("likes")).get("count"));
    }

    // ---- groups ----

    /** A group by id ("2001"). */
    private long groupId(String t) {
        // Only a numeric id is matched here, while VK's groups.getById also finds a group by its
        // short name.
        long id = Json.num(t, -1);
        if (groups.containsKey(id)) return id;
        throw invalid("group_id is invalid");
    }

    private Object groupsGetById(long me, Map<String, String> p) {
        Set<String> f = fields(p);
        long id = groupId(required(p, "group_id"));
        Map<String, Object> g = groups.get(id);
        Map<String, Object> m = Json.obj("id", id, "name", g.get("name"), "screen_name", Json.str(g.get("screen_name"), "club" + id),
                "is_closed", 0, "type", "group");
        if (g.get("deactivated") != null) m.put("deactivated", g.get("deactivated"));
        m.put("photo_50", img("group" + id + "_50"));
        m.put("photo_100", img("group" + id + "_100"));
        m.put("photo_200", img("group" + id + "_200"));
        if (g.get("deactivated") == null) {
            Set<Long> mem = members.get(id);
            if (f.contains("members_count")) m.put("members_count", Json.num(g.get("other_members"), 0) + mem.size());
            if (f.contains("member_status")) m.put("member_status", mem.contains(me) ? 1 : 0);
        }
        return List.of(m);
    }

    private Object groupMembership(long me, Map<String, String> p, boolean join) {
        long id = groupId(required(p, "group_id"));
        if (groups.get(id).get("deactivated") != null) throw new ApiError(15, "Access denied: group is blocked");
        if (join) members.get(id).add(me);
        else members.get(id).remove(me);
        return 1;
    }
}
