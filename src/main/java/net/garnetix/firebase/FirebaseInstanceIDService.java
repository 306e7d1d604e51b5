/*
 * When Firebase issues a new registration token, the token is stored in Preferences and the token
 * update counter is incremented. SendDeviceTokenService is started to report it only for an
 * authenticated user, and the HttpResponseListener callbacks do nothing.
 */
package net.garnetix.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.garnetix.data.network.SendDeviceTokenService;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService implements HttpResponseListener{

    @Override
    public void onTokenRefresh(){
        String token = FirebaseInstanceId.getInstance().getToken();
        Preferences.getInstance().setDeviceToken( token );
        Preferences.getInstance().incrementTokenUpdateCount();
        // For a signed-out user the token is only stored locally.
        if(Preferences.getInstance().isUserAuthenticated()) {
            sendRegistrationToServer(token);
        }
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
