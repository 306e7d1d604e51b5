// Stand-in server: one incoming request of the app, as the real services would see it. Splits
// /<original host>/<path>, and reads the query string, multipart/form-data bodies (fields and files,
// array names such as id[] or masters[0][5][7]) and x-www-form-urlencoded bodies (Retrofit).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Request {

    /** One name/value pair; a file part also has a file name, a content type and its bytes. */
    public static final class Param {
        public final String name;
        public final String value;
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Param(String name, String value, String fileName, String contentType, byte[] bytes) {
            this.name = name;
            this.value = value;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public boolean isFile() {
            return fileName != null;
        }

        /** The bracket keys of an array name: masters[0][5][7] gives [0, 5, 7], dates[][3] gives ["", 3]. */
        public List<String> keys() {
            return keysOf(name);
        }

        /** The name before the first bracket: masters[0][5][7] gives masters. */
        public String base() {
            int b = name.indexOf('[');
            return b < 0 ? name : name.substring(0, b);
        }
    }

    public final String method;
    /** The original host, e.g. api-beauty.service.example. */
    public final String host;
    /** The path on the original host, starting with '/', e.g. /v2/company/list/. */
    public final String path;
    public final String rawQuery;
    /** Query parameters, in order. */
    public final List<Param> query = new ArrayList<>();
    /** Body parameters and files, in order. */
    public final List<Param> body = new ArrayList<>();
    public final Map<String, List<String>> headers;
    /** Values of {name} segments of the matched route. */
    public final Map<String, String> pathVars = new java.util.HashMap<>();
    /** "http://host:port" as the app reached this server (from the Host header). */
    public final String base;

    Request(HttpExchange ex, String fallbackBase) throws IOException {
        method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        headers = ex.getRequestHeaders();
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        base = hostHeader != null && !hostHeader.isEmpty() ? "http://" + hostHeader : fallbackBase;

        String rawPath = ex.getRequestURI().getRawPath();
        String decoded = decode(rawPath == null ? "/" : rawPath);
        String p = decoded.startsWith("/") ? decoded.substring(1) : decoded;
        int slash = p.indexOf('/');
        host = (slash < 0 ? p : p.substring(0, slash)).toLowerCase(Locale.ROOT);
        path = slash < 0 ? "/" : p.substring(slash);

        rawQuery = ex.getRequestURI().getRawQuery();
        parseForm(rawQuery, query);

        byte[] data;
        try (InputStream in = ex.getRequestBody()) {
            data = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (data.length > 0 && type != null) {
            String lower = type.toLowerCase(Locale.ROOT);
            if (lower.startsWith("multipart/")) {
                parseMultipart(data, type);
            } else if (lower.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(data, StandardCharsets.UTF_8), body);
            }
        }
    }

    // ---- lookups: body first, then query ----

    /** The first value of name in the body or the query (body wins), or null. */
    public String param(String name) {
        for (Param p : body) if (p.name.equals(name) && !p.isFile()) return p.value;
        for (Param p : query) if (p.name.equals(name)) return p.value;
        return null;
    }

    public String param(String name, String def) {
        String v = param(name);
        return v == null ? def : v;
    }

    /** Every value of name, from the body and the query. */
    public List<String> params(String name) {
        List<String> out = new ArrayList<>();
        for (Param p : body) if (p.name.equals(name) && !p.isFile()) out.add(p.value);
        for (Param p : query) if (p.name.equals(name)) out.add(p.value);
        return out;
    }

    /** Every value of name as ints (unparsable values are skipped). */
    public List<Integer> intParams(String name) {
        List<Integer> out = new ArrayList<>();
        for (String s : params(name)) {
            try {
                out.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    public int intParam(String name, int def) {
        String v = param(name);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    public double doubleParam(String name, double def) {
        String v = param(name);
        if (v == null) return def;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean has(String name) {
        return param(name) != null;
    }

    /** Every body and query pair whose name starts with base[ (e.g. "masters"), in order. */
    public List<Param> arrayParams(String base) {
        List<Param> out = new ArrayList<>();
        for (Param p : body) if (!p.isFile() && p.name.startsWith(base + "[")) out.add(p);
        for (Param p : query) if (p.name.startsWith(base + "[")) out.add(p);
        return out;
    }

    /** Uploaded files (parts with a file name), optionally only those named name. */
    public List<Param> files(String name) {
        List<Param> out = new ArrayList<>();
        for (Param p : body) if (p.isFile() && (name == null || p.name.equals(name))) out.add(p);
        return out;
    }

    /** The user token: query/body "token", else body "user_token"; "", "null" count as none. */
    public String token() {
        String t = param("token");
        if (t == null || t.isEmpty() || t.equals("null")) t = param("user_token");
        if (t == null || t.isEmpty() || t.equals("null")) return null;
        return t;
    }

    public String pathVar(String name) {
        return pathVars.get(name);
    }

    public int pathInt(String name) {
        try {
            return Integer.parseInt(pathVars.get(name));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public String header(String name) {
        List<String> v = headers.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    @Override
    public String toString() {
        return method + " /" + host + path + (rawQuery == null ? "" : "?" + rawQuery);
    }

    // ---- parsing ----

    static List<String> keysOf(String name) {
        List<String> keys = new ArrayList<>();
        int i = name.indexOf('[');
        while (i >= 0) {
            int j = name.indexOf(']', i);
            if (j < 0) break;
            keys.add(name.substring(i + 1, j));
            i = name.indexOf('[', j);
        }
        return keys;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String decodeForm(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseForm(String text, List<Param> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decodeForm(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decodeForm(pair.substring(eq + 1));
            into.add(new Param(name, value, null, null, null));
        }
    }

    private void parseMultipart(byte[] data, String contentType) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            String t = part.trim();
            if (t.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = t.substring(9);
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(data, delim, 0);
        while (start >= 0) {
            int lineEnd = start + delim.length;
            // "--" after the delimiter closes the body
            if (lineEnd + 1 < data.length && data[lineEnd] == '-' && data[lineEnd + 1] == '-') break;
            int headersStart = skipLine(data, lineEnd);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) break;
            String head = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int next = indexOf(data, delim, contentStart);
            if (next < 0) break;
            int contentEnd = next - 2; // the CRLF before the delimiter
            if (contentEnd < contentStart) contentEnd = contentStart;
            byte[] content = java.util.Arrays.copyOfRange(data, contentStart, contentEnd);
            addPart(head, content);
            start = next;
        }
    }

    private void addPart(String head, byte[] content) {
        String name = null, fileName = null, type = null;
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (key.equals("content-disposition")) {
                name = attribute(value, "name");
                fileName = attribute(value, "filename");
            } else if (key.equals("content-type")) {
                type = value;
            }
        }
        if (name == null) return;
        Charset cs = StandardCharsets.UTF_8;
        if (type != null) {
            String c = attribute(type, "charset");
            if (c != null) {
                try {
                    cs = Charset.forName(c);
                } catch (RuntimeException ignored) {
                }
            }
        }
        String text = fileName == null ? new String(content, cs) : null;
        body.add(new Param(name, text, fileName, type, content));
    }

    private static String attribute(String header, String attr) {
        for (String part : header.split(";")) {
            String t = part.trim();
            int eq = t.indexOf('=');
            if (eq < 0) continue;
            if (!t.substring(0, eq).trim().equalsIgnoreCase(attr)) continue;
            String v = t.substring(eq + 1).trim();
            if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    private static int skipLine(byte[] data, int from) {
        for (int i = from; i + 1 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') return i + 2;
        }
        return data.length;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
