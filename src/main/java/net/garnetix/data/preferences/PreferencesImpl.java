/*
 * Lazily created singleton that keeps the mobile code response as one JSON string in the app's
 * default SharedPreferences; setMobileCodes writes that string and getMobileCodes parses it back
 * on each call.
 */
package net.garnetix.data.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.data.model.MobileCode;
import net.garnetix.data.model.MobileCodeResponse;
import net.garnetix.util.GsonMarshaller;
import net.garnetix.util.GsonUnmarshaller;

public class PreferencesImpl implements Preferences {

    private final static String PREF_KEY_MOBILE_CODES = "PREF_KEY_MOBILE_CODES";

    private static PreferencesImpl INSTANCE;
    private final SharedPreferences mPrefs;

    /**
     * The instance is created on the first call, which needs Garnetix.getAppContext() to be ready
     * by then.
     */
    public static PreferencesImpl getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PreferencesImpl();
        }
        return INSTANCE;
    }

    private PreferencesImpl() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(Garnetix.getAppContext());
    }

    @Override
    public Observable<MobileCodeResponse> setMobileCodes(MobileCodeResponse mobileCodeResponse) {
        // Nothing is written until the Observable is subscribed; apply() queues the disk write in
        // the background, and the same response is emitted to the subscriber.
        return Observable.fromCallable(() -> {
            mPrefs.edit().putString(PREF_KEY_MOBILE_CODES, GsonMarshaller.marshal(mobileCodeResponse)).apply();
            return mobileCodeResponse;
        });
    }

    @Override
    public List<MobileCode> getMobileCodes() {
        // A missing key and a stored empty string both yield an empty list without any parsing.
        String mjson = mPrefs.getString(PREF_KEY_MOBILE_CODES, "");
        if (TextUtils.isEmpty(mjson)) {
            return Collections.emptyList();
        }

        MobileCodeResponse codeResponse = GsonUnmarshaller.unmarshal(MobileCodeResponse.class, mjson);
        // The whole stored response is parsed on every call, and only its nested code list is
        // returned.
        return codeResponse.getData().getMobileCodes();
    }
}
