/*
 * Builds the request URLs, as plain strings, for the account, company, booking, review, share,
 * city and chat endpoints. Each static method appends a path and query parameters to one of the
 * base URLs cached in the static fields. Many read the session token from the Preferences
 * singleton at call time, some always and some only when it is non-null. Only city names, search
 * queries and complaint text pass through encode; every other value is concatenated as given. A
 * few methods then replace spaces with plus signs.
 */
package net.garnetix.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import net.garnetix.Garnetix;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Entry;
import net.garnetix.model.Filter;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Service;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;

/**
 * Holder of static URL builders only; the private constructor stops anyone from creating an
 * instance.
 */
public final class Queries {

    /**
     * These are read once when the class loads, so later changes to the default locale or to the
     * Garnetix base URLs are not picked up.
     */
    private static String locale = Locale.getDefault().getLanguage();
    /**
     * requestUrl serves most endpoints. newLoginUrl serves the account endpoints, loginUrl the
     * device token and message counter, apiUrl the reservation, edit, shares, services and city
     * change endpoints, and chatUrl the dialog and message endpoints.
     */
    private static String requestUrl = Garnetix.getBeautyUrl();
    private static String loginUrl = Garnetix.getLoginUrl();
    private static String newLoginUrl = Garnetix.getNewLoginUrl();
    private static String apiUrl = Garnetix.getApiUrl();
    private static String chatUrl = Garnetix.getChatUrl();

    /**
     * Used with replaceAll; a single space taken as a regex matches only a literal space.
     */
    private static final String PLUS = "+";
    private static final String SPACE = " ";

    private Queries() {
    }

    public static String authorization() {
        return newLoginUrl + "/user/login/";
    }

    public static String userCheck() {
        return newLoginUrl + "/check/registration/";
    }

    /**
     * The token goes into the query string here, while the POST bodies carry it as a part.
     */
    public static String loggingOut() {
        return newLoginUrl + "/user/logout/?token=" + Preferences.getInstance().getToken();
    }

    public static String registration() {
        return newLoginUrl + "/user/create/";
    }

    public static String checkPhone() {
        return newLoginUrl + "/check/number";
    }

    public static String checkKey() {
        return newLoginUrl + "/check/key/";
    }

    public static String changePassword() {
        return newLoginUrl + "/user/save/";
    }

    /**
     * Same path as changePassword, but with the stored token appended as a query parameter.
     */
    public static String changeUserData() {
        return newLoginUrl + "/user/save/?token=" + Preferences.getInstance().getToken();
    }

    public static String passwordRecovery() {
        return newLoginUrl + "/user/recovery/";
    }

    public static String sendDeviceToken() {
        return loginUrl + "/user/device/";
    }

    public static String reLogin() {
        return newLoginUrl + "/user/session/";
    }

    /**
     * The token parameter is added only when beauty_token is non-null. Then every space in the
     * whole URL becomes a plus sign, so a space inside the sort type, country code or token is
     * sent as +.
     */
    public static String companies(SimpleItem si, int limit, int offset, Filter filter, String beauty_token) {
        StringBuilder stringBuilder = new StringBuilder(requestUrl + "/v2/company/list/?city_id=" + si.getId() + "&limit=" + limit + "&offset=" + offset + "&sort=" + filter.getSortType()
                + "&country=" + Preferences.getInstance().getCheckedCountryCode());
        if (beauty_token != null) {
            stringBuilder.append("&token=");
            stringBuilder.append(beauty_token);
        }
        return stringBuilder.toString().replaceAll(SPACE, PLUS);
    }

    /**
     * Fixed limit=1 and offset=0, plus the stored token when there is one; spaces are then turned
     * into plus signs as in companies.
     */
    public static String checkAppType() {
        String url = requestUrl + "/v1/company/list/?limit=1&offset=0";
        String token = Preferences.getInstance().getToken();
        if (token != null) {
            url = url + "&token=" + token;
        }
        return url.replaceAll(SPACE, PLUS);
    }

    /**
     * The token starts the query with ? because the path has no query of its own; with no token
     * the URL ends at the trailing slash.
     */
    public static String getBSWorkers(int companyId) {
        String url = requestUrl + "/company/" + companyId + "/masters/";
        String token = Preferences.getInstance().getToken();
        if (token != null) {
            url = url + "?token=" + token;
        }
        return url;
    }

    public static String getMasterInfo(int id, String beauty_token) {
        String url = requestUrl + "/company/master/" + id;
        if (beauty_token != null) {
            url += "?token=" + beauty_token;
        }
        return url;
    }

