// Stands in for the Lanravex backend (auth, admin, booking, timetable, push and pull services, and the
// version file) that the app reaches through LBService and version_url: a small working server on
// OkHttp's MockWebServer, state in memory, seeded from backend-data.json on the class path.
package com.lanravex.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The app's backend on localhost. Every answer is computed from the in-memory state and the
 * request. Ticket changes land in the owner's inboxes as messages; {@link #desk()} stands in for
 * the staff who move tickets through their states.
 */
public class BackendServer {

    /** Ticket states in LBTicket.State order; the wire code is (index + 1) * 100. */
    static final List<String> STATES = Arrays.asList("BOOKED", "TO_CONFIRM", "ALERTED", "CALLED", "ON_HOLD",
            "NO_SHOW", "IN_PROGRESS", "CANCELED", "DONE");
    static final String[] MESSAGE_NAMES = {"tBooked", "tToConfirm", "tAlerted", "tCalled", "tOnHold",
            "tNoShow", "tInProgress", "tCanceled", "tDone"};
    static final int BOOKED = 0, TO_CONFIRM = 1, ALERTED = 2, NO_SHOW = 5, CANCELED = 7, DONE = 8;

    // Kept so the level set on it is not lost; MockWebServer logs every request at INFO.
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final Gson GSON = new Gson();

    static class Client {
        String clientId, username, password, deviceId;
        List<String> groups = new ArrayList<>();
        JsonObject phone;
        List<JsonObject> pushClients = new ArrayList<>();
    }

    static class Ticket {
        String ticketId, queueId, placeId, clientId, label, appointmentType, endpoint;
        int groupSize, state = BOOKED, pos = -1;
        long duration, bookedFor, bookedAt, updatedAt, posUpdatedAt;
    }

    static class Inbox {
        String inboxId, clientId;
        List<JsonObject> messages = new ArrayList<>();
    }

    /** An answer other than 200: a status and an optional JSON body. */
    static class Fail extends RuntimeException {
        final int code;
        final JsonElement body;

        Fail(int code, JsonElement body) {
            super("HTTP " + code + (body != null ? " " + body : ""));
            this.code = code;
            this.body = body;
        }

        Fail(int code) {
            this(code, null);
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final JsonObject data;
    private final Map<String, JsonObject> places = new LinkedHashMap<>();
    private final Map<String, JsonObject> queues = new LinkedHashMap<>();
    private final Map<String, JsonObject> configs = new HashMap<>();
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, Client> clientsByName = new HashMap<>();
    private final Map<String, String[]> accessTokens = new HashMap<>(); // token -> {clientId, expiry}
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, Inbox> inboxes = new LinkedHashMap<>();
    private final Map<String, Integer> labelCounters = new HashMap<>();
    private final Desk desk = new Desk();
    private int minVersion;
    private int ticketCounter = 1000;
    private long messageCounter;
    private long lastStamp;

    BackendServer(JsonObject data) {
        this.data = data;
        minVersion = data.get("minVersion").getAsInt();
        for (JsonElement e : data.getAsJsonArray("places")) {
            places.put(str(e.getAsJsonObject(), "placeId"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("queues")) {
            JsonObject q = e.getAsJsonObject();
            queues.put(str(q, "queueId"), q);
            configs.put(str(q, "queueId"), buildConfig(q));
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            Client c = addClient(str(u, "clientId"), str(u, "username"), str(u, "password"));
            for (JsonElement g : u.getAsJsonArray("groups")) {
                c.groups.add(g.getAsString());
            }
        }
    }

    /** Starts the backend on localhost at the given port, seeded from /backend-data.json. */
    public static BackendServer start(int port) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json");
        if (in == null) {
            throw new IOException("backend-data.json is not on the class path");
        }
        JsonObject data;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        BackendServer backend = new BackendServer(data);
        MOCK_LOG.setLevel(Level.WARNING);
        backend.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return backend.handle(request);
            }
        });
        backend.server.start(port);
        return backend;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** The staff's side: moves tickets, as the desk software would. */
    public Desk desk() {
        return desk;
    }

