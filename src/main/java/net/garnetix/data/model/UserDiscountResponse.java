/*
 * Gson fills Data from the discount answer. A missing "data" or "discounts" key leaves the
 * matching getter returning null, so callers check both before reading the list.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of "user/discount/": {"data": {"discounts": [Discount...]}}.
 */
public class UserDiscountResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("discounts")
        private List<Discount> discounts;

        public List<Discount> getDiscounts() {
            return discounts;
        }
    }
}
