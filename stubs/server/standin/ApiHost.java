// Stand-in server: the API host beauty.service.example/api (Garnetix.getApiUrl and the Retrofit
// BeautyService base): company services, reservations and their changes, campaigns, the city
// change, the user's bonuses, balance, personal discounts and operations; the billing pages of
// the prepayment link (payment is never confirmed); and api-service.example's company info.
package standin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static handlers, each taking the Request and the shared State and returning an
 * Answer; reserve, editReservation, share and changeCity change that State, while the others only
 * read it.
 */
final class ApiHost {

    /**
     * Also used to build the prepayment and failure links, so those links lead back to this host's
     * own routes under r.base.
     */
    static final String HOST = "beauty.service.example";
    static final String COMPANY_INFO_HOST = "api-service.example";

    private ApiHost() {
    }

    /**
     * Binds each path to its handler, and the handlers read the {id} segments with pathInt. The
     * two operations routes share one handler and differ only in the kind string, "bonus" or
     * "balance", which picks the operations rows that count.
     */
    static void register(Routes r) {
        r.on(HOST, "/api/company/services/{id}/", ApiHost::services);
        r.on(HOST, "/api/record/reservation/", ApiHost::reserve);
        r.on(HOST, "/api/record/edit/", ApiHost::editReservation);
        r.on(HOST, "/api/shares/list/", ApiHost::shares);
        r.on(HOST, "/api/shares/view/{id}", ApiHost::share);
        r.on(HOST, "/api/city/change/{id}", ApiHost::changeCity);
        r.on(HOST, "/api/acquiring/", ApiHost::paymentPage);
        r.on(HOST, "/api/acquiring/failure/", ApiHost::paymentFailure);
        // Retrofit BeautyService (plain JSON, token in the query)
        r.on(HOST, "/api/user/bonuses/", ApiHost::bonuses);
        r.on(HOST, "/api/user/bonus_operations/", (q, s) -> operations(q, s, "bonus"));
        r.on(HOST, "/api/user/balance/", ApiHost::balance);
        r.on(HOST, "/api/user/balance_operations/", (q, s) -> operations(q, s, "balance"));
        r.on(HOST, "/api/user/discount/", ApiHost::discounts);
        r.on(COMPANY_INFO_HOST, "/v1/company/info/", ApiHost::companyInfo);
    }

    // ---- company services ----

    /**
     * Answers data.currency and data.list{categoryId:{name, services[]}}; only the worker's services
     * with master, only the campaign's services (at its price) with share.
     */
    private static Answer services(Request r, State s) {
        Map<String, Object> c = BeautyHost.requireCompany(s, r.pathInt("id"));
        // Zero for either parameter means no filter. A master id that matches no worker leaves
        // worker null, and the check below then skips every service, so the list comes back empty
        // rather than unfiltered.
        int masterId = r.intParam("master", 0), shareId = r.intParam("share", 0);
        Map<String, Object> worker = masterId == 0 ? null : Views.worker(c, masterId);
        // The campaign is looked up by id alone here, with no check of its company or activity,
        // unlike the share(...) helper used by reserve.
        Map<String, Object> share = shareId == 0 ? null : s.find("shares", shareId);
        Map<String, Object> list = new LinkedHashMap<>();
        for (Map<String, Object> sv : Views.services(c)) {
            int sid = Json.i(sv, "id");
            if (masterId != 0 && (worker == null || !Views.provides(worker, sid))) continue;
            if (share != null && !Json.ints(share, "services").contains(sid)) continue;
            // Groups are keyed by the category id as text, and the LinkedHashMap keeps them in the
            // order in which each category's first service appears.
            String cat = String.valueOf(Json.i(sv, "category"));
            // computeIfAbsent creates a group with its name and an empty list only for the first
            // service of a category; later services of that category are added to the same list.
            @SuppressWarnings("unchecked")
            Map<String, Object> group = (Map<String, Object>) list.computeIfAbsent(cat,
                    k -> Json.obj("name", BeautyHost.categoryName(s, Json.i(sv, "category")), "services", new ArrayList<>()));
            Json.listOf(group, "services").add(Views.service(s, sv, worker, shareId));
        }
        return Answer.beauty(Json.obj("currency", Views.currency(s, c), "list", list));
    }

    // ---- reservations ----

