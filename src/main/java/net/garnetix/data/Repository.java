/*
 * Merges preference storage and both network service contracts into one data-access interface, and
 * adds two operations that chain or launch network calls.
 */
package net.garnetix.data;

import io.reactivex.Observable;

import java.util.Map;

import net.garnetix.data.model.MobileCodeResponse;
import net.garnetix.data.network.AuthService;
import net.garnetix.data.network.BeautyService;
import net.garnetix.data.preferences.Preferences;

public interface Repository extends
        Preferences,
        AuthService,
        BeautyService {

    Observable<MobileCodeResponse> seedPreferencesCodes(String token, String user_phone);

    /**
     * Unlike the service methods, this returns nothing, so the caller cannot observe completion or
     * failure.
     */
    void doSendDeviceToken(String url, Map<String, String> params);

}
