/*
 * Stand-in for the Minhato game server, which can't be had. Not part of the app.
 * It serves the calls the app makes to its hosts' api.php (accounts, friends, invitations, games,
 * chat, the activity feed, the daily reward, push tokens and the tracker) over HTTPS on 127.0.0.1:443
 * with the self-signed certificate stubs/server/standin.p12 (games.example, server.example,
 * api.example). It routes by the path after "api.php" whatever the host, keeps accounts, friends,
 * invitations, games, chat, activity and pending tracker updates in memory, answers each call from
 * what earlier calls stored, and knows the caller by the MinhatoProSession cookie (calls without a
 * valid one get 401, except register and image GETs). Push can't be sent from here: the updates a
 * push would carry are queued for /tracker instead.
 * Rules it applies: a new account has 100 petals; sending an invitation (friend, group or random)
 * costs a flower (5 petals) for each other seat, accepting one costs a flower; the daily reward
 * gives 5 petals once per 23 hours.
 * Start: main() (blocks), or start()/reset()/stop() from tests (one server per JVM).
 */
package minhato.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each HTTPS request goes through handle, which merges query-string and form-body parameters into
 * one map (body values win on equal keys) and then calls route while holding the server's monitor,
 * so the endpoint methods read and change the in-memory maps one request at a time; any exception
 * becomes a 500 reply. route serves stored images first, then takes the endpoint name after
 * "api.php", lets register through without a session, and dispatches the rest by a switch to
 * methods that return JSON text, "OK", "None" for an empty list, or most failures as a "Failed -
 * ..." text with status 200. Changes that another player should see are recorded per user by
 * notify and handed out, then cleared, by the tracker endpoint, while bump keeps each changed
 * object's timestamp rising by at least one second. start registers a JMX control under a fixed
 * name, so a copy of this class in a second class loader in the same JVM reaches the running
 * server through reset and stop instead of binding the port again.
 */
public class GameServer {

    /** JVM-wide handle (JMX), so a copy of this class in another class loader finds the running server. */
    public interface Control { void clear(); void shutdown(); }

    static final String COOKIE = "MinhatoProSession", PASSWORD = "standin";
    static final String IMAGE_BASE = "https://server.example/images/";
    static final int START_PETALS = 100, FLOWER = 5, DAILY_PETALS = 5;
    static final long HOUR = 3600000L, DAY = 24 * HOUR, REWARD_GAP = 23 * HOUR;
    static final long INVITE_TIMEOUT = 7 * DAY, GAME_TIMEOUT = 14 * DAY;

    static class User {
        int id, petals = START_PETALS, imageVersion;
        String username, password, nickname = "", firstName = "", imageUrl = "", details = "", lastReward = "";
        boolean random;
        long ts;
        Set<Integer> friends = new LinkedHashSet<>();
        Map<String, String> tokens = new HashMap<>();            // install uuid -> FCM token
        Map<String, Integer> updates = new LinkedHashMap<>();    // "g:12" -> 12, for /tracker
    }

    static class Session { User user; String uuid; }

    static class Invite {
        int id, gameId;                                          // gameId: 0 pending, >0 game, -1 declined
        int[] users = new int[4];                                // -1 unused seat, -2 open random seat
        boolean[] accepted = new boolean[4];
        boolean team, random, deleted;
        long ts, created;
        Set<Integer> hidden = new HashSet<>();                   // users who declined or cleared it
    }

    static class Game {
        int id;
        int[] users;
        boolean[] over = new boolean[4];
        boolean team, canceled;
        long started, lastMove;
        String state = "Accepted", message = "";
        Map<String, String> results = new TreeMap<>();
    }

    static class Chat { int id, gameId, sender, receiver; long ts; String message; }

    static class Activity { int id, userId; long ts; String message; }

    static class Reply {
        int code; byte[] body; String type, cookie;
        Reply(int code, String body) {
            this.code = code;
            this.body = body.getBytes(StandardCharsets.UTF_8);
            this.type = body.startsWith("{") || body.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
        }
    }

    private static GameServer running;

