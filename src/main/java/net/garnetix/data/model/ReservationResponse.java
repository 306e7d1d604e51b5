package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of a reservation or a reservation change: {"data": {"record": [ids], "acquiring": url}}.
 * "acquiring" is the prepayment page, empty or missing when nothing is to be paid.
 */
public class ReservationResponse {

    /**
     * Null when the answer has no "data" object.
     */
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * Ids of the reservations made, one per reserved service.
         */
        @SerializedName("record")
        private List<Integer> record;
        @SerializedName("acquiring")
        private String acquiring;

        public List<Integer> getRecord() {
            return record;
        }

        /**
         * Null or empty means nothing to prepay, so check both before opening the page.
         */
        public String getAcquiring() {
            return acquiring;
        }
    }
}