    private static int share(State s, Map<String, Object> company, int shareId) {
        // Gives back the campaign id only when the campaign exists, belongs to this company and
        // Views.shareActive accepts it. Otherwise it gives 0, which the holds then carry as no
        // campaign: share 7 of another company gives 0.
        Map<String, Object> sh = shareId == 0 ? null : s.find("shares", shareId);
        if (sh == null || Json.i(sh, "company") != Json.i(company, "id") || !Views.shareActive(sh)) return 0;
        return shareId;
    }

    /** The prepayment link for held records of a company that asks for prepayment, else "". */
    private static String acquiring(Request r, Map<String, Object> company, List<Integer> ids) {
        // Gives "" when the company has no prepayment flag or there are no ids. For ids [12, 15]
        // it gives base + "/beauty.service.example/api/acquiring/?records=12,15".
        if (!Json.b(company, "prepayment") || ids.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        // A comma goes in only once sb already has text, so the list never starts with one.
        for (int id : ids) sb.append(sb.length() == 0 ? "" : ",").append(id);
        return r.base + "/" + HOST + "/api/acquiring/?records=" + sb;
    }

    /**
     * Holds the time for the entries of masters[i][w][s] from date ("<date> <time>"), or for
     * one entry from dates[][w]; data.record[] the held record ids (in entry order), data.acquiring.
     * 606 when the time is no longer free.
     */
    private static Answer reserve(Request r, State s) {
        Booking.purge(s);
        Map<String, Object> user = BeautyHost.requireUser(r, s);
        Map<String, Object> c = BeautyHost.requireCompany(s, r.intParam("company", 0));
        int shareId = share(s, c, r.intParam("share", 0));
        List<Booking.Part> parts = Booking.partsFromMasters(r);
        String when = r.param("date");
        // Without a date parameter, the first value of the dates array is used; the loop breaks
        // after one, so any further dates are ignored.
        if (when == null) {
            for (Request.Param p : r.arrayParams("dates")) {
                when = p.value;
                break;
            }
        }
        LocalDateTime start = State.parseDateTime(when);
        // No parts or no parsable time gives error code 1 before anything is planned or held.
        if (parts.isEmpty() || start == null) return Answer.beautyError(1, "Не выбраны услуги или время");
        // A null ignore set means every existing record counts as taken, unlike editReservation. A
        // null plan means the time is not free.
        List<Booking.Slot> plan = Booking.plan(s, c, parts, start, null, Json.i(user, "id"));
        if (plan == null) return Answer.beautyError(606, "Выбранное время уже занято. Обновите расписание");
        List<Integer> ids = new ArrayList<>();
        // Each slot of the plan becomes one hold. The ids keep plan order, and data.record returns
        // them in that order.
        for (Booking.Slot slot : plan) ids.add(Json.i(Booking.hold(s, c, slot, Json.i(user, "id"), shareId), "id"));
        // time_left is in seconds: the reservationMinutes setting, 20 by default, times 60 gives
        // 1200.
        return Answer.beauty(Json.obj("record", ids, "acquiring", acquiring(r, c, ids),
                "time_left", s.setting("reservationMinutes", 20) * 60));
    }

    /**
     * Moves the user's held records id[] to time ("<date> <time>"), with master as the new
     * worker of a single record; 333 when a hold ran out, 606 when the time is not free.
     */
    private static Answer editReservation(Request r, State s) {
        Booking.purge(s);
        Map<String, Object> user = BeautyHost.requireUser(r, s);
        int uid = Json.i(user, "id");
        List<Integer> ids = r.intParams("id[]");
        LocalDateTime start = State.parseDateTime(r.param("time"));
        if (ids.isEmpty() || start == null) return Answer.beautyError(1, "Не выбрано время");
        List<Map<String, Object>> held = new ArrayList<>();
        // Every id must be a record of this user still in HELD status. The first id that fails
        // ends the call with 333 before any record is changed.
        for (int id : ids) {
            Map<String, Object> rec = s.find("records", id);
            if (rec == null || Json.i(rec, "user") != uid || Json.i(rec, "status") != Booking.HELD) {
                return Answer.beautyError(333, "Время бронирования истекло, выберите время заново");
            }
            held.add(rec);
        }
        // The company is taken from the first record only.
        Map<String, Object> c = BeautyHost.requireCompany(s, Json.i(held.get(0), "company"));
        int master = r.intParam("master", 0);
        List<Booking.Part> parts = new ArrayList<>();
        for (Map<String, Object> rec : held) {
            // master replaces the worker only when exactly one record is moved. With two or more
            // records master is ignored and each record keeps its worker.
            int worker = held.size() == 1 && master != 0 ? master : Json.i(rec, "worker");
            parts.add(new Booking.Part(worker, Json.ints(rec, "services")));
        }
        // The records being moved are passed as the ignore set, so their current times do not
        // count as taken when the new time is planned.
        Set<Integer> ignore = new HashSet<>(ids);
        List<Booking.Slot> plan = Booking.plan(s, c, parts, start, ignore, uid);
        // Records are only written after a successful plan, so a 606 leaves them all as they were.
        if (plan == null) return Answer.beautyError(606, "Выбранное время уже занято. Обновите расписание");
        // The new expiry is computed once, as now plus reservationMinutes, and every moved record
        // gets the same one.
        String until = LocalDateTime.now().plusMinutes(s.setting("reservationMinutes", 20)).format(State.DATETIME);
        // plan.get(i) is paired with held.get(i), which relies on the plan giving one slot per
        // part, in the order of parts.
        for (int i = 0; i < held.size(); i++) {
            Map<String, Object> rec = held.get(i);
            Booking.Slot slot = plan.get(i);
            rec.put("worker", Json.i(slot.worker, "id"));
            rec.put("time", slot.start.format(State.DATETIME));
            rec.put("duration", slot.minutes);
            rec.put("heldUntil", until);
        }
        return Answer.beauty(Json.obj("record", ids, "acquiring", acquiring(r, c, ids),
                "time_left", s.setting("reservationMinutes", 20) * 60));
    }

    // ---- billing (prepayment): payment is never confirmed ----

    private static Answer paymentPage(Request r, State s) {
        Booking.purge(s);
        long sum = 0;
        String currency = "";
        StringBuilder lines = new StringBuilder();
        // records is split on commas. An entry that is not an integer, a record that is not found,
        // or a record whose company is gone is skipped: "3,x,9" lists only records 3 and 9.
        for (String part : r.param("records", "").split(",")) {
            Map<String, Object> rec;
            try {
                rec = s.find("records", Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                continue;
            }
            if (rec == null) continue;
            Map<String, Object> c = s.find("companies", Json.l(rec, "company"));
            if (c == null) continue;
            // Overwritten for each record, so the total shows the currency of the last record
            // read.
            currency = Json.str(Views.currency(s, c), "abbr");
            Map<String, Object> w = Views.worker(c, Json.l(rec, "worker"));
            for (int sid : Json.ints(rec, "services")) {
                Map<String, Object> sv = Views.service(c, sid);
                if (sv == null) continue;
                // Each price goes through Views.service with the record's worker and campaign, as
                // in the services list, and is added to sum.
                Map<String, Object> one = Views.service(s, sv, w, Json.i(rec, "share"));
                sum += Json.l(one, "price");
                lines.append("<li>").append(esc(Json.str(sv, "name"))).append(" — ").append(Json.l(one, "price"))
                        .append(' ').append(esc(currency)).append("</li>");
            }
        }
        // The failure link repeats the records parameter, HTML-escaped because it goes inside an
        // attribute.
        String back = r.base + "/" + HOST + "/api/acquiring/failure/?records=" + esc(r.param("records", ""));
        return Answer.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Предоплата</title></head><body>"
                + "<h2>Предоплата записи</h2><ul>" + lines + "</ul><p>К оплате: " + sum + " " + esc(currency) + "</p>"
                + "<p>Платёжный шлюз недоступен: оплата не может быть подтверждена.</p>"
                + "<p><a href=\"" + back + "\">Вернуться в приложение</a></p></body></html>");
    }

    /**
     * Ignores the request and the state and always answers the same page.
     */
    private static Answer paymentFailure(Request r, State s) {
        return Answer.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Оплата не выполнена</title></head>"
                + "<body><p>Оплата не выполнена.</p></body></html>");
    }

