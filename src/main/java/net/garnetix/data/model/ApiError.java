package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Error part of a server answer, {"error": {"code": ..., "message": ...}}. The whole error body of
 * a failed Retrofit call is read into this class; answers that extend it keep the same "error"
 * key. getError() is null when the answer has no "error" object.
 */
public class ApiError {

    /**
     * Null when the answer has no "error" object, so read getError() before getCode().
     */
    @SerializedName("error")
    private ErrorData error;

    public ErrorData getError() {
        return error;
    }

    public void setError(ErrorData error) {
        this.error = error;
    }

    /**
     * The code is kept as text, because the server sends both numbers (0, 22) and names
     * ("SMS_LIMIT", "SMS_TIME_BLOCK").
     */
    public static class ErrorData {

        /**
         * Gson reads a JSON number into this String as its text, so 22 arrives as "22" and
         * compares like "SMS_LIMIT".
         */
        @SerializedName("code")
        private String code;
        @SerializedName("message")
        private String message;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
