package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of "check/number/": {"data": {"captcha": url, "callback": url}}. Without a captcha both
 * values are null or empty and the SMS key has been sent.
 */
public class CheckNumberResponse {

    /**
     * Null when the answer has no "data" object; check it before reading captcha or callback.
     */
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * Both values filled means a captcha must be answered before the SMS key is sent.
     */
    public static class Data {

        /**
         * Address of the captcha image.
         */
        @SerializedName("captcha")
        private String captcha;
        /**
         * Address the typed answer is appended to as "&captcha=...".
         */
        @SerializedName("callback")
        private String callback;

        public String getCaptcha() {
            return captcha;
        }

        public String getCallback() {
            return callback;
        }
    }
}
