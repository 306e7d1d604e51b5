// Stand-in server: the sign-in service auth.service.example (login format for the app's
// MultiPartQuery calls, plain JSON for its Retrofit AuthService) and the mobile-code list of
// app.example. Users live in the state; the SMS key it "sends" is printed to System.out and kept in
// the table smsKeys; after settings.captchaAfterTries keys to one number a captcha (table captchas,
// answer also printed) must be solved through its callback before the next key is sent. Social
// accounts (table socialAccounts) come from a network's token, or for VK from the code sent to /social/vk/.
// Log out and device tokens are in SessionHost, the chat counters of the login host in ChatHost.
package standin;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AuthHost {

    static final String AUTH = SessionHost.AUTH;
    static final String APP = "app.example";
    static final String SOCIAL_LINK = "social-link";

    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthHost() {
    }

    static void register(Routes r) {
        // MultiPartQuery, login format
        r.on(AUTH, "/api/check/registration/", AuthHost::checkRegistration);
        r.on(AUTH, "/api/user/login/", AuthHost::login);
        r.on(AUTH, "/api/check/number/", AuthHost::checkNumber); // also Retrofit with type=social-link
        r.on(AUTH, "/api/check/captcha/", AuthHost::checkCaptcha); // the captcha callback
        r.on(AUTH, "/api/captcha/{file}", AuthHost::captchaImage);
        r.on(AUTH, "/api/check/key/", AuthHost::checkKey);
        r.on(AUTH, "/api/user/create/", AuthHost::createUser);
        r.on(AUTH, "/api/user/recovery/", AuthHost::recovery);
        r.on(AUTH, "/api/user/save/", AuthHost::saveUser);
        // Retrofit AuthService, plain JSON
        r.on(AUTH, "/api/login/types/", AuthHost::loginTypes);
        r.on(AUTH, "/api/social/activation/", AuthHost::socialActivation);
        r.on(AUTH, "/api/social/{name}/", AuthHost::social);
        r.on(AUTH, "/social/vk/", AuthHost::vk); // VK's redirect_uri (VKLoginActivity)
        r.on(APP, "/api/mobile/code/", AuthHost::mobileCodes);
    }

    // ---- is the number registered ----

    /** data.registration "1" for a known number; an unknown one answers USER_NUMBER_NOT_FOUND (22). */
    private static Answer checkRegistration(Request r, State s) {
        String number = State.digits(r.param("number"));
        if (s.userByPhone(number) == null) {
            return Answer.loginError("USER_NUMBER_NOT_FOUND", "Номер не зарегистрирован, пройдите регистрацию");
        }
        return Answer.login(Json.obj("registration", "1", "number", number));
    }

    // ---- log in with password ----

    private static Answer login(Request r, State s) {
        Map<String, Object> user = s.userByPhone(r.param("number"));
        if (user == null) return Answer.loginError("USER_NUMBER_NOT_FOUND", "Пользователь с таким номером не найден");
        String password = r.param("password", "");
        if (password.isEmpty() || !password.equals(Json.str(user, "password"))) {
            return Answer.loginError("WRONG_PASSWORD", "Неверный пароль");
        }
        return Answer.login(s.userJson(user, s.startSession(user), r.base));
    }

    // ---- check/number (also Retrofit): send the SMS key, or ask for a captcha first ----

    /**
     * type registration (number must be new), recovery (number must be known), social-link
     * (Retrofit; any number) or another check. Sends a key, or, once captchaAfterTries keys went to
     * the number, answers data.captcha (image URL) and data.callback (absolute URL on this server).
     */
    private static Answer checkNumber(Request r, State s) {
        String type = r.param("type", "registration");
        boolean plain = SOCIAL_LINK.equals(type);
        String number = State.digits(r.param("number"));
        if (number.length() < 10) return error(plain, 400, "NUMBER_INVALID", "Неверный номер телефона");
        Map<String, Object> user = s.userByPhone(number);
        if ("registration".equals(type) && user != null) {
            return error(plain, 400, "USER_EXISTS", "Номер уже зарегистрирован, войдите с паролем");
        }
        if ("recovery".equals(type) && user == null) {
            return error(plain, 400, "USER_NUMBER_NOT_FOUND", "Пользователь с таким номером не найден");
        }
        Map<String, Object> data;
        if (sentCount(s, number) >= s.setting("captchaAfterTries", 3)) {
            String answer = digits(5);
            Map<String, Object> c = s.insert("captchas", Json.obj("number", number, "type", type, "answer", answer,
                    "format", plain ? "plain" : "login", "solved", false,
                    "created", LocalDateTime.now().format(State.DATETIME)));
            int id = Json.i(c, "id");
            System.out.println("[standin] captcha " + id + " for +" + number + ": " + answer);
            data = Json.obj("captcha", r.base + "/" + AUTH + "/api/captcha/" + id + ".png",
                    "callback", r.base + "/" + AUTH + "/api/check/captcha/?id=" + id);
        } else {
            data = sendKey(s, number, type);
        }
        return plain ? Answer.plain(Json.obj("data", data)) : Answer.login(data);
    }

    // ---- captcha answer: <callback>&captcha=<x> ----

    /** A right answer sends the key that the check asked for; the captcha can be answered once. */
    private static Answer checkCaptcha(Request r, State s) {
        Map<String, Object> c = s.find("captchas", r.intParam("id", 0));
        if (c == null || Json.b(c, "solved")) {
            boolean plain = c != null && "plain".equals(Json.str(c, "format"));
            return error(plain, 400, "CAPTCHA_EXPIRED", "Картинка устарела, запросите новую");
        }
        boolean plain = "plain".equals(Json.str(c, "format"));
        String given = r.param("captcha", "").trim();
        if (!given.equalsIgnoreCase(Json.str(c, "answer"))) {
            return error(plain, 400, "CAPTCHA_WRONG", "Неверно введены символы с картинки");
        }
        c.put("solved", true);
        String number = Json.str(c, "number");
        resetTries(s, number);
        Map<String, Object> data = sendKey(s, number, Json.str(c, "type"));
        return plain ? Answer.plain(Json.obj("data", data)) : Answer.login(data);
    }

    /** The captcha picture: its answer drawn as digits (PNG). */
    private static Answer captchaImage(Request r, State s) throws IOException {
        Map<String, Object> c = s.find("captchas", State.digits(r.pathVar("file")).isEmpty() ? 0
                : Long.parseLong(State.digits(r.pathVar("file"))));
        if (c == null) return Answer.json(404, Json.obj("error", Json.obj("code", 404, "message", "Нет такой картинки")));
        return Answer.bytes("image/png", drawDigits(Json.str(c, "answer"), Json.i(c, "id")));
    }

    // ---- check the SMS key ----

    /** data.check "1" when key is the last unused key sent to number for type, else "0". */
    private static Answer checkKey(Request r, State s) {
        String number = State.digits(r.param("number"));
        boolean ok = validKey(s, number, r.param("type"), r.param("key")) != null;
        return Answer.login(Json.obj("check", ok ? "1" : "0", "number", number));
    }

    // ---- registration ----

    private static Answer createUser(Request r, State s) {
        String number = State.digits(r.param("number"));
        String name = r.param("name", "").trim();
        String password = r.param("password", "");
        String email = r.param("email", "").trim();
        Map<String, Object> key = validKey(s, number, "registration", r.param("key"));
        if (key == null) return Answer.loginError("KEY_INVALID", "Неверный код из СМС");
        if (s.userByPhone(number) != null) return Answer.loginError("USER_EXISTS", "Номер уже зарегистрирован");
        if (name.isEmpty()) return Answer.loginError("NAME_EMPTY", "Укажите имя");
        if (password.length() < 6) return Answer.loginError("PASSWORD_SHORT", "Минимальная длина пароля 6 символов");
        if (!email.isEmpty() && !email.contains("@")) return Answer.loginError("EMAIL_INVALID", "Неверный адрес почты");
        Map<String, Object> user = s.addUser(name, number, password, email.isEmpty() ? null : email);
        key.put("used", true);
        resetTries(s, number);
        return Answer.login(s.userJson(user, s.startSession(user), r.base));
    }

    // ---- new password after recovery ----

    private static Answer recovery(Request r, State s) {
        String number = State.digits(r.param("number"));
        Map<String, Object> user = s.userByPhone(number);
        if (user == null) return Answer.loginError("USER_NUMBER_NOT_FOUND", "Пользователь с таким номером не найден");
        Map<String, Object> key = validKey(s, number, "recovery", r.param("key"));
        if (key == null) return Answer.loginError("KEY_INVALID", "Неверный код из СМС");
        String password = r.param("password", "");
        if (password.length() < 6) return Answer.loginError("PASSWORD_SHORT", "Минимальная длина пароля 6 символов");
        user.put("password", password);
        key.put("used", true);
        resetTries(s, number);
        return Answer.login(s.userJson(user, s.startSession(user), r.base));
    }

    // ---- profile: name, email, icon (uploaded file id); or password + password_repeat ----

    private static Answer saveUser(Request r, State s) {
        String token = r.token();
        Map<String, Object> user = s.userByToken(token);
        if (user == null) return Answer.loginError(666, "Сессия истекла, войдите снова");
        if (r.has("password")) {
            String password = r.param("password");
            if (password.length() < 6) return Answer.loginError("PASSWORD_SHORT", "Минимальная длина пароля 6 символов");
            if (!password.equals(r.param("password_repeat"))) return Answer.loginError("PASSWORD_REPEAT", "Пароли не совпадают");
        }
        if (r.has("name") && r.param("name").trim().isEmpty()) return Answer.loginError("NAME_EMPTY", "Имя не может быть пустым");
        String email = r.param("email");
        if (email != null && !email.trim().isEmpty() && !email.contains("@")) {
            return Answer.loginError("EMAIL_INVALID", "Неверный адрес почты");
        }
        Map<String, Object> file = null;
        if (r.has("icon")) {
            file = s.find("files", r.intParam("icon", 0));
            if (file == null) return Answer.loginError("FILE_NOT_FOUND", "Файл не найден");
        }
        if (r.has("password")) user.put("password", r.param("password"));
        if (r.has("name")) user.put("name", r.param("name").trim());
        if (email != null) {
            user.put("email", email.trim().isEmpty() ? null : email.trim());
            user.put("emailConfirmed", false);
        }
        if (file != null) {
            user.put("icon", FileHost.HOST + "/" + FileHost.path(file));
            user.put("iconId", String.valueOf(Json.i(file, "id")));
        }
        return Answer.login(s.userJson(user, token, r.base));
    }

    // ---- Retrofit: sign-in ways ----

    /**
     * data.phone (1 = phone sign-in), data.email, data.social[]: settings loginPhone, loginEmail
     * and loginSocial of the data file, by default phone and vk, google, facebook.
     */
    private static Answer loginTypes(Request r, State s) {
        return Answer.plain(Json.obj("data", Json.obj(
                "phone", s.setting("loginPhone", 1),
                "email", s.setting("loginEmail", 0),
                "social", socials(s))));
    }

    /**
     * The account of access_token at the social network name: a linked account signs in (data =
     * the user, id > 0); an unknown token becomes a new account with a code (data.id 0, data.code)
     * that must be linked to a phone through check/number (social-link) and social/activation.
     */
    private static Answer social(Request r, State s) {
        String name = r.pathVar("name");
        if (!socials(s).contains(name)) return Answer.plainError(404, "SOCIAL_UNKNOWN", "Вход через " + name + " недоступен");
        String token = r.param("access_token", "").trim();
        if (token.isEmpty()) return Answer.plainError(400, "TOKEN_EMPTY", "Нет ключа доступа соцсети");
        Map<String, Object> account = account(s, name, token);
        Map<String, Object> user = s.userById(Json.l(account, "user"));
        if (user == null) return Answer.plain(Json.obj("data", Json.obj("id", 0, "code", Json.str(account, "code"))));
        return Answer.plain(Json.obj("data", plainUser(s, user, s.startSession(user), r.base)));
    }

    /**
     * VK's redirect_uri, called with VK's code, which stands for the VK account: an account not yet
     * linked redirects to garnetix://auth?code=(its code for social/activation); a linked one starts
     * a session, kept in the cookie SessionHost.COOKIE, and redirects to garnetix://auth#token=(it).
     */
    private static Answer vk(Request r, State s) {
        String code = r.param("code", "").trim();
        if (code.isEmpty()) return Answer.plainError(400, "CODE_EMPTY", "Нет кода VK");
        // The stub never exchanges this code with VK and keeps it as the account's token. VK
        // issues a new code on each sign-in and accepts it only once, so a real VK code would find
        // no earlier account here and open a new, unlinked one each time.
        Map<String, Object> account = account(s, "vk", code);
        Map<String, Object> user = s.userById(Json.l(account, "user"));
        if (user == null) return Answer.redirect("garnetix://auth?code=" + Json.str(account, "code"));
        String token = s.startSession(user);
        Answer answer = Answer.redirect("garnetix://auth#token=" + token);
        answer.headers.put("Set-Cookie", SessionHost.COOKIE + "=" + token + "; Path=/");
        return answer;
    }

    /** The account of token at the social network name; an unknown token becomes a new one with a code. */
    private static Map<String, Object> account(State s, String name, String token) {
        Map<String, Object> account = null;
        for (Map<String, Object> a : s.where("socialAccounts", "social", name)) {
            if (token.equals(Json.str(a, "token"))) account = a;
        }
        if (account == null) {
            account = s.insert("socialAccounts", Json.obj("social", name, "token", token, "code", hex(12), "user", 0,
                    "created", LocalDateTime.now().format(State.DATETIME)));
        }
        return account;
    }

    /**
     * Links the social account of code to the phone number (the user of that number, or a new
     * one) once key is the SMS key sent for social-link; data = the user.
     */
    private static Answer socialActivation(Request r, State s) {
        String number = State.digits(r.param("number"));
        List<Map<String, Object>> accounts = s.where("socialAccounts", "code", r.param("code", ""));
        if (accounts.isEmpty()) return Answer.plainError(400, "SOCIAL_CODE_INVALID", "Вход через соцсеть не начат, повторите");
        Map<String, Object> key = validKey(s, number, SOCIAL_LINK, r.param("key"));
        if (key == null) return Answer.plainError(400, "KEY_INVALID", "Неверный код из СМС");
        Map<String, Object> account = accounts.get(0);
        Map<String, Object> user = s.userByPhone(number);
        if (user == null) {
            user = s.addUser("Пользователь " + Json.str(account, "social"), number, null, null);
        }
        account.put("user", Json.i(user, "id"));
        key.put("used", true);
        resetTries(s, number);
        return Answer.plain(Json.obj("data", plainUser(s, user, s.startSession(user), r.base)));
    }

    /** data.list[]{code, length_max, length_used, country{iso, value}} from the table countries. */
    private static Answer mobileCodes(Request r, State s) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> c : s.table("countries")) {
            String code = State.digits(Json.str(c, "code"));
            if (code.isEmpty()) continue;
            int local = Math.max(0, Json.i(c, "limit") - code.length());
            list.add(Json.obj("code", Integer.parseInt(code), "length_max", local, "length_used", local,
                    "country", Json.obj("iso", Json.str(c, "flag"), "value", Json.str(c, "value"))));
        }
        return Answer.plain(Json.obj("data", Json.obj("list", list)));
    }

    // ---- SMS keys and tries ----

    /** Makes and "sends" a key: printed to the log and kept in smsKeys (number, type, key, sent, used). */
    private static Map<String, Object> sendKey(State s, String number, String type) {
        String key = digits(s.setting("smsKeyLength", 4));
        s.insert("smsKeys", Json.obj("number", number, "type", type, "key", key,
                "sent", LocalDateTime.now().format(State.DATETIME), "used", false));
        Map<String, Object> tries = tries(s, number);
        tries.put("sent", Json.i(tries, "sent") + 1);
        System.out.println("[standin] SMS to +" + number + ": код " + key + " (" + type + ")");
        return Json.obj("number", number, "type", type, "sent", 1);
    }

    /** The last key sent to number (for type, when given) if it is key and not yet used. */
    private static Map<String, Object> validKey(State s, String number, String type, String key) {
        Map<String, Object> last = null;
        for (Map<String, Object> k : s.where("smsKeys", "number", number)) {
            if (type == null || type.isEmpty() || type.equals(Json.str(k, "type"))) last = k;
        }
        if (last == null || Json.b(last, "used") || key == null) return null;
        return key.trim().equals(Json.str(last, "key")) ? last : null;
    }

    /** The row of table phoneTries for number: sent = keys sent since the last captcha or sign-in. */
    private static Map<String, Object> tries(State s, String number) {
        List<Map<String, Object>> rows = s.where("phoneTries", "number", number);
        if (!rows.isEmpty()) return rows.get(0);
        Map<String, Object> row = Json.obj("number", number, "sent", 0);
        s.table("phoneTries").add(row);
        return row;
    }

    private static int sentCount(State s, String number) {
        return Json.i(tries(s, number), "sent");
    }

    private static void resetTries(State s, String number) {
        tries(s, number).put("sent", 0);
    }

    // ---- helpers ----

    /** Errors: Retrofit calls get a non-2xx {"error":{code,message}}, MultiPartQuery the login format. */
    private static Answer error(boolean plain, int status, String code, String message) {
        return plain ? Answer.plainError(status, code, message) : Answer.loginError(code, message);
    }

    @SuppressWarnings("unchecked")
    private static List<String> socials(State s) {
        Object v = s.settings().get("loginSocial");
        List<String> out = new ArrayList<>();
        if (v instanceof List) {
            for (Object o : (List<Object>) v) if (o != null) out.add(o.toString());
            return out;
        }
        return List.of("vk", "google", "facebook");
    }

    /** The user object of UserResponse: as the login answers, with email as {value, confirmed} or null. */
    private static Map<String, Object> plainUser(State s, Map<String, Object> user, String token, String base) {
        Map<String, Object> out = new LinkedHashMap<>(s.userJson(user, token, base));
        String email = Json.str(user, "email");
        out.put("email", email == null ? null : Json.obj("value", email,
                "confirmed", user.containsKey("emailConfirmed") && !Json.b(user, "emailConfirmed") ? 0 : 1));
        return out;
    }

    private static String digits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.max(1, length); i++) sb.append((char) ('0' + RANDOM.nextInt(10)));
        return sb.toString();
    }

    private static String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format(Locale.ROOT, "%02x", RANDOM.nextInt(256)));
        return sb.toString();
    }

    /** 5x7 dot glyphs of the digits 0-9, one string of 7 rows of 5 columns each. */
    private static final String[] GLYPHS = {
            "01110100011001110101110011000101110", "00100011000010000100001000010001110",
            "01110100010000100010001000100011111", "11111000100010000010000011000101110",
            "00010001100101010010111110001000010", "11111100001111000001000011000101110",
            "00110010001000011110100011000101110", "11111000010001000100010000100001000",
            "01110100011000101110100011000101110", "01110100011000101111000010001001100"};

    /** The text (digits) drawn dark on a light field with a little jitter, as a PNG. */
    private static byte[] drawDigits(String text, int seed) throws IOException {
        int scale = 5, pad = 10, gap = 2 * scale;
        int w = pad * 2 + text.length() * (5 * scale + gap), h = pad * 2 + 7 * scale;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.util.Random noise = new java.util.Random(seed);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, noise.nextInt(8) == 0 ? 0xc8c8d2 : 0xf0f0f5);
        }
        for (int i = 0; i < text.length(); i++) {
            int d = text.charAt(i) - '0';
            if (d < 0 || d > 9) continue;
            int ox = pad + i * (5 * scale + gap), oy = pad + noise.nextInt(5) - 2;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if (GLYPHS[d].charAt(row * 5 + col) != '1') continue;
                    for (int y = 0; y < scale; y++) {
                        for (int x = 0; x < scale; x++) {
                            int px = ox + col * scale + x, py = oy + row * scale + y;
                            if (px >= 0 && px < w && py >= 0 && py < h) img.setRGB(px, py, 0x303048);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
