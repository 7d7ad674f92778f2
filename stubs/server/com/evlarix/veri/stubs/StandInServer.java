/*
 * Keeps every account, event, asset, notification and stored object in maps in memory and answers
 * HTTP requests from them; MockWebServer calls dispatch, and the public test helpers call handle
 * directly, and both hold the instance lock, so all state changes happen one request at a time.
 * handle routes in a fixed order: storage paths and stock images first, then the routes that need
 * no token, then the token is looked up to find a user, giving 401 if none is found. For the
 * remaining routes, digit-only path segments become "#" to pick the route, and withEvent or
 * withAsset checks the caller's rights before the action runs. Users, events, assets and
 * notifications all take their ids from the one nextId counter, so ids rise in creation order
 * across all four, and the unread-notification count compares against that counter. A storage PUT
 * also passes through uploaded, which reads the object key to create or update assets and to send
 * upload notifications.
 */
package com.evlarix.veri.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * The stand-in for the Veri app's server and its object storage, for runs and tests on this
 * machine (the real server is not available). One OkHttp MockWebServer on 127.0.0.1 answers every
 * endpoint the app calls (see api2/EventApi and api2/DnsApi) from state it keeps in memory, so
 * each answer is computed from what was sent before. Object storage lives under /storage/:
 * PUT and GET of /storage/{bucket}/{key}.
 *
 * <ul>
 * <li>Sign-in: POST /v1/login texts a new phone a four-digit code (action 1), or texts an existing
 * user a sign-in token for the link veri://session/{token} (action 2). Nothing is sent for real:
 * {@link #lastSmsCode(String)} gives the last code or token texted to a phone (also the code of a
 * delete-account link). Sign-up and token validation answer with the header
 * {@code Http-X-Access-Token}, which authenticated calls send back under the same name; an unknown
 * token gets 401.</li>
 * <li>The feed answers with an {@code Etag} header: a hash of the reply, so it changes with the
 * content.</li>
 * <li>As on the real server, an upload learns of a new photo or video from its storage key: a PUT
 * to veri-uploads/v4/{image|video}/{userId}/{mode}/{uuid}_{eventIds}_{dateTaken}_{w}_{h}_{lat}_{lon}_...
 * adds an asset to each of those events, and {email}/{uuid}.mp4 is the asset's full-length video.
 * Processed copies are served from veri-images under the asset's s3_path ("a/{id}" + "_hr.jpg",
 * ".jpg", ".mp4", "_fl.mp4" ...). Avatars are veri-avatars/avatar/{userId}.jpg; an event image
 * veri-events/{eventId}.jpg also moves the event's updated_at.</li>
 * <li>Errors are 4xx with the error code as plain text (e.g. 409 HASH_ALREADY_TAKEN).</li>
 * <li>It is also the CDN of stock cover images: /event_images/index.json and one plain picture
 * for each event type.</li>
 * </ul>
 *
 * Start it with {@link #start()} (once per JVM, on a free port; it sets the system properties
 * veri.api.url, veri.storage.url and veri.cdn.url that the app reads), or run {@link #main(String[])} to keep one
 * running on port 8080, where the app's default settings point.
 */
public class StandInServer extends Dispatcher {

    public static final String TOKEN_HEADER = "Http-X-Access-Token";

    private static StandInServer instance;
    /** Held so that its level stays: MockWebServer logs every request at INFO otherwise. */
    private static final Logger MOCK_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();

    private static class User {
        long id;
        String name, phone, email;
        boolean notifyOnUpload, wifiOnly, verified;
        long notificationsSeen;
        JsonObject pushRegistration;
    }

    private static class Member {
        int accepted;
        boolean admin;
        long acceptedAt;
    }

    private static class Ev {
        long id, userId, startTime, endTime, updatedAt;
        String name, type, hash, timeZone, guestToken;
        JsonArray hostNames = new JsonArray();
        Map<Long, Member> members = new LinkedHashMap<>();
        List<JsonObject> invites = new ArrayList<>();
        Set<Long> banned = new HashSet<>();
        Set<Long> uploadsCompleted = new HashSet<>();
    }

    private static class Asset {
        long id, userId, timestamp;
        Set<Long> events = new HashSet<>();
        int type, width, height, size, duration;
        String uuid, objectKey, fullLengthKey;
        boolean deleted, fullLengthUnavailable;
        Set<Long> likes = new HashSet<>();
        List<String> reports = new ArrayList<>();
    }

    private long nextId = 1;
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Map<String, Long> signInTokens = new HashMap<>();
    private final Map<String, String> signUpCodes = new HashMap<>();
    private final Set<String> confirmedPhones = new HashSet<>();
    private final Map<String, Object[]> deleteCodes = new HashMap<>();
    private final Map<String, String> texts = new HashMap<>();
    private final Set<String> doNotSell = new HashSet<>();
    private final Map<Long, Ev> events = new TreeMap<>();
    private final Map<Long, Asset> assets = new TreeMap<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final Map<String, byte[]> objects = new HashMap<>();
    private int failingWrites;
    private final Set<String> lostObjects = new HashSet<>();
    private final Set<String> cutObjects = new HashSet<>();

    public static synchronized StandInServer start() {
        return start(0);
    }

    private static synchronized StandInServer start(int port) {
        if (instance == null) {
            MOCK_SERVER_LOG.setLevel(Level.WARNING);
            StandInServer s = new StandInServer();
            s.server.setDispatcher(s);
            try {
                s.server.start(InetAddress.getByName("127.0.0.1"), port);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            instance = s;
        }
        System.setProperty("veri.api.url", instance.apiUrl());
        System.setProperty("veri.storage.url", instance.storageUrl());
        System.setProperty("veri.cdn.url", instance.apiUrl());
        return instance;
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public String storageUrl() {
        return apiUrl() + "storage/";
    }

    /** The last sign-up code, sign-in token or delete-account code texted to this phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return texts.get(phone);
    }

    /** Signs a new user up the way the app does (login, code, create) and returns the access token. */
    public synchronized String signUp(String name, String phone) {
        call("POST", "/v1/login", null, "{\"phone\":\"" + phone + "\",\"token\":\"t\"}");
        call("POST", "/v1/phone/confirm", null, "{\"phone\":\"" + phone + "\",\"code\":" + lastSmsCode(phone) + "}");
        MockResponse response = handle("POST", HttpUrl.get(apiUrl()).resolve("/v2/user"), null,
                ("{\"name\":\"" + name + "\",\"phone\":\"" + phone + "\",\"verified\":true}").getBytes(StandardCharsets.UTF_8));
        return response.getHeaders().get(TOKEN_HEADER);
    }

    /**
     * Runs one request as the app would send it (token may be null) and returns the parsed reply,
     * or null for an empty one; an error reply throws IllegalStateException with its status and text.
     */
    public synchronized JsonElement call(String method, String path, String token, String body) {
        MockResponse response = handle(method, HttpUrl.get(apiUrl()).resolve(path), token,
                body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        String text = response.getBody() == null ? "" : response.getBody().clone().readUtf8();
        int code = Integer.parseInt(response.getStatus().split(" ")[1]);
        if (code < 200 || code > 299) {
            throw new IllegalStateException(response.getStatus() + ": " + text);
        }
        return text.isEmpty() ? null : new JsonParser().parse(text);
    }

    /** Records that this e-mail address asked not to have its data sold (the do-not-sell lookup). */
    public synchronized void optOut(String email) {
        doNotSell.add(email.toLowerCase());
    }

    /** Whether this user reported the uploads for this event as completed. */
    public synchronized boolean isUploadCompleted(long eventId, long userId) {
        Ev e = events.get(eventId);
        return e != null && e.uploadsCompleted.contains(userId);
    }

    /** The push registration last sent with this access token, or null. */
    public synchronized JsonObject pushRegistrationOf(String accessToken) {
        Long userId = accessTokens.get(accessToken);
        return userId == null || !users.containsKey(userId) ? null : users.get(userId).pushRegistration;
    }

    /** The next n storage writes fail with 503, as when storage is unreachable. */
    public synchronized void failStorageWrites(int n) {
        failingWrites = n;
    }

    /** Reads of this bucket/key answer 404 from now on, as when the object is gone from storage. */
    public synchronized void loseObject(String path) {
        lostObjects.add(path);
    }

    /** Reads of this bucket/key break off halfway through the body, as when the connection drops. */
    public synchronized void cutObject(String path) {
        cutObjects.add(path);
    }

    /** Runs on the port given, else on 8080, where the app's default settings (api_url, storage_url) point. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server: api " + s.apiUrl() + " storage " + s.storageUrl());
        Thread.currentThread().join();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        synchronized (this) {
            return handle(request.getMethod(), request.getRequestUrl(), request.getHeader(TOKEN_HEADER),
                    request.getBody().readByteArray());
        }
    }

    // ---- routing

    private MockResponse handle(String method, HttpUrl url, String token, byte[] body) {
        List<String> p = url.pathSegments();
        String path = "/" + String.join("/", p);
        if (p.size() >= 3 && p.get(0).equals("storage")) {
            return storage(method, p.get(1), String.join("/", p.subList(2, p.size())), body);
        }
        if (method.equals("GET") && p.size() == 2 && p.get(0).equals("event_images") && !p.get(1).equals("index.json")) {
            return stockImage(p.get(1).replace(".jpg", ""));
        }
        JsonObject in = body.length > 0 ? parse(body) : new JsonObject();
        String route = method + " " + path.replaceAll("/\\d+(?=/|$)", "/#");
        switch (route) {
            case "POST /v1/login": return login(in);
            case "POST /v1/phone/confirm": return confirmPhone(in);
            case "POST /v2/user": return createUser(in);
            case "POST /v2/session/validate_token": return validateToken(in);
            case "POST /v1/do_not_sell": return json(200, flag(doNotSell.contains(str(in, "token").toLowerCase())));
            case "GET /v1/event_types": return json(200, eventTypes());
            case "GET /event_images/index.json": return json(200, stockImageIndex());
            case "DELETE /v1/user/do_delete": return doDelete(url.queryParameter("code"));
            default:
                break;
        }
        Long userId = token == null ? null : accessTokens.get(token);
        User user = userId == null ? null : users.get(userId);
        if (user == null) {
            return text(401, "INVALID_TOKEN");
        }
        long id = p.size() > 2 && p.get(2).matches("\\d+") ? Long.parseLong(p.get(2))
                : p.size() > 3 && p.get(3).matches("\\d+") ? Long.parseLong(p.get(3)) : 0;
        long second = p.size() > 4 && p.get(4).matches("\\d+") ? Long.parseLong(p.get(4)) : 0;
        switch (route) {
            case "GET /v2/user": return json(200, userJson(user));
            case "PUT /v2/user": return updateUser(user, in);
            case "POST /v1/user/verify": return verify(user);
            case "DELETE /v1/user": return requestDelete(user, "true".equals(url.queryParameter("keep")));
            case "DELETE /v1/session": accessTokens.remove(token); return ok();
            case "PUT /v1/push_registration": user.pushRegistration = in; return ok();
            case "POST /v1/event/guest": return attribution(user, in);
            case "GET /v2/events": return listEvents(user);
            case "POST /v2/event": return createEvent(user, in);
            case "PUT /v2/event": return editEvent(user, in);
            case "POST /v2/event/hash": return json(200, hash(in));
            case "PUT /v1/event/accept": return accept(user, in);
            case "PUT /v1/event/invites": return syncInviteNames(user, in);
            case "POST /v1/event/invites": return sendInvites(user, in);
            case "GET /v2/event/#": return events.containsKey(id) ? json(200, eventJson(events.get(id), user.id)) : text(404, "NO_SUCH_EVENT");
            case "DELETE /v1/event/#": return withEvent(user, id, true, e -> deleteEvent(e));
            case "POST /v1/event/#/upload_completed": return withEvent(user, id, false, e -> uploadCompleted(e, user));
            case "GET /v2/event/#/previous_invites": return withEvent(user, id, true, e -> previousInvites(e, user));
            case "GET /v1/event/guest_list/#": return withEvent(user, id, false, e -> guestList(e, "1".equals(url.queryParameter("guests_only"))));
            case "PUT /v1/event/#/promote/#": return withEvent(user, id, true, e -> setAdmin(e, second, true));
            case "PUT /v1/event/#/demote/#": return withEvent(user, id, true, e -> setAdmin(e, second, false));
            case "DELETE /v1/event/guest/#/#": return withEvent(user, id, true, e -> ban(e, second));
            case "GET /v1/feed/#": return withEvent(user, id, false, e -> feed(e, user, url));
            case "GET /v1/event/#/all": return withEvent(user, id, false, e -> assetList("assets", e, user, false, true));
            case "GET /v1/event/#/all_minimal": return withEvent(user, id, false, e -> assetList("assets", e, user, false, false));
            case "GET /v1/event/#/deleted_assets": return withEvent(user, id, false, e -> assetList("deleted_assets", e, user, true, true));
            case "GET /v1/asset/#": return withAsset(user, id, false, a -> json(200, wrap("asset", assetJson(a, user.id, true))));
            case "GET /v1/asset/#/likes": return withAsset(user, id, false, a -> likes(a));
            case "POST /v1/asset/#/like": return withAsset(user, id, false, a -> like(a, user, true));
            case "POST /v1/asset/#/unlike": return withAsset(user, id, false, a -> like(a, user, false));
            case "DELETE /v1/asset/#": return withAsset(user, id, true, a -> { a.deleted = true; return ok(); });
            case "POST /v1/asset_report": return withAsset(user, num(in, "asset_id"), false, a -> { a.reports.add(str(in, "reason")); return ok(); });
            case "GET /v1/notifications": return notificationsPage(user, url);
            case "GET /v1/notifications/count": return json(200, count(user));
            case "DELETE /v1/notifications/count": user.notificationsSeen = nextId; return ok();
            default:
                break;
        }
        if (method.equals("GET") && path.startsWith("/v3/events/search/") && p.size() == 4) {
            return search(user, p.get(3), "true".equals(url.queryParameter("exclude_expired")));
        }
        if (method.equals("DELETE") && path.startsWith("/v1/event/invite/") && p.size() == 5) {
            return withEvent(user, id, true, e -> deleteInvite(e, p.get(4)));
        }
        if (method.equals("POST") && path.startsWith("/v1/asset/") && path.endsWith("/full_length_video_unavailable")) {
            for (Asset a : assets.values()) {
                if (p.get(2).equals(a.uuid)) {
                    a.fullLengthUnavailable = true;
                    return ok();
                }
            }
            return text(404, "NOT_FOUND");
        }
        return text(404, "NO_SUCH_ENDPOINT " + method + " " + path);
    }

    // ---- account

    private MockResponse login(JsonObject in) {
        String phone = str(in, "phone");
        User user = userByPhone(phone);
        if (user != null) {
            String token = newToken();
            signInTokens.put(token, user.id);
            texts.put(phone, token);
            return json(200, action(2));
        }
        String code = String.valueOf(1000 + random.nextInt(9000));
        signUpCodes.put(phone, code);
        texts.put(phone, code);
        return json(200, action(1));
    }

    private MockResponse confirmPhone(JsonObject in) {
        String phone = str(in, "phone");
        String code = signUpCodes.get(phone);
        if (code == null || Integer.parseInt(code) != (int) num(in, "code")) {
            return text(400, "INVALID_CODE");
        }
        signUpCodes.remove(phone);
        confirmedPhones.add(phone);
        return ok();
    }

    private MockResponse createUser(JsonObject in) {
        String phone = str(in, "phone");
        boolean verified = in.has("verified") && in.get("verified").getAsBoolean();
        // an unverified account only for a phone that asked for a code and never confirmed it
        if (!confirmedPhones.remove(phone) && (verified || signUpCodes.remove(phone) == null)) {
            return text(403, "PHONE_NOT_VERIFIED");
        }
        User user = userByPhone(phone);
        if (user == null) {
            user = new User();
            user.id = nextId++;
            user.phone = phone;
            user.notifyOnUpload = in.has("notify_on_upload") && in.get("notify_on_upload").getAsBoolean();
            users.put(user.id, user);
        }
        user.name = str(in, "name");
        user.verified = verified;
        JsonArray emails = in.has("emails") && in.get("emails").isJsonArray() ? in.getAsJsonArray("emails") : new JsonArray();
        if (user.email == null && emails.size() > 0) {
            user.email = emails.get(0).getAsString();
        }
        Ev e = events.get(num(in, "event_id"));
        if (e != null && hashFits(e, in, "event_hash") && !e.banned.contains(user.id)) {
            e.members.putIfAbsent(user.id, new Member());
        }
        return withToken(json(200, userJson(user)), user);
    }

    private MockResponse validateToken(JsonObject in) {
        String token = str(in, "token");
        Long userId = signInTokens.remove(token);
        if (userId != null && users.containsKey(userId)) {
            return withToken(json(200, userJson(users.get(userId))), users.get(userId));
        }
        userId = accessTokens.get(token);
        if (userId != null && users.containsKey(userId)) {
            return json(200, userJson(users.get(userId))).setHeader(TOKEN_HEADER, token);
        }
        return text(400, "INVALID_TOKEN");
    }

    private MockResponse withToken(MockResponse response, User user) {
        String token = newToken();
        accessTokens.put(token, user.id);
        return response.setHeader(TOKEN_HEADER, token);
    }

    private MockResponse updateUser(User user, JsonObject in) {
        if (in.has("name") && !in.get("name").isJsonNull()) {
            user.name = str(in, "name");
        }
        if (in.has("email") && !in.get("email").isJsonNull()) {
            user.email = str(in, "email");
        }
        user.notifyOnUpload = in.has("notify_on_upload") && in.get("notify_on_upload").getAsBoolean();
        user.wifiOnly = in.has("wifi_only") && in.get("wifi_only").getAsBoolean();
        return json(200, userJson(user));
    }

    private MockResponse verify(User user) {
        texts.put(user.phone, newToken());
        return ok();
    }

    private MockResponse requestDelete(User user, boolean keep) {
        String code = newToken();
        deleteCodes.put(code, new Object[]{user.id, keep});
        texts.put(user.phone, code);
        return ok();
    }

    private MockResponse doDelete(String code) {
        Object[] request = code == null ? null : deleteCodes.remove(code);
        if (request == null || !users.containsKey((Long) request[0])) {
            return text(400, "INVALID_CODE");
        }
        long userId = (Long) request[0];
        boolean keep = (Boolean) request[1];
        users.remove(userId);
        accessTokens.values().removeIf(id -> id == userId);
        events.values().removeIf(e -> e.userId == userId && !keep);
        for (Ev e : events.values()) {
            e.members.remove(userId);
        }
        for (Asset a : assets.values()) {
            a.deleted |= a.userId == userId && !keep;
        }
        return ok();
    }

    private MockResponse attribution(User user, JsonObject in) {
        Ev e = events.get(num(in, "id"));
        if (e == null || !hashFits(e, in, "hash")) {
            return text(404, "NO_SUCH_EVENT");
        }
        if (!e.banned.contains(user.id)) {
            e.members.putIfAbsent(user.id, new Member());
        }
        JsonArray emails = in.has("emails") && in.get("emails").isJsonArray() ? in.getAsJsonArray("emails") : new JsonArray();
        if (user.email == null && emails.size() > 0) {
            user.email = emails.get(0).getAsString();
        }
        return ok();
    }

    /** An invite link's attribution names the event by id and may leave the hash out; one sent must match. */
    private static boolean hashFits(Ev e, JsonObject in, String key) {
        return str(in, key).isEmpty() || e.hash.equalsIgnoreCase(str(in, key));
    }

    // ---- events

    private interface EventAction {
        MockResponse run(Ev e);
    }

    private interface AssetAction {
        MockResponse run(Asset a);
    }

    /** Members (and people invited) see an event; hosts and admins may change it. */
    private MockResponse withEvent(User user, long id, boolean manage, EventAction action) {
        Ev e = events.get(id);
        if (e == null) {
            return text(404, "NO_SUCH_EVENT");
        }
        joinInvited(user);
        Member m = e.members.get(user.id);
        if (e.userId != user.id && (m == null || (manage && !m.admin))) {
            return text(403, "NOT_ALLOWED");
        }
        return action.run(e);
    }

    /** The uploader or the event's hosts and admins may delete an asset; members may see it. */
    private MockResponse withAsset(User user, long id, boolean manage, AssetAction action) {
        Asset a = assets.get(id);
        if (a == null || a.deleted) {
            return text(404, "NO_SUCH_ASSET");
        }
        for (long eventId : a.events) {
            Ev e = events.get(eventId);
            Member m = e == null ? null : e.members.get(user.id);
            boolean manager = e != null && (e.userId == user.id || (m != null && m.admin));
            if (manage ? manager || a.userId == user.id : manager || m != null) {
                return action.run(a);
            }
        }
        return text(403, "NOT_ALLOWED");
    }

    /** Invites to a user's phone or e-mail make the user a member who has not yet answered. */
    private void joinInvited(User user) {
        for (Ev e : events.values()) {
            for (JsonObject invite : e.invites) {
                if (matches(user, str(invite, "contact_info")) && !e.banned.contains(user.id)) {
                    e.members.putIfAbsent(user.id, new Member());
                }
            }
        }
    }

    private MockResponse listEvents(User user) {
        joinInvited(user);
        JsonArray list = new JsonArray();
        for (Ev e : events.values()) {
            Member m = e.members.get(user.id);
            if (m != null && m.accepted != 2) {
                list.add(eventJson(e, user.id));
            }
        }
        return json(200, wrap("events", list));
    }

    private MockResponse createEvent(User user, JsonObject in) {
        String hash = str(in, "hash");
        if (hash.isEmpty()) {
            hash = hash(in).get("hash").getAsString();
        } else if (hashTaken(hash, 0)) {
            return text(409, "HASH_ALREADY_TAKEN");
        }
        Ev e = new Ev();
        e.id = nextId++;
        e.userId = user.id;
        e.hash = hash;
        e.guestToken = newToken();
        copyEvent(e, in);
        Member host = new Member();
        host.accepted = 1;
        host.acceptedAt = now() / 1000;
        e.members.put(user.id, host);
        events.put(e.id, e);
        return json(200, eventJson(e, user.id));
    }

    private MockResponse editEvent(User user, JsonObject in) {
        return withEvent(user, num(in, "id"), true, e -> {
            String hash = str(in, "hash");
            if (!hash.isEmpty() && !hash.equalsIgnoreCase(e.hash) && hashTaken(hash, e.id)) {
                return text(409, "HASH_ALREADY_TAKEN");
            }
            if (!hash.isEmpty()) {
                e.hash = hash;
            }
            copyEvent(e, in);
            e.updatedAt = now();
            return json(200, eventJson(e, user.id));
        });
    }

    private void copyEvent(Ev e, JsonObject in) {
        e.name = str(in, "name");
        e.type = str(in, "type");
        e.timeZone = str(in, "time_zone");
        e.startTime = num(in, "start_time");
        e.endTime = num(in, "end_time");
        if (in.has("host_names") && in.get("host_names").isJsonArray()) {
            e.hostNames = in.getAsJsonArray("host_names");
        }
    }

    private boolean hashTaken(String hash, long exceptId) {
        for (Ev e : events.values()) {
            if (e.id != exceptId && e.hash.equalsIgnoreCase(hash)) {
                return true;
            }
        }
        return false;
    }

    /** An unused code made of the host names (and the type when they are short). */
    private JsonObject hash(JsonObject in) {
        StringBuilder base = new StringBuilder();
        if (in.has("host_names") && in.get("host_names").isJsonArray()) {
            for (JsonElement name : in.getAsJsonArray("host_names")) {
                String part = name.isJsonNull() ? "" : name.getAsString().replaceAll("[^A-Za-z0-9]", "");
                if (!part.isEmpty()) {
                    base.append(base.length() > 0 ? "And" : "").append(part);
                }
            }
        }
        if (base.length() < 6) {
            base.append(str(in, "type").replaceAll("[^A-Za-z0-9]", ""));
        }
        String hash = base.toString();
        for (int n = 2; hash.length() < 6 || hashTaken(hash, 0); n++) {
            hash = base.toString() + n;
        }
        return wrap("hash", hash);
    }

    private MockResponse search(User user, String hash, boolean excludeExpired) {
        JsonArray list = new JsonArray();
        for (Ev e : events.values()) {
            if (e.hash.equalsIgnoreCase(hash) && !(excludeExpired && e.endTime * 1000 < now())) {
                list.add(eventJson(e, user.id));
            }
        }
        return json(200, list);
    }

    private MockResponse accept(User user, JsonObject in) {
        Ev e = events.get(num(in, "event_id"));
        if (e == null) {
            return text(404, "NO_SUCH_EVENT");
        }
        if (e.banned.contains(user.id)) {
            return text(403, "BANNED");
        }
        Member m = e.members.computeIfAbsent(user.id, k -> new Member());
        int accepted = (int) num(in, "accepted");
        if (accepted == 1 && m.accepted != 1) {
            m.acceptedAt = now() / 1000;
            if (e.userId != user.id) {
                notify(e.userId, 125, e.id, null, user.id, user.name + " joined " + e.name);
            }
        }
        m.accepted = accepted;
        return json(200, eventJson(e, user.id));
    }

    private MockResponse deleteEvent(Ev e) {
        events.remove(e.id);
        return ok();
    }

    private MockResponse uploadCompleted(Ev e, User user) {
        e.uploadsCompleted.add(user.id);
        return ok();
    }

    private MockResponse setAdmin(Ev e, long guestId, boolean admin) {
        Member m = e.members.get(guestId);
        if (m == null || guestId == e.userId) {
            return text(404, "NO_SUCH_GUEST");
        }
        m.admin = admin;
        return ok();
    }

    private MockResponse ban(Ev e, long guestId) {
        if (guestId == e.userId || e.members.remove(guestId) == null) {
            return text(404, "NO_SUCH_GUEST");
        }
        e.banned.add(guestId);
        return ok();
    }

    // ---- guests and invites

    private MockResponse guestList(Ev e, boolean guestsOnly) {
        JsonObject out = new JsonObject();
        out.add("invites", guestsOnly ? new JsonArray() : openInvites(e));
        out.add("guests", guests(e, -1));
        return json(200, out);
    }

    private JsonArray guests(Ev e, long except) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, Member> entry : e.members.entrySet()) {
            User u = users.get(entry.getKey());
            if (u != null && entry.getValue().accepted == 1 && u.id != except) {
                JsonObject g = new JsonObject();
                g.addProperty("name", u.name);
                g.addProperty("id", u.id);
                g.addProperty("host", u.id == e.userId || entry.getValue().admin);
                g.addProperty("image_count", countAssets(e, u.id, 1));
                g.addProperty("video_count", countAssets(e, u.id, 2));
                g.addProperty("contact_info", u.phone);
                g.addProperty("contact_info_readable", u.phone.startsWith("00") ? "+" + u.phone.substring(2) : u.phone);
                list.add(g);
            }
        }
        return list;
    }

    /** Invites not yet taken up by a guest. */
    private JsonArray openInvites(Ev e) {
        JsonArray list = new JsonArray();
        for (JsonObject invite : e.invites) {
            boolean joined = false;
            for (Map.Entry<Long, Member> entry : e.members.entrySet()) {
                User u = users.get(entry.getKey());
                joined |= u != null && entry.getValue().accepted == 1 && matches(u, str(invite, "contact_info"));
            }
            if (!joined) {
                list.add(invite);
            }
        }
        return list;
    }

    private MockResponse previousInvites(Ev current, User user) {
        JsonArray guests = new JsonArray();
        JsonArray invites = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (Ev e : events.values()) {
            Member m = e.members.get(user.id);
            if (e.id != current.id && (e.userId == user.id || (m != null && m.admin))) {
                for (JsonElement g : guests(e, user.id)) {
                    if (seen.add("guest " + g.getAsJsonObject().get("id").getAsLong())) {
                        guests.add(g);
                    }
                }
                for (JsonObject invite : e.invites) {
                    if (seen.add("invite " + str(invite, "contact_info"))) {
                        invites.add(invite);
                    }
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("event_guests", guests);
        out.add("invites", invites);
        return json(200, out);
    }

    private MockResponse sendInvites(User user, JsonObject in) {
        return withEvent(user, num(in, "event_id"), false, e -> {
            JsonArray list = in.has("invites") && in.get("invites").isJsonArray() ? in.getAsJsonArray("invites") : new JsonArray();
            for (JsonElement item : list) {
                JsonObject sent = item.getAsJsonObject();
                String contact = str(sent, "contact_info");
                if (contact.isEmpty() || findInvite(e, contact) != null) {
                    continue;
                }
                JsonObject invite = new JsonObject();
                invite.addProperty("name", str(sent, "name"));
                invite.addProperty("type", (int) num(sent, "type"));
                invite.addProperty("contact_info", contact);
                e.invites.add(invite);
            }
            return ok();
        });
    }

    /** Fills in the names of invites that have none. */
    private MockResponse syncInviteNames(User user, JsonObject in) {
        return withEvent(user, num(in, "event_id"), true, e -> {
            JsonArray list = in.has("invites") && in.get("invites").isJsonArray() ? in.getAsJsonArray("invites") : new JsonArray();
            for (JsonElement item : list) {
                JsonObject invite = findInvite(e, str(item.getAsJsonObject(), "contact_info"));
                if (invite != null && str(invite, "name").isEmpty()) {
                    invite.addProperty("name", str(item.getAsJsonObject(), "name"));
                }
            }
            return ok();
        });
    }

    private MockResponse deleteInvite(Ev e, String contact) {
        JsonObject invite = findInvite(e, contact);
        if (invite == null) {
            return text(404, "NO_SUCH_INVITE");
        }
        e.invites.remove(invite);
        return ok();
    }

    private JsonObject findInvite(Ev e, String contact) {
        for (JsonObject invite : e.invites) {
            if (str(invite, "contact_info").equalsIgnoreCase(contact)) {
                return invite;
            }
        }
        return null;
    }

    // ---- feed and assets

    private MockResponse feed(Ev e, User user, HttpUrl url) {
        boolean ascending = "asc".equals(url.queryParameter("order"));
        String uids = url.queryParameter("uids");
        Set<String> only = uids == null || uids.isEmpty() ? null : new HashSet<>(Arrays.asList(uids.split(",")));
        long offset = parseLong(url.queryParameter("offset"));
        int limit = (int) parseLong(url.queryParameter("limit"));
        List<Asset> list = new ArrayList<>();
        for (Asset a : assets.values()) {
            if (!a.deleted && a.events.contains(e.id) && (only == null || only.contains(String.valueOf(a.userId)))) {
                list.add(a);
            }
        }
        Comparator<Asset> order = Comparator.<Asset>comparingLong(a -> a.timestamp).thenComparingLong(a -> a.id);
        list.sort(ascending ? order : order.reversed());
        int from = 0;
        for (int i = 0; offset > 0 && i < list.size(); i++) {
            if (list.get(i).id == offset) {
                from = i + 1;
            }
        }
        JsonArray page = new JsonArray();
        for (int i = from; i < list.size() && (limit <= 0 || page.size() < limit); i++) {
            page.add(assetJson(list.get(i), user.id, true));
        }
        MockResponse response = json(200, wrap("assets", page));
        return response.setHeader("Etag", md5(response.getBody().clone().readByteArray()));
    }

    private MockResponse assetList(String key, Ev e, User user, boolean deleted, boolean full) {
        JsonArray list = new JsonArray();
        for (Asset a : assets.values()) {
            if (a.deleted == deleted && a.events.contains(e.id) && (!deleted || a.userId == user.id)) {
                list.add(assetJson(a, user.id, full));
            }
        }
        return json(200, wrap(key, list));
    }

    private MockResponse likes(Asset a) {
        JsonArray list = new JsonArray();
        for (long id : a.likes) {
            User u = users.get(id);
            if (u != null) {
                JsonObject g = new JsonObject();
                g.addProperty("name", u.name);
                g.addProperty("id", u.id);
                list.add(g);
            }
        }
        JsonObject out = wrap("likes", list);
        out.addProperty("likes_count", list.size());
        return json(200, out);
    }

    private MockResponse like(Asset a, User user, boolean like) {
        if (like && a.likes.add(user.id) && a.userId != user.id) {
            notify(a.userId, 1, a.events.iterator().next(), a, user.id, user.name + " liked your " + (a.type == 2 ? "video" : "photo"));
        } else if (!like) {
            a.likes.remove(user.id);
        }
        return ok();
    }

    private int countAssets(Ev e, long userId, int type) {
        int n = 0;
        for (Asset a : assets.values()) {
            n += !a.deleted && a.userId == userId && a.type == type && a.events.contains(e.id) ? 1 : 0;
        }
        return n;
    }

    // ---- notifications

    private void notify(long userId, int type, long eventId, Asset a, long friendId, String text) {
        JsonObject n = new JsonObject();
        n.addProperty("id", nextId++);
        n.addProperty("user", userId);
        n.addProperty("asset_id", a == null ? 0 : a.id);
        n.addProperty("s3_path", a == null ? null : "a/" + a.id);
        n.addProperty("asset_type", a == null ? 0 : a.type);
        n.addProperty("timestamp", now() / 1000);
        n.addProperty("type", type);
        n.addProperty("event_id", eventId);
        n.addProperty("friend_id", friendId);
        n.addProperty("text", text);
        notifications.add(n);
    }

    private MockResponse notificationsPage(User user, HttpUrl url) {
        long offset = parseLong(url.queryParameter("offset"));
        int limit = (int) parseLong(url.queryParameter("limit"));
        JsonArray page = new JsonArray();
        for (int i = notifications.size() - 1; i >= 0 && (limit <= 0 || page.size() < limit); i--) {
            JsonObject n = notifications.get(i);
            if (num(n, "user") == user.id && (offset <= 0 || num(n, "id") < offset)) {
                page.add(n);
            }
        }
        return json(200, wrap("notifications", page));
    }

    private JsonObject count(User user) {
        int n = 0;
        for (JsonObject note : notifications) {
            n += num(note, "user") == user.id && num(note, "id") >= user.notificationsSeen ? 1 : 0;
        }
        return wrap("count", n);
    }

    // ---- object storage

    private MockResponse storage(String method, String bucket, String key, byte[] body) {
        String path = bucket + "/" + key;
        if (method.equals("PUT") && failingWrites > 0) {
            failingWrites--;
            return text(503, "STORAGE_UNAVAILABLE");
        }
        if (method.equals("PUT")) {
            objects.put(path, body);
            uploaded(bucket, key, path, body.length);
            return ok();
        }
        if (!method.equals("GET")) {
            return text(405, "METHOD_NOT_ALLOWED");
        }
        if (lostObjects.contains(path)) {
            return text(404, "NO_SUCH_KEY");
        }
        byte[] data = objects.get(path);
        if (data == null && bucket.equals("veri-images") && key.matches("a/\\d+.*")) {
            Asset a = assets.get(Long.parseLong(key.replaceAll("^a/(\\d+).*", "$1")));
            String source = a == null ? null : key.contains("_fl.") ? a.fullLengthKey : a.objectKey;
            data = source == null ? null : objects.get(source);
        }
        if (data == null) {
            return text(404, "NO_SUCH_KEY");
        }
        MockResponse response = new MockResponse().setResponseCode(200)
                .setHeader("Content-Type", key.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream")
                .setBody(new okio.Buffer().write(data));
        return cutObjects.contains(path) ? response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : response;
    }

    /** What the server learns from an upload's key: a new asset, a full-length video, a new event image. */
    private void uploaded(String bucket, String key, String path, int size) {
        String[] seg = key.split("/");
        if (bucket.equals("veri-events")) {
            Ev e = events.get(parseLong(key.replace(".jpg", "")));
            if (e != null) {
                e.updatedAt = now();
            }
        } else if (bucket.equals("veri-uploads") && seg.length == 5 && seg[0].equals("v4")) {
            String[] f = seg[4].split("_");
            User user = users.get(parseLong(seg[2]));
            if (user == null || f.length < 7) {
                return;
            }
            Asset a = null;
            for (Asset old : assets.values()) {
                a = !old.deleted && f[0].equals(old.uuid) ? old : a;
            }
            boolean added = a == null;
            if (added) {
                a = new Asset();
                a.id = nextId++;
                a.uuid = f[0];
                a.userId = user.id;
                assets.put(a.id, a);
            }
            a.type = seg[1].equals("video") ? 2 : 1;
            a.timestamp = parseLong(f[2]);
            a.width = (int) parseLong(f[3]);
            a.height = (int) parseLong(f[4]);
            a.duration = a.type == 2 && f.length > 7 ? (int) parseLong(f[7]) : 0;
            a.size = size;
            a.objectKey = path;
            for (String eventId : f[1].split("-")) {
                Ev e = events.get(parseLong(eventId));
                if (e != null && e.members.containsKey(user.id) && a.events.add(e.id)) {
                    for (Map.Entry<Long, Member> m : e.members.entrySet()) {
                        if (m.getKey() != user.id && m.getValue().accepted == 1) {
                            notify(m.getKey(), 2, e.id, a, user.id, user.name + " shared a " + seg[1] + " in " + e.name);
                        }
                    }
                }
            }
        } else if (bucket.equals("veri-uploads") && seg.length == 2 && key.endsWith(".mp4")) {
            String uuid = seg[1].substring(0, seg[1].length() - 4);
            for (Asset a : assets.values()) {
                if (uuid.equals(a.uuid)) {
                    a.fullLengthKey = path;
                }
            }
        }
    }

    // ---- JSON

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("phone", u.phone);
        o.addProperty("email", u.email);
        o.addProperty("notify_on_upload", u.notifyOnUpload);
        o.addProperty("wifi_only", u.wifiOnly);
        o.addProperty("verified", u.verified);
        return o;
    }

    private JsonObject eventJson(Ev e, long viewer) {
        Member m = e.members.get(viewer);
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("name", e.name);
        o.addProperty("user_id", e.userId);
        o.addProperty("start_time", e.startTime);
        o.addProperty("end_time", e.endTime);
        o.addProperty("type", e.type);
        o.addProperty("hash", e.hash);
        o.addProperty("time_zone", e.timeZone);
        o.addProperty("accepted", m == null ? 0 : m.accepted);
        int guests = 0;
        for (Member member : e.members.values()) {
            guests += member.accepted == 1 ? 1 : 0;
        }
        o.addProperty("guest_count", guests);
        o.addProperty("guest_token", e.guestToken);
        o.addProperty("is_admin", m != null && m.admin);
        o.addProperty("is_host", e.userId == viewer);
        int count = 0;
        for (Asset a : assets.values()) {
            count += !a.deleted && a.events.contains(e.id) ? 1 : 0;
        }
        o.addProperty("asset_count", count);
        o.addProperty("acceptedat", m == null ? 0 : m.acceptedAt);
        o.addProperty("expected_guests", e.invites.size());
        o.addProperty("updated_at", e.updatedAt);
        o.add("host_names", e.hostNames);
        return o;
    }

    private JsonObject assetJson(Asset a, long viewer, boolean full) {
        JsonObject o = new JsonObject();
        User owner = users.get(a.userId);
        o.addProperty("id", a.id);
        o.addProperty("s3_path", "a/" + a.id);
        o.addProperty("type", a.type);
        o.addProperty("timestamp", a.timestamp);
        o.addProperty("user_id", a.userId);
        o.addProperty("uuid", a.uuid);
        o.addProperty("name", owner == null ? "" : owner.name); // the feed draws its cells from the minimal list too
        o.addProperty("width", a.width);
        o.addProperty("height", a.height);
        if (full) {
            o.addProperty("likes_count", a.likes.size());
            o.addProperty("is_liked", a.likes.contains(viewer));
            o.addProperty("full_length_video_available", a.fullLengthKey != null);
            o.addProperty("full_length_video_type", a.fullLengthKey == null ? null : "mp4");
            o.addProperty("full_length_video_length", a.duration);
            o.addProperty("full_length_video_client_unavailable", a.fullLengthUnavailable);
            o.addProperty("size", a.size);
        }
        return o;
    }

    private static final String[][] EVENT_TYPES = {{"wedding", "Wedding", "1"}, {"birthday", "Birthday", "2"},
            {"party", "Party", "2"}, {"reunion", "Reunion", "2"}, {"other", "Other", "3"}};

    private JsonObject eventTypes() {
        String[][] types = EVENT_TYPES;
        JsonObject map = new JsonObject();
        for (int i = 0; i < types.length; i++) {
            JsonObject t = new JsonObject();
            t.addProperty("name", types[i][0]);
            t.addProperty("title", types[i][1]);
            t.addProperty("position", i);
            t.addProperty("cohost_mode", Integer.parseInt(types[i][2]));
            map.add(types[i][0], t);
        }
        return wrap("event_types", map);
    }

    /** The CDN of stock cover images (veri.cdn.url): one path for each event type. */
    private JsonObject stockImageIndex() {
        JsonObject index = new JsonObject();
        for (String[] type : EVENT_TYPES) {
            JsonArray paths = new JsonArray();
            paths.add("event_images/" + type[0] + ".jpg");
            index.add(type[0], paths);
        }
        return index;
    }

    /** A type's stock cover: a plain picture in a colour of its own. */
    private MockResponse stockImage(String type) {
        for (int i = 0; i < EVENT_TYPES.length; i++) {
            if (EVENT_TYPES[i][0].equals(type)) {
                BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.getHSBColor(i / (float) EVENT_TYPES.length, 0.5f, 0.9f));
                g.fillRect(0, 0, 300, 200);
                g.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "jpg", jpeg);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return new MockResponse().setResponseCode(200).setHeader("Content-Type", "image/jpeg")
                        .setBody(new okio.Buffer().write(jpeg.toByteArray()));
            }
        }
        return text(404, "NO_SUCH_KEY");
    }

    // ---- helpers

    private User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private static boolean matches(User u, String contact) {
        return contact.equals(u.phone) || (u.email != null && contact.equalsIgnoreCase(u.email));
    }

    private String newToken() {
        return new BigInteger(80, random).toString(36);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static JsonObject parse(byte[] body) {
        JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static long num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject wrap(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else {
            o.addProperty(key, String.valueOf(value));
        }
        return o;
    }

    private static JsonObject action(int action) {
        return wrap("action", action);
    }

    private static JsonObject flag(boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty("value", value);
        return o;
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    private static MockResponse text(int code, String message) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain").setBody(message);
    }

    private static MockResponse ok() {
        return new MockResponse().setResponseCode(200);
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
