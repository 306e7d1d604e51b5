/*
 * One-shot IntentService that, on its worker thread, reads the current Firebase token, saves it to
 * Preferences and increments the token update counter. It starts SendDeviceTokenService only when
 * a user is authenticated, and it finally marks the device as registered.
 */
package net.garnetix.firebase;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import net.garnetix.data.network.SendDeviceTokenService;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrateToFcmService extends IntentService implements HttpResponseListener{

    private static final String TAG = "MigrateToFcmService";

    public MigrateToFcmService(){
        super("MigrateToFcmService");
    }


    @Override
    protected void onHandleIntent( Intent intent ){
        String token = FirebaseInstanceId.getInstance().getToken();
        Preferences.getInstance().setDeviceToken( token );
        Preferences.getInstance().incrementTokenUpdateCount();
        if(Preferences.getInstance().isUserAuthenticated()) {
            sendRegistrationToServer(token);
        }
        // setRegistered runs whether or not the token was sent, so a signed-out run is still
        // marked as registered.
        Preferences.getInstance().setRegistered();
    }

    private void sendRegistrationToServer( String token ){
        SendDeviceTokenService.start();
    }

    @Override
    public void onError( String description, int status ){

    }

    @Override
    public void onAnswerReceived( JSONObject answer ) throws JSONException{

    }

}
