package net.garnetix.data.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of "user/info/"; the user object is kept as the server sent it.
 */
public class UserInfoResponse {

    @SerializedName("data")
    private JsonObject data;

    public JsonObject getData() {
        return data;
    }
}
