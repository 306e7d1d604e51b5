/*
 * Sends the stored device token to the server, but only when one exists. It builds form parameters
 * from net.garnetix.preferences.Preferences and posts them through the repository's
 * fire-and-forget call to the user/device path under Garnetix.getNewLoginUrl.
 */
package net.garnetix.data.network;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.garnetix.Garnetix;
import net.garnetix.data.RepositoryImpl;
import net.garnetix.preferences.Preferences;

public class SendDeviceTokenService {

    public static void start(){
        // With an empty or null device token, start does nothing and makes no request.
        if (!TextUtils.isEmpty(Preferences.getInstance().getDeviceToken())) {
            RepositoryImpl.getInstance().doSendDeviceToken(
                    Garnetix.getNewLoginUrl() + "/user/device/",
                    getParams());
        }
    }

    private static Map<String, String> getParams() {
        String user_token = Preferences.getInstance().getToken();
        String device_token = Preferences.getInstance().getDeviceToken();
        Map<String, String> map = new HashMap<>();
        // A missing user token is sent as an empty string, so the field is always present.
        map.put("user_token", user_token == null ? "" : user_token);
        map.put("source", "android");
        map.put("app", Garnetix.getAppId());
        // The version field is always the string "5".
        map.put("version", String.valueOf(5));
        map.put("device_token", device_token);
        return map;
    }
}
