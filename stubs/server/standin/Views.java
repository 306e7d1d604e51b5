// Stand-in server: the JSON objects of the booking service (company, worker, service, entry,
// review, campaign, example, visit, city), built from the state in the shapes that the app's
// models read (Company, Worker, CategoryService, Entry, Review, Discount, Example, Visit, ...).
package standin;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds each answer object afresh from the in-memory tables of State on every request, so counts
 * and sums such as rating, reviewsCount, used_count, favorites_count and the client_info balances
 * reflect only the rows stored so far in this server and never any remote data.
 */
public final class Views {

    static final String BEAUTY_HOST = "api-beauty.service.example";

    private Views() {
    }

    // ---- images ----

    /**
     * The absolute URL of an image of the data: a name such as "salon-1" is a placeholder picture
     * served by this server, a value with a '/' is a path on this server (e.g. an upload), a URL
     * stays as it is; null stays null.
     */
    public static String image(String base, String name) {
        if (name == null || name.isEmpty()) return null;
        if (name.startsWith("http://") || name.startsWith("https://")) return name;
        if (name.contains("/")) return base + (name.startsWith("/") ? "" : "/") + name;
        return base + "/" + BEAUTY_HOST + "/images/" + name + ".png";
    }

    /** ImagesURL: small, medium, big, zoom. */
    public static Map<String, Object> images(String base, String name) {
        String url = image(base, name);
        String sep = url != null && url.contains("?") ? "&" : "?";
        return Json.obj("small", url + sep + "size=s", "medium", url + sep + "size=m",
                "big", url + sep + "size=b", "zoom", url);
    }

    public static List<Object> imagesList(String base, List<Object> names) {
        List<Object> out = new ArrayList<>();
        for (Object n : names) if (n != null) out.add(images(base, n.toString()));
        return out;
    }

    // ---- company ----

    public static Map<String, Object> currency(State s, Map<String, Object> company) {
        String iso = Json.str(company, "currency", "RUB");
        for (Map<String, Object> c : s.table("currencies")) {
            if (iso.equals(Json.str(c, "iso"))) {
                return Json.obj("id", Json.str(c, "id"), "abbr", Json.str(c, "abbr"),
                        "title", Json.str(c, "title"), "iso", iso);
            }
        }
        return Json.obj("id", "0", "abbr", iso, "title", iso, "iso", iso);
    }

    public static Map<String, Object> city(State s, long cityId) {
        return s.find("cities", cityId);
    }

    /**
     * The company object (model Company): rating and reviewsCount from the stored reviews,
     * client_info from the user's bonus and balance operations, mindate (for a private master) from
     * the free days; distance when the request gave lat/lng.
     */
    public static Map<String, Object> company(Request r, State s, Map<String, Object> c, Map<String, Object> user) {
        int id = Json.i(c, "id");
        Map<String, Object> city = city(s, Json.l(c, "city"));
        Map<String, Object> o = Json.obj();
        o.put("id", id);
        o.put("name", Json.str(c, "name"));
        o.put("currency", currency(s, c));
        o.put("message", Json.b(c, "message"));
        o.put("isMaster", Json.b(c, "isMaster"));
        o.put("description", Json.str(c, "description"));
        o.put("categories", Json.list(c, "categories"));
        String logo = image(r.base, Json.str(c, "image"));
        o.put("image", Json.obj("thumb", logo == null ? null : logo + "?size=s", "origin", logo));
        o.put("phones", Json.list(c, "phones"));
        o.put("links", Json.list(c, "links"));
        o.put("schedule", schedule(c));
        if (Json.b(c, "isMaster")) {
            List<Map<String, Object>> workers = workers(c);
            if (!workers.isEmpty()) {
                o.put("master_id", Json.i(workers.get(0), "id"));
                LocalDate first = Booking.firstFreeDay(s, c, workers.get(0));
                if (first != null) o.put("mindate", first.format(State.DATE));
            }
        }
        Map<String, Object> info = clientInfo(s, c, user);
        if (info != null) o.put("client_info", info);
        o.put("infav", user != null && Json.ints(user, "favoriteCompanies").contains(id));
        o.put("city", city == null ? null : Json.str(city, "city"));
        o.put("street", Json.str(c, "street"));
        o.put("house", Json.str(c, "house"));
        o.put("lat", Json.d(c, "lat"));
        o.put("lng", Json.d(c, "lng"));
        o.put("features", Json.list(c, "features"));
        if (r.has("lat") && r.has("lng")) {
            o.put("distance", Math.round(distance(r.doubleParam("lat", 0), r.doubleParam("lng", 0),
                    Json.d(c, "lat"), Json.d(c, "lng"))));
        }
        List<Map<String, Object>> reviews = s.where("reviews", "company", id);
        o.put("rating", rating(reviews));
        o.put("reviewsCount", reviews.size());
        return o;
    }

