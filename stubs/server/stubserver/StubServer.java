// A small in-memory stand-in for the app's REST server (which can't be had here): JDK HttpServer + Gson.
// It answers the ApiService endpoints the app calls, in the JSON shapes its data classes declare. It cannot check `sign`.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public final class StubServer {
    static final String BASE = "/RestServiceImpl.svc/";

    static final class U {
        String id, name, email, phone, pass, status, desc, gender, dob, pic, visFl, bat, premium = "0", token, vkId, fbId;
        Double x, y;
        long last;
        final Set<String> adds = new LinkedHashSet<>(), blocks = new HashSet<>();
        final Map<String, Boolean> show = new HashMap<>();
        final Map<String, Long> history = new HashMap<>();
        final List<Object[]> track = new ArrayList<>();
        final List<JsonObject> invites = new ArrayList<>();
    }

    static final class M {
        String id, from, to, body;
        long t;
        boolean read;
        final Set<String> deletedFor = new HashSet<>();
    }

    static final class P {
        String id, owner, name, desc, x, y, pic, dist, publc, start;
        final Set<String> followers = new LinkedHashSet<>();
    }

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final Map<String, U> users = new LinkedHashMap<>();
    private final List<M> messages = new ArrayList<>();
    private final Map<String, P> places = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> sent = new HashMap<>();
    private final Map<String, JsonObject> alerts = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private final Set<String> failing = new HashSet<>(), refusing = new HashSet<>();
    private int seq = 1000;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + BASE; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
        Thread.currentThread().join();
    }

    // ---- test hooks (Java side only) ----

    /** The only way a premium level rises: a store purchase cannot be verified here. */
    public synchronized void setPremium(String userId, String level) { users.get(userId).premium = level; }

    /** Last code, password or secret the app asked the server to send to this e-mail or phone (recorded, not sent). */
    public synchronized String lastCode(String address) { return sent.get(key(address)); }

    /** Seeds the one alert getuseralert hands to this user next. */
    public synchronized void setAlert(String userId, String type, String name, String body, String href) {
        alerts.put(userId, o("success", true, "id", userId, "userid", userId, "type", type, "name", name, "body", body, "href", href));
    }

    /** Registers an account (login: e-mail or phone) and returns its id. */
    public synchronized String addUser(String name, String login, String pass) {
        return newUser(name, login.contains("@") ? login : null, login.contains("@") ? null : login, pass).id;
    }

    /** The stored user as they see themselves (getusernew shape), or null. */
    public synchronized JsonObject user(String id) { return users.containsKey(id) ? profile(users.get(id), id) : null; }

    /** Answers these endpoints with a server error (HTTP 500) from now on, as a failing server would. */
    public synchronized void fail(String... endpoints) { failing.addAll(java.util.Arrays.asList(endpoints)); }

    /** Refuses these endpoints from now on: success false, or for upload a rejection text instead of the file's URL. */
    public synchronized void refuse(String... endpoints) { refusing.addAll(java.util.Arrays.asList(endpoints)); }

    /** Forgets everything stored, so that each test starts from an empty server. */
    public synchronized void reset() { failing.clear(); refusing.clear(); users.clear(); messages.clear(); places.clear(); files.clear(); sent.clear(); alerts.clear(); calls.clear(); }

    /** Every request received, as "endpoint {params}". */
    public synchronized List<String> calls() { return new ArrayList<>(calls); }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith(BASE + "files/")) {
                byte[] f;
                synchronized (this) { f = files.get(path.substring(BASE.length() + 6)); }
                if (f == null) { send(ex, 404, "application/json", new byte[0]); return; }
                send(ex, 200, f.length > 1 && (f[0] & 0xff) == 0x89 ? "image/png" : f.length > 1 && (f[0] & 0xff) == 0xff ? "image/jpeg" : "application/octet-stream", f);
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            JsonObject p = new JsonObject();
            form(p, ex.getRequestURI().getRawQuery());
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (!name.equals("upload")) {
                if (text.startsWith("{")) new JsonParser().parse(text).getAsJsonObject().entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
                else form(p, text);
            }
            JsonElement r;
            synchronized (this) {
                calls.add(name + " " + p);
                if (failing.contains(name)) { send(ex, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8)); return; }
                if (refusing.contains(name)) r = name.equals("upload") ? new JsonPrimitive("Rejected:Refused by the server") : err("Refused by the server");
                else r = name.equals("upload") ? upload(body) : answer(name, p);
            }
            if (r == null) send(ex, 404, "application/json", new byte[0]);
            else send(ex, 200, "application/json; charset=utf-8", gson.toJson(r).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private static void form(JsonObject p, String q) throws IOException {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.addProperty(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    // ---- endpoints ----

    private JsonElement answer(String name, JsonObject p) {
        U me = users.get(s(p, "id"));
        switch (name) {
            case "NewUser": {
                String email = mail(s(p, "Email")), phone = s(p, "PhNumber");
                if (email == null && ph(phone) == null) return err("An e-mail or a phone number is required");
                if (find(email, null) != null || find(null, phone) != null) return err("This user is already registered");
                return ok("id", newUser(s(p, "name"), email, phone, s(p, "pass")).id);
            }
            case "auth": {
                U u = find(mail(s(p, "Email")), s(p, "PhNumber"));
                if (u == null || u.pass == null || !u.pass.equals(s(p, "pass"))) return err("Wrong login or password");
                return ok("id", u.id);
            }
            case "socauth": {
                String vk = s(p, "vkId"), fb = s(p, "fbId"), email = mail(s(p, "email"));
                U u = null;
                for (U x : users.values()) if (vk != null && vk.equals(x.vkId) || fb != null && fb.equals(x.fbId)) u = x;
                if (u == null && email != null) u = find(email, null);
                if (u == null) {
                    if (vk == null && fb == null && email == null) return err("No social account given");
                    u = newUser(s(p, "name"), email, s(p, "phone"), null);
                    u.gender = s(p, "gener"); u.dob = s(p, "date"); u.pic = s(p, "picUrl");
                }
                if (vk != null) u.vkId = vk;
                if (fb != null) u.fbId = fb;
                return ok("id", u.id);
            }
            case "passRecovery": {
                String email = mail(s(p, "email")), phone = s(p, "phNum");
                U u = find(email, phone);
                if (u == null || u.pass == null) return err("User not found");
                sent.put(key(email != null ? email : phone), u.pass);
                return ok();
            }
            case "sendCode": case "sendsmscode": {
                String to = s(p, name.equals("sendCode") ? "Email" : "destination_address"), code = s(p, name.equals("sendCode") ? "text" : "message");
                if (key(to) == null || code == null) return err("An address and a code are required");
                sent.put(key(to), code);
                return ok("id", code);
            }
            case "UpdUser": {
                U u = users.get(s(p, "Id"));
                if (u == null) return err("User not found");
                u.name = or(s(p, "Name"), u.name); u.status = or(s(p, "Status"), u.status); u.desc = or(s(p, "Desc"), u.desc);
                u.gender = or(s(p, "Gener"), u.gender); u.dob = or(s(p, "DateOfBirth"), u.dob); u.pic = or(s(p, "picUrl"), u.pic);
                u.visFl = or(s(p, "VisFl"), u.visFl); u.pass = or(s(p, "pass"), u.pass);
                return ok("id", u.id);
            }
            case "remove": {
                if (me == null) return err("User not found");
                users.remove(me.id);
                for (U u : users.values()) { u.adds.remove(me.id); u.blocks.remove(me.id); u.show.remove(me.id); u.history.remove(me.id); }
                messages.removeIf(m -> m.from.equals(me.id) || m.to.equals(me.id));
                places.values().removeIf(pl -> pl.owner.equals(me.id));
                for (P pl : places.values()) pl.followers.remove(me.id);
                return ok();
            }
            case "updToken":
                if (me == null) return err("User not found");
                me.token = s(p, "token");
                return ok();
            case "getuser": case "getusernew": {
                U u = users.get(or(s(p, "userid"), s(p, "id")));
                return u == null || me == null ? err("User not found") : profile(u, me.id);
            }
            case "checkPremium":
                return me == null ? err("User not found") : o("success", true, "id", me.premium, "premium", me.premium);
            case "setPremium": case "setAndroidPremium": case "setAndroidPremiumNew":
                return me == null ? err("User not found") : o("success", false, "error", "The purchase could not be verified", "id", me.id, "premium", me.premium);
            case "getContUser": {
                JsonArray a = new JsonArray();
                if (me == null) return a;
                for (String f : me.adds) a.add(profile(users.get(f), me.id));
                for (JsonObject i : me.invites) a.add(i);
                return a;
            }
            case "newContact": case "delContact": {
                String fid = s(p, "friendId");
                if (me == null) return err("User not found");
                if ("10".equals(fid)) {
                    if (name.equals("delContact")) me.invites.removeIf(i -> Objects.equals(s(i, "pass"), s(p, "pass")));
                    return ok();
                }
                U f = users.get(fid);
                if (f == null) return err("User not found");
                if (name.equals("delContact")) { me.adds.remove(fid); f.adds.remove(me.id); return ok(); }
                if (f.blocks.contains(me.id)) return err("This user has blocked you");
                if (!fid.equals(me.id)) me.adds.add(fid);
                return ok("id", fid);
            }
            case "block": case "unblock": {
                if (me == null || !users.containsKey(s(p, "userid"))) return err("User not found");
                if (name.equals("block")) me.blocks.add(s(p, "userid")); else me.blocks.remove(s(p, "userid"));
                return ok();
            }
            case "updateUserVis": {
                U u = users.get(s(p, "Id"));
                if (u == null) return err("User not found");
                u.visFl = or(s(p, "VisFl"), u.visFl);
                if (p.has("groups") && p.get("groups").isJsonArray())
                    for (JsonElement g : p.getAsJsonArray("groups")) u.show.put(s(g.getAsJsonObject(), "Id"), !"0".equals(s(g.getAsJsonObject(), "show")));
                return ok();
            }
            case "setcoord": case "setcoordandroid": {
                Double x = num(s(p, "x")), y = num(s(p, "y"));
                if (me == null) return err("User not found");
                if (x == null || y == null) return err("Wrong coordinates");
                me.x = x; me.y = y; me.last = System.currentTimeMillis(); me.bat = or(s(p, "battery"), me.bat);
                me.track.add(new Object[]{x, y, me.last, me.bat});
                return ok();
            }
            case "getLocationbyPush": case "startLiveUpdating": {
                U owner = users.get(s(p, "ownerid"));
                if (me == null || owner == null) return err("User not found");
                if (!mutual(me, owner) || me.blocks.contains(owner.id)) return err("This user is not your friend");
                if (name.equals("startLiveUpdating") && level(owner) < 3) return err("Premium is required");
                return ok();
            }
            case "getUserHistoryNew": {
                U f = users.get(s(p, "userid")), owner = users.get(s(p, "ownerid"));
                JsonArray a = new JsonArray();
                if (f == null || owner == null || !mutual(f, owner)) return a;
                Long from = owner.history.get(f.id);
                if (level(owner) == 0 || from == null) { a.add(o("success", true, "id", f.id, "Name", level(owner) == 0 ? "0" : "5")); return a; }
                if (sees(owner.id, f))
                    for (Object[] t : f.track) if ((Long) t[2] >= from)
                        a.add(o("success", true, "id", f.id, "Name", f.name, "picUrl", f.pic, "X", t[0], "Y", t[1], "LastTime", time((Long) t[2]), "bat", t[3]));
                return a;
            }
            case "newHistory": {
                U f = users.get(s(p, "friendId"));
                if (me == null || f == null) return err("User not found");
                if (!mutual(me, f)) return err("This user is not your friend");
                if (level(me) == 0) return err("Premium is required");
                me.history.putIfAbsent(f.id, System.currentTimeMillis());
                return ok();
            }
            case "NewMessage": {
                U from = users.get(s(p, "userIdFrom")), to = users.get(s(p, "userIdTo"));
                if (from == null || to == null) return err("User not found");
                if (to.blocks.contains(from.id)) return err("This user has blocked you");
                if (s(p, "body") == null) return err("The message is empty");
                M m = new M();
                m.id = String.valueOf(++seq); m.from = from.id; m.to = to.id; m.body = s(p, "body"); m.t = System.currentTimeMillis();
                messages.add(m);
                return ok("id", m.id);
            }
            case "getUserMessage": {
                String id1 = s(p, "id1"), id2 = s(p, "id2");
                List<M> l = new ArrayList<>();
                for (M m : messages) if (!m.deletedFor.contains(id1) && (m.from.equals(id1) && m.to.equals(id2) || m.from.equals(id2) && m.to.equals(id1))) l.add(m);
                int page = num(s(p, "page")) == null ? 0 : num(s(p, "page")).intValue(), end = Math.max(0, l.size() - page * 50);
                JsonArray a = new JsonArray();
                for (M m : l.subList(Math.max(0, end - 50), end))
                    a.add(o("id", m.id, "body", m.body, "readFl", m.read ? "1" : "0", "userIdFrom", m.from, "userIdTo", m.to, "timestamp", m.t / 1000));
                return a;
            }
            case "setold": {
                for (M m : messages) if (m.id.equals(s(p, "id"))) { m.read = true; return ok(); }
                return err("Message not found");
            }
            case "getnewmessage": {
                int n = 0;
                for (M m : messages) if (m.to.equals(s(p, "userid")) && !m.read && !m.deletedFor.contains(m.to)) n++;
                return ok("id", String.valueOf(n));
            }
            case "getDialogs": {
                String userId = s(p, "userId");
                Map<String, JsonObject> d = new LinkedHashMap<>();
                for (M m : messages) {
                    if (m.deletedFor.contains(userId) || !m.from.equals(userId) && !m.to.equals(userId)) continue;
                    String other = m.from.equals(userId) ? m.to : m.from;
                    JsonObject prev = d.remove(other);
                    int unread = (prev == null ? 0 : Integer.parseInt(s(prev, "newCount"))) + (m.to.equals(userId) && !m.read ? 1 : 0);
                    U u = users.get(other);
                    d.put(other, o("userid", other, "username", u.name, "picUrl", u.pic, "lastmessage", m.body, "lasttime", m.t / 1000, "newCount", String.valueOf(unread)));
                }
                JsonArray a = new JsonArray();
                List<JsonObject> l = new ArrayList<>(d.values());
                for (int i = l.size() - 1; i >= 0; i--) a.add(l.get(i));
                return a;
            }
            case "delUserMessage": {
                for (M m : messages) if (m.from.equals(s(p, "id1")) && m.to.equals(s(p, "id2")) || m.from.equals(s(p, "id2")) && m.to.equals(s(p, "id1"))) m.deletedFor.add(s(p, "id1"));
                return ok();
            }
            case "newPlace": case "updPlace": {
                P pl;
                if (name.equals("newPlace")) {
                    pl = new P();
                    pl.owner = or(s(p, "userid"), s(p, "ownerId"));
                    if (!users.containsKey(pl.owner)) return err("User not found");
                    pl.id = String.valueOf(++seq);
                    places.put(pl.id, pl);
                } else if ((pl = places.get(s(p, "id"))) == null) return err("Place not found");
                pl.name = or(s(p, "Name"), pl.name); pl.desc = or(s(p, "Desc"), pl.desc); pl.x = or(s(p, "X"), pl.x); pl.y = or(s(p, "Y"), pl.y);
                pl.pic = or(s(p, "picUrl"), pl.pic); pl.dist = or(s(p, "dist"), pl.dist); pl.publc = or(s(p, "publc"), or(pl.publc, "0"));
                pl.start = or(pl.start, or(s(p, "StartDat"), time(System.currentTimeMillis())));
                if (p.has("followers") && p.get("followers").isJsonArray()) {
                    pl.followers.clear();
                    for (JsonElement f : p.getAsJsonArray("followers")) if (users.containsKey(s(f.getAsJsonObject(), "id"))) pl.followers.add(s(f.getAsJsonObject(), "id"));
                }
                return ok("id", pl.id);
            }
            case "delEvent":
                return places.remove(s(p, "eventId")) == null ? err("Place not found") : ok();
            case "followPlace": case "unfollowPlace": {
                P pl = places.get(s(p, "eventId"));
                if (pl == null || !users.containsKey(s(p, "userId"))) return err("Place not found");
                if (name.equals("followPlace")) pl.followers.add(s(p, "userId")); else pl.followers.remove(s(p, "userId"));
                return ok();
            }
            case "getMyPlaces": case "getUserPlaces": {
                String uid = s(p, "userId");
                JsonArray a = new JsonArray();
                for (P pl : places.values())
                    if (pl.owner.equals(uid) && (name.equals("getMyPlaces") || "1".equals(pl.publc)) || name.equals("getUserPlaces") && pl.followers.contains(uid)) a.add(event(pl));
                return a;
            }
            case "getNearEvent": {
                JsonArray a = new JsonArray();
                Double x0 = num(s(p, "xmin")), y0 = num(s(p, "ymin")), x1 = num(s(p, "xmax")), y1 = num(s(p, "ymax"));
                for (P pl : places.values()) {
                    Double x = num(pl.x), y = num(pl.y);
                    if (x == null || y == null || x0 == null || y0 == null || x1 == null || y1 == null || x < x0 || x > x1 || y < y0 || y > y1) continue;
                    if ("1".equals(pl.publc) || pl.owner.equals(s(p, "id")) || pl.followers.contains(s(p, "id")))
                        a.add(o("success", true, "id", pl.id, "Name", pl.name, "X", x, "Y", y, "timestamp", pl.start, "picUrl", pl.pic));
                }
                return a;
            }
            case "search": {
                JsonArray a = new JsonArray();
                String n = or(s(p, "name"), "").trim(), e = mail(s(p, "email")), f = ph(s(p, "phnum"));
                if (me == null || n.isEmpty() && e == null && f == null) return a;
                for (U u : users.values()) // any given field that matches finds the user
                    if (u != me && !u.blocks.contains(me.id) && (!n.isEmpty() && u.name != null && u.name.toLowerCase().contains(n.toLowerCase())
                            || e != null && e.equalsIgnoreCase(u.email) || f != null && f.equals(ph(u.phone)))) a.add(profile(u, me.id));
                return a;
            }
            case "syncCont": {
                JsonArray a = new JsonArray();
                Set<String> keys = new HashSet<>();
                if (me == null || !p.has("contacts") || !p.get("contacts").isJsonArray()) return a;
                for (JsonElement c : p.getAsJsonArray("contacts"))
                    for (String k : new String[]{"phones", "emails"})
                        if (c.getAsJsonObject().has(k)) for (JsonElement v : c.getAsJsonObject().getAsJsonArray(k)) keys.add(key(v.getAsString()));
                keys.remove(null);
                for (U u : users.values())
                    if (u != me && (keys.contains(key(u.email)) || keys.contains(key(u.phone)))) a.add(add(profile(u, me.id), "Email", u.email, "PhNumber", u.phone)); // the caller already has them
                return a;
            }
            case "userLocationbyName": {
                if (me == null) return err("User not found");
                String email = mail(s(p, "email")), phone = "0".equals(s(p, "phNumber")) ? null : s(p, "phNumber");
                if (key(email) == null && key(phone) == null) return err("An e-mail or a phone number is required");
                me.invites.add(o("success", true, "id", "10", "Name", s(p, "name"), "pass", s(p, "secretKey"), "Email", email, "PhNumber", phone, "friend", "0", "blocked", "0"));
                sent.put(key(email != null ? email : phone), s(p, "secretKey"));
                return ok();
            }
            case "getuseralert": {
                JsonObject a = me == null ? null : alerts.remove(me.id);
                return a != null ? a : err("No alerts");
            }
            default:
                return null;
        }
    }

    private JsonElement upload(byte[] body) {
        if (body.length == 0) return new JsonPrimitive("Rejected:Empty file");
        String n = (++seq) + (body.length > 1 && (body[0] & 0xff) == 0x89 ? ".png" : ".jpg");
        files.put(n, body);
        return new JsonPrimitive("Uploaded:" + url() + "files/" + n);
    }

    // ---- model helpers ----

    private U newUser(String name, String email, String phone, String pass) {
        U u = new U();
        u.id = String.valueOf(++seq); u.name = name; u.email = email; u.phone = phone; u.pass = pass;
        users.put(u.id, u);
        return u;
    }

    private U find(String email, String phone) {
        for (U u : users.values())
            if (email != null ? email.equalsIgnoreCase(u.email) : ph(phone) != null && digits(phone).equals(digits(u.phone))) return u;
        return null;
    }

    private static boolean mutual(U a, U b) { return a.adds.contains(b.id) && b.adds.contains(a.id); }

    /** Whether viewer may see u's location: u itself, or a mutual friend u shows itself to and has not blocked. */
    private boolean sees(String viewer, U u) {
        U v = users.get(viewer);
        return u.id.equals(viewer) || v != null && mutual(u, v) && u.show.getOrDefault(viewer, true) && !u.blocks.contains(viewer);
    }

    private static int level(U u) { Double d = num(u.premium); return d == null ? 0 : d.intValue(); }

    /** UserProfile as `viewer` sees u; `show` is viewer's own visibility setting towards u. */
    private JsonObject profile(U u, String viewer) {
        U v = users.get(viewer);
        boolean self = u.id.equals(viewer), friend = v != null && mutual(u, v);
        JsonObject r = o("success", true, "id", u.id, "Name", u.name, "Status", u.status, "Desc", u.desc, "Gener", u.gender, "DateOfBirth", u.dob,
                "picUrl", u.pic, "VisFl", u.visFl, "premium", u.premium, "friend", friend ? "1" : "0",
                "blocked", v != null && v.blocks.contains(u.id) ? "1" : "0", "show", v == null || v.show.getOrDefault(u.id, true));
        if (self || friend) add(r, "Email", u.email, "PhNumber", u.phone);
        if (self) add(r, "pass", u.pass);
        if (u.x != null && sees(viewer, u)) add(r, "X", u.x, "Y", u.y, "LastTime", time(u.last), "bat", u.bat);
        return r;
    }

    private JsonObject event(P pl) {
        JsonArray f = new JsonArray();
        for (String id : pl.followers) { U u = users.get(id); if (u != null) f.add(o("success", true, "id", u.id, "Name", u.name, "picUrl", u.pic, "Status", u.status)); }
        return o("success", true, "id", pl.id, "Name", pl.name, "Desc", pl.desc, "X", pl.x, "Y", pl.y, "userid", pl.owner, "ownerId", pl.owner,
                "picUrl", pl.pic, "dist", pl.dist, "publc", pl.publc, "StartDat", pl.start, "followers", f);
    }

    // ---- small helpers ----

    /** Profile, track and place times are wall-clock text at UTC+4 (message times are unix seconds), as the app's getAdjustedLastTime/getStartDate read them. */
    static String time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+04:00"));
        return f.format(new Date(ms));
    }

    static String s(JsonObject p, String k) {
        JsonElement e = p.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String or(String a, String b) { return a != null ? a : b; }

    static String mail(String e) { return e == null || e.trim().isEmpty() || e.equals("noemail") ? null : e.trim(); }

    /** Phone key: its last 10 digits. */
    static String ph(String s) {
        String d = s == null ? "" : s.replaceAll("\\D", "");
        return d.isEmpty() || d.equals("0") ? null : d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    /** All of a phone's digits: accounts are told apart by the whole number. */
    static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    static String key(String address) { return address == null ? null : address.contains("@") ? address.trim().toLowerCase() : ph(address); }

    static Double num(String s) {
        try { return s == null ? null : Double.valueOf(s.replace(',', '.')); } catch (NumberFormatException e) { return null; }
    }

    static JsonObject ok(Object... kv) { return add(o("success", true), kv); }

    static JsonObject add(JsonObject r, Object... kv) { o(kv).entrySet().forEach(e -> r.add(e.getKey(), e.getValue())); return r; }

    static JsonObject err(String msg) { return o("success", false, "error", msg); }

    static JsonObject o(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) r.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) r.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) r.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) r.addProperty((String) kv[i], v.toString());
        }
        return r;
    }
}
