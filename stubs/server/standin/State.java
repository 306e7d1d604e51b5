// Stand-in server: the in-memory state of the stood-in services (catalog, bookings, users and
// sessions, chat, files), seeded from stubs/server/data.json. Tables are lists of JSON objects;
// string values "@<days>[ HH:mm]" in the data file are dates relative to today.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class State {

    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    private final Path dataFile;
    private Map<String, Object> data;
    private final Map<String, Integer> lastIds = new HashMap<>();
    /** Uploaded file contents by file id (the "files" table holds their descriptions). */
    private final Map<Integer, byte[]> fileBytes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    State(Path dataFile) {
        this.dataFile = dataFile;
        reload();
    }

    /** Drops every change and reads the data file again. */
    public void reload() {
        try {
            String text = Files.readString(dataFile, StandardCharsets.UTF_8);
            @SuppressWarnings("unchecked")
            Map<String, Object> parsed = (Map<String, Object>) Json.parse(text);
            resolveDates(parsed);
            data = parsed;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataFile, e);
        }
        lastIds.clear();
        fileBytes.clear();
    }

    public Path dataFile() {
        return dataFile;
    }

    // ---- tables ----

    /** The table (top-level array of objects) of that name; created empty when absent. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> table(String name) {
        Object v = data.get(name);
        if (!(v instanceof List)) {
            v = new ArrayList<>();
            data.put(name, v);
        }
        return (List<Map<String, Object>>) v;
    }

    /** The row with that "id" in table, or null. */
    public Map<String, Object> find(String table, long id) {
        for (Map<String, Object> row : table(table)) {
            if (Json.l(row, "id") == id) return row;
        }
        return null;
    }

    /** Rows of table whose field equals value (numbers compared as numbers). */
    public List<Map<String, Object>> where(String table, String field, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            Object v = row.get(field);
            if (same(v, value)) out.add(row);
        }
        return out;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return a.toString().equals(b.toString());
    }

    /** A new id for table: one more than the largest id it ever held. */
    public int nextId(String table) {
        int max = lastIds.getOrDefault(table, 0);
        for (Map<String, Object> row : table(table)) max = Math.max(max, Json.i(row, "id"));
        lastIds.put(table, max + 1);
        return max + 1;
    }

    /** Adds row to table, giving it a new "id" first when it has none. */
    public Map<String, Object> insert(String table, Map<String, Object> row) {
        if (!row.containsKey("id")) {
            Map<String, Object> withId = new LinkedHashMap<>();
            withId.put("id", nextId(table));
            withId.putAll(row);
            row = withId;
        }
        table(table).add(row);
        return row;
    }

    /** The "settings" object of the data file. */
    public Map<String, Object> settings() {
        Map<String, Object> s = Json.map(data, "settings");
        return s == null ? new LinkedHashMap<>() : s;
    }

    public int setting(String name, int def) {
        Map<String, Object> s = settings();
        return s.containsKey(name) ? Json.i(s, name) : def;
    }

    // ---- users and sessions ----

    /** The user that token belongs to, or null (no token, "null", unknown or ended). */
    public Map<String, Object> userByToken(String token) {
        if (token == null || token.isEmpty() || token.equals("null")) return null;
        for (Map<String, Object> session : table("sessions")) {
            if (token.equals(Json.str(session, "token"))) return find("users", Json.l(session, "user"));
        }
        return null;
    }

    public Map<String, Object> userById(long id) {
        return find("users", id);
    }

    /** The user with that phone; any formatting of the number is ignored. */
    public Map<String, Object> userByPhone(String phone) {
        String digits = digits(phone);
        if (digits.isEmpty()) return null;
        for (Map<String, Object> user : table("users")) {
            if (digits.equals(digits(Json.str(user, "phone")))) return user;
        }
        return null;
    }

    /** Opens a session for user and returns its new token (hex). */
    public String startSession(Map<String, Object> user) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        String token = sb.toString();
        table("sessions").add(Json.obj("token", token, "user", Json.i(user, "id"),
                "created", LocalDateTime.now().format(DATETIME)));
        return token;
    }

    /** Ends the session of token; returns whether it existed. */
    public boolean endSession(String token) {
        return table("sessions").removeIf(s -> token != null && token.equals(Json.str(s, "token")));
    }

    /** Adds a user (kind "client") with a new id. */
    public Map<String, Object> addUser(String name, String phone, String password, String email) {
        return insert("users", Json.obj("name", name, "phone", digits(phone), "password", password,
                "email", email, "kind", "client"));
    }

    /**
     * The user object of the login answers, as AppUser and Preferences read it: id, name, number,
     * phone, email, ico, ico_id, icon{link,id}, token. No fileServer: the app then uses its default
     * file server through the server setting.
     */
    public Map<String, Object> userJson(Map<String, Object> user, String token, String base) {
        String icon = iconLink(user, base);
        String iconId = Json.str(user, "iconId");
        return Json.obj(
                "id", Json.i(user, "id"),
                "name", Json.str(user, "name"),
                "number", Json.str(user, "phone"),
                "phone", Json.str(user, "phone"),
                "email", Json.str(user, "email"),
                "ico", icon,
                "ico_id", iconId,
                "icon", Json.obj("link", icon, "id", iconId),
                "token", token);
    }

    /** The absolute link of the user's icon ("icon" holds an image name, a path or a URL), or null. */
    public String iconLink(Map<String, Object> user, String base) {
        return Views.image(base, Json.str(user, "icon"));
    }

    // ---- files ----

    /**
     * Keeps an uploaded file and returns its row in the "files" table: id, name, type, size,
     * path ("files/<id>/<name>"), created. The bytes are read back with fileBytes(id).
     */
    public Map<String, Object> storeFile(String name, String contentType, byte[] bytes) {
        int id = nextId("files");
        String safe = name == null || name.isEmpty() ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        Map<String, Object> row = insert("files", Json.obj("id", id, "name", safe,
                "type", contentType == null ? "application/octet-stream" : contentType,
                "size", bytes.length, "path", "files/" + id + "/" + safe,
                "created", LocalDateTime.now().format(DATETIME)));
        fileBytes.put(id, bytes);
        return row;
    }

    public byte[] fileBytes(long id) {
        return fileBytes.get((int) id);
    }

    // ---- helpers ----

    public static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    public static LocalDateTime parseDateTime(String s) {
        if (s == null) return null;
        s = s.trim();
        try {
            if (s.length() == 10) return LocalDate.parse(s, DATE).atStartOfDay();
            if (s.length() == 16) return LocalDateTime.parse(s + ":00", DATETIME);
            return LocalDateTime.parse(s.substring(0, Math.min(19, s.length())), DATETIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static LocalTime parseTime(String s) {
        if (s == null) return null;
        try {
            String t = s.trim();
            if (t.length() == 4) t = "0" + t;
            return LocalTime.parse(t.substring(0, 5), TIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** "@-3 14:00" → the date 3 days ago at 14:00 ("yyyy-MM-dd HH:mm:ss"); "@5" → "yyyy-MM-dd". */
    @SuppressWarnings("unchecked")
    private static Object resolveDates(Object v) {
        if (v instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                e.setValue(resolveDates(e.getValue()));
            }
            return v;
        }
        if (v instanceof List) {
            List<Object> list = (List<Object>) v;
            for (int i = 0; i < list.size(); i++) list.set(i, resolveDates(list.get(i)));
            return v;
        }
        if (v instanceof String && ((String) v).matches("@[+-]?\\d+( \\d{1,2}:\\d{2})?")) {
            String s = ((String) v).substring(1);
            String[] parts = s.split(" ");
            LocalDate day = LocalDate.now().plusDays(Long.parseLong(parts[0].replace("+", "")));
            if (parts.length == 1) return day.format(DATE);
            return day.atTime(parseTime(parts[1])).format(DATETIME);
        }
        return v;
    }
}
