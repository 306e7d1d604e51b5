// Stand-in server: the booking API host api-beauty.service.example (Garnetix.getBeautyUrl,
// Queries.requestUrl): catalog, company page, workers, services, schedule and booking, my entries,
// last visits, reviews, work examples, cities and countries, app version, and the pictures.
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class BeautyHost {

    static final String HOST = "api-beauty.service.example";

    private BeautyHost() {
    }

    static void register(Routes r) {
        // catalog and company
        r.on(HOST, "/v2/company/list/", BeautyHost::companies);
        r.on(HOST, "/v1/company/info/", BeautyHost::companyInfo);
        r.on(HOST, "/company/{id}/masters/", BeautyHost::masters);
        r.on(HOST, "/company/master/{id}", BeautyHost::master);
        r.on(HOST, "/v1/service/info/", BeautyHost::serviceInfo);
        // booking
        r.on(HOST, "/service/masters_on_services/", BeautyHost::mastersOnServices);
        r.on(HOST, "/record/getdays/", BeautyHost::days);
        r.on(HOST, "/v1/record/gettimeslist/", BeautyHost::times);
        r.on(HOST, "/record/multi_gettimeslist/", BeautyHost::multiTimes);
        r.on(HOST, "/record/multi_reservation_cancel/", BeautyHost::cancelReservations);
        r.on(HOST, "/record/multi_reservation_confirm/", BeautyHost::confirmReservations);
        r.on(HOST, "/record/update/", BeautyHost::moveEntry);
        // my entries
        r.on(HOST, "/v1/user/records/", BeautyHost::records);
        r.on(HOST, "/user/record/", BeautyHost::record);
        r.on(HOST, "/record/remove/", BeautyHost::removeRecord);
        r.on(HOST, "/user/archive_clear/", BeautyHost::clearArchive);
        r.on(HOST, "/novelty/reset/", BeautyHost::noveltyReset);
        r.on(HOST, "/company/lastvizits/", BeautyHost::lastVisits);
        // reviews and examples
        r.on(HOST, "/reviews/list/{id}", BeautyHost::reviews);
        r.on(HOST, "/reviews/save/", BeautyHost::saveReview);
        r.on(HOST, "/reviews/remove/{id}/", BeautyHost::removeReview);
        r.on(HOST, "/examples/list", BeautyHost::examples);
        r.on(HOST, "/examples/favorite", BeautyHost::favorite);
        // cities and countries
        r.on(HOST, "/city/list/", BeautyHost::cityList);
        r.on(HOST, "/city/countries/", BeautyHost::countries);
        r.on(HOST, "/city/our_countries", BeautyHost::ourCountries);
        r.on(HOST, "/city/check/", BeautyHost::cityCheck);
        r.on(HOST, "/city/search/", BeautyHost::citySearch);
        // app
        r.on(HOST, "/office/beauty/version", BeautyHost::version);
        r.on(HOST, "/images/{name}", BeautyHost::picture);
        r.on(HOST, "/files/{id}/{name}", BeautyHost::file);
    }

    // ---- shared helpers ----

    /** The signed-in user of the request's token, or null for a guest. */
    static Map<String, Object> user(Request r, State s) {
        return s.userByToken(r.token());
    }

    /** The user of the token; otherwise the request fails with code 666 (the app logs out). */
    static Map<String, Object> requireUser(Request r, State s) {
        Map<String, Object> u = user(r, s);
        if (u == null) throw Answer.fail(Answer.beautyError(666, "Сессия истекла, войдите снова"));
        return u;
    }

    static Map<String, Object> requireCompany(State s, int id) {
        Map<String, Object> c = s.find("companies", id);
        if (c == null) throw Answer.fail(Answer.beautyError(1, "Компания не найдена"));
        return c;
    }

    static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, list.size()));
        int to = limit <= 0 ? list.size() : Math.min(list.size(), from + limit);
        return new ArrayList<>(list.subList(from, to));
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(new Locale("ru"));
    }

    // ---- catalog and company ----

    /** Answers data.catalog[] (paged, sorted, filtered by city and words), data.vip[] on the first page. */
    private static Answer companies(Request r, State s) {
        // settings.unavailable = 1: the service is down for maintenance (the app shows its error screen).
        if (s.setting("unavailable", 0) == 1) return Answer.beautyError(999, "Сервис временно недоступен");
        Map<String, Object> user = user(r, s);
        if (r.token() != null && user == null) return Answer.beautyError(666, "Сессия истекла, войдите снова");
        int cityId = r.intParam("city_id", 0);
        String country = r.param("country", "RU");
        List<String> words = new ArrayList<>();
        for (String q : r.params("query[]")) if (!q.isBlank()) words.add(lower(q.trim()));
        boolean hasPoint = r.has("lat") && r.has("lng");
        double lat = r.doubleParam("lat", 0), lng = r.doubleParam("lng", 0);

        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> c : s.table("companies")) {
            Map<String, Object> city = Views.city(s, Json.l(c, "city"));
            if (cityId != 0 && Json.i(c, "city") != cityId) continue;
            if (cityId == 0 && city != null && !country.equalsIgnoreCase(Json.str(city, "country"))) continue;
            if (!matches(c, words)) continue;
            found.add(c);
        }
        String sort = r.param("sort", "popular");
        Comparator<Map<String, Object>> order = Comparator.comparingInt(c -> Json.i(c, "id"));
        if (sort.equalsIgnoreCase("distance") && hasPoint) {
            order = Comparator.comparingDouble(c -> Views.distance(lat, lng, Json.d(c, "lat"), Json.d(c, "lng")));
        } else if (sort.equalsIgnoreCase("rating")) {
            order = Comparator.comparingDouble((Map<String, Object> c) -> -Views.rating(s.where("reviews", "company", Json.i(c, "id"))));
        } else if (sort.equalsIgnoreCase("popular")) {
            order = Comparator.comparingInt((Map<String, Object> c) -> -s.where("reviews", "company", Json.i(c, "id")).size())
                    .thenComparingDouble(c -> -Views.rating(s.where("reviews", "company", Json.i(c, "id"))));
        }
        found.sort(order);

        List<Object> vip = new ArrayList<>();
        List<Map<String, Object>> rest = new ArrayList<>();
        for (Map<String, Object> c : found) {
            if (Json.b(c, "vip")) {
                vip.add(Views.company(r, s, c, user));
            } else {
                rest.add(c);
            }
        }
        int offset = r.intParam("offset", 0);
        List<Object> catalog = new ArrayList<>();
        for (Map<String, Object> c : page(rest, offset, r.intParam("limit", 50))) catalog.add(Views.company(r, s, c, user));
        return Answer.beauty(Json.obj("catalog", catalog, "vip", offset == 0 ? vip : new ArrayList<>(),
                "total", rest.size()));
    }

    private static boolean matches(Map<String, Object> c, List<String> words) {
        for (String w : words) {
            StringBuilder text = new StringBuilder(lower(Json.str(c, "name")));
            for (Object cat : Json.list(c, "categories")) text.append(' ').append(lower(String.valueOf(cat)));
            for (Map<String, Object> sv : Views.services(c)) text.append(' ').append(lower(Json.str(sv, "name")));
            if (!text.toString().contains(w)) return false;
        }
        return true;
    }

    /**
     * The company and its widgets, in the order the page shows them: shares, description,
     * gallery, services, masters, examples, links, reviews.
     */
    private static Answer companyInfo(Request r, State s) {
        Map<String, Object> user = user(r, s);
        Map<String, Object> c = requireCompany(s, r.intParam("company_id", r.intParam("id", 0)));
        int id = Json.i(c, "id");
        Map<String, Object> company = Views.company(r, s, c, user);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : company.entrySet()) {
            if (!e.getKey().equals("description") && !e.getKey().equals("links")) out.put(e.getKey(), e.getValue());
        }
        List<Object> shares = new ArrayList<>();
        for (Map<String, Object> sh : s.where("shares", "company", id)) {
            if (Views.shareActive(sh)) shares.add(Views.share(r, s, sh, user));
        }
        if (!shares.isEmpty()) out.put("shares", Json.obj("total", shares.size(), "list", page(shares, 0, 3)));
        out.put("description", Json.str(c, "description"));
        List<Object> gallery = Views.imagesList(r.base, Json.list(c, "gallery"));
        if (!gallery.isEmpty()) out.put("gallery", gallery);
        List<Object> services = new ArrayList<>();
        for (Map<String, Object> sv : page(Views.services(c), 0, 5)) services.add(Views.service(s, sv, null, 0));
        if (!services.isEmpty()) out.put("services", services);
        List<Object> masters = new ArrayList<>();
        for (Map<String, Object> w : page(Views.workers(c), 0, 5)) masters.add(Views.worker(r, w));
        if (!masters.isEmpty()) out.put("masters", Json.obj("total", Views.workers(c).size(), "list", masters));
        List<Map<String, Object>> examples = s.where("examples", "company", id);
        examples.sort(Comparator.comparing((Map<String, Object> e) -> Json.str(e, "insert", "")).reversed());
        List<Object> exampleImages = new ArrayList<>();
        for (Map<String, Object> e : page(examples, 0, 6)) exampleImages.add(Views.images(r.base, Json.str(e, "image")));
        if (!examples.isEmpty()) out.put("examples", Json.obj("total", examples.size(), "list", exampleImages));
        if (!Json.list(c, "links").isEmpty()) out.put("links", Json.list(c, "links"));
        List<Map<String, Object>> reviews = sortedReviews(s, id);
        List<Object> reviewList = new ArrayList<>();
        for (Map<String, Object> rv : page(reviews, 0, 5)) reviewList.add(Views.review(r, s, rv, user));
        out.put("reviews", Json.obj("total", reviews.size(), "list", reviewList));
        return Answer.beauty(out);
    }

    /** Answers data[] the company's workers. */
    private static Answer masters(Request r, State s) {
        Map<String, Object> c = requireCompany(s, r.pathInt("id"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> w : Views.workers(c)) out.add(Views.worker(r, w));
        return Answer.beauty(out);
    }

    /** Answers data the worker with gallery[] (its pictures and work examples) and popular_services[]. */
    private static Answer master(Request r, State s) {
        int wid = r.pathInt("id");
        Map<String, Object> c = Views.companyOfWorker(s, wid);
        if (c == null) return Answer.beautyError(1, "Мастер не найден");
        Map<String, Object> w = Views.worker(c, wid);
        Map<String, Object> out = Views.worker(r, w);
        List<Object> gallery = Views.imagesList(r.base, Json.list(w, "gallery"));
        for (Map<String, Object> e : s.where("examples", "worker", wid)) gallery.add(Views.images(r.base, Json.str(e, "image")));
        out.put("gallery", gallery);
        List<Object> popular = new ArrayList<>();
        for (int sid : Json.ints(w, "services")) {
            Map<String, Object> sv = Views.service(c, sid);
            if (sv != null && popular.size() < 3) popular.add(Views.service(s, sv, w, 0));
        }
        out.put("popular_services", popular);
        out.put("company_id", Json.i(c, "id"));
        out.put("company", Views.company(r, s, c, user(r, s)));
        return Answer.beauty(out);
    }

    /** Answers data the service with its description and masters[] (each with its own service{}). */
    private static Answer serviceInfo(Request r, State s) {
        Map<String, Object> c = requireCompany(s, r.intParam("company", 0));
        Map<String, Object> sv = Views.service(c, r.intParam("id", 0));
        if (sv == null) return Answer.beautyError(1, "Услуга не найдена");
        Map<String, Object> out = Views.service(s, sv, null, 0);
        out.put("description", Json.str(sv, "description", ""));
        out.put("category", categoryName(s, Json.i(sv, "category")));
        List<Object> masters = new ArrayList<>();
        for (Map<String, Object> w : Views.workers(c)) {
            if (!Views.provides(w, Json.i(sv, "id"))) continue;
            Map<String, Object> m = Views.worker(r, w);
            m.put("service", Views.service(s, sv, w, 0));
            masters.add(m);
        }
        out.put("masters", masters);
        return Answer.beauty(out);
    }

    static String categoryName(State s, int id) {
        Map<String, Object> cat = s.find("categories", id);
        return cat == null ? "Другое" : Json.str(cat, "name");
    }

    // ---- booking ----

    /** Answers data{serviceId:{workerId:{cost,time,floating,price,discount,…}}} for the workers that do each service. */
    private static Answer mastersOnServices(Request r, State s) {
        Map<String, Object> c = requireCompany(s, r.intParam("company", 0));
        int share = r.intParam("share", 0);
        Map<String, Object> out = new LinkedHashMap<>();
        for (int sid : r.intParams("id[]")) {
            Map<String, Object> sv = Views.service(c, sid);
            Map<String, Object> byWorker = new LinkedHashMap<>();
            if (sv != null) {
                for (Map<String, Object> w : Views.workers(c)) {
                    if (Views.provides(w, sid)) byWorker.put(String.valueOf(Json.i(w, "id")), Views.service(s, sv, w, share));
                }
            }
            out.put(String.valueOf(sid), byWorker);
        }
        return Answer.beauty(out);
    }

    /** The part of a schedule query: master (0 = any), service[], and the lengths sinfo[][time] of a record being moved. */
    private static Booking.Part schedulePart(Request r) {
        Booking.Part part = new Booking.Part(r.intParam("master", 0), r.intParams("service[]"));
        int fixed = 0;
        for (int t : r.intParams("sinfo[][time]")) fixed += t;
        part.minutes = fixed;
        return part;
    }

    private static Set<Integer> ignored(Request r, String name) {
        return new HashSet<>(r.intParams(name));
    }

    /** Answers data[] the days ("yyyy-MM-dd") with a free time. */
    private static Answer days(Request r, State s) {
        Booking.purge(s);
        Map<String, Object> c = requireCompany(s, r.intParam("company", 0));
        Set<Integer> ignore = ignored(r, "record_id");
        List<Object> out = new ArrayList<>();
        for (LocalDate d : Booking.days(s, c, List.of(schedulePart(r)), ignore).keySet()) out.add(d.format(State.DATE));
        return Answer.beauty(out);
    }

    /** Answers data[] one item per worker with free times that day: id, name, image, service{}, worktime[[…]]. */
    private static Answer times(Request r, State s) {
        Booking.purge(s);
        Map<String, Object> c = requireCompany(s, r.intParam("company", 0));
        LocalDate date = LocalDate.parse(r.param("date", LocalDate.now().format(State.DATE)), State.DATE);
        Booking.Part asked = schedulePart(r);
        Set<Integer> ignore = ignored(r, "record_id");
        int share = r.intParam("share", 0);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> w : Booking.candidates(c, asked)) {
            Booking.Part one = new Booking.Part(Json.i(w, "id"), asked.services);
            one.minutes = asked.minutes;
            List<LocalTime> starts = Booking.starts(s, c, List.of(one), date, ignore);
            if (starts.isEmpty() && asked.worker == 0) continue;
            Map<String, Object> item = Views.worker(r, w);
            item.put("service", total(s, c, w, asked.services, share, asked.minutes));
            item.put("worktime", Booking.byHour(starts));
            out.add(item);
        }
        return Answer.beauty(out);
    }

    /** The services of an entry for one worker as one service: total time, cost and price. */
    private static Map<String, Object> total(State s, Map<String, Object> c, Map<String, Object> w, List<Integer> services,
                                             int share, int fixedMinutes) {
        int time = 0, cost = 0, discount = 0;
        long price = 0;
        boolean floating = false;
        List<String> names = new ArrayList<>();
        for (int sid : services) {
            Map<String, Object> sv = Views.service(c, sid);
            if (sv == null) continue;
            Map<String, Object> one = Views.service(s, sv, w, share);
            time += Json.i(one, "time");
            cost += Json.i(one, "cost");
            price += Json.l(one, "price");
            discount = Math.max(discount, Json.i(one, "discount"));
            floating |= Json.b(one, "floating");
            names.add(Json.str(one, "name"));
        }
        return Json.obj("id", services.isEmpty() ? 0 : services.get(0), "name", String.join(", ", names),
                "time", fixedMinutes > 0 ? fixedMinutes : time, "cost", cost, "price", price,
                "discount", discount, "floating", floating ? 1 : 0);
    }

    /**
     * Without date, data[]{day, writable{night,morning,day,evening}}; with date, data[][times]
     * (starts at which every entry of masters[][w][s] fits).
     */
    private static Answer multiTimes(Request r, State s) {
        Booking.purge(s);
        Map<String, Object> c = requireCompany(s, r.intParam("company", 0));
        List<Booking.Part> parts = Booking.partsFromMasters(r);
        if (parts.isEmpty()) return Answer.beauty(new ArrayList<>());
        Set<Integer> ignore = ignored(r, "records[]");
        String date = r.param("date");
        if (date != null && !date.isBlank()) {
            LocalDateTime day = State.parseDateTime(date.trim());
            if (day == null) return Answer.beautyError(1, "Неверная дата");
            return Answer.beauty(Booking.byHour(Booking.starts(s, c, parts, day.toLocalDate(), ignore)));
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<LocalDate, List<LocalTime>> e : Booking.days(s, c, parts, ignore).entrySet()) {
            out.add(Json.obj("day", e.getKey().format(State.DATE), "writable", Booking.writable(e.getValue())));
        }
        return Answer.beauty(out);
    }

    /** Releases the user's held reservations id[]. */
    private static Answer cancelReservations(Request r, State s) {
        Map<String, Object> user = requireUser(r, s);
        int uid = Json.i(user, "id");
        List<Object> released = new ArrayList<>();
        for (int id : r.intParams("id[]")) {
            Map<String, Object> rec = s.find("records", id);
            if (rec != null && Json.i(rec, "user") == uid && Json.i(rec, "status") == Booking.HELD) {
                s.table("records").remove(rec);
                released.add(id);
            }
        }
        return Answer.beauty(Json.obj("id", released));
    }

    /**
     * Turns the held reservations records[id] into entries, with records[id][remind] and
     * records[id][comment]; 333 when a hold ran out.
     */
    private static Answer confirmReservations(Request r, State s) {
        Booking.purge(s);
        Map<String, Object> user = requireUser(r, s);
        int uid = Json.i(user, "id");
        Map<Integer, Map<String, String>> byId = new LinkedHashMap<>();
        for (Request.Param p : r.arrayParams("records")) {
            List<String> k = p.keys();
            int id;
            try {
                id = Integer.parseInt(k.get(0).trim());
            } catch (RuntimeException e) {
                continue;
            }
            Map<String, String> fields = byId.computeIfAbsent(id, x -> new LinkedHashMap<>());
            if (k.size() > 1) fields.put(k.get(1), p.value);
        }
        if (byId.isEmpty()) return Answer.beautyError(1, "Нет записей для подтверждения");
        List<Map<String, Object>> held = new ArrayList<>();
        for (int id : byId.keySet()) {
            Map<String, Object> rec = s.find("records", id);
            if (rec == null || Json.i(rec, "user") != uid || Json.i(rec, "status") != Booking.HELD) {
                return Answer.beautyError(333, "Время бронирования истекло, выберите время заново");
            }
            Map<String, Object> c = s.find("companies", Json.l(rec, "company"));
            if (c != null && Json.b(c, "prepayment")) {
                return Answer.beautyError(402, "Запись требует предоплаты: оплата не поступила");
            }
            held.add(rec);
        }
        List<Object> entries = new ArrayList<>();
        for (Map<String, Object> rec : held) {
            Map<String, String> f = byId.get(Json.i(rec, "id"));
            String comment = f.getOrDefault("comment", "");
            rec.put("status", Booking.ACTIVE);
            rec.put("comment", comment == null || comment.equals("null") ? "" : comment);
            rec.put("remind", parseInt(f.get("remind")) * 60); // the app sends hours; entries carry minutes
            rec.put("confirmed", LocalDateTime.now().format(State.DATETIME));
            rec.remove("heldUntil");
            entries.add(Views.entry(r, s, rec, user));
        }
        String message = held.size() == 1 ? "Вы успешно записаны" : "Вы успешно записаны (записей: " + held.size() + ")";
        return Answer.beauty(Json.obj("message", message, "records", entries));
    }

    private static int parseInt(String v) {
        try {
            return v == null ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Moves entry record_id to the time and worker held by reservation_id; data the entry. */
    private static Answer moveEntry(Request r, State s) {
        Booking.purge(s);
        Map<String, Object> user = requireUser(r, s);
        int uid = Json.i(user, "id");
        Map<String, Object> entry = s.find("records", r.intParam("record_id", 0));
        if (entry == null || Json.i(entry, "user") != uid || Json.i(entry, "status") != Booking.ACTIVE) {
            return Answer.beautyError(1, "Запись не найдена");
        }
        Map<String, Object> held = s.find("records", r.intParam("reservation_id", 0));
        if (held == null || Json.i(held, "user") != uid || Json.i(held, "status") != Booking.HELD) {
            return Answer.beautyError(333, "Время бронирования истекло, выберите время заново");
        }
        entry.put("time", Json.str(held, "time"));
        entry.put("worker", Json.i(held, "worker"));
        entry.put("duration", Json.i(held, "duration"));
        entry.put("moved", LocalDateTime.now().format(State.DATETIME));
        s.table("records").remove(held);
        return Answer.beauty(Views.entry(r, s, entry, user));
    }

    // ---- my entries ----

    /** Answers data.records[]: future entries, or (past=1) past and cancelled ones, newest first, paged. */
    private static Answer records(Request r, State s) {
        Booking.purge(s);
        Map<String, Object> user = requireUser(r, s);
        boolean past = "1".equals(r.param("past"));
        LocalDateTime now = LocalDateTime.now();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> rec : s.where("records", "user", Json.i(user, "id"))) {
            int status = Json.i(rec, "status");
            if (status == Booking.HELD) continue;
            boolean isPast = status == Booking.CANCELLED || !Booking.start(rec).isAfter(now);
            if (past != isPast) continue;
            if (past && Json.b(rec, "archived")) continue;
            list.add(rec);
        }
        Comparator<Map<String, Object>> byTime = Comparator.comparing(Booking::start);
        list.sort(past ? byTime.reversed() : byTime);
        if (past) list = page(list, r.intParam("offset", 0), r.intParam("limit", 20));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> rec : list) out.add(Views.entry(r, s, rec, user));
        return Answer.beauty(Json.obj("records", out));
    }

    private static Map<String, Object> ownRecord(Request r, State s, Map<String, Object> user) {
        Map<String, Object> rec = s.find("records", r.intParam("id", 0));
        if (rec == null || Json.i(rec, "user") != Json.i(user, "id") || Json.i(rec, "status") == Booking.HELD) {
            throw Answer.fail(Answer.beautyError(1, "Запись не найдена"));
        }
        return rec;
    }

    /** Answers data one entry of the user. */
    private static Answer record(Request r, State s) {
        Map<String, Object> user = requireUser(r, s);
        return Answer.beauty(Views.entry(r, s, ownRecord(r, s, user), user));
    }

    /** Cancels a future entry (status 2). */
    private static Answer removeRecord(Request r, State s) {
        Map<String, Object> user = requireUser(r, s);
        Map<String, Object> rec = ownRecord(r, s, user);
        if (Json.i(rec, "status") != Booking.ACTIVE || !Booking.start(rec).isAfter(LocalDateTime.now())) {
            return Answer.beautyError(1, "Эту запись уже нельзя отменить");
        }
        rec.put("status", Booking.CANCELLED);
        rec.put("cancelled", LocalDateTime.now().format(State.DATETIME));
        return Answer.beauty(Json.obj("id", Json.i(rec, "id"), "status", Booking.CANCELLED));
    }

    /** Hides the user's past and cancelled entries from the archive. */
    private static Answer clearArchive(Request r, State s) {
        Map<String, Object> user = requireUser(r, s);
        LocalDateTime now = LocalDateTime.now();
        int n = 0;
        for (Map<String, Object> rec : s.where("records", "user", Json.i(user, "id"))) {
            int status = Json.i(rec, "status");
            if (status == Booking.HELD) continue;
            if (status == Booking.CANCELLED || !Booking.start(rec).isAfter(now)) {
                if (!Json.b(rec, "archived")) n++;
                rec.put("archived", true);
            }
        }
        return Answer.beauty(Json.obj("cleared", n));
    }

    /** Marks the user's news of a section (controller=journal: entries) as seen. */
    private static Answer noveltyReset(Request r, State s) {
        Map<String, Object> user = requireUser(r, s);
        String controller = r.param("controller", "journal");
        if (controller.equals("journal")) user.put("novelty", 0);
        return Answer.beauty(Json.obj("controller", controller, "count", 0));
    }

    /**
     * The companies the user visited in the last 30 days, split by whether the user reviewed
     * the company after the visit.
     */
    private static Answer lastVisits(Request r, State s) {
        Map<String, Object> user = requireUser(r, s);
        int uid = Json.i(user, "id");
        LocalDateTime now = LocalDateTime.now(), from = now.minusDays(30);
        Map<Integer, Map<String, Object>> latest = new LinkedHashMap<>();
        List<Map<String, Object>> recs = s.where("records", "user", uid);
        recs.sort(Comparator.comparing(Booking::start).reversed());
        for (Map<String, Object> rec : recs) {
            if (Json.i(rec, "status") != Booking.ACTIVE) continue;
            LocalDateTime at = Booking.start(rec);
            if (at.isAfter(now) || at.isBefore(from)) continue;
            latest.putIfAbsent(Json.i(rec, "company"), rec);
        }
        List<Object> without = new ArrayList<>(), with = new ArrayList<>();
        for (Map<String, Object> rec : latest.values()) {
            boolean reviewed = false;
            for (Map<String, Object> rv : s.where("reviews", "company", Json.i(rec, "company"))) {
                LocalDateTime d = State.parseDateTime(Json.str(rv, "date"));
                if (Json.i(rv, "user") == uid && rv.containsKey("user") && d != null && !d.isBefore(Booking.start(rec))) reviewed = true;
            }
            (reviewed ? with : without).add(Views.visit(r, s, rec));
        }
        return Answer.beauty(Json.obj("withoutReviewLastMonth", without, "withReviewLastMonth", with));
    }

    // ---- reviews ----

    static List<Map<String, Object>> sortedReviews(State s, int company) {
        List<Map<String, Object>> list = s.where("reviews", "company", company);
        list.sort(Comparator.comparing((Map<String, Object> rv) -> Json.str(rv, "date", "")).reversed());
        return list;
    }

    /** Answers data.reviews[] (paged, newest first), data.myReviews[] (the user's), total, rating. */
    private static Answer reviews(Request r, State s) {
        Map<String, Object> user = user(r, s);
        int cid = r.pathInt("id");
        requireCompany(s, cid);
        List<Map<String, Object>> all = sortedReviews(s, cid);
        List<Object> list = new ArrayList<>(), mine = new ArrayList<>();
        for (Map<String, Object> rv : page(all, r.intParam("offset", 0), r.intParam("limit", 20))) {
            list.add(Views.review(r, s, rv, user));
        }
        Map<String, Object> out = Json.obj("reviews", list);
        if (user != null) {
            for (Map<String, Object> rv : all) {
                if (rv.containsKey("user") && Json.i(rv, "user") == Json.i(user, "id")) mine.add(Views.review(r, s, rv, user));
            }
            out.put("myReviews", mine);
        }
        out.put("total", all.size());
        out.put("rating", Views.rating(all));
        return Answer.beauty(out);
    }

    /** Stores a review (company, text, stars, photos upload[]); data the review. */
    private static Answer saveReview(Request r, State s) {
        Map<String, Object> user = requireUser(r, s);
        Map<String, Object> c = requireCompany(s, r.intParam("company", 0));
        int stars = r.intParam("stars", 0);
        if (stars < 1 || stars > 5) return Answer.beautyError(1, "Поставьте оценку от 1 до 5");
        String text = r.param("text", "").trim();
        List<Object> images = new ArrayList<>();
        for (Request.Param f : r.files("upload[]")) {
            Map<String, Object> file = s.storeFile(f.fileName, f.contentType, f.bytes);
            images.add(HOST + "/files/" + Json.i(file, "id") + "/" + Json.str(file, "name"));
        }
        Map<String, Object> rv = s.insert("reviews", Json.obj(
                "company", Json.i(c, "id"), "user", Json.i(user, "id"), "rating", stars, "text", text,
                "date", LocalDateTime.now().format(State.DATETIME), "images", images));
        return Answer.beauty(Views.review(r, s, rv, user));
    }

    /** Deletes the user's own review. */
    private static Answer removeReview(Request r, State s) {
        Map<String, Object> user = requireUser(r, s);
        Map<String, Object> rv = s.find("reviews", r.pathInt("id"));
        if (rv == null || !rv.containsKey("user") || Json.i(rv, "user") != Json.i(user, "id")) {
            return Answer.beautyError(1, "Отзыв не найден");
        }
        s.table("reviews").remove(rv);
        return Answer.beauty(Json.obj("id", Json.i(rv, "id")));
    }

    // ---- work examples ----

    /** Answers data.list[] work examples of a company (or a city), optionally only the user's favourites; paged. */
    private static Answer examples(Request r, State s) {
        Map<String, Object> user = user(r, s);
        int company = r.intParam("company_id", 0), city = r.intParam("city_id", 0);
        boolean favorites = "1".equals(r.param("favorites"));
        if (favorites && user == null) return Answer.beautyError(666, "Сессия истекла, войдите снова");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> ex : s.table("examples")) {
            Map<String, Object> c = s.find("companies", Json.l(ex, "company"));
            if (c == null) continue;
            if (company != 0 && Json.i(c, "id") != company) continue;
            if (company == 0 && city != 0 && Json.i(c, "city") != city) continue;
            if (favorites && !Json.ints(user, "favoriteExamples").contains(Json.i(ex, "id"))) continue;
            list.add(ex);
        }
        list.sort(Comparator.comparing((Map<String, Object> e) -> Json.str(e, "insert", "")).reversed());
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> ex : page(list, r.intParam("offset", 0), r.intParam("limit", 20))) {
            out.add(Views.example(r, s, ex, user));
        }
        return Answer.beauty(Json.obj("list", out, "total", list.size()));
    }

    /** Adds the example to the user's favourites, or takes it out. */
    private static Answer favorite(Request r, State s) {
        Map<String, Object> user = requireUser(r, s);
        int id = r.intParam("id", 0);
        Map<String, Object> ex = s.find("examples", id);
        if (ex == null) return Answer.beautyError(1, "Работа не найдена");
        List<Object> favs = Json.listOf(user, "favoriteExamples");
        boolean now;
        if (Json.ints(user, "favoriteExamples").contains(id)) {
            favs.removeIf(o -> o != null && o.toString().equals(String.valueOf(id)));
            now = false;
        } else {
            favs.add(id);
            now = true;
        }
        Map<String, Object> view = Views.example(r, s, ex, user);
        return Answer.beauty(Json.obj("id", id, "infav", now, "favorites_count", view.get("favorites_count")));
    }

    // ---- cities and countries ----

    private static Map<String, Object> cityItem(Map<String, Object> city) {
        return Json.obj("id", Json.i(city, "id"), "city", Json.str(city, "city"), "country", Json.str(city, "country"),
                "lat", Json.d(city, "lat"), "lng", Json.d(city, "lng"));
    }

    /** Answers data[] the cities of a country {id, city}. */
    private static Answer cityList(Request r, State s) {
        String country = r.param("country", "RU");
        List<Map<String, Object>> cities = new ArrayList<>();
        for (Map<String, Object> c : s.table("cities")) {
            if (country.equalsIgnoreCase(Json.str(c, "country"))) cities.add(c);
        }
        cities.sort(Comparator.comparing(c -> Json.str(c, "city", "")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : cities) out.add(cityItem(c));
        return Answer.beauty(out);
    }

    /** Country: code (phone code), value (name), flag, image, limit (digits with the code). */
    private static Map<String, Object> country(Request r, Map<String, Object> c) {
        return Json.obj("code", Json.str(c, "code"), "value", Json.str(c, "value"), "flag", Json.str(c, "flag"),
                "image", Views.image(r.base, Json.str(c, "image")), "limit", Json.i(c, "limit"));
    }

    private static Answer countriesOf(Request r, State s, boolean withCitiesOnly) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> c : s.table("countries")) {
            String flag = Json.str(c, "flag");
            if (withCitiesOnly && s.where("cities", "country", flag).isEmpty()) continue;
            out.put(flag, country(r, c));
        }
        return Answer.beauty(out);
    }

    /** Answers data{flag: Country} the countries that have cities. */
    private static Answer countries(Request r, State s) {
        return countriesOf(r, s, true);
    }

    /** Answers data{flag: Country} every country of the service (phone codes). */
    private static Answer ourCountries(Request r, State s) {
        return countriesOf(r, s, false);
    }

    private static List<Map<String, Object>> searchCities(State s, String name, String country) {
        String q = lower(name == null ? "" : name.trim());
        List<Map<String, Object>> exact = new ArrayList<>(), partial = new ArrayList<>();
        for (Map<String, Object> c : s.table("cities")) {
            if (country != null && !country.isEmpty() && !country.equalsIgnoreCase(Json.str(c, "country"))) continue;
            String city = lower(Json.str(c, "city"));
            if (city.equals(q)) exact.add(c);
            else if (!q.isEmpty() && city.contains(q)) partial.add(c);
        }
        exact.addAll(partial);
        return exact;
    }

    /** Answers data.count, how many of the service's cities match the name. */
    private static Answer cityCheck(Request r, State s) {
        return Answer.beauty(Json.obj("count", searchCities(s, r.param("city"), r.param("country")).size()));
    }

    /** Answers data[]{id, city} matching the name (exact matches first), paged. */
    private static Answer citySearch(Request r, State s) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : page(searchCities(s, r.param("city"), r.param("country")),
                r.intParam("offset", 0), r.intParam("limit", 10))) {
            out.add(cityItem(c));
        }
        return Answer.beauty(out);
    }

    // ---- app ----

    /** The app version check: data{version, min_version, update, critical, link}. */
    private static Answer version(Request r, State s) {
        int asked = r.intParam("version", 0);
        int latest = s.setting("appVersion", asked), min = s.setting("minAppVersion", 0);
        String app = r.param("app", "");
        return Answer.beauty(Json.obj("version", latest, "min_version", min, "update", asked < latest,
                "critical", asked < min, "link", "market://details?id=" + app));
    }

    /** A placeholder picture for an image name of the data (PNG). */
    private static Answer picture(Request r, State s) {
        return Answer.bytes("image/png", Pictures.png(r.pathVar("name"), r.param("size", "m")));
    }

    /** An uploaded file (review photos). */
    private static Answer file(Request r, State s) {
        Map<String, Object> row = s.find("files", r.pathInt("id"));
        byte[] bytes = row == null ? null : s.fileBytes(Json.l(row, "id"));
        if (bytes == null) return Answer.json(404, Json.obj("error", Json.obj("code", 404, "message", "Файл не найден")));
        return Answer.bytes(Json.str(row, "type"), bytes);
    }
}
