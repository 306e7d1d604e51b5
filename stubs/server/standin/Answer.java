// Stand-in server: the answer shapes of the real services, as the app's parsers read them:
// the booking/chat/upload format {"error":{"code":0,"message":""},"data":…}, the
// login format of the auth and login hosts, plain JSON for the Retrofit calls, and raw bytes/HTML.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Answer {

    public final int status;
    public final String contentType;
    public final byte[] bytes;
    /** Further headers of the answer (Location, Set-Cookie). */
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Answer(int status, String contentType, byte[] bytes) {
        this.status = status;
        this.contentType = contentType;
        this.bytes = bytes;
    }

    /** Thrown by a handler to answer at once (e.g. Answer.fail(Answer.beautyError(666, "…"))). */
    public static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public final Answer answer;

        public Fail(Answer answer) {
            super(null, null, false, false);
            this.answer = answer;
        }
    }

    public static Fail fail(Answer answer) {
        return new Fail(answer);
    }

    public static Answer json(int status, Object value) {
        return new Answer(status, "application/json; charset=utf-8",
                Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    // ---- booking, chat and upload hosts (MultiPartQuery, beauty format) ----

    /** {"error":{"code":0,"message":""},"data":data} */
    public static Answer beauty(Object data) {
        return json(200, Json.obj("error", Json.obj("code", 0, "message", ""), "data", data));
    }

    /** {"error":{"code":code,"message":message},"data":null}; MultiPartQuery reports onError(message, code). */
    public static Answer beautyError(int code, String message) {
        return json(200, Json.obj("error", Json.obj("code", code, "message", message), "data", null));
    }

    // ---- auth and login hosts (MultiPartQuery, login format) ----

    /**
     * {"error":{"code":0},"data":data}: success because data is set; error has no "message", which
     * AuthorizationPasswordFragment requires. data must not be null (use an empty object).
     */
    public static Answer login(Object data) {
        return json(200, Json.obj("error", Json.obj("code", 0), "data", data == null ? Json.obj() : data));
    }

    /**
     * {"error":1,"code":code,"message":message,"data":null}: data null and error non-zero, so the
     * app reads the top-level code (numeric, or a name such as USER_NUMBER_NOT_FOUND) and message.
     */
    public static Answer loginError(Object code, String message) {
        return json(200, Json.obj("error", 1, "code", code, "message", message, "data", null));
    }

    // ---- Retrofit (plain JSON; errors are non-2xx with {"error":{"code","message"}}) ----

    public static Answer plain(Object value) {
        return json(200, value);
    }

    public static Answer plainError(int status, Object code, String message) {
        return json(status, Json.obj("error", Json.obj("code", code, "message", message)));
    }

    // ---- other ----

    public static Answer html(int status, String html) {
        return new Answer(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static Answer bytes(String contentType, byte[] bytes) {
        return new Answer(200, contentType, bytes);
    }

    /** 302 to location (also the app's own scheme, which its WebView client takes over). */
    public static Answer redirect(String location) {
        Answer a = new Answer(302, "text/html; charset=utf-8", new byte[0]);
        a.headers.put("Location", location);
        return a;
    }

    /** The answer for an unknown route: 404 with a beauty-format error. */
    public static Answer notFound(Request r) {
        return json(404, Json.obj("error", Json.obj("code", 404, "message", "Метод не найден: " + r.path), "data", null));
    }

    /** The JSON body as text (for logs). */
    public String text() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