    /** The minVersion the version file serves from now on. */
    public synchronized void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    public class Desk {

        /** Moves a ticket to a state named as LBTicket.State names it, such as "CALLED". */
        public JsonObject setState(String ticketId, String state) {
            return setState(ticketId, state, null);
        }

        /** As above; a non-null endpoint names the desk the ticket is called to. */
        public JsonObject setState(String ticketId, String state, String endpoint) {
            synchronized (BackendServer.this) {
                Ticket t = ticket(ticketId);
                int index = STATES.indexOf(state.toUpperCase(Locale.US));
                if (index < 0) {
                    throw new Fail(400, error("UNKNOWN_STATE"));
                }
                t.state = index;
                if (endpoint != null) {
                    t.endpoint = endpoint;
                }
                changed(t, MESSAGE_NAMES[index]);
                return ticketJson(t);
            }
        }

        /** Sets a ticket's position, as when people ahead of it leave without a ticket change. */
        public JsonObject setPosition(String ticketId, int pos) {
            synchronized (BackendServer.this) {
                Ticket t = ticket(ticketId);
                t.pos = pos;
                t.updatedAt = t.posUpdatedAt = stamp();
                send(t, "tPosUpdate", "ticketPos", posJson(t), t.posUpdatedAt);
                return ticketJson(t);
            }
        }

        private Ticket ticket(String ticketId) {
            Ticket t = tickets.get(ticketId);
            if (t == null) {
                throw new Fail(404);
            }
            return t;
        }
    }

    // ---------------------------------------------------------------- routing

    /** One request: method, path segments, query and body. */
    static class Request {
        final String method;
        final List<String> segments = new ArrayList<>();
        final HttpUrl url;
        final Map<String, String> form = new HashMap<>();
        JsonObject json;
        final String authorization;

        Request(RecordedRequest r) {
            method = r.getMethod();
            url = r.getRequestUrl();
            authorization = r.getHeader("Authorization");
            for (String s : url.pathSegments()) {
                if (!s.isEmpty()) segments.add(s);
            }
            String body = r.getBody().readUtf8();
            String type = r.getHeader("Content-Type");
            if (body.isEmpty() || type == null) return;
            if (type.startsWith("application/json")) {
                json = new JsonParser().parse(body).getAsJsonObject();
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        /** The path's values at the * of the pattern, or null when method or path differ. */
        String[] match(String method, String pattern) {
            String[] parts = pattern.split("/");
            if (!this.method.equals(method) || parts.length != segments.size()) return null;
            List<String> values = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) values.add(segments.get(i));
                else if (!parts[i].equals(segments.get(i))) return null;
            }
            return values.toArray(new String[0]);
        }

        String query(String name) {
            return url.queryParameter(name);
        }