    private static String esc(String v) {
        // "&" is replaced first so the entities added by later replacements are not escaped again.
        // "<b>" becomes "&lt;b&gt;", and null becomes "".
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- campaigns and city ----

    /** Answers data.list[] the running campaigns of a company, or of a city's companies; paged. */
    private static Answer shares(Request r, State s) {
        Map<String, Object> user = BeautyHost.user(r, s);
        int company = r.intParam("company", 0), city = r.intParam("city", 0);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> sh : s.table("shares")) {
            if (!Views.shareActive(sh)) continue;
            Map<String, Object> c = s.find("companies", Json.l(sh, "company"));
            if (c == null) continue;
            // A company filter takes precedence: when company is set, city is not checked.
            if (company != 0 && Json.i(c, "id") != company) continue;
            if (company == 0 && city != 0 && Json.i(c, "city") != city) continue;
            list.add(sh);
        }
        // Compared as strings, with a missing timeStop read as "", so such campaigns come first.
        list.sort(Comparator.comparing((Map<String, Object> sh) -> Json.str(sh, "timeStop", "")));
        List<Object> out = new ArrayList<>();
        // Paging defaults to offset 0 and limit 10. total counts every matching campaign before
        // paging.
        for (Map<String, Object> sh : BeautyHost.page(list, r.intParam("offset", 0), r.intParam("limit", 10))) {
            out.add(Views.share(r, s, sh, user));
        }
        return Answer.beauty(Json.obj("list", out, "total", list.size()));
    }

