package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the social login and the phone activation: {"data": user}. The whole answer is written
 * back to JSON and its "data" is stored as the user (model.AppUser), so Data holds every user key
 * that AppUser reads; a key missing here would be lost on the way.
 */
public class UserResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Fields without getters are still needed: Gson writes them back to JSON, and any key dropped
     * here is missing from the stored user.
     */
    public static class Data {

        /**
         * Above 0 for a known user; 0 when the social account still needs a phone.
         */
        @SerializedName("id")
        private int id;
        /**
         * Social code sent with the phone activation when id is 0.
         */
        @SerializedName("code")
        private String code;
        /**
         * Kept as an object so the value and the confirmed flag both survive the round trip.
         */
        @SerializedName("email")
        private Email email;
        @SerializedName("name")
        private String name;
        @SerializedName("number")
        private String number;
        @SerializedName("phone")
        private String phone;
        @SerializedName("token")
        private String token;
        @SerializedName("ico")
        private String ico;
        @SerializedName("ico_id")
        private String icoId;
        /**
         * Kept as an object so link and id both survive the round trip.
         */
        @SerializedName("icon")
        private Icon icon;
        @SerializedName("fileServer")
        private String fileServer;

        /**
         * A missing id also reads as 0, the same as a social account that still needs a phone.
         */
        public int getId() {
            return id;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * {"value": address, "confirmed": 1}.
     */
    public static class Email {

        @SerializedName("value")
        private String value;
        /**
         * Read as a number, e.g. 1 for a confirmed address.
         */
        @SerializedName("confirmed")
        private int confirmed;
    }

    /**
     * {"link": url, "id": file id}.
     */
    public static class Icon {

        @SerializedName("link")
        private String link;
        @SerializedName("id")
        private String id;
    }
}