        long queryLong(String name, long fallback) {
            String v = query(name);
            return v == null || v.isEmpty() ? fallback : (long) Double.parseDouble(v);
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    synchronized MockResponse handle(RecordedRequest recorded) {
        try {
            JsonElement body = route(new Request(recorded));
            return new MockResponse().setResponseCode(200)
                    .setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(GSON.toJson(body));
        } catch (Fail f) {
            MockResponse response = new MockResponse().setResponseCode(f.code);
            if (f.body != null) {
                response.setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(f.body));
            }
            return response;
        } catch (RuntimeException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private JsonElement route(Request r) {
        String[] values;
        // Calls without a token
        if (r.match("POST", "appauth/api/v2/clients") != null) return newClient();
        if (r.match("POST", "appauth/api/v2/oauth/token") != null) return token(r.form);
        if (r.match("GET", "appadmin/api/v1/time") != null) return new JsonPrimitive(now());
        if (r.match("GET", "version") != null) {
            JsonObject o = new JsonObject();
            o.addProperty("minVersion", minVersion);
            return o;
        }
        if ((values = r.match("GET", "apppullpusher/api/v1/inboxes/*/messages")) != null) return messages(values[0]);

        Client c = authorize(r.authorization);
        if (r.match("GET", "appadmin/api/v1/places") != null) return places(r);
        if ((values = r.match("GET", "appadmin/api/v1/places/*")) != null) return placeJson(place(values[0]), 0, 0);
        if (r.match("GET", "appadmin/api/v1/queues") != null) {
            JsonArray list = new JsonArray();
            if (!allowed(c, place(required(r.query("q[placeId]"))))) throw new Fail(403);
            for (JsonObject q : queues.values()) {
                if (str(q, "placeId").equals(r.query("q[placeId]"))) list.add(queueJson(q, false));
            }
            return list;
        }
        if ((values = r.match("GET", "appadmin/api/v1/queues/*")) != null) {
            String include = r.query("include");
            return queueJson(queue(c, values[0]), include != null && include.contains("place"));
        }
        if ((values = r.match("GET", "appbooking/api/v2/queues/*/infos")) != null) {
            return infos(queue(c, values[0]), r.query("q[appointmentType]"), (int) r.queryLong("q[groupSize]", 1));
        }
        if ((values = r.match("GET", "appbooking/api/v2/queues/*/availabilities/*")) != null
                && (values[1].equals("absolute") || values[1].equals("floating"))) {
            return availabilities(queue(c, values[0]), r.queryLong("q[startTime]", now()), r.queryLong("q[endTime]", now()));
        }
        if ((values = r.match("GET", "apptimetable/api/v1/queues/*")) != null) {
            return timetable(queue(c, values[0]), r.queryLong("q[startTime]", now()), r.queryLong("q[endTime]", now()));
        }

        // Calls on the client's own resources
        if ((values = r.match("GET", "appbooking/api/v1/clients/*/tickets")) != null) {
            owner(c, values[0]);
            JsonArray list = new JsonArray();
            for (Ticket t : tickets.values()) {
                if (t.clientId.equals(c.clientId)) list.add(ticketJson(t));
            }
            return list;
        }
        if ((values = r.match("POST", "appbooking/api/v1/clients/*/queues/*/tickets")) != null) {
            owner(c, values[0]);
            return book(c, queue(c, values[1]), r.json != null ? r.json : new JsonObject());
        }
        if ((values = r.match("GET", "appbooking/api/v1/clients/*/queues/*/tickets/*")) != null) {
            return ticketJson(ownTicket(c, values));
        }
        if ((values = r.match("PUT", "appbooking/api/v1/clients/*/queues/*/tickets/*")) != null) {
            return reschedule(ownTicket(c, values), r.json != null ? r.json : new JsonObject());
        }
        if ((values = r.match("DELETE", "appbooking/api/v1/clients/*/queues/*/tickets/*")) != null) {
            Ticket t = ownTicket(c, values);
            t.state = CANCELED;
            changed(t, MESSAGE_NAMES[CANCELED]);
            return ticketJson(t);
        }
        if ((values = r.match("PUT", "appbooking/api/v1/clients/*/queues/*/tickets/*/ready")) != null) {
            Ticket t = ownTicket(c, values);
            // Confirming a ticket waiting for confirmation puts it back in line
            if (t.state == TO_CONFIRM) {
                t.state = BOOKED;
                changed(t, MESSAGE_NAMES[BOOKED]);
            }
            return ticketJson(t);
        }
        if ((values = r.match("GET", "appsmspusher/api/v1/clients/*/phones")) != null) {
            owner(c, values[0]);
            JsonArray list = new JsonArray();
            if (c.phone != null) list.add(c.phone);
            return list;
        }
        if ((values = r.match("POST", "appsmspusher/api/v1/clients/*/phones")) != null) {
            owner(c, values[0]);
            String phone = r.form.get("phone");
            if (phone == null || phone.trim().isEmpty()) throw new Fail(400, error("INVALID_PHONE"));
            c.phone = device(c, "sms", r.form.get("lang"));
            c.phone.addProperty("phone", phone.trim());
            return c.phone;
        }
        if ((values = r.match("DELETE", "appsmspusher/api/v1/clients/*/phones")) != null) {
            owner(c, values[0]);
            JsonObject removed = c.phone != null ? c.phone : device(c, "sms", null);
            c.phone = null;
            return removed;
        }
        if ((values = r.match("POST", "appnotificationpusher/api/v1/clients/*/pushNotificationClients")) != null) {
            owner(c, values[0]);
            JsonObject d = device(c, required(r.form, "type"), r.form.get("lang"));
            d.addProperty("pushId", required(r.form, "pushId"));
            d.addProperty("deviceId", c.deviceId);
            for (JsonObject old : new ArrayList<>(c.pushClients)) {
                if (str(old, "pushId").equals(str(d, "pushId"))) c.pushClients.remove(old);
            }
            c.pushClients.add(d);
            return d;
        }
        if ((values = r.match("POST", "apppullpusher/api/v1/clients/*/inbox")) != null) {
            owner(c, values[0]);
            Inbox inbox = new Inbox();
            inbox.inboxId = "i-" + UUID.randomUUID();
            inbox.clientId = c.clientId;
            inboxes.put(inbox.inboxId, inbox);
            JsonObject d = device(c, "pull", r.form.get("lang"));
            d.addProperty("inboxId", inbox.inboxId);
            d.addProperty("pullDelay", data.get("pullDelay").getAsInt());
            return d;
        }
        throw new Fail(404);
    }

    // ---------------------------------------------------------------- auth

    private Client addClient(String clientId, String username, String password) {
        Client c = new Client();
        c.clientId = clientId;
        c.username = username;
        c.password = password;
        clients.put(clientId, c);
        clientsByName.put(username, c);
        return c;
    }

    private JsonObject newClient() {
        Client c = addClient("c-" + UUID.randomUUID(), "anon-" + UUID.randomUUID(), UUID.randomUUID().toString());
        JsonObject o = new JsonObject();
        o.addProperty("clientId", c.clientId);
        o.addProperty("username", c.username);
        o.addProperty("password", c.password);
        o.addProperty("type", "anonymous");
        o.addProperty("createdAt", now());
        return o;
    }

    private JsonObject token(Map<String, String> form) {
        Client c;
        String refresh;
        if ("password".equals(form.get("grant_type"))) {
            c = clientsByName.get(form.get("username"));
            if (c == null || !c.password.equals(form.get("password"))) throw new Fail(401);
            String deviceId = form.get("device.deviceId");
            if (deviceId != null && !deviceId.isEmpty()) c.deviceId = deviceId;
            else if (c.deviceId == null) c.deviceId = "d-" + UUID.randomUUID();
            refresh = "r-" + UUID.randomUUID();
            refreshTokens.put(refresh, c.clientId);
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            refresh = form.get("refresh_token");
            c = refresh != null ? clients.get(refreshTokens.get(refresh)) : null;
            if (c == null) throw new Fail(401);
        } else {
            throw new Fail(400, error("unsupported_grant_type"));
        }
        long lifetime = data.get("tokenLifetime").getAsLong();
        String access = "a-" + UUID.randomUUID();
        accessTokens.put(access, new String[]{c.clientId, String.valueOf(now() + lifetime * 1000)});
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", lifetime);
        o.addProperty("refresh_token", refresh);
        o.addProperty("clientId", c.clientId);
        o.addProperty("deviceId", c.deviceId);
        o.add("groups", GSON.toJsonTree(c.groups));
        return o;
    }

    private Client authorize(String header) {
        if (header == null || !header.toLowerCase(Locale.US).startsWith("bearer ")) throw new Fail(401);
        String[] token = accessTokens.get(header.substring(7).trim());
        if (token == null || Long.parseLong(token[1]) <= now()) throw new Fail(401);
        return clients.get(token[0]);
    }

    private void owner(Client c, String clientId) {
        if (!c.clientId.equals(clientId)) throw new Fail(403);
    }

    // ---------------------------------------------------------------- places and queues

    private JsonArray places(Request r) {
        double lat = Double.parseDouble(r.query("q[lat]") != null ? r.query("q[lat]") : "0");
        double lng = Double.parseDouble(r.query("q[lng]") != null ? r.query("q[lng]") : "0");
        boolean located = lat != 0 || lng != 0;
        boolean training = "true".equals(r.query("q[trainingPlaces]"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : places.values()) {
            if (p.has("training") && p.get("training").getAsBoolean() && !training) continue;
            // Without a location only the places visible without GPS; with one, those in range
            if (located ? distance(p, lat, lng) <= data.get("searchRadius").getAsDouble()
                    : p.get("visibilityWithoutGps").getAsBoolean()) {
                found.add(p);
            }
        }
        if (located) {
            found.sort((p1, p2) -> Double.compare(distance(p1, lat, lng), distance(p2, lat, lng)));
        }
        JsonArray list = new JsonArray();
        for (JsonObject p : found) {
            list.add(placeJson(p, lat, lng));
        }
        return list;
    }

    /** Metres between the place and the point (haversine). */
    private static double distance(JsonObject p, double lat, double lng) {
        double dLat = Math.toRadians(p.get("lat").getAsDouble() - lat);
        double dLng = Math.toRadians(p.get("lng").getAsDouble() - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(p.get("lat").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private JsonObject placeJson(JsonObject p, double lat, double lng) {
        JsonObject o = new JsonObject();
        for (String key : Arrays.asList("placeId", "name", "address", "zip", "city", "country", "companyId",
                "language", "phone", "authorizedGroups", "visibilityWithoutGps")) {
            o.add(key, p.get(key));
        }
        if (lat != 0 || lng != 0) {
            double d = distance(p, lat, lng);
            o.addProperty("distancePosToPlace", d < 1000 ? String.format(Locale.US, "%d m", Math.round(d))
                    : String.format(Locale.US, "%.1f km", d / 1000));
        }
        return o;
    }

    private static boolean allowed(Client c, JsonObject place) {
        JsonArray groups = place.getAsJsonArray("authorizedGroups");
        if (groups.size() == 0) return true;
        for (JsonElement g : groups) {
            if (c.groups.contains(g.getAsString())) return true;
        }
        return false;
    }

    private JsonObject place(String placeId) {
        JsonObject p = places.get(placeId);
        if (p == null) throw new Fail(404);
        return p;
    }

    /** The queue, when it exists and the client may use its place. */
    private JsonObject queue(Client c, String queueId) {
        JsonObject q = queues.get(queueId);
        if (q == null) throw new Fail(404);
        if (!allowed(c, places.get(str(q, "placeId")))) throw new Fail(403);
        return q;
    }

    private JsonObject queueJson(JsonObject q, boolean withPlace) {
        JsonObject p = places.get(str(q, "placeId"));
        JsonObject o = new JsonObject();
        o.addProperty("queueId", str(q, "queueId"));
        o.addProperty("name", str(q, "name"));
        o.addProperty("placeId", str(p, "placeId"));
        o.addProperty("companyId", str(p, "companyId"));
        o.addProperty("order", q.get("order").getAsInt());
        o.addProperty("placeTicketsDelay", p.get("ticketsDelay").getAsLong());
        if (withPlace) o.add("place", placeJson(p, 0, 0));
        return o;
    }

    /** The data's defaults overlaid with the queue's own config, plus the shared translations. */
    private JsonObject buildConfig(JsonObject q) {
        JsonObject c = data.getAsJsonObject("configDefaults").deepCopy();
        for (Map.Entry<String, JsonElement> e : q.getAsJsonObject("config").entrySet()) {
            c.add(e.getKey(), e.getValue().deepCopy());
        }
        c.addProperty("queueId", str(q, "queueId"));
        JsonArray translations = new JsonArray();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("translations").entrySet()) {
            JsonObject t = new JsonObject();
            t.addProperty("name", e.getKey());
            t.add("translations", e.getValue().deepCopy());
            translations.add(t);
        }
        c.add("translations", translations);
        return c;
    }

    private JsonObject infos(JsonObject q, String appointmentType, int groupSize) {
        JsonObject config = configs.get(str(q, "queueId"));
        long now = now();
        JsonObject o = new JsonObject();
        o.addProperty("queueId", str(q, "queueId"));
        boolean opened = false;
        for (long[] p : periods(q, now, now)) {
            opened |= p[0] <= now && now < p[1];
        }
        o.addProperty("opened", opened);
        o.addProperty("full", waiting(str(q, "queueId")).size() >= q.get("capacity").getAsInt());
        o.addProperty("timeLimitFrequency", q.get("slotLength").getAsLong());
        o.add("config", config);
        long duration = typeDuration(config, appointmentType, Math.max(groupSize, 1));
        for (long[] slot : slots(q, now, now + horizon(config), null)) {
            if (slot[1] >= duration) {
                o.add("firstAvailability", availabilityJson(q, slot));
                break;
            }
        }
        return o;
    }

    // ---------------------------------------------------------------- opening times and slots

    /** Opening periods [start, end) around [from, to], adjacent ones merged. */
    private List<long[]> periods(JsonObject q, long from, long to) {
        ZoneId zone = ZoneId.systemDefault();
        JsonArray hours = q.has("openingHours") ? q.getAsJsonArray("openingHours") : data.getAsJsonArray("openingHours");
        List<long[]> periods = new ArrayList<>();
        LocalDate last = Instant.ofEpochMilli(to).atZone(zone).toLocalDate().plusDays(1);
        for (LocalDate day = Instant.ofEpochMilli(from).atZone(zone).toLocalDate().minusDays(1);
             !day.isAfter(last); day = day.plusDays(1)) {
            for (JsonElement e : hours) {
                JsonObject h = e.getAsJsonObject();
                if (!h.getAsJsonArray("days").contains(new JsonPrimitive(day.getDayOfWeek().getValue()))) continue;
                periods.add(new long[]{at(day, str(h, "from"), zone), at(day, str(h, "to"), zone)});
            }
        }
        periods.sort((p1, p2) -> Long.compare(p1[0], p2[0]));
        List<long[]> merged = new ArrayList<>();
        for (long[] p : periods) {
            long[] previous = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (previous != null && p[0] <= previous[1]) previous[1] = Math.max(previous[1], p[1]);
            else merged.add(p);
        }
        return merged;
    }

    private static long at(LocalDate day, String time, ZoneId zone) {
        if (time.equals("24:00")) return day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        return day.atTime(LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli();
    }

    /**
     * The free slots starting in [from, to) and not before now: {start, free time from start until
     * the next booked ticket or the period's end}.
     */
    private List<long[]> slots(JsonObject q, long from, long to, Ticket exclude) {
        long slotLength = q.get("slotLength").getAsLong();
        from = Math.max(from, now());
        List<long[]> slots = new ArrayList<>();
        List<Ticket> taken = occupying(str(q, "queueId"), exclude);
        for (long[] p : periods(q, from, to)) {
            long start = p[0] + Math.max(0, (from - p[0] + slotLength - 1) / slotLength) * slotLength;
            for (long s = start; s < Math.min(to, p[1]); s += slotLength) {
                long limit = p[1];
                boolean free = true;
                for (Ticket t : taken) {
                    if (t.bookedFor <= s && s < t.bookedFor + t.duration) free = false;
                    if (t.bookedFor > s) limit = Math.min(limit, t.bookedFor);
                }
                if (free) slots.add(new long[]{s, limit - s});
            }
        }
        return slots;
    }

    /** Whether [start, start + duration) lies in one opening period and overlaps no other ticket. */
    private boolean fits(JsonObject q, long start, long duration, Ticket exclude) {
        if (start < now() - q.get("slotLength").getAsLong()) return false;
        boolean open = false;
        for (long[] p : periods(q, start, start + duration)) {
            open |= p[0] <= start && start + duration <= p[1];
        }
        for (Ticket t : occupying(str(q, "queueId"), exclude)) {
            if (t.bookedFor < start + duration && start < t.bookedFor + t.duration) return false;
        }
        return open;
    }

    private JsonObject availabilityJson(JsonObject q, long[] slot) {
        JsonObject o = new JsonObject();
        o.addProperty("startTime", slot[0]);
        o.addProperty("endTime", slot[0] + q.get("slotLength").getAsLong());
        JsonObject d = new JsonObject();
        d.addProperty("min", 0);
        d.addProperty("max", slot[1]);
        d.addProperty("offset", 0);
        JsonArray durations = new JsonArray();
        durations.add(d);
        o.add("durations", durations);
        return o;
    }

    private JsonArray availabilities(JsonObject q, long start, long end) {
        JsonObject config = configs.get(str(q, "queueId"));
        JsonArray list = new JsonArray();
        for (long[] slot : slots(q, start, Math.min(end, now() + horizon(config)), null)) {
            list.add(availabilityJson(q, slot));
        }
        return list;
    }

    private JsonArray timetable(JsonObject q, long start, long end) {
        JsonArray list = new JsonArray();
        for (long[] p : periods(q, start, end)) {
            if (p[0] < end && start < p[1]) {
                JsonObject o = new JsonObject();
                o.addProperty("startTime", Math.max(p[0], start));
                o.addProperty("endTime", Math.min(p[1], end));
                list.add(o);
            }
        }
        return list;
    }

    private static long horizon(JsonObject config) {
        long delay = config.get("maxBookingDelay").getAsLong();
        return delay > 0 ? delay : 24 * 3600 * 1000L;
    }

    /** The type's duration for the group; an unknown or empty type is the first one. */
    private static long typeDuration(JsonObject config, String typeId, int groupSize) {
        JsonArray types = config.getAsJsonArray("appointmentTypes");
        JsonObject type = types.get(0).getAsJsonObject();
        for (JsonElement e : types) {
            if (str(e.getAsJsonObject(), "translationId").equals(typeId)) type = e.getAsJsonObject();
        }
        return type.get("duration").getAsLong() + type.get("durationPerPerson").getAsLong() * groupSize;
    }

    // ---------------------------------------------------------------- tickets

    private static boolean active(Ticket t) {
        return t.state != NO_SHOW && t.state != CANCELED && t.state != DONE;
    }

    private List<Ticket> occupying(String queueId, Ticket exclude) {
        List<Ticket> list = new ArrayList<>();
        for (Ticket t : tickets.values()) {
            if (t.queueId.equals(queueId) && active(t) && t != exclude) list.add(t);
        }
        return list;
    }

    /** Tickets still waiting for their turn, in line order. */
    private List<Ticket> waiting(String queueId) {
        List<Ticket> list = new ArrayList<>();
        for (Ticket t : tickets.values()) {
            if (t.queueId.equals(queueId) && t.state <= ALERTED) list.add(t);
        }
        list.sort((t1, t2) -> t1.bookedFor != t2.bookedFor ? Long.compare(t1.bookedFor, t2.bookedFor)
                : Long.compare(t1.bookedAt, t2.bookedAt));
        return list;
    }

    private JsonObject book(Client c, JsonObject q, JsonObject request) {
        String queueId = str(q, "queueId");
        JsonObject config = configs.get(queueId);
        for (Ticket t : tickets.values()) {
            if (t.clientId.equals(c.clientId) && t.queueId.equals(queueId) && active(t)) {
                JsonObject e = error("CLIENT_TICKET_FOUND");
                e.add("ticket", ticketJson(t));
                throw new Fail(400, e);
            }
        }
        if (waiting(queueId).size() >= q.get("capacity").getAsInt()) throw new Fail(400, error("EXCEEDED_QUOTA"));
        Ticket t = new Ticket();
        t.queueId = queueId;
        t.placeId = str(q, "placeId");
        t.clientId = c.clientId;
        t.appointmentType = request.has("appointmentType") ? request.get("appointmentType").getAsString() : "";
        t.groupSize = request.has("groupSize") ? Math.max(1, request.get("groupSize").getAsInt()) : 1;
        long duration = request.has("duration") ? request.get("duration").getAsLong() : 0;
        t.duration = duration > 0 ? duration : typeDuration(config, t.appointmentType, t.groupSize);
        t.bookedFor = slotFor(q, request, t, null);
        t.ticketId = String.valueOf(++ticketCounter);
        int number = labelCounters.merge(queueId, 1, Integer::sum);
        t.label = String.format(Locale.US, "%s%03d", str(q, "labelPrefix"), number);
        t.bookedAt = now();
        tickets.put(t.ticketId, t);
        changed(t, MESSAGE_NAMES[BOOKED]);
        return ticketJson(t);
    }

    private JsonObject reschedule(Ticket t, JsonObject request) {
        t.bookedFor = slotFor(queues.get(t.queueId), request, t, t);
        t.state = BOOKED;
        changed(t, "tReported");
        return ticketJson(t);
    }

    /** The asked start (bookedFor), or the first free one for -1; 400 when it cannot be had. */
    private long slotFor(JsonObject q, JsonObject request, Ticket t, Ticket exclude) {
        double bookedFor = request.has("bookedFor") ? request.get("bookedFor").getAsDouble() : -1;
        long placeDelay = places.get(str(q, "placeId")).get("ticketsDelay").getAsLong();
        if (bookedFor < 0) {
            long now = now();
            for (long[] slot : slots(q, now, now + horizon(configs.get(t.queueId)), exclude)) {
                if (slot[1] >= t.duration) {
                    if (slot[0] > now + placeDelay) break;
                    return slot[0];
                }
            }
            throw new Fail(400, error("TIMESLOT_UNAVAILABLE"));
        }
        long start = (long) bookedFor;
        if (start > now() + placeDelay) throw new Fail(400, error("PLACE_TICKET_DELAY_EXCEEDED"));
        if (!fits(q, start, t.duration, exclude)) throw new Fail(400, error("TIMESLOT_UNAVAILABLE"));
        return start;
    }

    private Ticket ownTicket(Client c, String[] path) {
        owner(c, path[0]);
        Ticket t = tickets.get(path[2]);
        if (t == null || !t.clientId.equals(c.clientId) || !t.queueId.equals(path[1])) throw new Fail(404);
        return t;
    }

    /** Renumbers the queue's line, then sends the changed ticket to its owner's inboxes. */
    private void changed(Ticket t, String messageName) {
        List<Ticket> line = waiting(t.queueId);
        for (int i = 0; i < line.size(); i++) {
            Ticket w = line.get(i);
            if (w.pos != i) {
                w.pos = i;
                w.posUpdatedAt = stamp();
                if (w != t) {
                    w.updatedAt = w.posUpdatedAt;
                    send(w, "tPosUpdate", "ticketPos", posJson(w), w.posUpdatedAt);
                }
            }
        }
        t.updatedAt = stamp();
        send(t, messageName, "ticket", ticketJson(t), t.updatedAt);
    }

    private void send(Ticket t, String name, String key, JsonObject payload, long time) {
        for (Inbox inbox : inboxes.values()) {
            if (!inbox.clientId.equals(t.clientId)) continue;
            JsonObject m = new JsonObject();
            m.addProperty("messageId", "m-" + (++messageCounter));
            m.addProperty("name", name);
            m.addProperty("time", time);
            m.addProperty("channelId", "queues/" + t.queueId + "/clients/" + t.clientId);
            m.addProperty("clientId", t.clientId);
            JsonObject d = new JsonObject();
            d.add(key, payload);
            m.add("data", d);
            // Newest first: the app walks the list from its end
            inbox.messages.add(0, m);
        }
    }

    private JsonArray messages(String inboxId) {
        Inbox inbox = inboxes.get(inboxId);
        if (inbox == null) throw new Fail(404);
        JsonArray list = new JsonArray();
        for (JsonObject m : inbox.messages) {
            list.add(m);
        }
        inbox.messages.clear();
        return list;
    }

    private JsonObject ticketJson(Ticket t) {
        JsonObject o = posJson(t);
        o.addProperty("placeId", t.placeId);
        o.addProperty("clientId", t.clientId);
        o.addProperty("label", t.label);
        o.addProperty("appointmentType", t.appointmentType);
        o.addProperty("groupSize", t.groupSize);
        o.addProperty("duration", t.duration);
        o.addProperty("bookedAt", t.bookedAt);
        o.addProperty("state", String.valueOf((t.state + 1) * 100));
        o.addProperty("updatedAt", t.updatedAt);
        o.addProperty("posUpdatedAt", t.posUpdatedAt);
        if (t.endpoint != null) {
            JsonObject e = new JsonObject();
            e.addProperty("endpointId", t.queueId + "/" + t.endpoint);
            e.addProperty("queueId", t.queueId);
            e.addProperty("name", t.endpoint);
            o.add("endpoint", e);
        }
        return o;
    }

    private static JsonObject posJson(Ticket t) {
        JsonObject o = new JsonObject();
        o.addProperty("ticketId", t.ticketId);
        o.addProperty("queueId", t.queueId);
        o.addProperty("pos", t.pos);
        o.addProperty("bookedFor", t.bookedFor);
        o.addProperty("bookedUntil", t.bookedFor + t.duration);
        o.addProperty("estimatedFor", t.bookedFor);
        o.addProperty("estimatedUntil", t.bookedFor + t.duration);
        o.addProperty("estimatedDelay", 0);
        o.addProperty("updatedAt", t.posUpdatedAt);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject device(Client c, String type, String lang) {
        JsonObject d = new JsonObject();
        d.addProperty("clientId", c.clientId);
        d.addProperty("type", type);
        if (lang != null) d.addProperty("lang", lang);
        return d;
    }

    private static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }

    private static String required(Map<String, String> form, String name) {
        return required(form.get(name));
    }

    private static String required(String value) {
        if (value == null || value.isEmpty()) throw new Fail(400, error("MISSING_PARAMETER"));
        return value;
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** A time for updatedAt and messages, strictly later than the previous one. */
    private long stamp() {
        lastStamp = Math.max(now(), lastStamp + 1);
        return lastStamp;
    }
}
