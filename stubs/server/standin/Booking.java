// Stand-in server: the booking service's schedule logic. Free times = the work hours of a worker
// (its own "hours" or the company's, per weekday) minus the held reservations and entries of the
// "records" table; a reservation holds a slot for settings.reservationMinutes.
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Booking {

    /** Record statuses of the "records" table. */
    public static final int HELD = 0, ACTIVE = 1, CANCELLED = 2;

    private Booking() {
    }

    /** One entry to place: a worker (0 = any that provides the services) and its services. */
    public static final class Part {
        public final int worker;
        public final List<Integer> services;
        /** Fixed length in minutes, or 0 to take the services' lengths for the worker. */
        public int minutes;

        public Part(int worker, List<Integer> services) {
            this.worker = worker;
            this.services = services;
        }
    }

    /** A placed part: its worker, start and length. */
    public static final class Slot {
        public final Part part;
        public final Map<String, Object> worker;
        public final LocalDateTime start;
        public final int minutes;

        Slot(Part part, Map<String, Object> worker, LocalDateTime start, int minutes) {
            this.part = part;
            this.worker = worker;
            this.start = start;
            this.minutes = minutes;
        }
    }

    private static final class Busy {
        final long worker;
        final LocalDateTime from, to;

        Busy(long worker, LocalDateTime from, LocalDateTime to) {
            this.worker = worker;
            this.from = from;
            this.to = to;
        }
    }

    public static int step(State s) {
        return s.setting("slotMinutes", 30);
    }

    public static int horizon(State s) {
        return s.setting("bookingDays", 30);
    }

    /** Drops reservations whose hold has run out. */
    public static void purge(State s) {
        LocalDateTime now = LocalDateTime.now();
        s.table("records").removeIf(rec -> Json.i(rec, "status") == HELD
                && State.parseDateTime(Json.str(rec, "heldUntil")) != null
                && State.parseDateTime(Json.str(rec, "heldUntil")).isBefore(now));
    }

    /** The [open, close] hours of a worker on a date (its own hours, else the company's), or null. */
    public static LocalTime[] hours(Map<String, Object> company, Map<String, Object> worker, LocalDate date) {
        Map<String, Object> hours = worker != null && worker.containsKey("hours") ? Json.map(worker, "hours")
                : Json.map(company, "hours");
        List<Object> h = Json.list(hours, String.valueOf(date.getDayOfWeek().getValue()));
        if (h.size() < 2) return null;
        LocalTime open = State.parseTime(String.valueOf(h.get(0)));
        LocalTime close = State.parseTime(String.valueOf(h.get(1)));
        return open == null || close == null ? null : new LocalTime[]{open, close};
    }

    /** The length in minutes of services done by worker. */
    public static int minutes(Map<String, Object> company, Map<String, Object> worker, Collection<Integer> services) {
        int sum = 0;
        for (int id : services) {
            Map<String, Object> sv = Views.service(company, id);
            if (sv != null) sum += Views.minutes(worker, sv);
        }
        return sum;
    }

    public static LocalDateTime start(Map<String, Object> rec) {
        return State.parseDateTime(Json.str(rec, "time"));
    }

    public static LocalDateTime end(Map<String, Object> rec) {
        LocalDateTime st = start(rec);
        return st == null ? null : st.plusMinutes(Json.i(rec, "duration"));
    }

    /**
     * The workers that can do part: its worker, or (worker 0) every worker of the company that
     * provides all its services.
     */
    public static List<Map<String, Object>> candidates(Map<String, Object> company, Part part) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> w : Views.workers(company)) {
            if (part.worker != 0 && Json.i(w, "id") != part.worker) continue;
            boolean all = true;
            for (int sid : part.services) if (!Views.provides(w, sid)) all = false;
            if (all || part.worker != 0) out.add(w);
        }
        return out;
    }

    /**
     * Places the parts from start one after another (the app shows the entries of one time in a
     * row, each from the end of the one before). Records whose id is in ignore, and the active
     * entries of ownUser (when not 0), do not count as busy. Returns null when something does not fit.
     */
    public static List<Slot> plan(State s, Map<String, Object> company, List<Part> parts, LocalDateTime start,
                                  Set<Integer> ignore, int ownUser) {
        return plan(s, company, parts, start, busy(s, ignore, ownUser));
    }

    private static List<Slot> plan(State s, Map<String, Object> company, List<Part> parts, LocalDateTime start,
                                   List<Busy> taken) {
        List<Busy> busy = new ArrayList<>(taken);
        LocalDateTime st = start;
        List<Slot> out = new ArrayList<>();
        for (Part part : parts) {
            Slot placed = null;
            for (Map<String, Object> w : candidates(company, part)) {
                int len = part.minutes > 0 ? part.minutes : minutes(company, w, part.services);
                if (len <= 0) len = step(s);
                if (fits(company, w, st, len, busy)) {
                    placed = new Slot(part, w, st, len);
                    break;
                }
            }
            if (placed == null) return null;
            long wid = Json.l(placed.worker, "id");
            st = placed.start.plusMinutes(placed.minutes);
            busy.add(new Busy(wid, placed.start, placed.start.plusMinutes(placed.minutes)));
            out.add(placed);
        }
        return out;
    }

    private static List<Busy> busy(State s, Set<Integer> ignore, int ownUser) {
        List<Busy> out = new ArrayList<>();
        for (Map<String, Object> rec : s.table("records")) {
            int status = Json.i(rec, "status");
            if (status == CANCELLED) continue;
            if (ignore != null && ignore.contains(Json.i(rec, "id"))) continue;
            if (ownUser != 0 && status == ACTIVE && Json.i(rec, "user") == ownUser) continue;
            LocalDateTime st = start(rec);
            if (st == null) continue;
            out.add(new Busy(Json.l(rec, "worker"), st, st.plusMinutes(Json.i(rec, "duration"))));
        }
        return out;
    }

    private static boolean fits(Map<String, Object> company, Map<String, Object> worker, LocalDateTime st, int len,
                                List<Busy> busy) {
        if (!st.isAfter(LocalDateTime.now())) return false;
        LocalTime[] h = hours(company, worker, st.toLocalDate());
        if (h == null) return false;
        LocalDateTime end = st.plusMinutes(len);
        if (st.toLocalTime().isBefore(h[0]) || end.isAfter(st.toLocalDate().atTime(h[1]))) return false;
        long wid = Json.l(worker, "id");
        for (Busy b : busy) {
            if (b.worker == wid && st.isBefore(b.to) && end.isAfter(b.from)) return false;
        }
        return true;
    }

    /** Every start time on date (on the slot grid) at which plan succeeds. */
    public static List<LocalTime> starts(State s, Map<String, Object> company, List<Part> parts, LocalDate date,
                                         Set<Integer> ignore) {
        List<LocalTime> out = new ArrayList<>();
        LocalTime first = null, last = null;
        for (Part p : parts) {
            for (Map<String, Object> w : candidates(company, p)) {
                LocalTime[] h = hours(company, w, date);
                if (h == null) continue;
                if (first == null || h[0].isBefore(first)) first = h[0];
                if (last == null || h[1].isAfter(last)) last = h[1];
            }
        }
        if (first == null) return out;
        int step = step(s);
        List<Busy> busy = busy(s, ignore, 0);
        for (LocalTime t = first; t.isBefore(last); t = t.plusMinutes(step)) {
            if (plan(s, company, parts, date.atTime(t), busy) != null) out.add(t);
            if (t.plusMinutes(step).isBefore(t)) break; // wrapped past midnight
        }
        return out;
    }

    /** The days from today within the booking horizon that have at least one start. */
    public static Map<LocalDate, List<LocalTime>> days(State s, Map<String, Object> company, List<Part> parts,
                                                       Set<Integer> ignore) {
        Map<LocalDate, List<LocalTime>> out = new LinkedHashMap<>();
        LocalDate today = LocalDate.now();
        for (int i = 0; i < horizon(s); i++) {
            LocalDate d = today.plusDays(i);
            List<LocalTime> st = starts(s, company, parts, d, ignore);
            if (!st.isEmpty()) out.put(d, st);
        }
        return out;
    }

    /** The first day a worker has a free slot, or null. */
    public static LocalDate firstFreeDay(State s, Map<String, Object> company, Map<String, Object> worker) {
        Part part = new Part(Json.i(worker, "id"), new ArrayList<>());
        part.minutes = step(s);
        List<Part> parts = List.of(part);
        LocalDate today = LocalDate.now();
        for (int i = 0; i < horizon(s); i++) {
            if (!starts(s, company, parts, today.plusDays(i), null).isEmpty()) return today.plusDays(i);
        }
        return null;
    }

    /** Start times grouped by hour, as the time lists read them: [["10:00","10:30"],["11:00"],...]. */
    public static List<Object> byHour(List<LocalTime> times) {
        List<Object> out = new ArrayList<>();
        List<Object> group = null;
        int hour = -1;
        for (LocalTime t : times) {
            if (t.getHour() != hour) {
                group = new ArrayList<>();
                out.add(group);
                hour = t.getHour();
            }
            group.add(t.format(State.TIME));
        }
        return out;
    }

    /** {night, morning, day, evening}: whether any start falls in 0-5, 6-11, 12-17, 18-23 h. */
    public static Map<String, Object> writable(List<LocalTime> times) {
        boolean[] q = new boolean[4];
        for (LocalTime t : times) q[t.getHour() / 6] = true;
        return Json.obj("night", q[0], "morning", q[1], "day", q[2], "evening", q[3]);
    }

    /**
     * The parts described by masters[<i>][<worker>][<service>] pairs: grouped by i, or, where i is
     * empty (masters[][w][s]), by runs of the same worker.
     */
    public static List<Part> partsFromMasters(Request r) {
        Map<String, Part> byIndex = new LinkedHashMap<>();
        List<Part> out = new ArrayList<>();
        Part run = null;
        for (Request.Param p : r.arrayParams("masters")) {
            List<String> k = p.keys();
            if (k.size() < 3) continue;
            int w, sv;
            try {
                w = Integer.parseInt(k.get(1).trim());
                sv = Integer.parseInt(k.get(2).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (!k.get(0).isEmpty()) {
                Part part = byIndex.get(k.get(0));
                if (part == null) {
                    part = new Part(w, new ArrayList<>());
                    byIndex.put(k.get(0), part);
                    out.add(part);
                }
                part.services.add(sv);
            } else {
                if (run == null || run.worker != w) {
                    run = new Part(w, new ArrayList<>());
                    out.add(run);
                }
                run.services.add(sv);
            }
        }
        return out;
    }

    /** Makes a held reservation for a placed slot and returns its row. */
    public static Map<String, Object> hold(State s, Map<String, Object> company, Slot slot, int user, int share) {
        LocalDateTime now = LocalDateTime.now();
        return s.insert("records", Json.obj(
                "id", s.nextId("records"),
                "user", user,
                "company", Json.i(company, "id"),
                "worker", Json.i(slot.worker, "id"),
                "services", new ArrayList<Object>(slot.part.services),
                "time", slot.start.format(State.DATETIME),
                "duration", slot.minutes,
                "status", HELD,
                "share", share,
                "comment", "",
                "remind", 0,
                "created", now.format(State.DATETIME),
                "heldUntil", now.plusMinutes(s.setting("reservationMinutes", 20)).format(State.DATETIME)));
    }
}
