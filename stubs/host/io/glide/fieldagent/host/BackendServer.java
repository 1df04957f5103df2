/*
 * Stand-in for the fleet backend that network/Endpoint.kt calls, which can't be had here: a small
 * HTTP server on the JDK's HttpServer. It keeps back users, sites, parkings, vehicles and tasks in
 * memory, seeded from backend-seed.json beside this file; it checks credentials and hands out
 * random X-AUTH-TOKENs, filters, sorts and pages the task search, moves tasks on start and end,
 * gives the vehicle's Bluetooth token on start and records lock state. Host.install() starts it
 * in-process on a free loopback port; main(port) runs it standalone.
 */
package io.glide.fieldagent.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern TASK_ACTION = Pattern.compile("/api/v2/vehicle-tasks/([^/]+)/(start|end)");
    private static final Pattern VEHICLE_ACTION = Pattern.compile("/api/v2/vehicles/([^/]+)/(lock|unlock)");
    // SortProperty name -> the task field it sorts on
    private static final Map<String, String> SORT_FIELDS = Map.of(
            "TYPE", "type", "STATUS", "status", "START_DATE", "startDate", "END_DATE", "actualEndDate");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final Map<String, JsonObject> users = new HashMap<>(); // by lower-case login
    private final Map<String, JsonObject> sites = new HashMap<>();
    private final Map<String, JsonObject> parkings = new HashMap<>();
    private final Map<String, JsonObject> vehicles = new HashMap<>();
    private final Map<String, JsonObject> tasks = new LinkedHashMap<>(); // seed order
    private final Map<String, String> sessions = new HashMap<>(); // token -> login
    private final Map<String, String> spInfoTokens = new HashMap<>(); // task id -> token sent on start

    /** An answer other than 2xx, sent as an ErrorResponse. */
    private static final class Failure extends RuntimeException {
        final int status;
        final String errorCode;
        final String developerMessage;

        Failure(int status, String errorCode, String message, String developerMessage) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
            this.developerMessage = developerMessage;
        }
    }

    private BackendServer(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a seeded server on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + backend.getBaseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads the seed: users, vehicles, tasks and lock states as given; tokens already issued stay valid. */
    public synchronized void reset() {
        JsonObject seed;
        try (InputStream in = BackendServer.class.getResourceAsStream("backend-seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read backend-seed.json", e);
        }
        users.clear();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            users.put(str(e.getAsJsonObject(), "login").toLowerCase(Locale.ROOT), e.getAsJsonObject());
        }
        fill(sites, seed, "sites");
        fill(parkings, seed, "parkings");
        fill(vehicles, seed, "vehicles");
        fill(tasks, seed, "tasks");
        spInfoTokens.clear();
    }

    /** The task as the server answers it (vehicle included), or null for an unknown id. */
    public synchronized JsonObject getTask(String taskId) {
        JsonObject task = tasks.get(taskId);
        return task == null ? null : taskJson(task);
    }

    /** The spInfoToken received when the task was last started, or null. */
    public synchronized String getSpInfoToken(String taskId) {
        return spInfoTokens.get(taskId);
    }

    /** The vehicle's lock state as recorded by lock/unlock (seeded at start). */
    public synchronized boolean isLocked(String vehicleId) {
        JsonObject vehicle = vehicles.get(vehicleId);
        return vehicle != null && vehicle.get("locked").getAsBoolean();
    }

    /** The Bluetooth token that start hands out for the vehicle, or null when it has none. */
    public synchronized JsonObject getBluetoothToken(String vehicleId) {
        JsonObject vehicle = vehicles.get(vehicleId);
        JsonElement token = vehicle == null ? null : vehicle.get("bluetoothToken");
        return token == null || token.isJsonNull() ? null : token.getAsJsonObject().deepCopy();
    }

    /** The VIN (Bluetooth deviceId) of the vehicle whose virtual-key right (driveKey) this is, or null. */
    public synchronized String getVinOfRight(String rightId) {
        for (String vehicleId : vehicles.keySet()) {
            JsonObject token = getBluetoothToken(vehicleId);
            JsonElement keys = token == null ? null : token.get("vehicleKeys");
            if (keys != null && keys.isJsonObject() && rightId.equals(str(keys.getAsJsonObject(), "driveKey"))) {
                return str(token, "deviceId");
            }
        }
        return null;
    }

    // --- HTTP ---

    /** While set, each request waits for this latch before it is answered (a slow network). */
    public volatile CountDownLatch gate;
    /**
     * While set, requests get no proper answer: "drop" closes the connection, "html" answers 200
     * with a web page, "cut" closes the connection in the middle of a 200 answer's body.
     */
    public volatile String outage;

    private void handle(HttpExchange exchange) throws IOException {
        CountDownLatch waiting = gate;
        if (waiting != null) {
            try {
                waiting.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if ("drop".equals(outage)) {
            exchange.getRequestBody().readAllBytes();
            exchange.close();
            return;
        }
        if ("cut".equals(outage)) {
            exchange.sendResponseHeaders(200, 100);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("{\"".getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException expected) { // the body ends short of its length
            }
            return;
        }
        if ("html".equals(outage)) {
            byte[] page = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        int status = 200;
        JsonElement body;
        try {
            JsonElement in = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!in.isJsonObject() && !in.isJsonNull()) {
                throw new Failure(400, "BAD_REQUEST", "Bad request", "The body must be a JSON object");
            }
            synchronized (this) {
                body = route(exchange, in.isJsonObject() ? in.getAsJsonObject() : new JsonObject());
            }
        } catch (Failure f) {
            status = f.status;
            body = error(f.status, f.errorCode, f.getMessage(), f.developerMessage);
        } catch (RuntimeException e) { // malformed JSON, wrong value types, bad dates
            status = 400;
            body = error(400, "BAD_REQUEST", "Bad request", String.valueOf(e.getMessage()));
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange, JsonObject in) {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new Failure(405, "METHOD_NOT_ALLOWED", "Method not allowed", "Every endpoint takes POST");
        }
        if (path.equals("/api/v2/backusers/authenticate")) {
            return authenticate(exchange, in);
        }
        String token = exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN");
        if (token == null || !sessions.containsKey(token)) {
            throw new Failure(401, "UNAUTHORIZED", "Unauthorized", "Missing or unknown X-AUTH-TOKEN");
        }
        if (path.equals("/api/v2/vehicle-tasks/search")) {
            return search(in);
        }
        Matcher m = TASK_ACTION.matcher(path);
        if (m.matches()) {
            return m.group(2).equals("start") ? startTask(m.group(1), in) : endTask(m.group(1));
        }
        m = VEHICLE_ACTION.matcher(path);
        if (m.matches()) {
            find(vehicles, m.group(1), "Vehicle").addProperty("locked", m.group(2).equals("lock"));
            return new JsonObject();
        }
        throw new Failure(404, "NOT_FOUND", "Not found", "No endpoint " + path);
    }

    // --- endpoints ---

    private JsonElement authenticate(HttpExchange exchange, JsonObject in) {
        String login = str(in, "login");
        JsonObject user = login == null ? null : users.get(login.toLowerCase(Locale.ROOT));
        if (user == null || !str(user, "password").equals(str(in, "password"))) {
            throw new Failure(401, "BAD_CREDENTIALS", "Wrong email or password", "No back user with this login and password");
        }
        byte[] random = new byte[24];
        RANDOM.nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        sessions.put(token, str(user, "login"));
        exchange.getResponseHeaders().set("X-AUTH-TOKEN", token);
        JsonObject out = user.deepCopy();
        out.remove("password");
        return out;
    }

    private JsonElement search(JsonObject query) {
        Instant minStart = queryDate(query, "minStartDate"), maxStart = queryDate(query, "maxStartDate");
        Instant minEnd = queryDate(query, "minEndDate"), maxEnd = queryDate(query, "maxEndDate");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject task : tasks.values()) {
            if (matches(task, query, "status") && matches(task, query, "type") && matches(task, query, "vehicleId")
                    && inRange(task, "startDate", minStart, maxStart) && inRange(task, "actualEndDate", minEnd, maxEnd)) {
                found.add(task);
            }
        }
        JsonObject sort = obj(query, "sort");
        if (sort != null) {
            String field = SORT_FIELDS.get(str(sort, "property"));
            if (field == null) {
                throw new Failure(400, "BAD_REQUEST", "Bad request", "Unknown sort property " + str(sort, "property"));
            }
            Comparator<String> order = "DESC".equals(str(sort, "direction")) ? Comparator.reverseOrder() : Comparator.naturalOrder();
            found.sort(Comparator.comparing(task -> str(task, field), Comparator.nullsLast(order)));
        }
        JsonObject page = obj(query, "page");
        int number = page == null || !page.has("number") ? 1 : Math.max(1, page.get("number").getAsInt());
        int size = page == null || !page.has("size") || page.get("size").getAsInt() < 1 ? 20 : page.get("size").getAsInt();
        int from = (int) Math.min(found.size(), (long) (number - 1) * size);
        JsonArray results = new JsonArray();
        for (JsonObject task : found.subList(from, Math.min(found.size(), from + size))) {
            results.add(taskJson(task));
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        out.addProperty("currentPage", number);
        out.addProperty("pageSize", size);
        out.addProperty("totalPages", (found.size() + size - 1) / size);
        out.addProperty("totalResults", found.size());
        return out;
    }

    private JsonElement startTask(String id, JsonObject in) {
        JsonObject task = find(tasks, id, "Task");
        expectStatus(task, "WAITING_FOR_FIELD_AGENT");
        task.addProperty("status", "IN_PROGRESS");
        task.addProperty("actualStartDate", now());
        String spInfoToken = str(in, "spInfoToken");
        spInfoTokens.put(id, spInfoToken);
        JsonElement bluetoothToken = vehicles.get(str(task, "vehicleId")).get("bluetoothToken").deepCopy();
        JsonObject keys = bluetoothToken.isJsonNull() ? null : obj(bluetoothToken.getAsJsonObject(), "vehicleKeys");
        if (keys != null && "virtualkey".equals(str(keys, "provider"))) {
            keys.addProperty("spInfoToken", spInfoToken); // the phone's key that the right is issued for
        }
        JsonObject out = new JsonObject();
        out.add("vehicleTask", taskJson(task));
        out.add("bluetoothToken", bluetoothToken);
        return out;
    }

    private JsonElement endTask(String id) {
        JsonObject task = find(tasks, id, "Task");
        expectStatus(task, "IN_PROGRESS");
        task.addProperty("status", "DONE");
        task.addProperty("actualEndDate", now());
        return taskJson(task);
    }

    // --- helpers ---

    private JsonObject taskJson(JsonObject task) {
        JsonObject out = task.deepCopy();
        JsonObject vehicle = vehicles.get(str(out, "vehicleId")).deepCopy();
        JsonObject parking = parkings.get(str(vehicle, "parkingId")).deepCopy();
        parking.add("site", sites.get(str(parking, "siteId")).deepCopy());
        parking.remove("siteId");
        vehicle.add("parking", parking);
        vehicle.remove("parkingId");
        vehicle.remove("locked");
        vehicle.remove("bluetoothToken");
        out.add("vehicle", vehicle);
        out.remove("vehicleId");
        return out;
    }

    private static void fill(Map<String, JsonObject> map, JsonObject seed, String name) {
        map.clear();
        for (JsonElement e : seed.getAsJsonArray(name)) {
            map.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
    }

    private static JsonObject find(Map<String, JsonObject> map, String id, String kind) {
        JsonObject item = map.get(id);
        if (item == null) {
            throw new Failure(404, "NOT_FOUND", kind + " not found", kind + " " + id + " does not exist");
        }
        return item;
    }

    private static void expectStatus(JsonObject task, String status) {
        if (!status.equals(str(task, "status"))) {
            throw new Failure(409, "WRONG_TASK_STATUS", "Task is " + str(task, "status"),
                    "Task " + str(task, "id") + " must be " + status);
        }
    }

    private static boolean matches(JsonObject task, JsonObject query, String field) {
        String wanted = str(query, field);
        return wanted == null || wanted.equals(str(task, field));
    }

    private static boolean inRange(JsonObject task, String field, Instant min, Instant max) {
        if (min == null && max == null) {
            return true;
        }
        String value = str(task, field);
        if (value == null) {
            return false;
        }
        Instant date = Instant.parse(value);
        return (min == null || !date.isBefore(min)) && (max == null || !date.isAfter(max));
    }

    /** A query date: ISO-8601 date-time with offset, or a plain date (start of that day, UTC). */
    private static Instant queryDate(JsonObject query, String field) {
        String value = str(query, field);
        if (value == null) {
            return null;
        }
        return value.length() == 10 ? LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant()
                : OffsetDateTime.parse(value).toInstant();
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String str(JsonObject object, String field) {
        JsonElement e = object.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(JsonObject object, String field) {
        JsonElement e = object.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsJsonObject();
    }

    private static JsonObject error(int status, String errorCode, String message, String developerMessage) {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("errorCode", errorCode);
        out.addProperty("message", message);
        out.addProperty("developerMessage", developerMessage);
        return out;
    }
}
