/*
 * Gathers constants shared across the app: text pieces, a font name and a few counts at the top,
 * then nested classes of strings grouped by use. The nested classes hold request id tokens, push
 * data keys, JSON field names and argument keys. Only the string values matter at runtime; the
 * nested classes just separate names, so the same string can appear in several of them.
 */
package net.garnetix.util;

import net.garnetix.Garnetix;
import net.garnetix.R;

public final class Constants {

    /**
     * Resolved once when the class is first loaded, so the localized word stays fixed for the
     * process, and Garnetix must already return strings before any code touches Constants.
     */
    public static final String AT = " " + Garnetix.getStr(R.string.at) + " ";

    /**
     * A system font family name, usable with Typeface.create.
     */
    public static final String SANS_SERIF_LIGHT = "sans-serif-light";

    /**
     * Separators for building display strings without repeating literals.
     */
    public static final String COLON = ":";
    public static final String SPACE = " ";

    /**
     * Charset name for encoding and decoding calls that take a name rather than a Charset.
     */
    public static final String UTF8 = "UTF-8";

    public static final int LAUNCH_COUNT = 10;
    public static final int DAYS_INSTALL = 3;

    public static final int PERIOD_MONTHS = 62;

    /**
     * Never instantiated; all members are static.
     */
    private Constants() {
    }

    /**
     * Alternative request id token values; a build can pass one to Config.Builder.requestIdToken
     * or keep the builder default.
     */
    public static class RequestIdToken {
        public static final String PERSONAL_APP = "PLACEHOLDER_CLIENT_ID_1.apps.googleusercontent.com";
        public static final String PERSONAL_APP2 = "PLACEHOLDER_CLIENT_ID_2.apps.googleusercontent.com";
        /**
         * Config.Builder uses this same string as its default requestIdToken, so changing one
         * without the other makes them differ.
         */
        public static final String PERSONAL_APP3 = "PLACEHOLDER_CLIENT_ID_3.apps.googleusercontent.com";
        public static final String PERSONAL_APP4 = "PLACEHOLDER_CLIENT_ID_4.apps.googleusercontent.com";
        public static final String GARNETIX_ONLINE = "PLACEHOLDER_CLIENT_ID_5.apps.googleusercontent.com";
    }

    /**
     * Short keys for push data; the code that writes the data and the code that reads it must use
     * the same strings, so any change here has to match on both sides.
     */
    public static class PUSH {
        public static final String NOTIFICATION = "n";
        public static final String DIALOG = "d";
        public static final String MESSAGE = "msg";
        public static final String ENTRY_ID = "r";
        public static final String REVIEW = "rvn";
        public static final String BONUSES = "bn";
        public static final String TYPE = "t";
        public static final String ID = "id";

        /// types
        public static final String DIALOG_CHANGE = "dialog_change";
        public static final String DIALOG_CREATE = "dialog_create";
        public static final String DIALOG_EXIT = "dialog_exit";
    }

    /**
     * Field names matched against JSON text; several equal Args values, such as DATA and MESSAGES,
     * and equal strings are interchangeable.
     */
    public static class JSON {
        public static final String PARAMS = "params";
        public static final String LIST = "list";
        public static final String TOKEN = "token";
        public static final String DATA = "data";
        public static final String FAVORITES = "favorites";
        public static final String MORE = "more";
        public static final String DIALOG = "dialog";
        public static final String CAPTCHA = "captcha";
        public static final String MESSAGE = "message";
        public static final String MESSAGES = "messages";
        public static final String USERS = "users";
        public static final String LIMIT = "limit";
    }