    /** Answers data the campaign (its views counted), gallery[] image links, description. */
    private static Answer share(Request r, State s) {
        Map<String, Object> sh = s.find("shares", r.pathInt("id"));
        if (sh == null) return Answer.beautyError(1, "Акция не найдена");
        // The counter goes up before the view is built, so the answer already includes this
        // request's view.
        sh.put("view", Json.i(sh, "view") + 1);
        Map<String, Object> out = Views.share(r, s, sh, BeautyHost.user(r, s));
        List<Object> gallery = new ArrayList<>();
        // Each gallery file name becomes a link under r.base.
        for (Object name : Json.list(sh, "gallery")) gallery.add(Views.image(r.base, String.valueOf(name)));
        out.put("gallery", gallery);
        out.put("description", Json.str(sh, "description", ""));
        return Answer.beauty(out);
    }

    /** Remembers the signed-in user's city. */
    private static Answer changeCity(Request r, State s) {
        Map<String, Object> city = s.find("cities", r.pathInt("id"));
        // Id 0 is accepted with no city and stores 0 as the user's city. Any other unknown id
        // gives error 1.
        if (city == null && r.pathInt("id") != 0) return Answer.beautyError(1, "Город не найден");
        Map<String, Object> user = BeautyHost.user(r, s);
        // Without a signed-in user nothing is stored, but the answer still reports success.
        if (user != null) user.put("city", r.pathInt("id"));
        return Answer.beauty(Json.obj("id", r.pathInt("id"), "city", city == null ? null : Json.str(city, "city")));
    }

    // ---- Retrofit: bonuses, balance, discounts ----

    private static Map<String, Object> retrofitUser(Request r, State s) {
        Map<String, Object> u = s.userByToken(r.token());
        // Retrofit routes report a missing or unknown token by throwing Fail, which carries an
        // HTTP 401 plain error, instead of returning an answer.
        if (u == null) throw Answer.fail(Answer.plainError(401, 401, "Требуется авторизация"));
        return u;
    }

    /** Companies where the user has operations of kind, in id order. */
    private static List<Map<String, Object>> companiesWith(State s, int uid, String kind) {
        // The set keeps each company once, however many operations the user has there.
        Set<Integer> ids = new HashSet<>();
        for (Map<String, Object> op : s.where("operations", "user", uid)) {
            if (kind.equals(Json.str(op, "kind"))) ids.add(Json.i(op, "company"));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        // Output follows the order of the companies table.
        for (Map<String, Object> c : s.table("companies")) if (ids.contains(Json.i(c, "id"))) out.add(c);
        return out;
    }

    /** GET user/bonuses/: data.bonuses[]{id, name, image, bonus{balance,cashback}, currency{iso}, background{color}}. */
    private static Answer bonuses(Request r, State s) {
        Map<String, Object> user = retrofitUser(r, s);
        int uid = Json.i(user, "id");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : companiesWith(s, uid, "bonus")) {
            Map<String, Object> program = Json.map(c, "bonus");
            // The company id is sent as a string. The balance comes from Views.operationsBalance
            // for this user, company and kind "bonus"; cashback and color come from the company's
            // bonus map.
            out.add(Json.obj("id", String.valueOf(Json.i(c, "id")), "name", Json.str(c, "name"),
                    "image", Views.image(r.base, Json.str(c, "image")),
                    "bonus", Json.obj("balance", Views.operationsBalance(s, uid, Json.i(c, "id"), "bonus"),
                            "cashback", Json.i(program, "cashback")),
                    "currency", Views.currency(s, c),
                    "background", Json.obj("color", Json.str(program, "color", ""))));
        }
        return Answer.plain(Json.obj("data", Json.obj("bonuses", out)));
    }

