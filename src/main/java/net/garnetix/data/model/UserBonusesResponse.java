package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of "user/bonuses/": {"data": {"bonuses": [{"id", "name", "image", "bonus": {"balance",
 * "cashback"}, "currency": {"iso"}, "background": {"color"}}]}}.
 */
public class UserBonusesResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * Null when the "bonuses" key is missing; an empty array gives an empty list.
         */
        @SerializedName("bonuses")
        private List<Bonuses> bonuses;

        public List<Bonuses> getBonuses() {
            return bonuses;
        }
    }

    /**
     * The user's bonus card in one company.
     */
    public static class Bonuses {

        /**
         * The company id, kept as text; it is sent as company_id.
         */
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("image")
        private String image;
        /**
         * Same Bonus type as ClientInfo, holding balance and cashback.
         */
        @SerializedName("bonus")
        private Bonus bonus;
        /**
         * Reuses Balance.Currency because both answers send the same {"iso"} shape.
         */
        @SerializedName("currency")
        private Balance.Currency currency;
        @SerializedName("background")
        private Background background;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }

        public Bonus getBonus() {
            return bonus;
        }

        public Balance.Currency getCurrency() {
            return currency;
        }

        public Background getBackground() {
            return background;
        }
    }

    /**
     * Card colour as hex digits without '#', e.g. {"color": "FF8800"}.
     */
    public static class Background {

        @SerializedName("color")
        private String color;

        /**
         * Color.parseColor needs the leading '#', so "FF8800" must become "#FF8800"; without it
         * parseColor throws IllegalArgumentException.
         */
        public String getColor() {
            return color;
        }
    }
}
