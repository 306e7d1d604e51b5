/*
 * Gson fills Data from the balance answer. Both getData() and getBonuses() give null when their
 * key is absent, so each must be checked before the list is used.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of "user/balance/": {"data": {"bonuses": [Balance...]}}.
 */
public class UserBalanceResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("bonuses")
        private List<Balance> bonuses;

        public List<Balance> getBonuses() {
            return bonuses;
        }
    }
}
