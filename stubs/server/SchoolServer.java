/*
 * Stand-in for the school's server: a small HTTP server on the JDK's com.sun.net.httpserver that
 * answers the app's API calls from rows loaded out of a JSON data file (seed.json: an object of
 * tables, each an array of row objects). Every answer is computed by selecting, filtering and
 * joining those rows by the request's parameters; what a POST or write call sends is kept in the
 * in-memory tables, so later reads see it. Files under /uploads/ are served from the uploads folder.
 *
 * Request shape: /Api/method/key/value/key/value... (a trailing slash is accepted), plus a body as
 * application/x-www-form-urlencoded or JSON. Path pairs and body fields form one parameter map,
 * handed to the handler registered for "Api/method" in the routes map.
 *
 * For tests: start(port, seedJson, uploadsDir), url(), rows(table), stop().
 * From the command line: main [seed.json] [port] [uploads dir]; binds to 127.0.0.1 only.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SchoolServer {

    /** A handler gets the request's parameters (path pairs and body fields) and returns the answer. */
    interface Handler {
        Object handle(Map<String, String> p);
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    final Map<String, Handler> routes = new HashMap<>();
    private final Path seedJson;
    final Path uploadsDir;
    private HttpServer http;

    private SchoolServer(Path seedJson, Path uploadsDir) throws IOException {
        this.seedJson = seedJson;
        this.uploadsDir = uploadsDir.toAbsolutePath().normalize();
        reset();

        // Start and account (notes start-and-account.md E1-E7) and the home screen's settings.
        routes.put("Parent_Login_api/Login", this::login);
        routes.put("Parent_Login_api/socialLogin", this::socialLogin);
        routes.put("Parent_Login_api/childIDByCode", this::childIDByCode);
        routes.put("Parent_Login_api/childIDs", this::childIDs);
        routes.put("Parent_app_api/parentLanguageChange", this::parentLanguageChange);
        routes.put("Parent_app_api/deviceLoginStatus", this::deviceLoginStatus);
        routes.put("Parent_app_api/deviceFCMDelete", this::deviceFCMDelete);
        routes.put("Settings_api/moduleList", this::moduleList);
        routes.put("Settings_api/academicYear", this::academicYear);
        // Each area's endpoints stand in a file of their own beside this one.
        AccountRoutes.register(this);
        AttendanceRoutes.register(this);
        CurriculumRoutes.register(this);
        NoticeRoutes.register(this);
        GalleryRoutes.register(this);
        TransportRoutes.register(this);
        HometimeRoutes.register(this);
    }

    // ---------------------------------------------------------------- public API

    public static SchoolServer start(int port, Path seedJson, Path uploadsDir) throws IOException {
        SchoolServer s = new SchoolServer(seedJson, uploadsDir);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::exchange);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Drops what was written and loads the seed's rows again. */
    public synchronized void reset() throws IOException {
        tables.clear();
        List<Path> files = new ArrayList<>(List.of(seedJson));
        try (java.util.stream.Stream<Path> areas = Files.list(seedJson.toAbsolutePath().getParent())) {
            areas.filter(f -> f.getFileName().toString().matches("seed-.*\\.json")).sorted().forEach(files::add);
        }
        for (Path file : files) {
            JsonObject seed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> table : seed.entrySet())
                for (JsonElement row : table.getValue().getAsJsonArray())
                    rows(table.getKey()).add(new LinkedHashMap<>(fields(row.getAsJsonObject())));
        }
    }

    /** The live rows of a table (created empty if the seed has none). */
    public synchronized List<Map<String, Object>> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    public static void main(String[] args) throws IOException {
        Path seed = Paths.get(args.length > 0 ? args[0] : "stubs/server/seed.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        Path uploads = Paths.get(args.length > 2 ? args[2] : "stubs/server/uploads");
        System.out.println(start(port, seed, uploads).url());
    }

    // ---------------------------------------------------------------- endpoints

    /** E1: login by email and password over the father's, mother's and guardian's accounts. */
    private Object login(Map<String, String> p) {
        Map<String, Object> parent = parentByEmail(p.get("Parent_Email"), p.get("Pass_Word"), p.get("branch_id"));
        if (parent == null)
            return miss();
        recordDevice(str(parent, "parent_id"), p.get("GCM_RegId"), p.get("android_id"), p.get("device_type"));
        return ok(List.of(parentAnswer(parent)));
    }

    /** E2: login by email alone (Facebook / Google). */
    private Object socialLogin(Map<String, String> p) {
        Map<String, Object> parent = parentByEmail(p.get("Parent_Email"), null, null);
        if (parent == null)
            return miss();
        recordDevice(str(parent, "parent_id"), p.get("GCM_RegId"), p.get("device_id"), p.get("device_type"));
        return ok(List.of(parentAnswer(parent)));
    }

    /** E5: the student with that code, with its parent. */
    private Object childIDByCode(Map<String, String> p) {
        Map<String, Object> student = first("students", "student_code", p.get("student_code"));
        Map<String, Object> parent = student == null ? null : first("parents", "parent_id", str(student, "parent_id"));
        if (parent == null)
            return miss();
        Map<String, Object> row = pick(parent, "parent_id", "mobile", "photo", "mother_name", "guardian_name",
                "mother_photo", "guardian_photo", "mother_mobile", "guardian_mobile", "app_passcode");
        row.put("parent_name", str(parent, "name"));
        row.putAll(pick(student, "student_id", "name", "class_id", "section_id", "latitude", "longitude",
                "pickup_radius", "drop_radius", "branch_id", "division_id", "school_id"));
        return ok(List.of(row));
    }

    /** E4: the parent's children in that school and branch, with class, section and parent details. */
    private Object childIDs(Map<String, String> p) {
        Map<String, Object> parent = first("parents", "parent_id", p.get("parent_id"));
        if (parent == null)
            return miss();
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> st : where("students", "parent_id", p.get("parent_id"),
                "school_id", p.get("school_id"), "branch_id", p.get("branch_id"))) {
            Map<String, Object> row = pick(st, "student_id", "name", "class_id", "section_id", "latitude", "longitude",
                    "pickup_radius", "drop_radius", "branch_id", "division_id", "school_id", "photo", "belongs_to");
            row.put("class_name", str(first("classes", "class_id", str(st, "class_id")), "class_name"));
            row.put("section_name", str(first("sections", "section_id", str(st, "section_id")), "section_name"));
            row.put("parent_name", str(parent, "name"));
            row.put("parent_mobile", str(parent, "mobile"));
            row.put("parent_email", str(parent, "email"));
            result.add(row);
        }
        return answer(result);
    }

    /** E3: stores the parent's language. */
    private Object parentLanguageChange(Map<String, String> p) {
        Map<String, Object> parent = first("parents", "parent_id", p.get("parent_id"));
        if (parent == null)
            return miss();
        parent.put("parent_lang", p.getOrDefault("parent_lang", ""));
        return code("1");
    }

    /** E6: "2" when this device's login has been logged out (its row has status "2"), else "1". */
    private Object deviceLoginStatus(Map<String, String> p) {
        if (first("parents", "parent_id", p.get("parent_id")) == null)
            return miss();
        String status = "1";
        for (Map<String, Object> d : devicesOf(p))
            if ("2".equals(str(d, "status")))
                status = "2";
        Map<String, Object> answer = code("1");
        answer.put("status", status);
        return answer;
    }

    /** E7: deletes this device's row. */
    private Object deviceFCMDelete(Map<String, String> p) {
        List<Map<String, Object>> found = devicesOf(p);
        if (found.isEmpty())
            return miss();
        rows("devices").removeAll(found);
        return code("1");
    }

    /** The home screen's tiles in order_number order, with the chat hours of the parent's branch. */
    private Object moduleList(Map<String, String> p) {
        Map<String, Object> parent = first("parents", "parent_id", p.get("parent_id"));
        if (parent == null)
            return miss();
        List<Map<String, Object>> modules = new ArrayList<>();
        for (Map<String, Object> m : rows("modules"))
            modules.add(pick(m, "id", "name", "belongs_to", "order_number"));
        modules.sort(Comparator.comparingInt(m -> Integer.parseInt(str(m, "order_number"))));
        Map<String, Object> answer = ok(modules);
        answer.put("chat_time", str(first("settings", "branch_id", str(parent, "branch_id")), "chat_time"));
        return answer;
    }

    /** The branch's current academic year. */
    private Object academicYear(Map<String, String> p) {
        return answer(pick(where("academic_years", "branch_id", p.get("branch_id"), "is_current", "1"), "ac_id", "academic_year"));
    }

    // ---------------------------------------------------------------- shared lookups

    /** The parent whose father, mother or guardian email matches (and password, when one is given). */
    Map<String, Object> parentByEmail(String email, String password, String branchId) {
        if (email == null || email.isEmpty())
            return null;
        for (Map<String, Object> parent : rows("parents")) {
            if (branchId != null && !branchId.equals(str(parent, "branch_id")))
                continue;
            for (String who : new String[]{"", "mother_", "guardian_"})
                if (email.equalsIgnoreCase(str(parent, who + "email"))
                        && (password == null || password.equals(str(parent, who + "password"))))
                    return parent;
        }
        return null;
    }

    private static Map<String, Object> parentAnswer(Map<String, Object> parent) {
        return pick(parent, "parent_id", "name", "mobile", "email", "photo", "mother_name", "guardian_name",
                "mother_photo", "guardian_photo", "mother_mobile", "guardian_mobile", "app_passcode");
    }

    /** Adds or re-activates the device row of a parent app login (user_type "1" = parent). */
    private void recordDevice(String parentId, String fcmId, String deviceId, String deviceType) {
        Map<String, Object> row = null;
        for (Map<String, Object> d : where("devices", "parent_id", parentId, "device_id", deviceId, "user_type", "1"))
            row = d;
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put("parent_id", parentId);
            row.put("device_id", deviceId == null ? "" : deviceId);
            row.put("user_type", "1");
            rows("devices").add(row);
        }
        row.put("fcm_id", fcmId == null ? "" : fcmId);
        row.put("device_type", deviceType == null ? "" : deviceType);
        row.put("status", "1");
    }

    List<Map<String, Object>> devicesOf(Map<String, String> p) {
        return where("devices", "parent_id", p.get("parent_id"), "fcm_id", p.get("fcm_id"),
                "device_id", p.get("device_id"), "user_type", p.get("user_type"));
    }

    /** Rows whose columns equal the given values; a pair whose value is null is not a condition. */
    List<Map<String, Object>> where(String table, String... columnsAndValues) {
        List<Map<String, Object>> out = new ArrayList<>();
        rows:
        for (Map<String, Object> row : rows(table)) {
            for (int i = 0; i + 1 < columnsAndValues.length; i += 2)
                if (columnsAndValues[i + 1] != null && !columnsAndValues[i + 1].equals(str(row, columnsAndValues[i])))
                    continue rows;
            out.add(row);
        }
        return out;
    }

    Map<String, Object> first(String table, String column, String value) {
        if (value == null)
            return null;
        List<Map<String, Object>> found = where(table, column, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A copy of the named columns, each as a string ("" when absent), so every key the app reads is there. */
    static Map<String, Object> pick(Map<String, Object> row, String... columns) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String c : columns)
            out.put(c, str(row, c));
        return out;
    }

    static List<Map<String, Object>> pick(List<Map<String, Object>> rows, String... columns) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows)
            out.add(pick(r, columns));
        return out;
    }

    static String str(Map<String, Object> row, String column) {
        Object v = row == null ? null : row.get(column);
        return v == null ? "" : v.toString();
    }

    static Map<String, Object> code(String responsecode) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("responsecode", responsecode);
        return answer;
    }

    static Map<String, Object> ok(List<Map<String, Object>> result) {
        Map<String, Object> answer = code("1");
        answer.put("result_arr", result);
        return answer;
    }

    static Map<String, Object> miss() {
        return code("0");
    }

    /** The rows as a "1" answer, or a "0" answer when there are none. */
    static Map<String, Object> answer(List<Map<String, Object>> result) {
        return result.isEmpty() ? miss() : ok(result);
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            if (rawPath.startsWith("/uploads/")) {
                serveFile(ex, decode(rawPath.substring("/uploads/".length())));
                return;
            }
            String path = rawPath.replaceAll("^/+", "");
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
            String[] seg = path.split("/", -1);
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 2; i < seg.length; i += 2)
                params.put(decode(seg[i]), i + 1 < seg.length ? decode(seg[i + 1]) : "");
            params.putAll(bodyFields(ex, uploadsDir));
            String route = seg.length > 1 ? seg[0] + "/" + seg[1] : seg[0];
            Handler handler = routes.get(route);
            if (handler == null) {
                System.err.println("SchoolServer: no endpoint " + ex.getRequestMethod() + " " + rawPath);
                send(ex, 404, "application/json; charset=utf-8", GSON.toJson(miss()));
                return;
            }
            Object answer;
            synchronized (this) {
                answer = handler.handle(params);
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", GSON.toJson(miss()));
        }
    }

    /**
     * Form, JSON or multipart body fields. A multipart file part is saved as uploads/incoming/NAME
     * (NAME: the last part of the filename it was sent with) and its field holds "incoming/NAME".
     */
    private static Map<String, String> bodyFields(HttpExchange ex, Path uploadsDir) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        byte[] raw = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.toLowerCase().startsWith("multipart/")) {
            String boundary = "--" + type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            String all = new String(raw, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0)
                    continue;
                String head = part.substring(0, end);
                String value = part.substring(end + 4).replaceAll("\r\n$", "");
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"?([^\";\r\n]*)").matcher(head);
                if (!name.find())
                    continue;
                if (file.find()) {
                    String fileName = Paths.get(file.group(1)).getFileName().toString();
                    Path saved = uploadsDir.resolve("incoming").resolve(fileName);
                    Files.createDirectories(saved.getParent());
                    Files.write(saved, value.getBytes(StandardCharsets.ISO_8859_1));
                    out.put(name.group(1), "incoming/" + fileName);
                } else {
                    out.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            return out;
        }
        String body = new String(raw, StandardCharsets.UTF_8).trim();
        if (body.isEmpty())
            return out;
        if (type.contains("json") || body.startsWith("{")) {
            out.putAll(fields(JsonParser.parseString(body).getAsJsonObject()));
            return out;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                out.put(formDecode(pair.substring(0, eq)), formDecode(pair.substring(eq + 1)));
        }
        return out;
    }

    /** A JSON object's fields as strings (nested values kept as JSON text). */
    private static Map<String, String> fields(JsonObject o) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            out.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return out;
    }

    /** Percent-decoding of a path segment ("+" stays a plus); left as sent when it is not valid. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Form decoding; the app does not encode its form values, so a value that is not valid stays as sent. */
    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private void serveFile(HttpExchange ex, String relative) throws IOException {
        Path file = uploadsDir.resolve(relative).normalize();
        if (!file.startsWith(uploadsDir) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String type = Files.probeContentType(file);
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
