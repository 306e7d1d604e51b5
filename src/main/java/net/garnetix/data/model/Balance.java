package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the user's balances ("user/balance/" answer, data.bonuses[]): the company it belongs
 * to and the money the user holds there.
 */
public class Balance {

    /**
     * The company id, kept as text; the operations screen passes it on as company_id.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("image")
    private String image;
    /**
     * Gson leaves a missing key at the field default, so an absent balance reads as 0.0.
     */
    @SerializedName("balance")
    private double balance;
    @SerializedName("currency")
    private Currency currency;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public double getBalance() {
        return balance;
    }

    public Currency getCurrency() {
        return currency;
    }

    /**
     * {"iso": "RUB"}: the ISO 4217 code that java.util.Currency turns into a symbol.
     */
    public static class Currency {

        /**
         * java.util.Currency.getInstance throws IllegalArgumentException for text that is not an
         * ISO 4217 code, e.g. "XYZ", and NullPointerException for null.
         */
        @SerializedName("iso")
        private String iso;

        public String getIso() {
            return iso;
        }
    }
}
