// Test stand-in for the app's own backend server (the base address the app keeps as sNewUrl).
// It is not the real backend: a small working replacement on 127.0.0.1 that speaks the protocol
// of shared/PROJECT.md, keeps users, coins and orders in memory, and takes its settings, daily
// limit and blocked users from the "backend" section of stubs/vk-data.json.
//
// Rules it applies:
// - a user unknown so far starts with backend.start_coins coins;
// - an order costs 2 coins a like and 10 a repost; "{"error":{"code":"1"}}" when the coins don't
//   cover it, "{"error":{"code":"2"}}" for any other refusal (malformed order, blocked owner);
// - a redeem credits the liker backend.like_reward coins a like and backend.repost_reward coins
//   a repost, counts one off the order and one off the liker's daily allowance
//   (backend.daily_limit a day); a refused redeem answers {"error":{"code":"2"}};
// - a user who redeemed anything on an order no longer gets it in get_jobs_wall;
// - every path under /images/ answers the same placeholder PNG.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    private static final Pattern USER = Pattern.compile("/vk_users/(\\d+)(/orders|/get_jobs_wall)?/?");
    private static final Pattern REDEEM = Pattern.compile("/orders/(\\d+)/(redeem|redeem_rep)/?");

    private static final class User {
        int coins;
        LocalDate day = LocalDate.now();
        int redeems;
    }

    private static final class Order {
        int id;
        long owner;
        int likes, likesRemain, reposts, repostsRemain;
        String imgSrc = "", phid = "";
        long wid;
        final Set<Long> likers = new HashSet<>(), reposters = new HashSet<>();
    }

    private final Object peer; // the serving instance when this one belongs to another class loader
    private final Path dataFile;
    private HttpServer http;
    private String url;

    private Map<String, Object> backend;
    private final Map<Long, User> users = new HashMap<>();
    private final Map<Integer, Order> orders = new TreeMap<>();
    private final Map<Long, Integer> blocked = new HashMap<>();
    private int nextOrderId;

    /** Starts on 127.0.0.1 (ephemeral port) with stubs/vk-data.json from the working directory. */
    public BackendServer() throws IOException {
        this.peer = null;
        this.dataFile = Paths.get("stubs", "vk-data.json");
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> Http.daemon(r, "backend-stub")));
        Http.startAsDaemon(http::start);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    BackendServer(Object peer) {
        this.peer = peer;
        this.dataFile = null;
    }

    /** Base address to store as the app's sNewUrl, e.g. http://127.0.0.1:40123 */
    public String url() {
        return peer != null ? (String) Http.call(peer, "url") : url;
    }

    /** The user's balance (a user unknown so far is created with the starting coins). */
    public int coins(long id) {
        if (peer != null) return (Integer) Http.call(peer, "coins", id);
        synchronized (this) {
            return user(id).coins;
        }
    }

    public void setCoins(long id, int coins) {
        if (peer != null) {
            Http.call(peer, "setCoins", id, coins);
            return;
        }
        synchronized (this) {
            user(id).coins = coins;
        }
    }

    /** The user's orders, as GET /vk_users/<id>/orders lists them. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> orders(long id) {
        if (peer != null) return (List<Map<String, Object>>) Http.call(peer, "orders", id);
        synchronized (this) {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Order o : orders.values()) if (o.owner == id) l.add(orderJson(o));
            return l;
        }
    }

    /** Sets how many redeems the user has made today (to reach the daily limit in a test). */
    public void setRedeemsToday(long id, int n) {
        if (peer != null) {
            Http.call(peer, "setRedeemsToday", id, n);
            return;
        }
        synchronized (this) {
            User u = user(id);
            u.day = LocalDate.now();
            u.redeems = n;
        }
    }

    /** Forgets every user and order and reloads the data file (its seeded orders included). */
    public void reset() throws IOException {
        if (peer != null) {
            Http.call(peer, "reset");
            return;
        }
        Map<String, Object> data = Json.map(Json.MAPPER.readValue(dataFile.toFile(), Object.class));
        synchronized (this) {
            backend = Json.map(data.get("backend"));
            users.clear();
            orders.clear();
            blocked.clear();
            nextOrderId = 1;
            for (Object b : Json.list(backend.get("blocked_users"))) {
                Map<String, Object> m = Json.map(b);
                blocked.put(Json.num(m.get("id"), 0), (int) Json.num(m.get("error_code"), 3));
            }
            for (Object seed : Json.list(backend.get("orders"))) {
                Map<String, Object> m = Json.map(seed);
                Order o = newOrder(Json.num(m.get("owner_id"), 0));
                o.likes = o.likesRemain = (int) Json.num(m.get("likes"), 0);
                o.reposts = o.repostsRemain = (int) Json.num(m.get("reposts"), 0);
                o.wid = Json.num(m.get("wid"), 0);
                o.phid = Json.str(m.get("phid"), "");
                o.imgSrc = Json.str(m.get("img_src"), "");
            }
        }
    }

    // ---- protocol ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = Http.params(ex);
            if (path.startsWith("/images/")) {
                Http.png(ex);
                return;
            }
            Object answer;
            Matcher m;
            synchronized (this) {
                if (path.equals("/orders/add") || path.equals("/orders/add_wall")) {
                    answer = addOrders(p.get("owner_id"), p.get("order"), path.endsWith("_wall"));
                } else if ((m = REDEEM.matcher(path)).matches()) {
                    answer = redeem(Integer.parseInt(m.group(1)), p.get("liker_id"), m.group(2).equals("redeem_rep"));
                } else if ((m = USER.matcher(path)).matches()) {
                    long id = Long.parseLong(m.group(1));
                    if (m.group(2) == null) answer = userInfo(id);
                    else if (m.group(2).equals("/orders")) answer = blocked.containsKey(id)
                            ? Json.obj("error_code", blocked.get(id)) : orders(id);
                    else answer = jobs(id, p.get("bad_posts"));
                } else {
                    answer = null;
                }
            }
            if (answer == null) {
                Http.send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                Http.json(ex, answer);
            }
        } catch (RuntimeException e) {
            Http.send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private User user(long id) {
        return users.computeIfAbsent(id, k -> {
            User u = new User();
            u.coins = (int) Json.num(backend.get("start_coins"), 100);
            return u;
        });
    }

    private Order newOrder(long owner) {
        Order o = new Order();
        o.id = nextOrderId++;
        o.owner = owner;
        orders.put(o.id, o);
        return o;
    }

    private static Map<String, Object> refusal(int code) {
        return Json.obj("error", Json.obj("code", String.valueOf(code)));
    }

    private Object addOrders(String ownerText, String orderText, boolean wall) {
        long owner = Json.num(ownerText, 0);
        if (owner <= 0 || blocked.containsKey(owner) || orderText == null) return refusal(2);
        List<Object> items;
        try {
            items = Json.list(Json.MAPPER.readValue(orderText, Object.class));
        } catch (IOException e) {
            return refusal(2);
        }
        if (items.isEmpty()) return refusal(2);
        int cost = 0;
        for (Object it : items) {
            if (!(it instanceof Map)) return refusal(2);
            Map<String, Object> m = Json.map(it);
            long likes = Json.num(m.get("likes"), -1);
            long reposts = wall ? Json.num(m.get("reposts"), 0) : 0;
            if (likes < 0 || reposts < 0 || likes + reposts == 0) return refusal(2);
            if (wall ? Json.num(m.get("wid"), 0) <= 0 : Json.str(m.get("phid"), "").isEmpty()) return refusal(2);
            cost += 2 * likes + 10 * reposts;
        }
        User u = user(owner);
        if (u.coins < cost) return refusal(1);
        u.coins -= cost;
        for (Object it : items) {
            Map<String, Object> m = Json.map(it);
            Order o = newOrder(owner);
            o.likes = o.likesRemain = (int) Json.num(m.get("likes"), 0);
            if (wall) {
                o.reposts = o.repostsRemain = (int) Json.num(m.get("reposts"), 0);
                o.wid = Json.num(m.get("wid"), 0);
            } else {
                o.phid = Json.str(m.get("phid"), "");
                o.imgSrc = Json.str(m.get("img_src"), "");
            }
        }
        return Json.obj("result", "add order");
    }

    private Map<String, Object> orderJson(Order o) {
        return Json.obj("id", o.id, "likes", o.likes, "likes_remain", o.likesRemain, "reposts", o.reposts,
                "reposts_remain", o.repostsRemain, "img_src", o.imgSrc, "wid", o.wid);
    }

    private String ownUrl(Object v) {
        String s = Json.str(v, "");
        return s.startsWith("/") ? url + s : s;
    }

    private Object userInfo(long id) {
        if (blocked.containsKey(id)) return Json.obj("error_code", blocked.get(id));
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("myCoins", String.valueOf(user(id).coins));
        for (Map.Entry<String, Object> e : Json.map(backend.get("settings")).entrySet()) {
            a.put(e.getKey(), e.getKey().equals("imgurl") ? ownUrl(e.getValue()) : e.getValue());
        }
        return a;
    }

    private int limit() {
        return (int) Json.num(backend.get("daily_limit"), 50);
    }

    private boolean limitReached(User u) {
        if (!u.day.equals(LocalDate.now())) {
            u.day = LocalDate.now();
            u.redeems = 0;
        }
        return u.redeems >= limit();
    }

    private Map<String, Object> limitAnswer(int code, Object text) {
        String reset = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " 00:00";
        return Json.obj("error_code", code, "reset_limit", reset, "messageText", Json.str(text, "null"),
                "messageImg", ownUrl(backend.get("message_img")));
    }

    private Object jobs(long id, String badPosts) {
        if (blocked.containsKey(id)) {
            Map<String, Object> a = limitAnswer(blocked.get(id), backend.get("blocked_message"));
            a.remove("reset_limit");
            return a;
        }
        User u = user(id);
        if (limitReached(u)) return limitAnswer(2, backend.get("limit_message"));
        Set<Long> bad = new HashSet<>();
        if (badPosts != null) for (String b : badPosts.split(",")) bad.add(Json.num(b, -1));
        List<Object> l = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.owner == id || o.wid <= 0 || (o.likesRemain <= 0 && o.repostsRemain <= 0)) continue;
            if (bad.contains((long) o.id) || o.likers.contains(id) || o.reposters.contains(id)) continue;
            if (blocked.containsKey(o.owner)) continue;
            l.add(Json.obj("id", o.id, "likes_remain", Math.max(0, o.likesRemain),
                    "reposts_remain", Math.max(0, o.repostsRemain),
                    "item", Json.obj("item_id", String.valueOf(o.wid)),
                    "user", Json.obj("uid", String.valueOf(o.owner))));
        }
        return l.isEmpty() ? Json.obj("error_code", 1) : l;
    }

    private Object redeem(int orderId, String likerText, boolean repost) {
        Order o = orders.get(orderId);
        long liker = Json.num(likerText, 0);
        if (o == null || liker <= 0 || liker == o.owner || blocked.containsKey(liker)) return refusal(2);
        User u = user(liker);
        if (limitReached(u)) return limitAnswer(2, backend.get("limit_message"));
        Set<Long> done = repost ? o.reposters : o.likers;
        if ((repost ? o.repostsRemain : o.likesRemain) <= 0 || done.contains(liker)) return refusal(2);
        done.add(liker);
        if (repost) o.repostsRemain--;
        else o.likesRemain--;
        u.coins += (int) Json.num(backend.get(repost ? "repost_reward" : "like_reward"), repost ? 5 : 1);
        u.redeems++;
        return Json.obj("likes_dep", String.valueOf(u.coins));
    }
}
