/*
 * Wraps the login types payload under the JSON key data, and inherits the members of ApiError.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

public class LoginTypesResponse extends ApiError {

    @SerializedName("data")
    private LoginTypes data;

    public LoginTypes getData() {
        return data;
    }

    public void setData(LoginTypes data) {
        this.data = data;
    }

}
