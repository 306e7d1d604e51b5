/*
 * Holds the login options the server reports. Gson fills integer email and phone values and a list
 * of social login names, and only phone and the list have getters.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginTypes {

    @SerializedName("email")
    private int email;
    @SerializedName("phone")
    private int phone;

     @SerializedName("social")
    private List<String> socialTypes;

    public int getPhone() {
        return phone;
    }

    public List<String> getSocialTypes() {
        return socialTypes;
    }
}
