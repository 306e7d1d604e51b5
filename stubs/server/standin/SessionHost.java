// Stand-in server: the session parts of the sign-in hosts auth.service.example and
// login.service.example: log out (ends the token's session) and the push device token of a user
// (Retrofit SendDeviceTokenService on the auth host; Queries.sendDeviceToken on the login host),
// and the page of the cookie's session that VKLoginActivity reads after a VK sign-in.
package standin;

import java.time.LocalDateTime;
import java.util.Map;

final class SessionHost {

    static final String AUTH = "auth.service.example";
    static final String LOGIN = "login.service.example";
    /** The cookie of the session that a VK sign-in starts in the WebView (AuthHost.vk). */
    static final String COOKIE = "session";

    private SessionHost() {
    }

    static void register(Routes r) {
        r.on(AUTH, "/api/user/logout/", SessionHost::logout);
        r.on(AUTH, "/api/user/session/", SessionHost::session);
        r.on(AUTH, "/api/user/device/", (q, s) -> Answer.plain(Json.obj("data", saveDevice(q, s))));
        r.on(LOGIN, "/api/user/device/", (q, s) -> Answer.login(saveDevice(q, s)));
    }

    /** The session cookie's user as VKLoginActivity reads it: <pre>{"data": user}</pre>, "email" just before "name". */
    private static Answer session(Request r, State s) {
        String token = null;
        for (String c : String.valueOf(r.header("Cookie")).split(";")) {
            if (token == null && c.trim().startsWith(COOKIE + "=")) token = c.trim().substring(COOKIE.length() + 1);
        }
        Map<String, Object> user = s.userByToken(token);
        if (user == null) return Answer.plainError(401, "SESSION_NONE", "Нет сессии, войдите снова");
        Map<String, Object> data = Json.obj("id", 0, "email", null);
        data.putAll(s.userJson(user, token, r.base));
        String json = Json.write(Json.obj("data", data)).replace("&", "&amp;").replace("<", "&lt;");
        return Answer.html(200, "<html><body><pre>" + json + "</pre></body></html>");
    }

    /** In the login format: ends the session of the token (query or body "token"). */
    private static Answer logout(Request r, State s) {
        String token = r.token();
        boolean ended = s.endSession(token);
        s.table("devices").removeIf(d -> token != null && token.equals(Json.str(d, "userToken")));
        return Answer.login(Json.obj("logout", ended ? 1 : 0));
    }

    /**
     * Keeps the device token (device_token) of the user of user_token, with source, app and
     * version; one row per device token.
     */
    private static Map<String, Object> saveDevice(Request r, State s) {
        String device = r.param("device_token");
        if (device == null || device.isEmpty()) {
            throw Answer.fail(r.host.equals(LOGIN) ? Answer.loginError(1, "Не указан токен устройства")
                    : Answer.plainError(400, "DEVICE_TOKEN_EMPTY", "Не указан токен устройства"));
        }
        String userToken = r.param("user_token");
        Map<String, Object> user = s.userByToken(userToken);
        s.table("devices").removeIf(d -> device.equals(Json.str(d, "device")));
        Map<String, Object> row = s.insert("devices", Json.obj(
                "device", device,
                "user", user == null ? 0 : Json.i(user, "id"),
                "userToken", user == null ? null : userToken,
                "source", r.param("source"),
                "app", r.param("app"),
                "version", r.param("version"),
                "updated", LocalDateTime.now().format(State.DATETIME)));
        return Json.obj("id", Json.i(row, "id"), "user", Json.i(row, "user"));
    }
}
