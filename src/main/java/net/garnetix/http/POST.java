/*
 * Builds the multipart request bodies for login, registration, phone and key checks, session
 * handling and the booking steps. Each static method creates a fresh MultipartEntityBuilder, adds
 * named text or binary parts and returns the built HttpEntity, so nothing is kept between calls.
 * Several methods read the saved session token from the Preferences singleton, and some read the
 * app id from Garnetix, both at call time. Booking bodies put their selections into bracketed part
 * names such as records[] and masters[i][worker][service]. The values of those masters parts are
 * empty strings because the name itself carries the data.
 */
package net.garnetix.http;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.model.Entry;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Service;
import net.garnetix.preferences.Preferences;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Holder of static builders only; the private constructor below stops anyone from creating an
 * instance.
 */
public final class POST {

    private POST() {
    }

    /**
     * Login body: the login goes into the number part, followed by the password, a fixed source of
     * android, the app id from Garnetix and a fixed version part.
     */
    public static HttpEntity authParams(String login, String password) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("number", login);
        entityBuilder.addTextBody("password", password);
        entityBuilder.addTextBody("source", "android");
        entityBuilder.addTextBody("app", Garnetix.getAppId());
        entityBuilder.addTextBody("version", String.valueOf(5));
        return entityBuilder.build();
    }

    public static HttpEntity checkPhoneParam(String number, String type) {
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.addTextBody("type", type);
        entity.addTextBody("number", number);
        return entity.build();
    }

    /**
     * The device_token part is left out entirely when gcmToken is null. A missing session token is
     * instead sent as an empty user_token, so that part is always present.
     */
    public static HttpEntity deviceTokenParams(String gcmToken) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        if (gcmToken != null) {
            entityBuilder.addTextBody("device_token", gcmToken);
        }
        entityBuilder.addTextBody("user_token", Preferences.getInstance().getToken() == null ? "" : Preferences.getInstance().getToken());
        entityBuilder.addTextBody("source", "android");
        entityBuilder.addTextBody("app", Garnetix.getAppId());
        entityBuilder.addTextBody("version", String.valueOf(5));
        return entityBuilder.build();
    }

    /**
     * Same parts as checkPhoneParam plus the key, in the order type, number, key.
     */
    public static HttpEntity checkKeyParam(String number, String type, String key) {
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.addTextBody("type", type);
        entity.addTextBody("number", number);
        entity.addTextBody("key", key);
        return entity.build();
    }

    public static HttpEntity registrationParams(String number, String email, String name, String key, String password) {
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        try {
            // The name is sent as a UTF-8 binary part rather than a text part, so its non-ASCII
            // characters reach the server as UTF-8 bytes. If UTF-8 were unsupported, getBytes
            // throws before any part is added, and the catch lets an empty body be built and
            // returned.
            entity.addBinaryBody("name", name.getBytes("UTF-8"));
            entity.addTextBody("number", number);
            // Email is optional: a null email leaves the part out, while every other argument is
            // always added.
            if (email != null) {
                entity.addTextBody("email", email);
            }
            entity.addTextBody("key", key);
            entity.addTextBody("password", password);
            // The app part here is a fixed string, unlike authParams and deviceTokenParams, which
            // use Garnetix.getAppId().
            entity.addTextBody("app", "beauty.admin");
            entity.addTextBody("version", String.valueOf(5));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity.build();
    }

    public static HttpEntity checkPhoneParamRegistration(String number, String name, String password, String type) {
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.addTextBody("type", type);
        entity.addTextBody("number", number);
        entity.addTextBody("name", name);
        entity.addTextBody("password", password);
        return entity.build();
    }

    /**
     * Sends only the stored session token, read from Preferences at call time; a null token
     * becomes an empty string.
     */
    public static HttpEntity reloginParams() {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        String token = Preferences.getInstance().getToken();
        entityBuilder.addTextBody("token", token == null ? "" : token);
        return entityBuilder.build();
    }

    /**
     * As in reloginParams, a missing token is replaced with an empty string.
     */
    public static HttpEntity messageCount() {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        String token = Preferences.getInstance().getToken();
        entityBuilder.addTextBody("token", token == null ? "" : token);
        entityBuilder.addTextBody("project", "beauty");
        entityBuilder.addTextBody("app", Garnetix.getAppId());
        return entityBuilder.build();
    }

    /**
     * Same body as reloginParams: one token part, empty when no token is stored.
     */
    public static HttpEntity logoutParams() {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        String token = Preferences.getInstance().getToken();
        entityBuilder.addTextBody("token", token == null ? "" : token);
        return entityBuilder.build();
    }

    public static HttpEntity checkParams(String text) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("number", text);
        return entityBuilder.build();
    }

    /**
     * Entries with id 0 add no records[] part, but every entry's services still add one
     * masters[][worker][service] part each. Example: entry A (id 7, worker 3, services 10 and 11)
     * and entry B (id 0, worker 4, service 12) give records[]=7 plus masters[][3][10],
     * masters[][3][11] and masters[][4][12], each with an empty value.
     */
    public static HttpEntity chooseDateParams(ArrayList<Entry> entries, int companyID, int share) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("company", String.valueOf(companyID));
        entityBuilder.addTextBody("share", String.valueOf(share));
        for (Entry entry : entries) {
            if (entry.getId() != 0) {
                entityBuilder.addTextBody("records[]", String.valueOf(entry.getId()));
            }
        }
        // A second pass over the same list, so all records[] parts come before any masters part in
        // the body.
        for (Entry entry : entries) {
            for (Service service : entry.getServices()) {
                entityBuilder.addTextBody("masters[][" + entry.getWorkerID() + "][" + service.getID() + "]", "");
            }
        }
        return entityBuilder.build();
    }

    /**
     * Same layout as chooseDateParams, with an extra date part between company and share.
     */
    public static HttpEntity chooseTimeParams(ArrayList<Entry> entries, String date, int companyID, int share) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("company", String.valueOf(companyID));
        entityBuilder.addTextBody("date", date);
        entityBuilder.addTextBody("share", String.valueOf(share));
        for (Entry entry : entries) {
            if (entry.getId() != 0) {
                entityBuilder.addTextBody("records[]", String.valueOf(entry.getId()));
            }
        }
        for (Entry entry : entries) {
            for (Service service : entry.getServices()) {
                entityBuilder.addTextBody("masters[][" + entry.getWorkerID() + "][" + service.getID() + "]", "");
            }
        }
        return entityBuilder.build();
    }

    /**
     * Handles a single entry. The dates part name embeds the worker id, and its value joins date
     * and time with one space. The masters parts always use index 0, one per service of that
     * entry.
     */
    public static HttpEntity diffTimeReservationParams(Entry entry, String date, String time, int companyId, int share) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("company", String.valueOf(companyId));
        entityBuilder.addTextBody("share", String.valueOf(share));
        entityBuilder.addTextBody("dates[][" + entry.getWorkerID() + "]", date + " " + time);
        for (Service service : entry.getServices()) {
            entityBuilder.addTextBody("masters[0][" + entry.getWorkerID() + "][" + service.getID() + "]", "");
        }
        return entityBuilder.build();
    }

    /**
     * The position i of each entry in the MultiEntry becomes the first bracket. For example, entry
     * 0 with worker 5 and service 9 gives masters[0][5][9], and the next entry uses
     * masters[1][...]. One shared date part holds date and time joined by a space.
     */
    public static HttpEntity oneTimeReservationParams(MultiEntry multiEntry, String date, String time, int companyId, int share) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("date", date + " " + time);
        entityBuilder.addTextBody("company", String.valueOf(companyId));
        entityBuilder.addTextBody("share", String.valueOf(share));
        ArrayList<Entry> entries = multiEntry.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            for (Service s : e.getServices()) {
                entityBuilder.addTextBody("masters[" + i + "][" + e.getWorkerID() + "][" + s.getID() + "]", "");
            }
        }
        return entityBuilder.build();
    }

    /**
     * Flattens every entry of every MultiEntry into three parts keyed by the entry id: records[id]
     * holding the id itself, records[id][remind] and records[id][comment]. The comment goes
     * through String.valueOf and getBytes() with the platform default charset. Two entries with
     * the same id produce repeated part names.
     */
    public static HttpEntity createConfirmParams(ArrayList<MultiEntry> list, int companyId) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("company", String.valueOf(companyId));
        for (MultiEntry me : list) {
            for (Entry e : me.getEntries()) {
                entityBuilder.addTextBody("records[" + e.getId() + "]", String.valueOf(e.getId()));
                entityBuilder.addTextBody("records[" + e.getId() + "][remind]", String.valueOf(e.getRemind()));
                entityBuilder.addBinaryBody("records[" + e.getId() + "][comment]", String.valueOf(e.getComment()).getBytes());
            }
        }
        return entityBuilder.build();
    }

    /**
     * One id[] part per list element, in list order; an empty list sends only the company part.
     */
    public static HttpEntity createCancelParams(ArrayList<Long> list, int companyId) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("company", String.valueOf(companyId));
        for (Long id : list) {
            entityBuilder.addTextBody("id[]", String.valueOf(id));
        }
        return entityBuilder.build();
    }

    /**
     * Every entry's id is sent as an id[] part, including ids of 0, alongside one shared time part
     * made of day and time joined by a space.
     */
    public static HttpEntity creatMultiEdit(String day, String time, ArrayList<Entry> list, int companyId) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("company", String.valueOf(companyId));
        entityBuilder.addTextBody("time", day + " " + time);
        for (Entry entry : list) {
            entityBuilder.addTextBody("id[]", String.valueOf(entry.getId()));
        }
        return entityBuilder.build();
    }

    /**
     * The master part is added only for a non-zero masterId; a masterId of 0 sends just time and
     * id[].
     */
    public static HttpEntity createEditParams(String day, String time, long recordId, int companyId, int masterId) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("time", day + " " + time);
        entityBuilder.addTextBody("id[]", String.valueOf(recordId));
        if (masterId != 0) {
            entityBuilder.addTextBody("master", String.valueOf(masterId));
        }
        return entityBuilder.build();
    }

}