    /**
     * Two forms: the bare path with no token, or the same path with ?token= when one is stored.
     */
    public static String examples() {
        if (Preferences.getInstance().getToken() == null) {
            return  requestUrl + "/examples/list";
        }
        return requestUrl + "/examples/list?token=" + Preferences.getInstance().getToken();
    }

    public static String like() {
        return requestUrl + "/examples/favorite?token=" + Preferences.getInstance().getToken();
    }

    /**
     * Without a token the path ends in a slash; with one, the ?token= query follows the path
     * directly.
     */
    public static String companyData() {
        if (Preferences.getInstance().getToken() == null) {
            return  requestUrl + "/v1/company/info/";
        }
        return requestUrl + "/v1/company/info?token=" + Preferences.getInstance().getToken();
    }

    /**
     * Takes the token from the caller rather than from Preferences; service_type=array is always
     * added.
     */
    public static String getUserRecords(String token) {
        return requestUrl + "/v1/user/records/?token=" + token + "&service_type=array";
    }

    public static String getPastRecords(String token, int offset, int limit) {
        return requestUrl + "/v1/user/records/?token=" + token + "&past=1&offset=" + offset + "&limit=" + limit + "&service_type=array";
    }

    /**
     * The master parameter is added when the entry has a non-zero worker id, and its value comes
     * from masterId. Each service adds a service[] parameter, and a non-zero discountId adds
     * share. A non-zero entry id adds record_id plus one sinfo[][time] per service, in the same
     * order as service[]. Example: company 2, worker 3, entry id 0, services 10 and 11 and
     * discount 0 give ...?company=2&date=<day>&master=<masterId>&service[]=10&service[]=11.
     */
    public static String getWorkersSchedule(String day, Entry entry, int companyId, int masterId, int discountId) {
        StringBuilder stringBuilder = new StringBuilder(requestUrl + "/v1/record/gettimeslist/?company=" + companyId + "&date=" + day);
        ArrayList<CategoryService> services = entry.getServices();
        if (entry.getWorkerID() != 0) {
            stringBuilder.append("&master=").append(masterId);
        }
        if (!services.isEmpty()) {
            for (CategoryService cs : services) {
                stringBuilder.append("&service[]=").append(cs.getID());
            }
        }
        if (discountId != 0) {
            stringBuilder.append("&share=").append(discountId);
        }
        if (entry.getId() != 0) {
            stringBuilder.append("&record_id=").append(entry.getId());
            for (Service s : services) {
                stringBuilder.append("&sinfo[][time]=").append(s.getTime());
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Uses only the first entry and the services at index 0 of the MultiEntry. It follows the same
     * rules as getWorkersSchedule for master, service[], share, record_id and sinfo. Unlike that
     * method, it always ends with the token from Preferences.
     */
    public static String getDates(MultiEntry multiEntry, int masterId, int discountId) {
        Entry entry = multiEntry.getEntryAt(0);
        StringBuilder stringBuilder = new StringBuilder(requestUrl + "/record/getdays/?company=" + multiEntry.getCompany().getId());
        if (entry.getWorkerID() != 0) stringBuilder.append("&master=").append(masterId);
        ArrayList<CategoryService> services = multiEntry.getServicesAt(0);
        if (!services.isEmpty()) {
            for (Service cs : services) {
                stringBuilder.append("&service[]=").append(cs.getID());
            }
        }
        if (discountId != 0) {
            stringBuilder.append("&share=").append(discountId);
        }
        if (entry.getId() != 0) {
            stringBuilder.append("&record_id=").append(entry.getId());
            for (Service s : services) {
                stringBuilder.append("&sinfo[][time]=").append(s.getTime());
            }
        }
        stringBuilder.append("&token=").append(Preferences.getInstance().getToken());
        return stringBuilder.toString();
    }

    /**
     * Both the record id and the token come from the caller.
     */
    public static String removeEntry(long entryId, String token) {
        return requestUrl + "/record/remove/?id=" + entryId + "&token=" + token;
    }

    public static String getCityList() {
       return requestUrl + "/city/list/?city_type=int";
    }

    /**
     * Limit and offset are always present; the token is appended only when one is stored.
     */
    public static String getReviews(int companyId, int limit, int offset) {
        String url = requestUrl + "/reviews/list/" + companyId + "?limit=" + limit + "&offset=" + offset;
        if (Preferences.getInstance().getToken() != null) {
            url += "&token=" + Preferences.getInstance().getToken();
        }
        return url;
    }

    public static String addReview() {
        return requestUrl + "/reviews/save/?token=" + Preferences.getInstance().getToken();
    }

    public static String lastVisits() {
        return requestUrl + "/company/lastvizits/?token=" + Preferences.getInstance().getToken();
    }

    public static String removeReview(int id) {
        return requestUrl + "/reviews/remove/" + id + "/?token=" + Preferences.getInstance().getToken();
    }

    public static String getEntry(long id) {
        return requestUrl + "/user/record/?token=" + Preferences.getInstance().getToken() + "&id=" + id + "&service_type=array";
    }

    public static String writing(int dialogID) {
        return chatUrl + "/dialog/writing/?dialog=" + dialogID + "&token=" + Preferences.getInstance().getToken();
    }

    public static String getCoutnries() {
        return requestUrl + "/city/countries/";
    }

    /**
     * Appends the captcha key to a previous request URL. That URL must already carry a query
     * string, since the key is joined with & rather than ?.
     */
    public static String captchaGenerate(String key, String lastReq) {
        return lastReq + "&captcha=" + key;
    }

    /**
     * The city name is URL-encoded, but the country is concatenated as given.
     */
    public static String validateCity(String city, String country) {
        return requestUrl + "/city/check/?city=" + encode(city) + "&country=" + country;
    }

    /**
     * Date, time and ids go in unencoded, and the token is always appended from Preferences.
     */
    public static String updateEntry(long recordId, long recId, String date, String time, int masterId) {
        return requestUrl + "/record/update/?record_id=" + recordId + "&reservation_id=" + recId
                + "&date=" + date + "&master_id=" + masterId + "&time=" + time
                + "&token=" + Preferences.getInstance().getToken();
    }

    public static String getAllCountries() {
        return requestUrl + "/city/our_countries";
    }

    /**
     * The time value and the app id are always sent; fresh=1 is appended only when onlyFresh is
     * true.
     */
    public static String getDialogs(long time, boolean onlyFresh) {
        String url = chatUrl + "/dialogs/list/?interface=user&msg=1&token=" + Preferences.getInstance().getToken() + "&app=" + Garnetix.getAppId() + "&time=" + time;
        return onlyFresh ? url + "&fresh=1" : url;
    }

    /**
     * With dialogId 0 the dialog is identified by company, an optional non-zero user,
     * concept=support and role=user; otherwise only the dialog id is sent. The flags then add
     * messages=1 for hModes, users=1 for participants and msg=1 for participantsPr, in that order.
     * Example: dialogId 0, company 8, user 0 and only hModes set give
     * ...&company=8&concept=support&role=user&messages=1.
     */
    public static String getDialogData(int companyId, int dialogId, int userId, boolean participants, boolean hModes, boolean participantsPr) {
        String url = chatUrl + "/dialog/get/?token=" + Preferences.getInstance().getToken();
        if (dialogId == 0) {
            url += "&company=" + companyId;
            if (userId != 0) url += "&user=" + userId;
            url += "&concept=support";
            url += "&role=user";
        } else {
            url += "&dialog=" + dialogId;
        }
        if (hModes) url += "&messages=1";
        if (participants) url += "&users=1";
        if (participantsPr) url += "&msg=1";
        return url;
    }

    /**
     * No token is added here; v=2 is fixed and last carries the caller's value.
     */
    public static String getPastMessages(int dialogId, int lastReq) {
        return chatUrl + "/dialog/messages/?v=2&dialog=" + dialogId + "&last=" + lastReq;
    }

    public static String sendMessage() {
        return chatUrl + "/dialog/message/";
    }

    public static String readMessages() {
        return chatUrl + "/dialog/read/";
    }

    public static String getSingleMessage(long messageId) {
        return chatUrl + "/message/get/?id=" + messageId;
    }

    public static String changeNotify(int dialogId) {
        return chatUrl + "/dialog/notify/?dialog=" + dialogId;
    }

    public static String getMessageInfo(long messageId) {
        return chatUrl + "/message/readers/?id=" + messageId;
    }

    /**
     * Like getPastMessages, this uses v=2 and adds no token.
     */
    public static String removeMessage(long messageId) {
        return chatUrl + "/message/remove/?v=2&id=" + messageId;
    }

    public static String exitDialog(int companyId, int dialogId) {
        return chatUrl + "/dialog/exit/?token=" + Preferences.getInstance().getToken() + "&company=" + companyId + "&dialog=" + dialogId;
    }

    public static String createDialog() {
        return chatUrl + "/dialog/create/";
    }

    public static String messageCounter() {
        return loginUrl + "/dialogs/counters/?interface=user";
    }

    public static String clearArchive() {
        return requestUrl + "/user/archive_clear/?token=" + Preferences.getInstance().getToken();
    }

    /**
     * lang comes from the locale cached at class load, and the app id is read from Garnetix on
     * each call.
     */
    public static String getBadges() {
        return requestUrl + "/office/beauty/badges/?token=" + Preferences.getInstance().getToken() + "&lang=" + locale + "&app=" + Garnetix.getAppId();
    }

    public static String noveltyReset() {
        return requestUrl + "/novelty/reset/?token=" + Preferences.getInstance().getToken() + "&lang=" + locale;
    }

    public static String servicesInfo() {
        return requestUrl + "/service/masters_on_services/?token=" + Preferences.getInstance().getToken() + "&lang=" + locale;
    }

    public static String getMultiDates() {
        return requestUrl + "/record/multi_gettimeslist/?token=" + Preferences.getInstance().getToken();
    }

    /**
     * Built on apiUrl, unlike the confirm and cancel URLs below, which use requestUrl.
     */
    public static String megaReservation(int companyId) {
        return apiUrl + "/record/reservation/?token=" + Preferences.getInstance().getToken() + "&lang=" + locale + "&company=" + companyId;
    }

    public static String megaConfirmReservation() {
        return requestUrl + "/record/multi_reservation_confirm/?token=" + Preferences.getInstance().getToken() + "&lang=" + locale;
    }

    public static String megaCancelReservation() {
        return requestUrl + "/record/multi_reservation_cancel/?token=" + Preferences.getInstance().getToken() + "&lang=" + locale;
    }

    /**
     * Built on apiUrl with token, lang and company; groupId is not placed in the URL.
     */
    public static String megaEditReservation(int companyId, long groupId) {
        return apiUrl + "/record/edit/?token=" + Preferences.getInstance().getToken() + "&lang=" + locale + "&company=" + companyId;
    }

    /**
     * Identifies the client with device=android and the app id, together with the version number
     * passed in.
     */
    public static String getVersion(int version) {
        return requestUrl + "/office/beauty/version?version=" + version + "&device=android&app=" + Garnetix.getAppId() + "&lang=" + locale;
    }

    /**
     * The query is URL-encoded and the country is not; limit=1 and offset=0 are fixed, and lang
     * comes from the cached locale.
     */
    public static String searchCity(String query, String country) {
        return requestUrl + "/city/search/?city=" + encode(query) + "&country=" + country + "&limit=1&offset=0&lang=" + locale;
    }

    /**
     * Limit, offset and city are always sent; company is added only for a non-zero companyId.
     */
    public static String getCompaigns(int limit, int offset, int companyId, int cityId) {
        String url = apiUrl + "/shares/list/?limit=" + limit + "&offset=" + offset + "&city=" + cityId;
        if (companyId != 0) url += "&company=" + companyId;
        return url;
    }

    public static String discountInfo(int campaignId) {
        return apiUrl + "/shares/view/" + campaignId;
    }

    /**
     * The language is fixed as lang=ru rather than the cached locale. share and master are each
     * added only when non-zero.
     */
    public static String discountServices(int companyId, int campaignId, int masterId) {
        String url = apiUrl + "/company/services/" + companyId + "/?lang=ru";
        if (campaignId != 0) url += "&share=" + campaignId;
        if (masterId != 0) url += "&master=" + masterId;
        return url;
    }

    /**
     * The city id goes in the path, so the token, when present, starts the query with ?.
     */
    public static String changeCity(int id) {
        String url =  apiUrl + "/city/change/" + id;
        String token = Preferences.getInstance().getToken();
        if (token != null) {
            url += "?token=" + token;
        }
        return url;
    }

    public static String serviceInfo() {
        return requestUrl + "/v1/service/info/";
    }

    /**
     * URL-encodes a query value as UTF-8, so a space becomes + and & becomes %26. If UTF-8 were
     * unsupported, the stack trace is printed and the input is returned unencoded.
     */
    private static String encode(String input) {
        try {
            return URLEncoder.encode(input, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return input;
        }
    }

    /**
     * The text is encoded before it is joined, so the final space-to-plus replacement only touches
     * spaces left in the base URL, the id or the token.
     */
    public static String complaint(int id, String text, String token) {
        return (Queries.requestUrl + "/company/complaint/?company=" + id
                + "&text=" + encode(text) + "&token=" + token).replaceAll(SPACE, PLUS);
    }

}