    /**
     * Keys for Bundle arguments and extras; a value written under one constant is found by any
     * other constant with the same string.
     */
    public static class Args {
        public static final String COMPANIES = "companies";
        public static final String NOTIFICATION = "notification";
        public static final String REVIEW = "review";
        public static final String MODE = "mode";
        public static final String ENTRY_ID = "entry_id";
        public static final String DIALOG_ID = "dialog_id";
        /**
         * Constant names and their strings do not always match, as here and in COMPANY, so code
         * should refer to the constant; changing the string changes the key used in every bundle.
         */
        public static final String COMPANY_ID = "bsID";
        public static final String WORKER_ID = "master_id";
        public static final String SERVICE_ID = "service_id";
        public static final String WORKER_LIST = "worker_list";
        public static final String WORKER = "worker";
        public static final String DATA = "data";
        public static final String DATE = "date";
        public static final String COUTNRY_CODE = "country_code";
        public static final String PHONE = "phone";
        public static final String TIME = "time";
        public static final String GALLERY = "gallery";
        public static final String LINK = "link";
        public static final String EMAIL = "email";
        public static final String SERVICES = "services";
        public static final String TITLE = "title";
        public static final String FUTURE = "past";
        public static final String IN_FAV = "infav";
        public static final String IMAGES = "images";
        public static final String SERVICE = "service";
        public static final String CREATE_MODE = "create_mode";
        public static final String IMAGE = "image";
        public static final String DESCRIPTION = "description";
        public static final String LOAD = "loading";
        public static final String LOAD_FINISH = "load_finish";
        public static final String DISCOUNT_ID = "discount_id";
        public static final String URL = "url";
        public static final String FROM_VISITS = "from_visits";
        public static final String EXAMPLES = "examples";
        public static final String VALUE = "value";
        public static final String ENTRY = "entry";
        public static final String ENTRIES = "entries";
        public static final String ADDRESS = "address";
        public static final String DELETED = "deleted";
        public static final String MESSAGES = "messages";
        public static final String FROM_FILE = "from_file";
        public static final String FROM_URL = "from_url";
        public static final String REQUEST_CODE = "request_code";
        public static final String PASSWORD = "password";
        public static final String USERS = "users";
        public static final String USER = "user";
        public static final String IS_WORKER = "is_worker";
        public static final String FILTER = "filter";
        public static final String COMPANY = "beauty_shop";
        public static final String IS_PRIVATE = "is_private";
        public static final String TEXT = "text";
        public static final String READER = "reader";
        public static final String CALLBACK = "callback";
        public static final String MAPVIEW = "mapViewSaveState";
        public static final String LIMIT = "limit";
        public static final String MESSAGES_ID = "messages_id";
        public static final String VK_CODE = "vk_code";
        public static final String VK_USER_DATA = "vk_user_data";
        public static final String VK_NEED_CONFIRM = "vk_need_confirm";
        public static final String UIPHONE = "uiphone";
        public static final String MESSAGE = "message";
        public static final String PHONE_NUMBER_WITHOUT_CODE = "phone_number_without_code";
        public static final String CONFIRM_CODE = "confirm_code";
        /**
         * Same string as JSON.CAPTCHA, so either constant reads the same bundle entry.
         */
        public static final String CAPTCHA = "captcha";
        public static final String PHONES = "phones";
        public static final String PAGING = "paging";
        /**
         * Same string as JSON.DIALOG, so the two are interchangeable as keys.
         */
        public static final String DIALOG = "dialog";
        public static final String NAME = "name";
        public static final String POSITION = "position";
        public static final String CURRENCY = "currency";
        public static final String DRAWER_STATE = "drawer_state";
        public static final String CITY = "city";
        public static final String COUNTRY = "country";
        public static final String HINT = "hint";
        public static final String TYPE = "type";
        public static final String SUPER_ENTRY = "super_entry";
        public static final String DISTANCE = "distance";
        public static final String VISIBLE = "visible";
        public static final String ERROR_MESSAGE = "error_message";
        public static final String OFFSET = "offset";
        public static final String REVIEWS = "reviews";
        public static final String CRITICAL = "critical";
        public static final String EXTRA = "extra";
        public static final String FAVORITE = "favorite";
        public static final String SHOW_BACK = "show_back";
    }
}
