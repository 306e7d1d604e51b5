/*
 * Keeps the app's persistent settings and the signed-in user in the application context's default
 * SharedPreferences, through one lazily created instance. The user is held as a single JSON
 * string. Getters parse it on each call and fall back to separate plain entries where those exist.
 * Setters read the string, change one field and write the whole string back. Most writes use
 * commit, but the device token and the token update count use apply. Besides local storage,
 * setCity also sends the new city to the server, and clearPreferences logs out of the Facebook
 * SDK.
 */
package net.garnetix.preferences;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.model.LatLng;

import net.garnetix.Garnetix;
import net.garnetix.http.MultiPartQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.AppUser;
import net.garnetix.model.SimpleItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class Preferences {

    /**
     * These strings are the storage keys; changing one leaves values saved under the old text
     * unreadable.
     */
    private static final String IS_AUTHENTICATED = "is_authenticated";
    private static final String USER = "user";

    private static final String PROPERTY_REG_ID = "registration_id";

    private static final String IS_STARTED = "is_started";

    private static final String LAST_LAT = "last_lat";
    private static final String LAST_LNG = "last_lng";
    private static final String CITY = "city";
    private static final String CITY_ID = "city_id";
    private static final String IS_REGISTER_ON_FCM = "is_register_on_fcm";
    private Preferences() {
    }

    private static Preferences preferenceInstance;

    /**
     * Creates the instance on the first call and returns the same one afterwards. It holds no
     * state of its own, since every value is read from storage on demand.
     */
    public static Preferences getInstance() {
        if (preferenceInstance == null) {
            preferenceInstance = new Preferences();
            return preferenceInstance;
        } else {
            return preferenceInstance;
        }

    }

    public boolean isUserAuthenticated() {
        return getSharedPreferences().getBoolean(IS_AUTHENTICATED, false);
    }

    private static final String ANDROID_RATE_TAG = "android_rate";

    private static final String PREF_KEY_LAUNCH_TIMES = ANDROID_RATE_TAG + "_launch_times";

    private static final String LAST_SHOW_RATE_DATE = "last_show_rate_date";

    private static final String IS_NO_RATE = "is_rate";
    private static final String IS_FIRST_LAUNCH = "is_first";

    /**
     * The token inside the stored user JSON comes first. If there is no user or it has no token,
     * the separate user_token entry is used, and null is returned when that is absent too.
     */
    public String getToken() {
        String token = getUser() == null ? null : getUser().getToken();
        return token != null ? token : getSharedPreferences().getString("user_token", null);
    }

    public String getUserName() {
        String name = getUser() == null ? null : getUser().getName();
        return name != null ? name : getSharedPreferences().getString("user_name", null);
    }

    /**
     * Checked in order: the user's phone, then its number, then the user_phone entry.
     */
    public String getUserPhone() {
        String phone = getUser() == null ? null : getUser().getPhone();
        if (phone != null) return phone;
        if (getUser() != null && getUser().getNumber() != null) return getUser().getNumber();
        return getSharedPreferences().getString("user_phone", null);
    }

    /**
     * 0 means no stored user.
     */
    public int getUserId() {
        return getUser() == null ? 0 : getUser().getId();
    }

    public String getUserEmail() {
        return getUser() == null ? null : getUser().getEmail();
    }

    /**
     * Rewrites the whole user string with only the email field changed; setUserName works the same
     * way.
     */
    public void setUserEmail(String email) {
        String user = getSharedPreferences().getString(USER, "");
        JSON json = new JSON(user);
        json.setString("email", email);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(USER, json.toString());
        editor.commit();
    }

    public void setUserName(String name) {
        String user = getSharedPreferences().getString(USER, "");
        JSON json = new JSON(user);
        json.setString("name", name);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(USER, json.toString());
        editor.commit();
    }

    /**
     * When the user JSON has no icon object the new link is dropped, yet the user string is still
     * written back.
     */
    public void setUserIcon(String iconLink) {
        String user = getSharedPreferences().getString(USER, "");
        JSON json = new JSON(user);
        if (json.getJSONObject("icon") != null) {
            json.getJSONObject("icon").setString("link", iconLink);
        }
        SharedPreferences.Editor editor = getEditor();
        editor.putString(USER, json.toString());
        editor.commit();
    }

    public void setUserAuthentication(boolean authenticated) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_AUTHENTICATED, authenticated);
        editor.commit();
    }

    /**
     * A null json is stored as a null string, which removes the entry, so getUser then sees its
     * empty default and returns null.
     */
    public void setUserData(JSON json) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(USER, json == null ? null : json.toString());
        editor.commit();
    }

    /**
     * Parses a new AppUser on every call, so changes made through the setters show up at once.
     */
    public AppUser getUser() {
        String user = getSharedPreferences().getString(USER, "");
        if (user.isEmpty()) return null;
        return new AppUser(new JSON(user));
    }

    /**
     * Also clears the separate token, phone and name entries that the getters fall back to, in a
     * second commit.
     */
    public void deleteUser() {
        setUserData(null);
        SharedPreferences.Editor editor = getEditor();
        editor.putString("user_token", null);
        editor.putString("user_phone", null);
        editor.putString("user_name", null);
        editor.commit();
    }


    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Garnetix.getAppContext());
    }

    public SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }

	/**
	 * Coordinates are stored as floats, so the double is narrowed and keeps only about seven
	 * significant digits.
	 */
	public void setLastLat(double lastLat) {
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat(LAST_LAT, (float) lastLat);
        editor.commit();
    }

	/**
	 * Returns the fixed default coordinate when nothing has been stored; getLastLng does the same.
	 */
	public float getLastLat() {
        return getSharedPreferences().getFloat(LAST_LAT, 55.75403F);
    }

	public void setLastLng(double lastLng) {
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat(LAST_LNG, (float) lastLng);
        editor.commit();
    }

	public float getLastLng() {
        return getSharedPreferences().getFloat(LAST_LNG, 37.61904F);
    }

    /**
     * An unset city comes back as id 0 with an empty value, never null.
     */
    public SimpleItem getCity() {
        int id = getSharedPreferences().getInt(CITY_ID, 0);
        String value = getSharedPreferences().getString(CITY, "");
        return new SimpleItem(id, value);
    }

    /**
     * Saves locally first, then sends the city id to the server. The reply and any error are
     * ignored, so the stored city stays even if the request fails.
     */
    public void setCity(SimpleItem city) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(CITY, city.getValue());
        editor.putInt(CITY_ID, city.getId());
        editor.commit();
        new MultiPartQuery(Queries.changeCity(city.getId()), new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject json) throws JSONException {
                // The result is not checked
            }

            @Override
            public void onError(String errorText, int errorCode) {
                // Errors are ignored
            }
        }).execute();
    }

    public boolean isStarted() {
        return getSharedPreferences().getBoolean(IS_STARTED, false);
    }

    public void setStarted(boolean isStarted) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_STARTED, isStarted);
        editor.commit();
    }

    /**
     * Uses apply, so the disk write happens in the background while the new value can be read at
     * once.
     */
    public void setDeviceToken(String deviceId) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PROPERTY_REG_ID, deviceId);
        editor.apply();
    }

    public String getDeviceToken() {
        return getSharedPreferences().getString(PROPERTY_REG_ID, "");
    }

    /**
     * Runs SDK logout, then sets the authentication flag to false, then removes the user data.
     * Countries, city, location and launch counters are kept.
     */
    public void clearPreferences() {
        sdkLogout();
        setUserAuthentication(false);
        deleteUser();
    }

    private void sdkLogout() {
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    private static final String COUNTRIES = "countries";

    public void setCountries(String countries) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(COUNTRIES, countries);
        editor.commit();
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON; the
     * parse error is only printed.
     */
    public JSON getCountries() {
        String countries = getSharedPreferences().getString(COUNTRIES, "");
        if (!countries.isEmpty()) {
            try {
                return new JSON(new JSONObject(countries));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static final String CHECKED_COUNTRY_CODE = "checked_country_code";

    public void setCheckedCountry(String code) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(CHECKED_COUNTRY_CODE, code);
        editor.commit();
    }

    /**
     * Defaults to "RU" when no country has been chosen.
     */
    public String getCheckedCountryCode() {
        return getSharedPreferences().getString(CHECKED_COUNTRY_CODE, "RU");
    }

	public LatLng getLastGeoPoint() {
		return new LatLng(getLastLat(), getLastLng());
	}

	private static final String TOKEN_UPDATE_COUNT = "token_update_count";
    private static final String UPDATE_DIALOG_SHOWN = "update_dialog_shown";
    private static final String LAST_UPDATE_VERSION = "last_update_version";

    /**
     * Starts from 0 when unset, so the first call stores 1.
     */
    public void incrementTokenUpdateCount() {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(TOKEN_UPDATE_COUNT, getUpdatesCount() + 1);
        editor.apply();
    }

    public int getUpdatesCount() {
        return getSharedPreferences().getInt(TOKEN_UPDATE_COUNT, 0);
    }

	public void setRegistered() {
		SharedPreferences.Editor editor = getEditor();
		editor.putBoolean(IS_REGISTER_ON_FCM, true);
		editor.commit();
	}

    public boolean isRegisterOnFcm() {
        return getSharedPreferences().getBoolean(IS_REGISTER_ON_FCM, false);
    }

    /**
     * Reads the stored launch count, 0 if unset, and commits it plus one.
     */
    public void setLaunchTimes() {
        int launchTimes = getSharedPreferences().getInt(PREF_KEY_LAUNCH_TIMES, 0);
        launchTimes++;
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(PREF_KEY_LAUNCH_TIMES, launchTimes);
        editor.commit();
    }

    public int getLaunchTimes() {
        return getSharedPreferences().getInt(PREF_KEY_LAUNCH_TIMES, 0);
    }

    /**
     * Counts whole days since getInstallTime, truncated: 36 hours gives 129600000 / 86400000 = 1.
     */
    public int getDaysFromLastShow() {
        final long dateInMillis = System.currentTimeMillis() - getInstallTime();

        return (int) (dateInMillis / (24 * 60 * 60 * 1000));
    }

    /**
     * Returns the last stored rate-dialog show time, falling back to the package's first install
     * time until setLastShowRateDate is called. If the package lookup fails it returns 0 without
     * reading storage, so getDaysFromLastShow then counts from the epoch.
     */
    public long getInstallTime() {
        long timeInMillis = 0;
        try {
            timeInMillis = Garnetix.getAppContext().getPackageManager().getPackageInfo
                    (Garnetix.getAppContext().getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }

        return getSharedPreferences().getLong(LAST_SHOW_RATE_DATE, timeInMillis);
    }

    public void setLastShowRateDate(long dateInMillis) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(LAST_SHOW_RATE_DATE, dateInMillis);
        editor.commit();
    }

    public void setUserChooseNoReview(boolean isNoRate) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_NO_RATE, isNoRate);
        editor.commit();
    }

    public boolean isUserNoReview() {
        return getSharedPreferences().getBoolean(IS_NO_RATE, false);
    }

    public void setUserFirstLaunch(boolean isFirstLaunch) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_FIRST_LAUNCH, isFirstLaunch);
        editor.commit();
    }

    /**
     * False until setUserFirstLaunch stores a value.
     */
    public boolean isFirstLaunch() {
        return getSharedPreferences().getBoolean(IS_FIRST_LAUNCH, false);
    }

    public void setUpdateDialogShow (boolean isDialogShow) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(UPDATE_DIALOG_SHOWN, isDialogShow);
        editor.commit();
    }

    public void setLastUpdateVersion (int lastUpdateVersion) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(LAST_UPDATE_VERSION, lastUpdateVersion);
        editor.commit();
    }

    /**
     * Defaults to 5 when no version has been stored.
     */
    public int getLastUpdateVersion () {
        return getSharedPreferences().getInt(LAST_UPDATE_VERSION, 5);
    }


    /**
     * False until setUpdateDialogShow writes a value.
     */
    public boolean isUpdateDialogShown () {
        return getSharedPreferences().getBoolean(UPDATE_DIALOG_SHOWN, false);
    }
}