    /** schedule[]{day, work_from, work_to}, Monday first, working days only. */
    public static List<Object> schedule(Map<String, Object> company) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> hours = Json.map(company, "hours");
        for (DayOfWeek d : DayOfWeek.values()) {
            List<Object> h = Json.list(hours, String.valueOf(d.getValue()));
            if (h.size() < 2) continue;
            String name = d.getDisplayName(TextStyle.FULL_STANDALONE, new Locale("ru"));
            name = name.substring(0, 1).toUpperCase(new Locale("ru")) + name.substring(1);
            out.add(Json.obj("day", name, "work_from", h.get(0), "work_to", h.get(1)));
        }
        return out;
    }

    /** client_info{bonus{balance,cashback},balance} for a signed-in user of a company with a bonus program. */
    public static Map<String, Object> clientInfo(State s, Map<String, Object> c, Map<String, Object> user) {
        Map<String, Object> program = Json.map(c, "bonus");
        if (user == null || program == null) return null;
        int uid = Json.i(user, "id");
        int cid = Json.i(c, "id");
        return Json.obj(
                "bonus", Json.obj("balance", operationsBalance(s, uid, cid, "bonus"),
                        "cashback", Json.i(program, "cashback")),
                "balance", operationsBalance(s, uid, cid, "balance"));
    }

    /** Sum of the user's operations of that kind at that company: "debt" adds, anything else takes. */
    public static double operationsBalance(State s, int user, int company, String kind) {
        double sum = 0;
        for (Map<String, Object> op : s.where("operations", "user", user)) {
            if (Json.i(op, "company") != company || !kind.equals(Json.str(op, "kind"))) continue;
            double v = Json.d(op, "sum");
            sum += "debt".equals(Json.str(op, "type")) ? v : -v;
        }
        return Math.round(sum * 100) / 100.0;
    }

    public static double rating(List<Map<String, Object>> reviews) {
        if (reviews.isEmpty()) return 0;
        double sum = 0;
        for (Map<String, Object> rv : reviews) sum += Json.d(rv, "rating");
        return Math.round(sum / reviews.size() * 100) / 100.0;
    }

    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- workers and services ----

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> workers(Map<String, Object> company) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.list(company, "workers")) out.add((Map<String, Object>) o);
        return out;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> services(Map<String, Object> company) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.list(company, "services")) out.add((Map<String, Object>) o);
        return out;
    }

    public static Map<String, Object> worker(Map<String, Object> company, long id) {
        for (Map<String, Object> w : workers(company)) if (Json.l(w, "id") == id) return w;
        return null;
    }

    public static Map<String, Object> service(Map<String, Object> company, long id) {
        for (Map<String, Object> sv : services(company)) if (Json.l(sv, "id") == id) return sv;
        return null;
    }

    /** The company a worker belongs to, or null. */
    public static Map<String, Object> companyOfWorker(State s, long workerId) {
        for (Map<String, Object> c : s.table("companies")) if (worker(c, workerId) != null) return c;
        return null;
    }

    public static boolean provides(Map<String, Object> worker, long serviceId) {
        return Json.ints(worker, "services").contains((int) serviceId);
    }

    /** The worker's own cost for a service, else the service's. */
    public static int cost(Map<String, Object> worker, Map<String, Object> service) {
        Map<String, Object> own = worker == null ? null : Json.map(Json.map(worker, "prices"), Json.str(service, "id"));
        return own != null && own.containsKey("cost") ? Json.i(own, "cost") : Json.i(service, "cost");
    }

    /** The worker's own length (minutes) of a service, else the service's. */
    public static int minutes(Map<String, Object> worker, Map<String, Object> service) {
        Map<String, Object> own = worker == null ? null : Json.map(Json.map(worker, "prices"), Json.str(service, "id"));
        return own != null && own.containsKey("time") ? Json.i(own, "time") : Json.i(service, "time");
    }

    /** The campaign's discount (percent) for a service, 0 when the campaign does not cover it. */
    public static int discount(State s, int shareId, Map<String, Object> service) {
        if (shareId == 0) return 0;
        Map<String, Object> share = s.find("shares", shareId);
        if (share == null || !Json.ints(share, "services").contains(Json.i(service, "id"))) return 0;
        return Json.i(share, "discount");
    }

    /** Service/CategoryService: id, name, title, time, cost, price (after discount), discount, floating. */
    public static Map<String, Object> service(State s, Map<String, Object> sv, Map<String, Object> worker, int shareId) {
        int cost = cost(worker, sv);
        int discount = discount(s, shareId, sv);
        return Json.obj(
                "id", Json.i(sv, "id"),
                "name", Json.str(sv, "name"),
                "title", Json.str(sv, "name"),
                "time", minutes(worker, sv),
                "cost", cost,
                "price", Math.round(cost * (100 - discount) / 100.0),
                "discount", discount,
                "floating", Json.b(sv, "floating") ? 1 : 0);
    }

    /** Worker: id, name, username, category, post, description, services (count), image{thumb,origin}. */
    public static Map<String, Object> worker(Request r, Map<String, Object> w) {
        String img = image(r.base, Json.str(w, "image"));
        return Json.obj(
                "id", Json.i(w, "id"),
                "name", Json.str(w, "name"),
                "username", Json.str(w, "name"),
                "category", Json.str(w, "category", ""),
                "post", Json.str(w, "post"),
                "description", Json.str(w, "description"),
                "services", Json.list(w, "services").size(),
                "image", Json.obj("thumb", img == null ? null : img + "?size=s", "origin", img));
    }

    // ---- entries ----

    /**
     * Entry: id, time, company, currency, service[], comments, remind, master{id,name,category,
     * image{thumb}}, status (1 active, 2 cancelled).
     */
    public static Map<String, Object> entry(Request r, State s, Map<String, Object> rec, Map<String, Object> user) {
        Map<String, Object> c = s.find("companies", Json.l(rec, "company"));
        Map<String, Object> w = c == null ? null : worker(c, Json.l(rec, "worker"));
        List<Object> services = new ArrayList<>();
        if (c != null) {
            for (int sid : Json.ints(rec, "services")) {
                Map<String, Object> sv = service(c, sid);
                if (sv != null) services.add(service(s, sv, w, Json.i(rec, "share")));
            }
        }
        Map<String, Object> master = null;
        if (w != null) {
            String img = image(r.base, Json.str(w, "image"));
            master = Json.obj("id", Json.i(w, "id"), "name", Json.str(w, "name"),
                    "category", Json.str(w, "category", ""), "post", Json.str(w, "post"),
                    "image", Json.obj("thumb", img == null ? null : img + "?size=s"));
        }
        return Json.obj(
                "id", Json.i(rec, "id"),
                "time", Json.str(rec, "time"),
                "company", c == null ? null : company(r, s, c, user),
                "currency", c == null ? Json.obj() : currency(s, c),
                "service", services,
                "comments", Json.str(rec, "comment", ""),
                "remind", Json.i(rec, "remind"),
                "master", master,
                "status", Json.i(rec, "status"),
                "share", Json.i(rec, "share"));
    }

    // ---- reviews ----

    /** Review: id, author, rating, text, answer, answer_date, answer_date_text, date, date_text, icon, my (own only), images[]. */
    public static Map<String, Object> review(Request r, State s, Map<String, Object> rv, Map<String, Object> user) {
        Map<String, Object> author = rv.containsKey("user") ? s.userById(Json.l(rv, "user")) : null;
        Map<String, Object> o = Json.obj(
                "id", Json.i(rv, "id"),
                "company", Json.i(rv, "company"),
                "author", author != null ? Json.str(author, "name") : Json.str(rv, "author"),
                "rating", Json.d(rv, "rating"),
                "text", Json.str(rv, "text", ""),
                "answer", Json.str(rv, "answer"),
                "date", Json.str(rv, "date"),
                "date_text", Json.str(rv, "date"),
                "icon", author != null ? s.iconLink(author, r.base) : null);
        if (rv.get("answer") != null) {
            LocalDateTime at = State.parseDateTime(Json.str(rv, "answerDate"));
            o.put("answer_date", at == null ? 0 : at.atZone(java.time.ZoneId.systemDefault()).toEpochSecond());
            o.put("answer_date_text", at == null ? null : at.format(State.DATETIME));
        }
        if (user != null && Json.l(rv, "user") == Json.l(user, "id") && rv.containsKey("user")) o.put("my", 1);
        o.put("images", imagesList(r.base, Json.list(rv, "images")));
        return o;
    }

    // ---- campaigns ----

    /**
     * Discount (a campaign, "share"): id, name, icon, used_count, discount_value, view, time_stop,
     * link, the company nested and flat, and services (ids).
     */
    public static Map<String, Object> share(Request r, State s, Map<String, Object> sh, Map<String, Object> user) {
        Map<String, Object> c = s.find("companies", Json.l(sh, "company"));
        int used = 0;
        for (Map<String, Object> rec : s.where("records", "share", Json.i(sh, "id"))) {
            if (Json.i(rec, "status") == 1) used++;
        }
        String stop = Json.str(sh, "timeStop");
        return Json.obj(
                "id", Json.i(sh, "id"),
                "name", Json.str(sh, "name"),
                "icon", image(r.base, Json.str(sh, "image")),
                "used_count", String.valueOf(used),
                "discount_value", Json.i(sh, "discount"),
                "view", String.valueOf(Json.i(sh, "view")),
                "time_stop", stop == null ? null : stop + " 23:59:59",
                "link", "https://beauty.service.example/shares/" + Json.i(sh, "id"),
                "services", Json.list(sh, "services"),
                "company", c == null ? null : company(r, s, c, user),
                "company_id", Json.i(sh, "company"),
                "company_name", c == null ? null : Json.str(c, "name"),
                "company_image", c == null ? null : image(r.base, Json.str(c, "image")),
                "company_street", c == null ? null : Json.str(c, "street"),
                "company_house", c == null ? null : Json.str(c, "house"));
    }

    public static boolean shareActive(Map<String, Object> sh) {
        String stop = Json.str(sh, "timeStop");
        return stop == null || !LocalDate.parse(stop, State.DATE).isBefore(LocalDate.now());
    }

    // ---- examples ----

    /** Example: id, favorites_count, insert, master_id, master, is_master, infav, master_image, image, gallery_image, address, company_id, company. */
    public static Map<String, Object> example(Request r, State s, Map<String, Object> ex, Map<String, Object> user) {
        Map<String, Object> c = s.find("companies", Json.l(ex, "company"));
        Map<String, Object> w = c == null ? null : worker(c, Json.l(ex, "worker"));
        int id = Json.i(ex, "id");
        int favs = Json.i(ex, "likes");
        for (Map<String, Object> u : s.table("users")) if (Json.ints(u, "favoriteExamples").contains(id)) favs++;
        Map<String, Object> city = c == null ? null : city(s, Json.l(c, "city"));
        return Json.obj(
                "id", id,
                "favorites_count", favs,
                "insert", Json.str(ex, "insert"),
                "master_id", w == null ? 0 : Json.i(w, "id"),
                "master", w == null ? null : Json.str(w, "name"),
                "is_master", c != null && Json.b(c, "isMaster"),
                "infav", user != null && Json.ints(user, "favoriteExamples").contains(id),
                "master_image", w == null ? null : image(r.base, Json.str(w, "image")),
                "image", c == null ? null : image(r.base, Json.str(c, "image")),
                "gallery_image", image(r.base, Json.str(ex, "image")),
                "address", c == null ? null : (city == null ? "" : Json.str(city, "city") + ", ")
                        + Json.str(c, "street") + ", " + Json.str(c, "house"),
                "company_id", c == null ? 0 : Json.i(c, "id"),
                "company", c == null ? null : Json.str(c, "name"));
    }

    // ---- visits ----

    /** Visit: company_id, name, icon, city, street, house (plus the visit's record id and date). */
    public static Map<String, Object> visit(Request r, State s, Map<String, Object> rec) {
        Map<String, Object> c = s.find("companies", Json.l(rec, "company"));
        Map<String, Object> city = c == null ? null : city(s, Json.l(c, "city"));
        String logo = c == null ? null : image(r.base, Json.str(c, "image"));
        return Json.obj(
                "id", Json.i(rec, "company"),
                "company_id", Json.i(rec, "company"),
                "record_id", Json.i(rec, "id"),
                "date", Json.str(rec, "time"),
                "name", c == null ? null : Json.str(c, "name"),
                "icon", logo,
                "image", Json.obj("thumb", logo, "origin", logo),
                "city", city == null ? null : Json.str(city, "city"),
                "street", c == null ? null : Json.str(c, "street"),
                "house", c == null ? null : Json.str(c, "house"));
    }
}