    private HttpsServer http;
    private ObjectName foreign;                                  // set when another class loader's server runs
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Invite> invites = new LinkedHashMap<>();
    private final Map<Integer, Game> games = new LinkedHashMap<>();
    private final Map<Integer, Chat> chats = new HashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextUser, nextInvite, nextGame, nextChat, nextActivity;
    private final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    GameServer() {
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        clear();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Minhato stand-in game server on https://" + address().getHostAddress() + ":" + port());
        Thread.currentThread().join();
    }

    /** Starts the server on 127.0.0.1:443 (or -Dstandin.port), or returns the one already running in this JVM. */
    public static synchronized GameServer start() {
        if (running != null) return running;
        final GameServer server = new GameServer();
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("minhato.standin:type=GameServer");
            if (mbs.isRegistered(name)) {
                server.foreign = name;
            } else {
                server.open();
                mbs.registerMBean(new StandardMBean(new Control() {
                    public void clear() { server.clear(); }
                    public void shutdown() { server.shutdown(); }
                }, Control.class), name);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
        return running = server;
    }

    /** Forgets all accounts, sessions and data of the running server. */
    public static synchronized void reset() {
        if (running != null) running.call("clear");
    }

    /** Stops the running server and frees the port. */
    public static synchronized void stop() {
        if (running != null) running.call("shutdown");
        running = null;
    }

    private void call(String op) {
        try {
            if (foreign != null) ManagementFactory.getPlatformMBeanServer().invoke(foreign, op, null, null);
            else if (op.equals("clear")) clear();
            else shutdown();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void clear() {
        users.clear(); sessions.clear(); invites.clear(); games.clear(); chats.clear();
        activities.clear(); images.clear();
        nextUser = nextInvite = nextGame = nextChat = nextActivity = 1;
    }

    public void shutdown() {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName("minhato.standin:type=GameServer"));
        } catch (Exception ignored) { }
        if (http != null) http.stop(0);
        http = null;
    }

    private static int port() { return Integer.getInteger("standin.port", 443); }

    /** Where the JVM's hosts file puts the server's names (127.0.0.1 in stubs/server/hosts). */
    private static java.net.InetAddress address() throws java.io.IOException {
        return java.net.InetAddress.getByName("games.example");
    }

    private void open() throws Exception {
        String path = System.getProperty("standin.keystore", "stubs/server/standin.p12");
        if (!new File(path).exists() && new File("standin.p12").exists()) path = "standin.p12";
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(address(), port()), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-server"); t.setDaemon(true); return t; }));
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            try (InputStream in = ex.getRequestBody()) {
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            }
            parseForm(new String(buf.toByteArray(), StandardCharsets.UTF_8), params);
            synchronized (this) { reply = route(ex, ex.getRequestURI().getRawPath(), params); }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "Failed - Server error");
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.cookie != null) ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
        } catch (Exception e) {
            ex.close();
        }
    }

    private static void parseForm(String text, Map<String, String> into) throws Exception {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private Session session(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) for (String header : headers) for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
        }
        return null;
    }

    private Reply route(HttpExchange ex, String path, Map<String, String> p) {
        if (path.startsWith("/images/")) {
            byte[] image = images.get(path.substring("/images/".length()));
            if (image == null) return new Reply(404, "Failed - Not found");
            Reply r = new Reply(200, "");
            r.body = image;
            r.type = "image/png";
            return r;
        }
        int at = path.indexOf("api.php");
        if (at < 0) return new Reply(404, "Failed - Not found");
        String ep = path.substring(at + "api.php".length()).replaceFirst("^/+", "");
        if (ep.equals("register")) return register(p);
        Session s = session(ex);
        if (s == null) return new Reply(401, "Failed - Not logged in");
        User me = s.user;
        String body;
        switch (ep) {
            case "user": body = obj("id", me.id, "first_name", me.firstName, "image_url", me.imageUrl, "random_invites", tf(me.random)).toString(); break;
            case "user/info": body = userInfo(me, p); break;
            case "user/upload": body = upload(me, p); break;
            case "user/activity": body = activity(me, num(p.get("days"), 0)); break;
            case "user/dailyreward": body = dailyReward(me); break;
            case "friend/list": body = friendList(me); break;
            case "friend/add": body = addFriend(me, num(p.get("userID"), -1)); break;
            case "friend/info": body = users.containsKey(num(p.get("userID"), -1)) ? userJson(users.get(num(p.get("userID"), -1))).toString() : "Failed - Friend not found"; break;
            case "friend/remove": me.friends.remove(num(p.get("userID"), -1)); body = "OK"; break;
            case "friend/find": body = find(me, p.get("name")); break;
            case "invitation/invite": body = invite(me, p); break;
            case "invitation/random": body = randomInvite(me, p.get("mode")); break;
            case "invitation/list": body = inviteList(me); break;
            case "invitation/check": body = inviteCheck(me, num(p.get("inviteID"), -1)); break;
            case "invitation/accept": body = accept(me, num(p.get("inviteID"), -1)); break;
            case "invitation/decline":
            case "invitation/clear": body = withdraw(me, num(p.get("inviteID"), -1)); break;
            case "game/list": body = gameList(me); break;
            case "game/check": body = gameCheck(me, num(p.get("gameID"), -1)); break;
            case "game/state": body = gameState(me, num(p.get("gameID"), -1), p.get("state")); break;
            case "game/over": body = gameOver(me, num(p.get("gameID"), -1), p); break;
            case "game/getchat": body = getChat(me, num(p.get("chatID"), -1)); break;
            case "game/sendchat": body = sendChat(me, num(p.get("gameID"), -1), p.get("message")); break;
            case "tracker": body = tracker(me); break;
            case "gcm": body = gcm(s, p); break;
            default:
                if (!ep.startsWith("user/")) return new Reply(404, "Failed - Not found");
                String key = ep.substring("user/".length());
                String value = key.equals("PetalCount") ? String.valueOf(me.petals) : key.equals("LastDailyReward") ? me.lastReward : null;
                body = value == null ? "None" : obj(key, value).toString();
        }
        return new Reply(200, body);
    }

    // ---- helpers ----

    private static int num(String s, int fallback) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return fallback; }
    }

    private static String tf(boolean b) { return b ? "t" : "f"; }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    private String time(long millis) { return utc.format(millis); }

    /** A new timestamp for a changed object, later than its last one (the app compares them to the second). */
    private static long bump(long previous) {
        long now = System.currentTimeMillis() / 1000 * 1000;
        return Math.max(now, previous + 1000);
    }

    private String name(int id) {
        User u = users.get(id);
        if (u == null) return id == -2 ? "Random" : "Player-" + id;
        return !u.firstName.isEmpty() ? u.firstName : !u.nickname.isEmpty() ? u.nickname : u.username;
    }

    private void log(int userId, String message) {
        Activity a = new Activity();
        a.id = nextActivity++; a.userId = userId; a.ts = System.currentTimeMillis(); a.message = message;
        activities.add(a);
    }

    private void notify(int userId, String type, int objectId) {
        User u = users.get(userId);
        if (u != null) u.updates.put(type + ":" + objectId, objectId);
    }

    /** A JSON object from name, value pairs (android's org.json throws a checked JSONException). */
    private static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String list(JSONArray array) { return array.length() == 0 ? "None" : array.toString(); }

    // ---- accounts ----

    private Reply register(Map<String, String> p) {
        String username = p.get("username"), password = p.get("password");
        if (empty(username) || password == null) return new Reply(200, "Failed - Missing username or password");
        User u = null;
        for (User each : users.values()) if (each.username.equals(username)) u = each;
        if (u == null) {
            u = new User();
            u.id = nextUser++; u.username = username; u.password = password;
            u.nickname = p.get("name") == null ? "" : p.get("name");
            u.ts = bump(0);
            users.put(u.id, u);
            log(u.id, "Welcome to Minhato: " + START_PETALS + " petals to start with");
        } else if (!u.password.equals(password)) {
            return new Reply(200, "Failed - Invalid password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        Session s = new Session();
        s.user = u; s.uuid = p.get("uuid") == null ? "" : p.get("uuid");
        sessions.put(token, s);
        Reply r = new Reply(200, token);
        r.cookie = COOKIE + "=" + token + "; Path=/";
        return r;
    }

    private JSONObject userJson(User u) {
        return obj("id", u.id, "username", u.nickname.isEmpty() ? u.username : u.nickname, "first_name", u.firstName,
                "image_url", u.imageUrl, "details", u.details, "ts", time(u.ts));
    }

    private void changed(User me) {
        me.ts = bump(me.ts);
        for (User u : users.values()) if (u.friends.contains(me.id)) notify(u.id, "f", me.id);
    }

    private String userInfo(User me, Map<String, String> p) {
        if (p.get("first_name") != null) me.firstName = p.get("first_name");
        if (p.get("name") != null) me.nickname = p.get("name");
        if (p.get("random_invites") != null) me.random = p.get("random_invites").equalsIgnoreCase("t");
        changed(me);
        return "OK";
    }

    private String upload(User me, Map<String, String> p) {
        byte[] image;
        try { image = Base64.getMimeDecoder().decode(p.get("image")); } catch (Exception e) { image = new byte[0]; }
        if (image.length == 0) return "Failed - Invalid image";
        images.remove(me.imageUrl.replace(IMAGE_BASE, ""));
        String file = me.id + "-" + (++me.imageVersion) + ".png";
        images.put(file, image);
        me.imageUrl = IMAGE_BASE + file;
        changed(me);
        return "OK";
    }

    private String activity(User me, int days) {
        long since = System.currentTimeMillis() - days * DAY;
        JSONArray out = new JSONArray();
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            if (a.userId == me.id && a.ts >= since)
                out.put(obj("id", a.id, "ts", time(a.ts), "userid", a.userId, "message", a.message));
        }
        return list(out);
    }

    private String dailyReward(User me) {
        long now = System.currentTimeMillis();
        try {
            if (!me.lastReward.isEmpty() && now - utc.parse(me.lastReward).getTime() <= REWARD_GAP)
                return "Failed - Daily reward already claimed";
        } catch (java.text.ParseException ignored) { }
        me.lastReward = time(now);
        me.petals += DAILY_PETALS;
        log(me.id, "Daily reward: " + DAILY_PETALS + " petals");
        return "OK";
    }

    // ---- friends ----

    private String friendList(User me) {
        JSONArray out = new JSONArray();
        for (int id : me.friends) if (users.containsKey(id)) out.put(userJson(users.get(id)));
        return list(out);
    }

    private String addFriend(User me, int id) {
        User friend = users.get(id);
        if (friend == null || friend == me) return "Failed - Friend not found";
        me.friends.add(id);
        if (friend.friends.add(me.id)) {
            log(friend.id, name(me.id) + " added you as a friend");
            notify(friend.id, "f", me.id);
        }
        log(me.id, "You added " + name(id) + " as a friend");
        return "OK";
    }

    private String find(User me, String text) {
        String q = text == null ? "" : text.toLowerCase(Locale.US);
        JSONArray out = new JSONArray();
        for (User u : users.values())
            if (u != me && out.length() < 50 && (u.username + "\n" + u.nickname + "\n" + u.firstName).toLowerCase(Locale.US).contains(q))
                out.put(userJson(u));
        return list(out);
    }

    // ---- invitations ----

    private JSONObject inviteJson(Invite inv) {
        List<Object> kv = new ArrayList<Object>(Arrays.asList("id", inv.id, "gameID", inv.gameId, "ts", time(inv.ts), "team", tf(inv.team)));
        for (int i = 0; i < 4; i++) kv.addAll(Arrays.asList("user" + (i + 1), inv.users[i], "accepted" + (i + 1), tf(inv.accepted[i])));
        return obj(kv.toArray());
    }

    private static int seat(int[] seats, int id) {
        for (int i = 0; i < seats.length; i++) if (seats[i] == id) return i;
        return -1;
    }

    private boolean pending(Invite inv) { return !inv.deleted && inv.gameId == 0; }

    private boolean timedOut(Invite inv) { return pending(inv) && System.currentTimeMillis() - inv.created > INVITE_TIMEOUT; }

    private boolean offered(Invite inv, User u) {
        return inv.random && pending(inv) && seat(inv.users, -2) >= 0 && u.random && u.id != inv.users[0];
    }

    private boolean visible(Invite inv, User u) {
        return inv != null && !inv.deleted && !inv.hidden.contains(u.id) && (seat(inv.users, u.id) >= 0 || offered(inv, u));
    }

    /** Seat 1 is the inviter, whose own flag stays "f" (the app counts it); unused seats are "t". */
    private Invite newInvite(User me, int[] seats, boolean team, boolean random) {
        Invite inv = new Invite();
        inv.id = nextInvite++; inv.users = seats; inv.team = team; inv.random = random;
        inv.created = System.currentTimeMillis(); inv.ts = bump(0);
        for (int i = 1; i < 4; i++) inv.accepted[i] = seats[i] == -1;
        invites.put(inv.id, inv);
        int flowers = seats.length - 1 - (int) Arrays.stream(seats).filter(id -> id == -1).count();
        me.petals -= FLOWER * flowers;
        log(me.id, "Invitation sent: " + flowers + (flowers == 1 ? " flower used" : " flowers used"));
        return inv;
    }

    private String invite(User me, Map<String, String> p) {
        if (num(p.get("userID"), -1) != me.id) return "Failed - Invitation wrong user";
        boolean team = p.containsKey("partner");
        List<Integer> others = new ArrayList<>();
        for (String key : team ? new String[] {"partner", "rival1", "rival2"} : new String[] {"rival1", "rival2", "rival3"}) {
            int id = num(p.get(key), -1);
            if (id != -1) others.add(id);
        }
        if (others.isEmpty() || (team && others.size() != 3)) return "Failed - Invalid invitation";
        for (int id : others)
            if (!users.containsKey(id) || id == me.id || Collections.frequency(others, id) > 1) return "Failed - Invalid player";
        int[] seats = {me.id, -1, -1, -1};
        for (int i = 0; i < others.size(); i++) seats[i + 1] = others.get(i);
        for (Invite inv : invites.values()) {
            int[] a = inv.users.clone(), b = seats.clone();
            Arrays.sort(a); Arrays.sort(b);
            if (pending(inv) && !timedOut(inv) && inv.users[0] == me.id && !inv.random && Arrays.equals(a, b)) return "Failed - Invitation pending";
        }
        if (me.petals < FLOWER * others.size()) return "Failed - No Flowers";
        Invite inv = newInvite(me, seats, team, false);
        for (int id : others) {
            log(id, name(me.id) + " invited you to play");
            notify(id, "i", inv.id);
        }
        return inviteJson(inv).toString();
    }

    private String randomInvite(User me, String mode) {
        boolean team = "team".equals(mode);
        int players = team ? 4 : num(mode, 0);
        if (players < 2 || players > 4) return "Failed - Invalid mode";
        List<User> candidates = new ArrayList<>();
        for (User u : users.values()) if (u.random && u != me) candidates.add(u);
        if (candidates.size() < players - 1) return "Failed - Not enough active players found";
        for (Invite inv : invites.values())
            if (inv.random && pending(inv) && !timedOut(inv) && inv.users[0] == me.id && inv.team == team
                    && inv.users[players - 1] != -1 && (players == 4 || inv.users[players] == -1)) return "Failed - Invitation pending";
        if (me.petals < FLOWER * (players - 1)) return "Failed - No Flowers";
        int[] seats = {me.id, -1, -1, -1};
        for (int i = 1; i < players; i++) seats[i] = -2;
        Invite inv = newInvite(me, seats, team, true);
        for (User u : candidates) notify(u.id, "i", inv.id);
        return inviteJson(inv).toString();
    }

    private String inviteList(User me) {
        JSONArray out = new JSONArray();
        for (Invite inv : invites.values()) if (inv.gameId <= 0 && visible(inv, me)) out.put(inviteJson(inv));
        return list(out);
    }

    private String inviteCheck(User me, int id) {
        Invite inv = invites.get(id);
        if (inv == null || inv.deleted || inv.hidden.contains(me.id)) return "Failed - Invalid invitation";
        if (!visible(inv, me)) return "Failed - Invitation wrong user";
        if (timedOut(inv)) return "Timeout";
        return inviteJson(inv).toString();
    }

    private String accept(User me, int id) {
        Invite inv = invites.get(id);
        if (inv == null || inv.deleted || inv.hidden.contains(me.id) || inv.gameId < 0) return "Failed - Invalid invitation";
        int at = seat(inv.users, me.id);
        if (inv.gameId > 0) return at >= 0 ? String.valueOf(inv.gameId) : "Failed - Invalid invitation";
        if (timedOut(inv)) return "Failed - Timed out";
        if (at < 0) {
            if (offered(inv, me)) at = seat(inv.users, -2);
            else return inv.random ? "Failed - Invalid invitation" : "Failed - Invitation wrong user";
        }
        if (at == 0 || inv.accepted[at]) return "OK";
        if (me.petals < FLOWER) return "Failed - No Flowers";
        me.petals -= FLOWER;
        inv.users[at] = me.id;
        inv.accepted[at] = true;
        inv.ts = bump(inv.ts);
        log(me.id, "Invitation from " + name(inv.users[0]) + " accepted: 1 flower used");
        log(inv.users[0], name(me.id) + " accepted your invitation");
        boolean all = inv.accepted[1] && inv.accepted[2] && inv.accepted[3];
        if (all) {
            Game g = new Game();
            g.id = nextGame++;
            // the app seats teams as 1 & 3 against 2 & 4; the invitation lists them as 1 & 2 against 3 & 4
            g.users = inv.team ? new int[] {inv.users[0], inv.users[2], inv.users[1], inv.users[3]} : inv.users.clone();
            g.team = inv.team;
            g.started = g.lastMove = bump(0);
            games.put(g.id, g);
            inv.gameId = g.id;
            StringBuilder players = new StringBuilder();
            for (int u : g.users) if (u > 0) players.append(players.length() == 0 ? "" : " v ").append(name(u));
            for (int u : g.users) if (u > 0) log(u, "New game: " + players);
        }
        for (int u : inv.users) if (u > 0 && u != me.id) notify(u, "i", inv.id);
        if (inv.random && seat(inv.users, -2) < 0)   // seats taken: the others it was offered to drop it
            for (User u : users.values()) if (u.random && seat(inv.users, u.id) < 0) notify(u.id, "i", inv.id);
        return all ? String.valueOf(inv.gameId) : "OK";
    }

    /** decline and clear: the inviter withdraws the invitation; anyone else declines (if pending) and drops it. */
    private String withdraw(User me, int id) {
        Invite inv = invites.get(id);
        if (inv == null || inv.deleted || inv.hidden.contains(me.id)) return "Failed - Invalid invitation";
        if (!visible(inv, me)) return "Failed - Invitation wrong user";
        int at = seat(inv.users, me.id);
        boolean wasPending = pending(inv);
        if (at == 0) {
            inv.deleted = true;
        } else {
            inv.hidden.add(me.id);
            if (at > 0 && wasPending) {
                inv.gameId = -1;
                inv.ts = bump(inv.ts);
                log(inv.users[0], name(me.id) + " declined your invitation");
            }
        }
        if (wasPending && (at == 0 || inv.gameId == -1)) {
            for (int u : inv.users) if (u > 0 && u != me.id) notify(u, "i", inv.id);
            if (at == 0) for (User u : users.values()) if (inv.random && u.random && u != me) notify(u.id, "i", inv.id);
        }
        return "OK";
    }

    // ---- games and chat ----

    private JSONObject gameJson(Game g) {
        List<Object> kv = new ArrayList<Object>(Arrays.asList("id", g.id, "started", time(g.started), "currentState", g.state,
                "lastMove", time(g.lastMove), "team", tf(g.team)));
        for (int i = 0; i < 4; i++) kv.addAll(Arrays.asList("user" + (i + 1), g.users[i], "user" + (i + 1) + "_over", tf(g.over[i])));
        return obj(kv.toArray());
    }

    /** Null when the caller may use the game, else the failure the app matches. */
    private String refuse(User me, Game g, boolean timeoutCounts) {
        if (g == null) return "Failed - Invalid game";
        int at = seat(g.users, me.id);
        if (at < 0) return "Failed - Game wrong user";
        if (g.canceled || g.over[at]) return "Failed - Invalid game";
        if (timeoutCounts && System.currentTimeMillis() - g.lastMove > GAME_TIMEOUT) return "Failed - Timed out";
        return null;
    }

    private String gameList(User me) {
        JSONArray out = new JSONArray();
        for (Game g : games.values()) if (refuse(me, g, false) == null) out.put(gameJson(g));
        return list(out);
    }

    private String gameCheck(User me, int id) {
        String no = refuse(me, games.get(id), true);
        return no != null ? no : gameJson(games.get(id)).toString();
    }

    private String gameState(User me, int id, String state) {
        Game g = games.get(id);
        String no = refuse(me, g, true);
        if (no != null) return no;
        if (empty(state)) return "Failed - Missing state";
        g.state = state;
        g.lastMove = bump(g.lastMove);
        for (int u : g.users) if (u > 0 && u != me.id) notify(u, "g", g.id);
        return "OK";
    }

    /** Reported by each player at the end (state GSEG); before the end it cancels the game for everyone. */
    private String gameOver(User me, int id, Map<String, String> p) {
        Game g = games.get(id);
        String no = refuse(me, g, false);
        if (no != null) return no;
        boolean ended = false;
        for (String line : g.state.split("\n")) if (line.startsWith("GSEG")) ended = true;
        g.over[seat(g.users, me.id)] = true;
        for (Map.Entry<String, String> e : p.entrySet()) if (e.getKey().startsWith("user")) g.results.put(e.getKey(), e.getValue());
        if (p.get("message") != null) g.message = p.get("message");
        if (ended) {
            log(me.id, "Game over" + (g.message.isEmpty() ? "" : ": " + g.message));
        } else {
            g.canceled = true;
            for (int u : g.users) if (u > 0) log(u, u == me.id ? "Game canceled" : name(me.id) + " canceled the game");
        }
        for (int u : g.users) if (u > 0 && u != me.id) notify(u, "g", g.id);
        return "OK";
    }

    private JSONObject chatJson(Chat c) {
        return obj("id", c.id, "gameID", c.gameId, "sender", c.sender, "receiver", c.receiver, "ts", time(c.ts), "message", c.message);
    }

    private String getChat(User me, int id) {
        Chat c = chats.get(id);
        if (c == null) return "None";
        Game g = games.get(c.gameId);
        return g == null || seat(g.users, me.id) < 0 ? "Failed - Game wrong user" : chatJson(c).toString();
    }

    private String sendChat(User me, int id, String message) {
        Game g = games.get(id);
        String no = refuse(me, g, false);
        if (no != null) return no;
        if (empty(message)) return "Failed - Empty message";
        Chat c = new Chat();
        c.id = nextChat++; c.gameId = id; c.sender = me.id; c.ts = System.currentTimeMillis(); c.message = message;
        c.receiver = -1;
        for (int u : g.users) if (u > 0 && u != me.id && c.receiver == -1) c.receiver = u;
        chats.put(c.id, c);
        for (int u : g.users) if (u > 0 && u != me.id) notify(u, "c", c.id);  // the app reads "c" from push only
        return String.valueOf(c.id);
    }

    // ---- tracker and push registration ----

    private String tracker(User me) {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> e : me.updates.entrySet())
            out.put(obj("update_type", e.getKey().substring(0, 1), "object_id", e.getValue()));
        me.updates.clear();
        return list(out);
    }

    private String gcm(Session s, Map<String, String> p) {
        if (p.get("gcm_id") != null) {
            s.user.tokens.put(s.uuid, p.get("gcm_id"));
            return "OK";
        }
        String token = s.user.tokens.get(p.get("gcm_uuid") != null ? p.get("gcm_uuid") : s.uuid);
        return token == null ? "Failed - Device not registered" : "OK - " + token;
    }
}
