// Stand-in server: the chat service chat.service.example (a client's support dialogs with
// companies: dialog list, dialog, older messages, send, create with the first message, read marks,
// one message, its readers, remove, leave, notifications, typing marks) and the unread counters of
// the login host (login.service.example /api/dialogs/counters/). Everything comes from the state
// tables dialogs, messages, users, companies and files; typing marks are kept in the table typing.
package standin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChatHost {

    static final String HOST = "chat.service.example";
    static final int DIALOGS_PAGE = 20;
    static final int MESSAGES_PAGE = 30;

    private ChatHost() {
    }

    static void register(Routes r) {
        r.on(HOST, "/api/dialogs/list/", ChatHost::list);
        r.on(HOST, "/api/dialog/get/", ChatHost::get);
        r.on(HOST, "/api/dialog/messages/", ChatHost::messages);
        r.on(HOST, "/api/dialog/message/", ChatHost::send);
        r.on(HOST, "/api/dialog/create/", ChatHost::create);
        r.on(HOST, "/api/dialog/read/", ChatHost::read);
        r.on(HOST, "/api/message/get/", ChatHost::message);
        r.on(HOST, "/api/message/readers/", ChatHost::readers);
        r.on(HOST, "/api/message/remove/", ChatHost::remove);
        r.on(HOST, "/api/dialog/exit/", ChatHost::exit);
        r.on(HOST, "/api/dialog/notify/", ChatHost::notify);
        r.on(HOST, "/api/dialog/writing/", ChatHost::writing);
        r.on(SessionHost.LOGIN, "/api/dialogs/counters/", ChatHost::counters);
    }

    // ---- dialogs ----

    /**
     * The user's dialogs: favourites (first page only) and the others, newest first, paged by
     * time (seconds of the oldest dialog already loaded; 0 = first page); fresh=1 only unread.
     */
    private static Answer list(Request r, State s) {
        Map<String, Object> u = requireUser(r, s);
        int uid = Json.i(u, "id");
        long time = r.intParam("time", 0);
        boolean fresh = "1".equals(r.param("fresh"));
        boolean withMsg = "1".equals(r.param("msg"));
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> d : s.table("dialogs")) {
            if (!Json.ints(d, "users").contains(uid)) continue;
            if (fresh && unread(s, d, uid) == 0) continue;
            mine.add(d);
        }
        mine.sort(Comparator.comparingLong((Map<String, Object> d) -> updated(s, d)).reversed());
        List<Object> favorites = new ArrayList<>();
        List<Object> others = new ArrayList<>();
        boolean more = false;
        for (Map<String, Object> d : mine) {
            if (Json.ints(d, "favorite").contains(uid)) {
                if (time == 0) favorites.add(dialogJson(r, s, d, uid, withMsg));
                continue;
            }
            if (time > 0 && updated(s, d) >= time) continue;
            if (others.size() == DIALOGS_PAGE) {
                more = true;
                break;
            }
            others.add(dialogJson(r, s, d, uid, withMsg));
        }
        return Answer.beauty(Json.obj("list", others, "favorites", favorites, "more", more));
    }

    // ---- dialog ----

    /**
     * A dialog by id, or by company: the user's dialog of that concept (support) with the company.
     * data is a JSON string {dialog, messages{list,more}, users{list{id:user}}}; an unknown dialog
     * answers DIALOG_NOT_FOUND (777).
     */
    private static Answer get(Request r, State s) {
        Map<String, Object> d;
        int uid;
        int dialogId = r.intParam("dialog", 0);
        if (dialogId > 0) {
            d = s.find("dialogs", dialogId);
            if (d == null) throw notFound();
            uid = Json.i(actor(r, s, d), "id");
            if (!Json.ints(d, "users").contains(uid)) throw notFound();
        } else {
            uid = Json.i(requireUser(r, s), "id");
            d = supportDialog(s, r.intParam("company", 0), r.param("concept", "support"), uid, r.intParam("user", 0));
            if (d == null) throw notFound();
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("dialog", dialogJson(r, s, d, uid, "1".equals(r.param("msg"))));
        if ("1".equals(r.param("messages"))) {
            List<Map<String, Object>> all = dialogMessages(s, Json.i(d, "id"), 0);
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Math.min(MESSAGES_PAGE, all.size()); i++) list.add(messageJson(s, all.get(i), uid));
            data.put("messages", Json.obj("list", list, "more", all.size() > MESSAGES_PAGE));
        }
        if ("1".equals(r.param("users"))) data.put("users", usersJson(r, s, d));
        return Answer.beauty(Json.write(data));
    }

    // ---- older messages ----

    /** Messages of the dialog before the message last, newest first; data.total = how many there are before it. */
    private static Answer messages(Request r, State s) {
        Map<String, Object> d = requireDialog(s, r.intParam("dialog", 0));
        int uid = Json.i(actor(r, s, d), "id");
        List<Map<String, Object>> before = dialogMessages(s, Json.i(d, "id"), r.intParam("last", 0));
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < Math.min(MESSAGES_PAGE, before.size()); i++) list.add(messageJson(s, before.get(i), uid));
        return Answer.json(200, Json.obj("error", Json.obj("code", 0, "message", ""),
                "data", Json.obj("total", before.size()), "list", list));
    }

    // ---- send ----

    /** A new message of the user in the dialog: text and files[] (ids of uploads); data the message. */
    private static Answer send(Request r, State s) {
        Map<String, Object> u = requireUser(r, s);
        int uid = Json.i(u, "id");
        Map<String, Object> d = requireDialog(s, r.intParam("dialog", 0));
        if (!Json.ints(d, "users").contains(uid)) throw notFound();
        Map<String, Object> m = s.insert("messages", newMessage(r, s, d, uid));
        return Answer.beauty(messageJson(s, m, uid));
    }

    // ---- create ----

    /**
     * A dialog of the user with company (concept support; users[id] adds members) with the first
     * message; a support dialog the user already has with the company gets the message instead.
     * data is a JSON string {msg, dialog, users{list}}.
     */
    private static Answer create(Request r, State s) {
        Map<String, Object> u = requireUser(r, s);
        int uid = Json.i(u, "id");
        int companyId = r.intParam("company", 0);
        Map<String, Object> company = s.find("companies", companyId);
        if (company == null) return Answer.beautyError(1, "Компания не найдена");
        String concept = r.param("concept", "support");
        Map<String, Object> d = supportDialog(s, companyId, concept, uid, 0);
        boolean created = d == null;
        if (created) {
            List<Object> members = Json.arr(uid);
            for (Map<String, Object> staff : s.where("users", "company", companyId)) {
                if ("staff".equals(Json.str(staff, "kind")) && !members.contains(Json.i(staff, "id"))) {
                    members.add(Json.i(staff, "id"));
                }
            }
            for (Request.Param p : r.arrayParams("users")) {
                try {
                    int id = Integer.parseInt(p.keys().get(0));
                    if (s.userById(id) != null && !members.contains(id)) members.add(id);
                } catch (RuntimeException ignored) {
                    // not a user id
                }
            }
            d = Json.obj("id", s.nextId("dialogs"), "company", companyId, "concept", concept, "users", members,
                    "created", LocalDateTime.now().format(State.DATETIME), "favorite", Json.arr(), "notifyOff", Json.arr());
        }
        Map<String, Object> m = newMessage(r, s, d, uid);
        if (created) s.insert("dialogs", d);
        s.insert("messages", m);
        Map<String, Object> data = Json.obj("msg", messageJson(s, m, uid), "dialog", dialogJson(r, s, d, uid, true),
                "users", usersJson(r, s, d));
        return Answer.beauty(Json.write(data));
    }

    // ---- read marks ----

    /** Marks the messages msg[] of the dialog as read by the user. */
    private static Answer read(Request r, State s) {
        Map<String, Object> d = requireDialog(s, r.intParam("dialog", 0));
        int uid = Json.i(actor(r, s, d), "id");
        int did = Json.i(d, "id");
        List<Object> done = new ArrayList<>();
        String now = LocalDateTime.now().format(State.DATETIME);
        for (int id : r.intParams("msg[]")) {
            Map<String, Object> m = s.find("messages", id);
            if (m == null || Json.i(m, "dialog") != did || Json.i(m, "user") == uid) continue;
            List<Object> readBy = Json.listOf(m, "readBy");
            if (Json.ints(m, "readBy").contains(uid)) continue;
            readBy.add(uid);
            Map<String, Object> readAt = Json.map(m, "readAt");
            if (readAt == null) {
                readAt = new LinkedHashMap<>();
                m.put("readAt", readAt);
            }
            readAt.put(String.valueOf(uid), now);
            done.add(id);
        }
        return Answer.beauty(Json.obj("dialog", did, "read", done));
    }

    // ---- one message ----

    /** One message; data is a JSON string of it. */
    private static Answer message(Request r, State s) {
        Map<String, Object> m = requireMessage(s, r.intParam("id", 0));
        Map<String, Object> d = requireDialog(s, Json.i(m, "dialog"));
        int uid = Json.i(actor(r, s, d), "id");
        return Answer.beauty(Json.write(messageJson(s, m, uid)));
    }

    // ---- readers ----

    /** Who read the message and when: data.list[]{user{id,icon,name},date}. */
    private static Answer readers(Request r, State s) {
        Map<String, Object> m = requireMessage(s, r.intParam("id", 0));
        int author = Json.i(m, "user");
        Map<String, Object> readAt = Json.map(m, "readAt");
        List<Object> list = new ArrayList<>();
        for (int id : Json.ints(m, "readBy")) {
            if (id == author) continue;
            Map<String, Object> reader = s.userById(id);
            if (reader == null) continue;
            String when = readAt == null ? null : Json.str(readAt, String.valueOf(id));
            list.add(Json.obj(
                    "user", Json.obj("id", id, "icon", s.iconLink(reader, r.base), "name", Json.str(reader, "name")),
                    "date", seconds(when == null ? Json.str(m, "date") : when)));
        }
        return Answer.beauty(Json.obj("list", list));
    }

    // ---- remove ----

    /** Marks the user's own message removed. */
    private static Answer remove(Request r, State s) {
        Map<String, Object> m = requireMessage(s, r.intParam("id", 0));
        Map<String, Object> d = requireDialog(s, Json.i(m, "dialog"));
        int uid = Json.i(actor(r, s, d), "id");
        if (Json.i(m, "user") != uid) return Answer.beautyError(1, "Можно удалить только своё сообщение");
        m.put("status", "removed");
        return Answer.beauty(Json.obj("id", Json.i(m, "id"), "dialog", Json.i(d, "id")));
    }

    // ---- exit ----

    /** The user leaves the dialog (by id, or the support dialog with company). */
    private static Answer exit(Request r, State s) {
        Map<String, Object> u = requireUser(r, s);
        int uid = Json.i(u, "id");
        Map<String, Object> d = s.find("dialogs", r.intParam("dialog", 0));
        if (d == null) d = supportDialog(s, r.intParam("company", 0), "support", uid, 0);
        if (d == null || !Json.ints(d, "users").contains(uid)) throw notFound();
        for (String key : new String[]{"users", "favorite", "notifyOff"}) {
            Json.listOf(d, key).removeIf(o -> o instanceof Number && ((Number) o).intValue() == uid);
        }
        return Answer.beauty(Json.obj("dialog", Json.i(d, "id"), "exit", 1));
    }

    // ---- notifications ----

    /** Turns the user's notifications of the dialog off or back on; data.is_notify the new state. */
    private static Answer notify(Request r, State s) {
        Map<String, Object> d = requireDialog(s, r.intParam("dialog", 0));
        int uid = Json.i(actor(r, s, d), "id");
        List<Object> off = Json.listOf(d, "notifyOff");
        boolean wasOff = Json.ints(d, "notifyOff").contains(uid);
        if (wasOff) {
            off.removeIf(o -> o instanceof Number && ((Number) o).intValue() == uid);
        } else {
            off.add(uid);
        }
        return Answer.beauty(Json.obj("dialog", Json.i(d, "id"), "is_notify", wasOff));
    }

    // ---- typing ----

    /** Keeps the user's typing mark in the dialog (table typing: dialog, user, date). */
    private static Answer writing(Request r, State s) {
        Map<String, Object> d = requireDialog(s, r.intParam("dialog", 0));
        int uid = Json.i(actor(r, s, d), "id");
        int did = Json.i(d, "id");
        s.table("typing").removeIf(t -> Json.i(t, "dialog") == did && Json.i(t, "user") == uid);
        s.insert("typing", Json.obj("dialog", did, "user", uid, "date", LocalDateTime.now().format(State.DATETIME)));
        return Answer.beauty(Json.obj("dialog", did, "user", uid));
    }

    // ---- counters (login host, login format) ----

    /** Unread messages per dialog of the user: top-level counters{dialogId: n}. */
    private static Answer counters(Request r, State s) {
        Map<String, Object> u = s.userByToken(r.token());
        if (u == null) return Answer.loginError(666, "Сессия истекла, войдите снова");
        int uid = Json.i(u, "id");
        Map<String, Object> counters = new LinkedHashMap<>();
        int dialogs = 0;
        for (Map<String, Object> d : s.table("dialogs")) {
            if (!Json.ints(d, "users").contains(uid)) continue;
            int n = unread(s, d, uid);
            counters.put(String.valueOf(Json.i(d, "id")), n);
            if (n > 0) dialogs++;
        }
        return Answer.json(200, Json.obj("error", Json.obj("code", 0), "data", Json.obj("dialogs", dialogs),
                "counters", counters));
    }

    // ---- JSON shapes (model/Dialog, model/Message, model/User) ----

    static Map<String, Object> dialogJson(Request r, State s, Map<String, Object> d, int uid, boolean withMsg) {
        Map<String, Object> company = s.find("companies", Json.l(d, "company"));
        List<Integer> members = Json.ints(d, "users");
        String name;
        String icon;
        if (company != null) {
            name = Json.str(company, "name");
            icon = Views.image(r.base, Json.str(company, "image"));
        } else {
            List<String> names = new ArrayList<>();
            for (int id : members) {
                Map<String, Object> other = s.userById(id);
                if (id != uid && other != null) names.add(Json.str(other, "name"));
            }
            name = String.join(", ", names);
            icon = null;
        }
        Map<String, Object> user = s.userById(uid);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", Json.i(d, "id"));
        out.put("date", updated(s, d));
        out.put("name", name);
        out.put("icon", icon);
        out.put("online", false);
        out.put("users_count", members.size());
        out.put("badge", unread(s, d, uid));
        Map<String, Object> last = lastMessage(s, Json.i(d, "id"));
        if (withMsg && last != null) out.put("msg", messageJson(s, last, uid));
        out.put("concept", Json.str(d, "concept", "support"));
        out.put("role", user != null && "staff".equals(Json.str(user, "kind")) ? "admin" : "user");
        out.put("favorite", Json.ints(d, "favorite").contains(uid));
        out.put("notify", !Json.ints(d, "notifyOff").contains(uid));
        out.put("created", seconds(Json.str(d, "created")));
        if (company != null) out.put("company", Json.obj("id", Json.i(company, "id"), "name", Json.str(company, "name")));
        return out;
    }

    /**
     * A message as the viewer sees it: read = readers other than the author, seen = the viewer's
     * own or read by the viewer, joining[] = for each file the JSON text [type, "[server,id,path]"].
     */
    static Map<String, Object> messageJson(State s, Map<String, Object> m, int viewer) {
        int author = Json.i(m, "user");
        Map<String, Object> user = s.userById(author);
        boolean removed = "removed".equals(Json.str(m, "status"));
        int readers = 0;
        for (int id : Json.ints(m, "readBy")) if (id != author) readers++;
        List<Object> joining = new ArrayList<>();
        if (!removed) {
            for (int fileId : Json.ints(m, "files")) {
                Map<String, Object> file = s.find("files", fileId);
                if (file != null) joining.add(FileHost.fileRef(file));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", Json.i(m, "id"));
        out.put("user_id", author);
        out.put("user_name", user == null ? null : Json.str(user, "name"));
        out.put("read", readers);
        out.put("status", Json.str(m, "status", "active"));
        out.put("text", removed ? "" : Json.str(m, "text", ""));
        out.put("joining", joining);
        out.put("emoji", false);
        out.put("out", author == viewer);
        out.put("seen", author == viewer || Json.ints(m, "readBy").contains(viewer));
        out.put("date", seconds(Json.str(m, "date")));
        return out;
    }

    /** users{list{id: {id,name,icon,online}}}: the members keyed by id. */
    private static Map<String, Object> usersJson(Request r, State s, Map<String, Object> d) {
        Map<String, Object> list = new LinkedHashMap<>();
        for (int id : Json.ints(d, "users")) {
            Map<String, Object> u = s.userById(id);
            if (u == null) continue;
            list.put(String.valueOf(id), Json.obj("id", id, "name", Json.str(u, "name"),
                    "icon", s.iconLink(u, r.base), "online", false));
        }
        return Json.obj("list", list);
    }

    // ---- state helpers ----

    /** The user's dialog of concept with company (and with member other when nonzero), or null. */
    private static Map<String, Object> supportDialog(State s, int company, String concept, int uid, int other) {
        for (Map<String, Object> d : s.table("dialogs")) {
            if (Json.i(d, "company") != company || !concept.equals(Json.str(d, "concept", "support"))) continue;
            List<Integer> members = Json.ints(d, "users");
            if (members.contains(uid) && (other == 0 || members.contains(other))) return d;
        }
        return null;
    }

    /** Messages of the dialog (before message id before when > 0), newest first. */
    private static List<Map<String, Object>> dialogMessages(State s, int dialog, int before) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : s.where("messages", "dialog", dialog)) {
            if (before <= 0 || Json.i(m, "id") < before) out.add(m);
        }
        out.sort(Comparator.comparingLong((Map<String, Object> m) -> seconds(Json.str(m, "date")))
                .thenComparingInt(m -> Json.i(m, "id")).reversed());
        return out;
    }

    private static Map<String, Object> lastMessage(State s, int dialog) {
        List<Map<String, Object>> all = dialogMessages(s, dialog, 0);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Seconds of the dialog's last message, or of its creation. */
    private static long updated(State s, Map<String, Object> d) {
        Map<String, Object> last = lastMessage(s, Json.i(d, "id"));
        return last != null ? seconds(Json.str(last, "date")) : seconds(Json.str(d, "created"));
    }

    /** Messages of others in the dialog that the user has not read. */
    static int unread(State s, Map<String, Object> d, int uid) {
        int n = 0;
        for (Map<String, Object> m : s.where("messages", "dialog", Json.i(d, "id"))) {
            if (Json.i(m, "user") == uid || "removed".equals(Json.str(m, "status"))) continue;
            if (!Json.ints(m, "readBy").contains(uid)) n++;
        }
        return n;
    }

    /** A message row from text and files[] (ids of uploaded files); an empty message is refused. */
    private static Map<String, Object> newMessage(Request r, State s, Map<String, Object> d, int uid) {
        String text = r.param("text", "").trim();
        List<Object> files = new ArrayList<>();
        for (int id : r.intParams("files[]")) {
            if (s.find("files", id) == null) throw Answer.fail(Answer.beautyError(1, "Файл не найден"));
            files.add(id);
        }
        if (text.isEmpty() && files.isEmpty()) throw Answer.fail(Answer.beautyError(1, "Пустое сообщение"));
        return Json.obj("id", s.nextId("messages"), "dialog", Json.i(d, "id"), "user", uid, "text", text,
                "date", LocalDateTime.now().format(State.DATETIME), "readBy", Json.arr(), "files", files);
    }

    private static Map<String, Object> requireUser(Request r, State s) {
        Map<String, Object> u = s.userByToken(r.token());
        if (u == null) throw Answer.fail(Answer.beautyError(666, "Сессия истекла, войдите снова"));
        return u;
    }

    /**
     * Who acts in dialog d: the user of the token when the request has one (a member of d);
     * several chat calls (older messages, message get/remove, notify) carry no token, and then it
     * is the dialog's client member.
     */
    private static Map<String, Object> actor(Request r, State s, Map<String, Object> d) {
        if (r.token() != null) {
            Map<String, Object> u = requireUser(r, s);
            if (!Json.ints(d, "users").contains(Json.i(u, "id"))) throw notFound();
            return u;
        }
        for (int id : Json.ints(d, "users")) {
            Map<String, Object> u = s.userById(id);
            if (u != null && "client".equals(Json.str(u, "kind"))) return u;
        }
        throw Answer.fail(Answer.beautyError(666, "Сессия истекла, войдите снова"));
    }

    private static Map<String, Object> requireDialog(State s, int id) {
        Map<String, Object> d = s.find("dialogs", id);
        if (d == null) throw notFound();
        return d;
    }

    private static Map<String, Object> requireMessage(State s, int id) {
        Map<String, Object> m = s.find("messages", id);
        if (m == null) throw Answer.fail(Answer.beautyError(1, "Сообщение не найдено"));
        return m;
    }

    /** error.code "DIALOG_NOT_FOUND", which the app maps to 777. */
    private static Answer.Fail notFound() {
        return Answer.fail(Answer.json(200, Json.obj("error", Json.obj("code", "DIALOG_NOT_FOUND",
                "message", "Диалог не найден"), "data", null)));
    }

    /** Unix seconds of a "yyyy-MM-dd HH:mm:ss" date of the state (local time zone); 0 for none. */
    static long seconds(String date) {
        LocalDateTime t = State.parseDateTime(date);
        return t == null ? 0 : t.atZone(ZoneId.systemDefault()).toEpochSecond();
    }
}
