/*
 * Shows the welcome screen and, once login succeeds, stores the user's data and the authenticated
 * flag. It then either opens the configured main activity or returns RESULT_OK to whoever started
 * this activity.
 */
package net.garnetix.activity;

import android.content.Intent;
import android.os.Bundle;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.data.network.SendDeviceTokenService;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.preferences.Preferences;
import net.garnetix.ui.welcome.WelcomeFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Placed as the first screen, with no back stack entry.
        setFragment(WelcomeFragment.newInstance(), null, false);
    }

    @Override public int getLayoutId ( ) {
        return R.layout.screen_activity;
    }
    /**
     * получение данных пользователя
     *
     * @param jsonObject данные
     */
    public void authenticate ( final JSON jsonObject ) {
        // Preferences are written before any navigation so the next screen already sees a
        // logged-in user; the argument must hold a data object.
        Preferences.getInstance().setUserData(jsonObject.getJSONObject("data"));
        Preferences.getInstance().setUserAuthentication(true);
        // If the app has not been started yet, the main activity is opened; otherwise the device
        // token is sent and RESULT_OK is returned to the starter.
        if (!Preferences.getInstance().isStarted()) {
            startActivity(new Intent(LoginActivity.this, Garnetix.getConfig().getMainActivityClass()));
            finish();
        } else {
            sendRegistrationToServer();
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    private void sendRegistrationToServer ( ) {
        Preferences.getInstance().getDeviceToken();
        SendDeviceTokenService.start();
    }

    private HttpResponseListener createEmptyListener ( ) {
        return new HttpResponseListener() {
            // Success responses are ignored; only errors surface, as a toast.
            @Override public void onAnswerReceived ( JSONObject response ) throws JSONException {

            }

            @Override public void onError ( String error, int code ) {
                Garnetix.showToast(error);
            }
        };
    }
}