    /** GET user/balance/: data.bonuses[]{id, name, image, balance, currency{iso}}. */
    private static Answer balance(Request r, State s) {
        Map<String, Object> user = retrofitUser(r, s);
        int uid = Json.i(user, "id");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : companiesWith(s, uid, "balance")) {
            // Same as bonuses without cashback or color, with the operations balance of kind
            // "balance". The list is still under the key "bonuses".
            out.add(Json.obj("id", String.valueOf(Json.i(c, "id")), "name", Json.str(c, "name"),
                    "image", Views.image(r.base, Json.str(c, "image")),
                    "balance", Views.operationsBalance(s, uid, Json.i(c, "id"), "balance"),
                    "currency", Views.currency(s, c)));
        }
        return Answer.plain(Json.obj("data", Json.obj("bonuses", out)));
    }

    /**
     * GET user/bonus_operations/ and user/balance_operations/ (limit, offset, company_id):
     * data.operations[]{id, type, insert, sum, operation_sum, operation_name, cashback}, newest first.
     */
    private static Answer operations(Request r, State s, String kind) {
        Map<String, Object> user = retrofitUser(r, s);
        // A company_id of 0 means operations of all companies.
        int company = r.intParam("company_id", 0);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> op : s.where("operations", "user", Json.i(user, "id"))) {
            if (!kind.equals(Json.str(op, "kind"))) continue;
            if (company != 0 && Json.i(op, "company") != company) continue;
            list.add(op);
        }
        // Sorted by the insert text and reversed, so the greatest insert string comes first, and a
        // missing insert, read as "", comes last.
        list.sort(Comparator.comparing((Map<String, Object> op) -> Json.str(op, "insert", "")).reversed());
        List<Object> out = new ArrayList<>();
        // The default limit here is 20, against 10 for campaigns. total counts every matching
        // operation before paging.
        for (Map<String, Object> op : BeautyHost.page(list, r.intParam("offset", 0), r.intParam("limit", 20))) {
            // Stored keys are renamed for the client: operationSum becomes operation_sum and name
            // becomes operation_name. company_id is added as well.
            out.add(Json.obj("id", Json.i(op, "id"), "type", Json.str(op, "type"), "insert", Json.str(op, "insert"),
                    "sum", Json.d(op, "sum"), "operation_sum", Json.d(op, "operationSum"),
                    "operation_name", Json.str(op, "name"), "cashback", Json.i(op, "cashback"),
                    "company_id", Json.i(op, "company")));
        }
        return Answer.plain(Json.obj("data", Json.obj("operations", out, "total", list.size())));
    }

    /** GET user/discount/: data.discounts[]{id (company id), name, image, discount}. */
    private static Answer discounts(Request r, State s) {
        Map<String, Object> user = retrofitUser(r, s);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : s.where("discounts", "user", Json.i(user, "id"))) {
            Map<String, Object> c = s.find("companies", Json.l(d, "company"));
            // Discounts whose company no longer exists are left out.
            if (c == null) continue;
            out.add(Json.obj("id", String.valueOf(Json.i(c, "id")), "name", Json.str(c, "name"),
                    "image", Views.image(r.base, Json.str(c, "image")), "discount", Json.i(d, "discount")));
        }
        return Answer.plain(Json.obj("data", Json.obj("discounts", out)));
    }

    /** POST api-service.example/v1/company/info/ (company_id): data the company (Retrofit). */
    private static Answer companyInfo(Request r, State s) {
        Map<String, Object> c = s.find("companies", r.intParam("company_id", 0));
        // Unlike the beauty routes, a missing company is a real HTTP 404 with a plain error.
        if (c == null) return Answer.plainError(404, 404, "Компания не найдена");
        // The token is optional here. When no user matches, the null result of userByToken is
        // passed on to Views.company rather than turned into a 401.
        return Answer.plain(Json.obj("data", Views.company(r, s, c, s.userByToken(r.token()))));
    }
}
